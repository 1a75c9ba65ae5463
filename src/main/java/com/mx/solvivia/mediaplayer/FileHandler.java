/*
 * Turns full file paths into display names: the text after the last slash, without the extension,
 * with underscores as spaces, so "/music/My_Song.mp3" gives "My Song".
 */
package com.mx.solvivia.mediaplayer;

import java.util.ArrayList;

public class FileHandler {

    public static String getShortFilename(String filepath) {
        int i1 = filepath.lastIndexOf("/");
        int i2 = filepath.lastIndexOf(".");
        // No extension in the file name: keep the whole name
        if (i2 <= i1) {
            // Covers "dir.v2/track", where the last dot lies before the last slash, and names with
            // no dot at all.
            i2 = filepath.length();
        }
        // A path without a slash has i1 = -1, so the name starts at index 0.
        String output = filepath.substring(i1 + 1, i2);
        return output.replace('_', ' ');
    }

    public static ArrayList<String> getFilenamesList(ArrayList<String> fileList) {
        ArrayList<String> filenamesList = new ArrayList<String>();
        for (int i=0; i<fileList.size(); i++) {
            filenamesList.add(getShortFilename(fileList.get(i)));
        }
        return filenamesList;
    }
}
