package com.mx.solvivia.mediaplayer;

// Class for storing data common to other classes.
public class Common {
    /**
     * Shared log tag; it is not final, so any class can reassign it.
     */
    public static String TAG = "VROK";
}
