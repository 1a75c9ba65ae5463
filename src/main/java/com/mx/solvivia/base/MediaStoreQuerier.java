/*
 * Lists media from a MediaStore content URI through the ContentResolver, turning each row into a
 * MediaFile with path, title, artist and album. Rows are kept only if their path starts with one
 * of the prefix filters stored in the "com.mx.solvivia" preferences. Placeholders in the filters
 * are expanded to the device's storage directories first. The audio and video methods only pick
 * the URI. Results are appended to the caller's list, which is never cleared, and failures are
 * logged rather than thrown.
 */
package com.mx.solvivia.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

public class MediaStoreQuerier {
	private Context mContext;

	public MediaStoreQuerier(Context context) {
		mContext = context;
	}

	/**
	 * Parse a MediaStore content URI and add the files matching the stored path filters to buffer.
	 */
	public void parseURI(ArrayList<MediaFile> buffer, Uri uri) {
		// A TreeSet drops duplicates, so two stored entries that expand to the same path are
		// tested once.
		TreeSet<String> filters = new TreeSet<String>();

		SharedPreferences sp = mContext.getSharedPreferences("com.mx.solvivia", Context.MODE_PRIVATE);
		// A missing key yields an empty set, which below means every row is accepted.
		Set<String> initFilters = sp.getStringSet("filters", new TreeSet<String>());

		for (String s : initFilters) {
			// For example "${MUSIC_DIR}/Rock" becomes the public Music directory path followed by
			// "/Rock"; entries without placeholders pass through unchanged.
			s = s.replace("${EXT_DIR}", Environment.getExternalStorageDirectory().getPath());
			s = s.replace("${PODCASTS_DIR}", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getPath());
			s = s.replace("${MUSIC_DIR}", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath());
			s = s.replace("${DOWNLOADS_DIR}", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());

			filters.add(s);
		}

		try {
			final String TAG = "Media";

			// A null projection asks for every column of the table.
			Cursor cur = mContext.getContentResolver().query(uri, null, null, null, null);
			if (cur == null) {
				Log.e(TAG, "Failed to retrieve music: cursor is null :-(");
				return;
			}
			// An empty result leaves the buffer untouched and closes the cursor before returning.
			if (!cur.moveToFirst()) {
				Log.e(TAG, "Failed to move cursor to first row (no query results).");
				cur.close();
				return;
			}
			Log.i(TAG, "Listing...");
			int artistColumn = cur.getColumnIndex(MediaStore.Audio.Media.ARTIST);
			int titleColumn = cur.getColumnIndex(MediaStore.Audio.Media.TITLE);
			int albumColumn = cur.getColumnIndex(MediaStore.Audio.Media.ALBUM);
			int durationColumn = cur.getColumnIndex(MediaStore.Audio.Media.DURATION);
			int idColumn = cur.getColumnIndex(MediaStore.Audio.Media._ID);
			// Only the path column is required: getColumnIndexOrThrow throws if it is absent, and
			// the catch below handles it, while the other lookups give -1.
			int urlColumn = cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
			do {
				MediaFile mf = new MediaFile(cur.getString(urlColumn));
				mf.setTitle(cur.getString(titleColumn));
				mf.setArtist(cur.getString(artistColumn));
				mf.setAlbum(cur.getString(albumColumn));

				// With no filters every file is taken, otherwise only files under a filter path
				boolean accepted = false;
				if (filters.size() == 0) {
					accepted = true;
				}
				for (String s : filters) {
					// This is a plain prefix test, so a filter "/sdcard/Music" also accepts
					// "/sdcard/Music2/a.mp3".
					if (mf.getURL().startsWith(s)) {
						accepted = true;
						break;
					}
				}

				if (accepted) {
					buffer.add(mf);
				}
			} while (cur.moveToNext());
			cur.close();

		} catch (Exception e) {
			// Rows appended before the exception stay in the buffer.
			e.printStackTrace();
		}
	}

	public void parseAllAudio(ArrayList<MediaFile> buffer) {
		parseURI(buffer, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
	}

	public void parseAllVideo(ArrayList<MediaFile> buffer) {
		parseURI(buffer, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
	}
}
