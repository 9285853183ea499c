/*
 * Returns one shared logger for every requested class; it reports itself disabled and discards
 * every message and exception.
 */
package com.pelrezo.videocatcher.util;

public class LoggerFactory
{
	public static Logger getLogger(Class<?> x){
		return NO_OP_LOGGER;
	}
	
	/**
	 * Since isEnabled is false, a caller that checks it first can skip building message strings.
	 */
	final static Logger NO_OP_LOGGER = new Logger() {
		@Override public boolean isEnabled(){ return false; }
		@Override public void trace(String s){}
		@Override public void debug(String s){}
		@Override public void info(String s){}
		@Override public void notice(String s){}
		@Override public void warning(String s){}
		@Override public void error(String s){}
		@Override public void fatal(String s){}
		@Override public void traceException(String message, Exception e){}
		@Override public void debugException(String message, Exception e){}
	};
}
