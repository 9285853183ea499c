package com.pelrezo.videocatcher.util;

import java.io.IOException;

/**
 * Wraps a checked {@link IOException} in a RuntimeException.
 */
public class WrappedIOException extends RuntimeException 
{
	/**
	 * Returns the cause already typed as the wrapped IOException.
	 */
	@Override
	public Throwable getCause() {
		return getIoException();
	}
	
	/**
	 * Wraps an IOException in a RuntimeException.
	 * @param ioException The underlying IOException
	 */
	protected WrappedIOException(IOException ioException) {
		// Protected, so only subclasses and this package can create one.
		super(ioException);
	}
	
	/**
	 * Returns the wrapped IOException
	 * @return the IOException
	 */
	public IOException getIoException() {
		// The cast holds because the only constructor takes an IOException.
		return (IOException) super.getCause();
	}
}
