/*
 * Orders MediaFile objects by artist, using case-sensitive String.compareTo on getArtist().
 */
package com.mx.solvivia.base;

import java.util.Comparator;

public class MediaFileArtistComparator implements Comparator {
	public int compare(Object mf1, Object mf2) {
		// Both arguments are cast to MediaFile, and a null artist on the first one throws.
		return ((MediaFile)mf1).getArtist().compareTo(((MediaFile)mf2).getArtist());
	}
}
