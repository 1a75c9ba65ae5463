/*
 * Main screen of the media player: it shows the library as a searchable, fast-scrolling list and
 * drives the playback service. Every command goes out as a startService intent carrying an "op"
 * extra. Every answer comes back as a local broadcast that ServiceReceiver passes to
 * onServiceIntent. Play and mode state are not stored here; they are read back from which shared
 * static Drawable each button currently shows. Most commands are followed by a GET_STATE request,
 * so the buttons match what the service reports.
 */
package com.mx.solvivia.mediaplayer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.futuremind.recyclerviewfastscroll.FastScroller;
import com.google.android.gms.ads.AdSize;
import com.mx.solvivia.base.MediaFile;
import com.mx.solvivia.recycler.RecyclerMediaFileAdapter;
import com.mx.solvivia.service.Service;
import com.mx.solvivia.thirdparty.Advertisment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds the views, the list adapter and the ad banner for one screen. It implements
 * ServiceIntentReceiver so mServiceRecv can hand it the service's broadcasts.
 */
public class MainActivity extends AppCompatActivity
        implements AudioManager.OnAudioFocusChangeListener, ServiceReceiver.ServiceIntentReceiver {

    /**
     * Registered in onCreate for four actions and unregistered in onDestroy.
     */
    private ServiceReceiver mServiceRecv = new ServiceReceiver();

    /**
     * These icons are static, so they are shared by every instance and reloaded on each onCreate.
     * The button handlers compare icons by reference, so the buttons must hold these exact
     * instances.
     */
    private static Drawable PAUSE_DRAWABLE = null;
    private static Drawable PLAY_DRAWABLE = null;
    private static Drawable PREV_DRAWABLE = null;
    private static Drawable NEXT_DRAWABLE = null;
    private static Drawable SHUFFLE_DRAWABLE = null;
    private static Drawable REPEAT_DRAWABLE = null;
    private static Drawable NONE_DRAWABLE = null;

    private ImageButton mPause, mShuffle;
    private TextView mStatusText;
    private RecyclerView mRecycler;
    private RecyclerMediaFileAdapter mRecyclerAdapter;
    private EditText mSearchField;
    private ArrayList<MediaFile> mMediaFiles;
    private FastScroller mFastScroller;
    private MainActivity mSelf;

    final private int PERM_REQ = 11;

    private Advertisment mAdvertisment;

    /**
     * Must run before initButtons. Otherwise the buttons would be given null icons, and later
     * reference comparisons would never match.
     */
    private void initResources() {
        PAUSE_DRAWABLE =
                ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_pause);
        PLAY_DRAWABLE =
                ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_play);
        PREV_DRAWABLE =
                ContextCompat.getDrawable(getApplicationContext(),
                        android.R.drawable.ic_media_previous);
        NEXT_DRAWABLE =
                ContextCompat.getDrawable(getApplicationContext(),
                        android.R.drawable.ic_media_next);

        SHUFFLE_DRAWABLE =
                ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_shuffle);
        REPEAT_DRAWABLE =
                ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_repeat);
        NONE_DRAWABLE =
                ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_none);
    }

    /**
     * Any string other than "PAUSE" gives the play icon.
     */
    private Drawable getDrawableForPlayState(String state) {
        return (state.equals("PAUSE")) ? PAUSE_DRAWABLE : PLAY_DRAWABLE;
    }

    /**
     * Returns SHUFFLE_DRAWABLE for "SHUFFLE" and REPEAT_DRAWABLE for "REPEAT"; any other string,
     * including an empty one, gives NONE_DRAWABLE.
     */
    private Drawable getDrawableForShuffleMode(String mode) {
        return (mode.equals("SHUFFLE")) ? SHUFFLE_DRAWABLE :
                (mode.equals("REPEAT")) ? REPEAT_DRAWABLE : NONE_DRAWABLE;
    }

    /**
     * The buttons start as pause and shuffle until the first GET_STATE reply replaces both icons.
     */
    private void initButtons() {

        mPause = findViewById(R.id.btn_pause);
        mPause.setImageDrawable(PAUSE_DRAWABLE);

        mShuffle = findViewById(R.id.btn_shuffle);
        mShuffle.setImageDrawable(SHUFFLE_DRAWABLE);
    }

    /**
     * The library is scanned at once only when read access is already granted. Otherwise the scan
     * waits for the permission dialog's result.
     */
    private void getPermissions() {
        if (ContextCompat.checkSelfPermission(this.getApplicationContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.RECORD_AUDIO},
                    PERM_REQ);
        } else {
            sendRefreshLibrary();
        }
    }

    /**
     * For PERM_REQ, the refresh is sent without reading results, so it happens whatever the user
     * chose.
     */
    @Override
    public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] results) {
        switch (reqCode) {
            case PERM_REQ : {
                sendRefreshLibrary();
            }
        }
    }

    /**
     * Starts with an empty list, so the screen has a working adapter before the service sends any
     * files.
     */
    void initPlaylistView() {
        mRecycler = findViewById(R.id.recycler_view);
        mSearchField = findViewById(R.id.edt_search);
        mFastScroller = findViewById(R.id.fastscroll);

        mRecycler.setLayoutManager(new LinearLayoutManager(this));

        mMediaFiles = new ArrayList<>();
        mRecyclerAdapter = new RecyclerMediaFileAdapter(mMediaFiles);
        mRecycler.setAdapter(mRecyclerAdapter);

        mFastScroller.setRecyclerView(mRecycler);

        /* Filter tracks by search */
        mSearchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // mRecyclerAdapter is read when each key is typed, not when the watcher is made.
                // The filter therefore works on whichever adapter GET_FILES installed last.
                mRecyclerAdapter.getFilter().filter(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initResources();
        initButtons();

        mStatusText = findViewById(R.id.text_status);

        initPlaylistView();

        // Must come before onStart and onResume, which resume mAdvertisment's view.
        initAdView();

        // All four actions arrive at onServiceIntent, which branches on the action string.
        mServiceRecv.setReceiverInstance(this.getApplicationContext(), this, Arrays.asList(
                "com.mx.solvivia.action.GET_FILES", "com.mx.solvivia.action.GET_STATE",
                "com.mx.solvivia.action.STATUS_UPDATE", "com.mx.solvivia.action.REFRESH_PLAYLIST"));

        // Assigned before getPermissions, because it and its result callback send through mSelf.
        mSelf = this;
        getPermissions();
    }

    /**
     * Asks the service to rebuild its library. The new list reaches this screen only after a
     * REFRESH_PLAYLIST broadcast leads to GET_FILES.
     */
    private void sendRefreshLibrary() {
        Intent serviceIntent = new Intent(mSelf, Service.class);
        serviceIntent.putExtra("op", Service.IntentOperation.REFRESH_LIBRARY);
        startService(serviceIntent);
    }

    private void sendGetStateIntent() {
        Intent serviceIntent = new Intent(mSelf, Service.class);
        serviceIntent.putExtra("op", Service.IntentOperation.GET_STATE);
        startService(serviceIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both onStart and onResume ask for state, so the icons are refreshed whenever the screen
        // comes back.
        sendGetStateIntent();
        mAdvertisment.getAdView().resume();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendGetStateIntent();
        mAdvertisment.getAdView().resume();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /* Event onServiceIntent */
    @Override
    public void onServiceIntent(Intent intent) {
        // Replaces the list and the adapter as a whole instead of changing the old ones. The fast
        // scroller has to be bound again to follow the new adapter.
        if (intent.getAction().equals("com.mx.solvivia.action.GET_FILES")) {
            mMediaFiles = intent.getParcelableArrayListExtra("files");
            mRecyclerAdapter = new RecyclerMediaFileAdapter(mMediaFiles);
            mRecycler.setAdapter(mRecyclerAdapter);

            mFastScroller.setRecyclerView(mRecycler);

            Log.i(Common.TAG, "List size: " + Integer.toString(mMediaFiles.size()));

            // A tap sends the adapter's entry at that position to be opened, then asks for state
            // so the play and mode icons update.
            mRecyclerAdapter.setOnClickListener(new RecyclerMediaFileAdapter.OnClickListener() {
                @Override
                public void onClick(int position) {
                    Intent serviceIntent = new Intent(mSelf, Service.class);
                    serviceIntent.putExtra("op",
                            Service.IntentOperation.OPEN_URL);
                    serviceIntent.putExtra("mediaFile",
                            mRecyclerAdapter.getMediaFileAt(position));
                    startService(serviceIntent);
                    mSelf.sendGetStateIntent();
                }
            });

            mRecyclerAdapter.notifyDataSetChanged();
        } else if (intent.getAction().equals("com.mx.solvivia.action.GET_STATE")) {
            // A GET_STATE reply sets both icons from the "shuffle_mode" and "play_mode" extras.
            Log.i(Common.TAG, "STATE");
            /* Set shuffle/repeat mode */
            mShuffle.setImageDrawable(
                    getDrawableForShuffleMode(intent.getStringExtra("shuffle_mode")));

            /* Set play/pause state */
            String newState = intent.getStringExtra("play_mode");

            // The button shows the opposite of the reported state. A reported PAUSE becomes
            // RESUME, and any other value becomes PAUSE. getDrawableForPlayState then gives the
            // pause icon only for the string "PAUSE".
            if (newState.equals(Service.PlayState.PAUSE.toString())) {
                newState = Service.PlayState.RESUME.toString();
            } else {
                newState = Service.PlayState.PAUSE.toString();
            }
            mPause.setImageDrawable(getDrawableForPlayState(newState));
        } else if (intent.getAction().equals("com.mx.solvivia.action.STATUS_UPDATE")) {
            MediaFile mediaFile = intent.getParcelableExtra("mediaFile");
            // A null file clears the status line. An empty artist shows the title alone. Otherwise
            // both are shown: artist "A" and title "B" give "A - B".
            if (mediaFile == null) {
                mStatusText.setText("");
            } else if (!"".equals(mediaFile.getArtist())) {
                mStatusText.setText(mediaFile.getArtist() + " - " + mediaFile.getTitle());
            } else {
                mStatusText.setText(mediaFile.getTitle());
            }
        } else if (intent.getAction().equals("com.mx.solvivia.action.REFRESH_PLAYLIST")) {
            // Sent by Settings when it stops. The resulting file list comes back through the
            // GET_FILES branch above.
            Intent serviceIntent = new Intent(mSelf, Service.class);
            serviceIntent.putExtra("op",
                    Service.IntentOperation.GET_FILES);
            startService(serviceIntent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        mAdvertisment.getAdView().pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from the same application-wide LocalBroadcastManager that ServiceReceiver
        // registered with.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mServiceRecv);
    }

    public void pause() {
        Intent serviceIntent = new Intent(mSelf, Service.class);
        serviceIntent.putExtra("op", Service.IntentOperation.PAUSE);
        startService(serviceIntent);
    }

    public void resume() {
        Intent serviceIntent = new Intent(mSelf, Service.class);
        serviceIntent.putExtra("op", Service.IntentOperation.RESUME);
        startService(serviceIntent);
    }

    @Override
    public void onAudioFocusChange(int focus) {

    }

    /**
     * The icon shows the current state. The pause icon means playback is running, so the press
     * pauses it; any other icon resumes. The GET_STATE request then corrects the icon.
     */
    public void onPauseClick(View view) {
        ImageButton btn = findViewById(R.id.btn_pause);

        if (btn.getDrawable() == PAUSE_DRAWABLE) {/* Still playing, change to pause */
            pause();
        } else {
            resume();
        }

        sendGetStateIntent();
    }

    public void onShuffleClick(View view) {
        String mode = "";

        // Steps through the modes in the order SHUFFLE, REPEAT, NONE and back to SHUFFLE. The icon
        // changes at once, before the service confirms, and the chosen mode name is sent with
        // SET_STATE.
        if (mShuffle.getDrawable() == SHUFFLE_DRAWABLE) { /* Change to REPEAT mode */
            mShuffle.setImageDrawable(REPEAT_DRAWABLE);
            mode = Service.ShuffleMode.REPEAT.toString();
        } else if (mShuffle.getDrawable() == REPEAT_DRAWABLE){
            mShuffle.setImageDrawable(NONE_DRAWABLE);
            mode = Service.ShuffleMode.NONE.toString();
        } else {/* State NONE */
            mShuffle.setImageDrawable(SHUFFLE_DRAWABLE);
            mode = Service.ShuffleMode.SHUFFLE.toString();
        }

        Intent serviceIntent = new Intent(mSelf, Service.class);
        serviceIntent.putExtra("op", Service.IntentOperation.SET_STATE);
        serviceIntent.putExtra("shuffle_mode", mode);
        startService(serviceIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Stops the service first, then closes this screen.
     */
    public void shutdown() {
        Intent shutdownIntent = new Intent(this, Service.class);
        shutdownIntent.putExtra("op", Service.IntentOperation.SHUTDOWN);
        startService(shutdownIntent);
        this.finish();
    }

    public void onRefreshClick(MenuItem item) {
        sendRefreshLibrary();
    }

    public void onSettingsClick(MenuItem item) {
        Intent settingsIntent = new Intent(this, Settings.class);
        startActivity(settingsIntent);
    }

    public void onExitClick(MenuItem item) {
        shutdown();
    }

    public void onResamplerClick(MenuItem item) {
        Intent resamplerIntent = new Intent(this, Resampler.class);
        startActivity(resamplerIntent);
    }

    public void onEQClick(MenuItem item) {
        Intent eqIntent = new Intent(this, Equalizer.class);
        startActivity(eqIntent);
    }

    /**
     * Toggles the search field. Focus is requested only when the field is shown.
     */
    public void onFloatClick(MenuItem item) {
        if (mSearchField.getVisibility() == View.GONE) {
            mSearchField.setVisibility(View.VISIBLE);
            mSearchField.requestFocus();
        } else {
            mSearchField.setVisibility(View.GONE);
        }
    }

    /**
     * Like the next button, it asks for state after the track change so the icons follow the
     * service.
     */
    public void onPreviousClick(View v) {
        Intent serviceIntent = new Intent(this, Service.class);
        serviceIntent.putExtra("op", Service.IntentOperation.OPEN_PREV);
        startService(serviceIntent);
        sendGetStateIntent();
    }

    public void onNextClick(View v) {
        Intent serviceIntent = new Intent(this, Service.class);
        serviceIntent.putExtra("op", Service.IntentOperation.OPEN_NEXT);
        startService(serviceIntent);
        sendGetStateIntent();
    }

    /**
     * Adds the banner to the main layout, after the list views are set up.
     */
    public void initAdView() {
        mAdvertisment = new Advertisment(this, AdSize.BANNER,
                this.getString(R.string.ad_unit_id_main_activity));

        LinearLayout layout = findViewById(R.id.layout_main_content);
        layout.addView(mAdvertisment.getAdView());
    }
}
