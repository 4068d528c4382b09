package com.elrivik.andersen.patternbook.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.google.common.base.Strings;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public final class UriUtils {

	public final static Uri stringToAndroidUri(String src) {

		return Uri.parse(src);
	}

	public final static URI stringToJavaUri(String src) throws URISyntaxException {
		
		Uri uri = stringToAndroidUri(src);
		String scheme = uri.getScheme();
		String fragment = uri.getFragment();
		if (uri.isOpaque()) {
			return new URI(scheme, uri.getSchemeSpecificPart(), fragment);
		}
		String authority = uri.getAuthority();
		String path = uri.getPath();
		String query = uri.getQuery();
		return new URI(scheme, authority, path, query, fragment);
	}
	
	/**
	 * Resolves a relative string uri relative to the given base uri as follows:
	 * <ol>
	 *     <li>Attempts to parse the relative uri as an absolute uri</li>
	 *     <li>If the relative uri represents an absolute uri, then that uri is used</li>
	 *     <li>Otherwise:
	 *     <ol>
	 *         <li>If the relative uri represents a pdf document with a page number (.pdf#nn), then
	 *         the fragment of the relative uri is appended - this results in an uri like
	 *         file:///Path/to/document.pdf#nn</li>
	 *         <li>Otherwise, the relative and absolute uris are combined</li>
	 *     </ol>
	 *     </li>
	 * </ol>
	 *
	 * @param absoluteUri the base uri to resolve relative to
	 * @param relativeUriString the possibly-relative uri to resolve
	 * @return an absolute uri
	 */
	public final static Uri resolveUri(Uri absoluteUri, String relativeUriString) {
	
		Uri relativeUri = UriUtils.stringToAndroidUri(relativeUriString);
		if (relativeUri.isAbsolute()) {
			
		    return relativeUri;
		} else {

			Uri.Builder absoluteUriBuilder = absoluteUri.buildUpon();
			absoluteUriBuilder.appendEncodedPath(relativeUri.getEncodedPath());
		    String fragment = relativeUri.getEncodedFragment();
		    if (absoluteUri.getScheme().equalsIgnoreCase("file") && (fragment == null || !relativeUriString.matches("^.*.[pP][dD][fF]#[0-9]+$"))) {
		    	
				return Uri.withAppendedPath(absoluteUri, relativeUriString);
			} else {
		   	
				if (fragment != null) {
				
					absoluteUriBuilder.encodedFragment(fragment);
				}
				
				String query = relativeUri.getEncodedQuery();
				if (query != null) {
				
					absoluteUriBuilder.encodedQuery(query);
				}
			}
			
			return absoluteUriBuilder.build();
		}
	}

	public static File fileFromUri(Uri uri) {

		if (uri == null) {
			
			throw new NullPointerException("URI must not be null.");
		}

		if (uri.isRelative() || !isFileUri(uri)) {

			throw new IllegalArgumentException("The URI must be an absolute file URI.");
		}

		return new File(uri.getPath());
	}

	public static boolean isFileUri(Uri uri) {

		return "file".equalsIgnoreCase(uri.getScheme());
	}

	public static boolean isHttpUri(Uri uri) {

		return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
	}

	public static boolean isResolvableUri(Uri uri, NetworkUtils networkUtils) {
		
		if (UriUtils.isFileUri(uri)) {
			
			return fileFromUri(uri).exists();
		} else if (UriUtils.isHttpUri(uri)) {
		
			return networkUtils.isOnline();
		} else {
			
			// If we can't resolve the URI to anything in this method, assume it's valid
			return true;
		}
	}

	public static boolean isUriValid(String uri) {
		
		if (!Strings.isNullOrEmpty(uri)) {
			Uri androidUri = UriUtils.stringToAndroidUri(uri);
			if(androidUri != null && androidUri.getScheme() != null) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	public static boolean isFileUriValid(String uri) {
		
		boolean result = false;
		if (!Strings.isNullOrEmpty(uri)) {
			try {
				Uri androidUri = UriUtils.stringToAndroidUri(uri);
				File file = fileFromUri(androidUri);
				result = file != null;
			} catch (final Exception e) {
				result = false;
			}
		}
		
		return result;
	}

	public static String combinePathParts(String path1, String path2) {
		
		String result;
		if ((path1.endsWith("/") && !path2.startsWith("/")) || (!path1.endsWith("/") && path2.startsWith("/"))) {
			result = path1 + path2;
		} else if (path1.endsWith("/") && path2.startsWith("/")) {
			result = path1 + path2.substring(1);
		} else {
			result = path1 + "/" + path2;
		}
		return result;
	}

	public static String getMimeType(Uri uri) {

		String mimeType = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		if (extension != null) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}

		return mimeType;
	}
}
