package com.pelrezo.videocatcher.util;

/**
 * Converts an object of type O to type T.
 * 
 * @param <T> The destination type.
 * @param <O> The source type.
 */
public abstract class Predicate<T, O>  
{
	/**
	 * Converts a source object to a destination type.
	 * 
	 * @param src The source object.
	 * @return The converted object.
	 */
	public abstract T apply(O src);
}
