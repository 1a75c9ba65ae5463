/*
 * Edits the playlist sort order and the semicolon-separated path filters. Both are saved to
 * SharedPreferences: the sort order on each radio click, the filters when the screen stops. After
 * saving the filters, onStop broadcasts REFRESH_PLAYLIST so that MainActivity asks the service for
 * its file list again. A spinner of preset paths adds entries to the filter field.
 */
package com.mx.solvivia.mediaplayer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.google.android.gms.ads.AdSize;
import com.mx.solvivia.thirdparty.Advertisment;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Sort order and path filters, stored in the "com.mx.solvivia" preferences.
 */
public class Settings extends AppCompatActivity {

    /**
     * "artist" and "album" map to their own buttons. Any other value, including "url" written by
     * onSortOptClick, maps to the path button.
     */
    private RadioButton getSortOptRadioButton(String option) {
        if (option.equals("artist")) {
            return findViewById(R.id.opt_sort_artist);
        } else if (option.equals("album")) {
            return findViewById(R.id.opt_sort_album);
        } else {
            return findViewById(R.id.opt_sort_path);
        }
    }

    private void loadPathFilter() {
        EditText editText = findViewById(R.id.edt_filter);

        SharedPreferences prefs = getSharedPreferences("com.mx.solvivia", MODE_PRIVATE);

        String str = "";
        // The empty TreeSet is used only when nothing has been saved yet. A saved set comes back
        // in no fixed order.
        Set<String> filterSet = prefs.getStringSet("filters", new TreeSet<String>());
        Log.i("----", "" + filterSet.size() );
        for (String val: filterSet) {
            // Every entry is followed by ";". For example, {"/a", "/b"} gives "/a;/b;", and
            // savePathFilter accepts this trailing separator.
            str += val + ";";
        }

        editText.setText(str);
    }

    private void savePathFilter() {
        SharedPreferences prefs = getSharedPreferences("com.mx.solvivia", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        EditText editText = findViewById(R.id.edt_filter);
        // Entries are split on ";" and trimmed, and empty ones are dropped. Duplicates collapse in
        // the set. For example, "/a; /b;;/a" gives {"/a", "/b"}.
        String[] arrayFilters = editText.getText().toString().split(";");
        HashSet<String> filterHashSet = new HashSet<String>();

        for (int i = 0; i < arrayFilters.length; ++i) {
            String val = arrayFilters[i].trim();
            if (!val.isEmpty()) filterHashSet.add(val);
        }

        editor.putStringSet("filters", filterHashSet);

        // commit writes at once, before onStop sends the refresh broadcast, so the list is rebuilt
        // with the new filters.
        editor.commit();
    }

    private void loadSortOpt() {
        SharedPreferences prefs = getSharedPreferences("com.mx.solvivia", MODE_PRIVATE);
        // Falls back to "artist" when no order has been saved.
        String opt = prefs.getString("sort_playlist", "artist");

        Log.i("VV", opt);
        RadioButton opts = getSortOptRadioButton(opt);

        opts.setChecked(true);
    }

    /**
     * Reads which button is checked instead of the clicked view. The path button is saved as
     * "url".
     */
    public void onSortOptClick(View view) {
        String opt = "";
        if (getSortOptRadioButton("artist").isChecked()) {
            opt = "artist";
        } else if (getSortOptRadioButton("album").isChecked()) {
            opt = "album";
        } else {
            opt = "url";
        }

        SharedPreferences prefs = getSharedPreferences("com.mx.solvivia", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("sort_playlist", opt);
        editor.commit();
    }

    private Advertisment mAdvertisment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_main);

        loadSortOpt();
        loadPathFilter();

        mAdvertisment = new Advertisment(this, AdSize.SMART_BANNER,
                this.getString(R.string.ad_unit_id_settings));

        LinearLayout layout = findViewById(R.id.layout_settings);
        layout.addView(mAdvertisment.getAdView());

        Spinner spinner = findViewById(R.id.consts_spinner);
        // Selected before the listener is set, so the first layout picks no entry by itself.
        spinner.setSelection(0, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                EditText editText = findViewById(R.id.edt_filter);
                // Keeps the text before the last '-', trimmed. For example, "/x - label" gives
                // "/x".
                String filter = getResources().getStringArray(R.array.path_consts)[pos];
                filter = filter.substring(0, filter.lastIndexOf('-')).trim();

                // An empty or blank field is replaced by the chosen path. Otherwise the path is
                // appended after a ";" separator.
                if (editText.getText().toString().trim().compareTo("") == 0) {
                    editText.setText(filter);
                } else {
                    editText.setText(editText.getText() + ";" + filter);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        mAdvertisment.getAdView().resume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        savePathFilter();

        // LocalBroadcastManager delivers by action to receivers registered for it, such as
        // MainActivity's. The REFRESH_PLAYLIST action, not the class set here, decides who
        // receives it.
        Intent refreshSettings = new Intent(this, MainActivity.class);
        refreshSettings.setAction("com.mx.solvivia.action.REFRESH_PLAYLIST");
        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(refreshSettings);

        mAdvertisment.getAdView().pause();
    }
}
