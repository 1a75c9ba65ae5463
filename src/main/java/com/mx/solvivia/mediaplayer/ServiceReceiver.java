/*
 * Bridges local broadcasts to a screen. A screen passes itself and a list of actions, and each
 * matching broadcast is forwarded to its onServiceIntent. The owning screen must unregister this
 * receiver from the application's LocalBroadcastManager.
 */
package com.mx.solvivia.mediaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

public class ServiceReceiver extends BroadcastReceiver {
    private ServiceIntentReceiver mIntentReceiver;

    public interface ServiceIntentReceiver {
        void onServiceIntent(Intent intent);
    }

    /**
     * Registration happens only here, after mIntentReceiver is set, so onReceive can always
     * forward. An empty action list registers a filter that matches nothing.
     */
    public void setReceiverInstance(Context context, ServiceIntentReceiver recv,
                                    List<String> filterStrings) {
        mIntentReceiver = recv;

        IntentFilter filter = new IntentFilter();
        for (String str : filterStrings) {
            filter.addAction(str);
        }

        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mIntentReceiver.onServiceIntent(intent);
    }
}
