/*
 * Lets the user choose the service's resampling method from radio buttons. The service reports its
 * current mode as an integer, and that integer is used as an index into mOptions. Each button
 * sends a fixed mode number back to the service. The mode is requested again on each start or
 * resume, so the checked button follows the service.
 */
package com.mx.solvivia.mediaplayer;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.ads.AdSize;
import com.mx.solvivia.service.Service;
import com.mx.solvivia.thirdparty.Advertisment;

import java.util.Arrays;

public class Resampler extends AppCompatActivity implements ServiceReceiver.ServiceIntentReceiver {
    private ServiceReceiver mRecv;
    private final String TAG = "RSM";

    /**
     * The array is larger than the number of buttons. Its indices are the service's mode numbers,
     * not the order of the buttons.
     */
    private final int MAX_OPTIONS = 16;
    private RadioButton[] mOptions = new RadioButton[MAX_OPTIONS];
    private RadioGroup mOptionGroup;

    private Advertisment mAdvertisment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resampler);

        mRecv = new ServiceReceiver();
        // Registered for a single action, so every intent that onServiceIntent receives is a
        // resampler-mode reply.
        mRecv.setReceiverInstance(this.getApplicationContext(), this,
                Arrays.asList("com.mx.solvivia.action.GET_RESAMPLER_MODE"));

        // Each index here must equal the mode number that the matching click handler sends, for
        // example 2 for linear.
        mOptions[0] = findViewById(R.id.opt_zoh);
        mOptions[2] = findViewById(R.id.opt_linear);
        mOptions[4] = findViewById(R.id.opt_cubic);
        mOptions[5] = findViewById(R.id.opt_sinc);

        mOptionGroup = findViewById(R.id.opt_group);

        mAdvertisment = new Advertisment(this, AdSize.LARGE_BANNER,
                this.getString(R.string.ad_unit_id_resampler));

        LinearLayout layout = findViewById(R.id.layout_resampler);
        layout.addView(mAdvertisment.getAdView());
    }

    @Override
    protected void onStart() {
        super.onStart();
        sendGetResamplerModeIntent();
        mAdvertisment.resumeAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendGetResamplerModeIntent();
        mAdvertisment.resumeAd();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAdvertisment.pauseAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mRecv);
    }

    private void clearOptions() {
        mOptionGroup.clearCheck();
    }

    @Override
    public void onServiceIntent(Intent intent) {
        // Clears the group first, so only the reported mode ends up checked. A reply without
        // "mode" is read as 0, the first button.
        clearOptions();
        int mode = intent.getIntExtra("mode", 0);
        mOptions[mode].setChecked(true);
        Log.i(TAG, "mode: " + mode);
    }

    public void sendGetResamplerModeIntent() {
        Intent intent = new Intent(this, Service.class);
        intent.putExtra("op", Service.IntentOperation.GET_RESAMPLER_MODE);
        startService(intent);
    }

    public void sendSetResamplerModeIntent(int mode) {
        Intent intent = new Intent(this, Service.class);
        intent.putExtra("op", Service.IntentOperation.SET_RESAMPLER_MODE);
        intent.putExtra("mode", mode);
        startService(intent);
    }

    /**
     * Click handlers only send the new mode. The radio group itself marks the tapped button.
     */
    public void onResamplerZOHClick(View view) {
        sendSetResamplerModeIntent(0);
    }

    public void onResamplerLinearClick(View view) {
        sendSetResamplerModeIntent(2);
    }

    public void onResamplerCubicClick(View view) {
        sendSetResamplerModeIntent(4);
    }

    public void onResamplerSincClick(View view) {
        sendSetResamplerModeIntent(5);
    }
}
