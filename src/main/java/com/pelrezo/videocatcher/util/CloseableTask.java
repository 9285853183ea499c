package com.pelrezo.videocatcher.util;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * Wraps a method that requires working with a closeable (stream, reader, etc.) in an IoTask. 
 * 
 * @param <V> the return value of the wrapped method.
 */
public abstract class CloseableTask<V> extends IoTask<V> 
{
	private final Closeable 	resource;
	private final boolean		closeSilently;
	
	/**
	 * Constructor.
	 * 
	 * @param resource		the Closeable resource being wrapped.
	 * @param closeSilently	if true, will swallow exceptions thrown when closing the resource.
	 */
	protected CloseableTask(Closeable resource, boolean closeSilently)
	{
		this.resource = resource;
		this.closeSilently = closeSilently;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelrezo.videocatcher.util.IoTask#cleanup()
	 */
	@Override
	protected void cleanup() throws IOException 
	{
		// Buffered data is flushed before closing. closeSilently covers only close(), so an
		// IOException from flush() always propagates, after the resource is closed.
		try {
			if (resource instanceof Flushable) {
				((Flushable) resource).flush();
			}
		} finally {
			// A swallowed close error never reaches call(), so the task reports success.
			if (closeSilently) {
				try { resource.close(); } catch (IOException e) {}
			} else {
				resource.close();
			}
		}
	}	
}
