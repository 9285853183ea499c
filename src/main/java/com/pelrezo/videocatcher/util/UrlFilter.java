/*
 * Holds wildcard patterns, where * stands for any run of characters, and reports whether a whole
 * string matches any of them; a null string matches nothing.
 */
package com.pelrezo.videocatcher.util;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class UrlFilter 
{
	private ArrayList<Pattern> patterns = new ArrayList<Pattern>();
	
	public void addWildcards(String... wildcards)
	{
		for (String wc : wildcards) {
			// Other regex characters keep their meaning, so "*.mp4" becomes ".*.mp4", which also
			// matches "xmp4".
			patterns.add(Pattern.compile(wc.trim().replace("*", ".*")));
		}
	}
	
	public void clear()
	{
		patterns.clear();
	}
	
	public boolean matches(String s)
	{
		if (s != null) {
			for (Pattern pattern : patterns) {
				if (pattern.matcher(s).matches()) {
					return true;
				}
			}
		}
		
		return false;
	}
}
