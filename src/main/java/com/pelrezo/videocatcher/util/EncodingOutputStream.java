package com.pelrezo.videocatcher.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * Extends {@link BufferedOutputStream} to add {@link Writer}-style String write()}s by 
 * leveraging Java's NIO facilities. 
 */
public class EncodingOutputStream extends BufferedOutputStream 
{	
	/**
	 * UTF-8. A CharsetEncoder keeps state, so writeString is not for concurrent use.
	 */
	private CharsetEncoder 	encoder = Charset.forName("UTF-8").newEncoder();
			
	/**
	 * Writes a string to the stream.
	 * 
	 * @param s String to write.
	 * @return this.
	 * @throws IOException If an I/O error occurs.
	 */
	public EncodingOutputStream writeString(String s) throws IOException
	{
	    final ByteBuffer buffer = encoder.encode(CharBuffer.wrap(s));
	    
	    // The backing array can be longer than the encoded bytes, so only bytes up to limit() are
	    // written.
	    super.write(buffer.array(), 0, buffer.limit());
	    
	    return this;
	}
	
	protected EncodingOutputStream()
	{
		super(null);
	}
}
