package com.pelrezo.videocatcher.util;

/**
 * Wraps the application logging facility.
 */
public interface Logger
{
	/**
	 * Lets callers skip building messages when nothing would be logged.
	 */
	boolean isEnabled();

	void trace(String s);

	void debug(String s);

	void info(String s);

	void notice(String s);

	void warning(String s);

	void error(String s);

	void fatal(String s);

	/**
	 * Logs a trace message together with an exception.
	 */
	void traceException(String message, Exception e);

	/**
	 * Logs a debug message together with an exception.
	 */
	void debugException(String message, Exception e);
}
