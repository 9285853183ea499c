package com.pelrezo.videocatcher.util;

import android.webkit.MimeTypeMap;

import com.pelrezo.videocatcher.R;

/**
 * Resolves an icon resource by MIME type. 
 *
 */
public class IconResolver 
{
	public static int iconForMimeType(String mimeType)
	{
		int icon = R.drawable.mime_unknown;
		
		if (mimeType != null) {
			// Lower-cased so the checks below ignore case.
			final String mt = mimeType.toLowerCase();
			
			if (mt.startsWith("image")) {
				icon = R.drawable.mime_image;
			} else if (mt.equals("application/pdf")) {
				// Must come before the generic "application" check, or PDF would get the plain
				// application icon.
				icon = R.drawable.mime_application_pdf;
			} else if (mt.startsWith("application")) {
				// This branch also catches application/xml, application/xhtml+xml and
				// application/octet-stream, so the html, xml and octet branches only see other
				// main types such as text/html.
				icon = R.drawable.mime_application;
			} else if (mt.endsWith("/css")) {
				// Catches text/css before the later "text" branch.
				icon = R.drawable.mime_css;
			} else if (mt.contains("html")) {
				icon = R.drawable.mime_text_html;
			} else if (mt.contains("xml")) {
				icon = R.drawable.mime_text_xml;
			} else if (mt.startsWith("video")) {
				icon = R.drawable.mime_video;
			} else if (mt.startsWith("audio")) {
				icon = R.drawable.mime_audio;
			} else if (mt.startsWith("text")) {
				// Reached by text types not matched above, e.g. text/plain.
				icon = R.drawable.mime_text;
			} else if (mt.contains("octet")) {
				// Only types that don't start with "application" get here.
				icon = R.drawable.mime_octet;
			}
		}	
		
		return icon;
	}
	
	/**
	 * Attempts to extract a file extension from the given MIME type. Will use the passed in 
	 * default if no mapping can be found.
	 * 
	 * @param mimeType			String representation of a MIME type.
	 * @param defaultExtension	The default extension to return if a mapping can't be found.
	 * @return A string containing the file extension.
	 */
	public static String extensionForMimeType(String mimeType, String defaultExtension)
	{
		String extension = defaultExtension;
		
		if (mimeType != null) {
			// Smarter check for FLV then rely on platform
			if (mimeType.endsWith("x-flv")) { 						
				extension = "flv";
			} else {
				final String e = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
				
				if (e != null) {
					extension = e;									// Use extension if available else leave default.
				}
			}
		}
		
		return extension;
	}
	
	/**
	 * Strips optional content type parameters.
	 * 
	 * @param contentType	The content type string to strip parameters from.
	 * @param defaultType	The default content type if not provided in the string
	 * @return	The string stripped of content type parameters.
	 */
	public static String stripParameters(String contentType, String defaultType)
	{
		// For example, "text/html; charset=UTF-8" gives "text/html". Whitespace before ';' is
		// kept.
		return (contentType != null) 
				? contentType.split(";")[0] 
				: defaultType;
	}
	
	/**
	 * Extracts the main type (i.e. "text") from a MIME type.
	 * @param contentType	MIME type string.
	 * @return The main type.
	 */
	public static String mainType(String contentType)
	{
		// For example, "video/mp4" gives "video". A string without '/' is returned whole.
		return (contentType == null) 
				? null 
				: contentType.split("/")[0];
	}
}
