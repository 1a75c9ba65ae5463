/*
 * Orders MediaFile objects by file path, using case-sensitive String.compareTo on getURL().
 */
package com.mx.solvivia.base;

import java.util.Comparator;

public class MediaFileURLComparator implements Comparator {
	public int compare(Object mf1, Object mf2) {
		// Both arguments are cast to MediaFile, so other types throw ClassCastException.
		return ((MediaFile)mf1).getURL().compareTo(((MediaFile)mf2).getURL());
	}
}
