/*
 * Orders MediaFile objects by album, using case-sensitive String.compareTo on getAlbum().
 */
package com.mx.solvivia.base;

import java.util.Comparator;

public class MediaFileAlbumComparator implements Comparator {
	public int compare(Object mf1, Object mf2) {
		// Both arguments are cast to MediaFile, so other types throw ClassCastException.
		return ((MediaFile)mf1).getAlbum().compareTo(((MediaFile)mf2).getAlbum());
	}
}
