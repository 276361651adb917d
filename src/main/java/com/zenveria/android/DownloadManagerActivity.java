/*
 * Shows a two-tab screen whose left tab hosts MediaManagerActivity and right tab
 * AutoDownloadsActivity, each started from its own intent, opening on the left. An exit broadcast
 * finishes the screen through a receiver registered in onCreate and unregistered in onDestroy.
 * Between onStart and onStop it keeps an analytics session open and marks itself visible to
 * Zenveria.
 */
package com.zenveria.android;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TabHost;

import com.flurry.android.FlurryAgent;

/**
 * The app's download manager with tabs for manually added downloads and for auto downloads.
 */
public class DownloadManagerActivity extends TabActivity {

    public static final String TAB_LEFT = "manager";
    public static final String TAB_RIGHT = "auto";

    protected final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final TabHost tabs = getTabHost();
        final Resources r = getResources();
        final String leftStr = r.getString(R.string.dm_lefttab);
        final String rightStr = r.getString(R.string.dm_righttab);
        tabs.addTab(tabs.newTabSpec(TAB_LEFT).setIndicator(leftStr).setContent(new Intent(this, MediaManagerActivity.class)));
        tabs.addTab(tabs.newTabSpec(TAB_RIGHT).setIndicator(rightStr).setContent(new Intent(this, AutoDownloadsActivity.class)));
        tabs.setCurrentTab(0);

        tabs.getTabWidget().setBackgroundColor(r.getColor(R.color.downloadmanager_tab_background));

        // Registered here and unregistered in onDestroy, so each created instance has exactly one
        // matching unregister.
        registerReceiver(onExit, new IntentFilter("com.zenveria.android.intent.Exit"));
    }

    protected BroadcastReceiver onExit = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        unregisterReceiver(onExit);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, Zenveria.FLURRY_KEY);
        Zenveria.setVisibleActivity(this, true);
    }

    @Override
    protected void onStop() {
        // Visibility is cleared first, mirroring onStart, where it is set after the session
        // starts.
        Zenveria.setVisibleActivity(this, false);
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

}
