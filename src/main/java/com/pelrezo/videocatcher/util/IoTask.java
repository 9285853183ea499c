package com.pelrezo.videocatcher.util;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Provides an easier way to work with resources like files and streams which 
 * require cleanup and handling of IOExceptions.
 *   
 * @param <V> The return type expected from the IOTask.
 */
public abstract class IoTask<V> implements Callable<V> 
{
	protected IoTask()
	{
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public V call() 
	{
		// Records whether compute() already failed with an I/O error, so a later cleanup error
		// cannot replace it.
		boolean ioFailure = false;
		V vResult = null;
		
		try {
			vResult = compute();
		} catch (WrappedIOException e) {
			// An exception that is already wrapped is rethrown as is, not wrapped a second time.
			ioFailure = true;
			throw e;
		} catch (IOException e) {
			ioFailure = true;
			throw new WrappedIOException(e);
		} finally {
			// Cleanup always runs. After a RuntimeException from compute(), ioFailure is false, so
			// a cleanup IOException replaces that exception.
			try {
				cleanup();
			} catch (IOException e) {
				// Cleanup errors are swallowed only when compute() already failed with an I/O error
				if (!ioFailure) {
					throw new WrappedIOException(e);
				}
			}
		}
		
		return vResult;
	}
	
	/**
	 * Override, call the requisite methods. Called within a try-block
	 * @return the result of the task.
	 */
	protected abstract V compute() throws IOException;
	
	/**
	 * Override, close the requisite resources. Called within the finally 
	 * block of the try-block surrounding compute().
	 */
	protected abstract void cleanup() throws IOException;
}
