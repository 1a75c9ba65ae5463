/*
 * Holds one track's URL and its title, artist and album, and flattens them into a Parcel and back,
 * so a track or a list of tracks can ride in an intent extra. writeToParcel and CREATOR must
 * handle the four strings in the same order.
 */
package com.mx.solvivia.base;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of the library: its path (URL) and its tags. Parcelable, so it travels in intents
 * between the screens and Service. Text fields not set are "".
 */
public class MediaFile implements Parcelable {
	private String mURL;
	private String mTitle = "";
	private String mArtist = "";
	private String mAlbum = "";

	public MediaFile(String url) {
		mURL = url;
	}

	public String getURL() {
		return mURL;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getArtist() {
		return mArtist;
	}

	public void setArtist(String artist) {
		mArtist = artist;
	}

	public String getAlbum() {
		return mAlbum;
	}

	public void setAlbum(String album) {
		mAlbum = album;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order written here (URL, title, artist, album) is the order createFromParcel reads
		// back. Changing one side alone shifts every field into the wrong slot.
		out.writeString(mURL);
		out.writeString(mTitle);
		out.writeString(mArtist);
		out.writeString(mAlbum);
	}

	public static final Parcelable.Creator<MediaFile> CREATOR = new Parcelable.Creator<MediaFile>() {
		@Override
		public MediaFile createFromParcel(Parcel in) {
			MediaFile mf = new MediaFile(in.readString());
			mf.setTitle(in.readString());
			mf.setArtist(in.readString());
			mf.setAlbum(in.readString());
			return mf;
		}

		@Override
		public MediaFile[] newArray(int size) {
			return new MediaFile[size];
		}
	};
}
