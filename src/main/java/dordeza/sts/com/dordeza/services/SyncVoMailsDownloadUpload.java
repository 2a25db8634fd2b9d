/*
 * A started Service that runs the voicemail upload/download sync from a Timer, with the first run
 * immediately and then every 15 minutes. Each run goes through isSyncDue with a 5-minute interval
 * before DordezaUtils.syncUploadsDownloads is called. onCreate also registers ScreenReceiver for
 * screen-on, screen-off and user-present broadcasts. onDestroy cancels the timer and unregisters
 * the receiver.
 */
package dordeza.sts.com.dordeza.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

import dordeza.sts.com.dordeza.broadcastreceivers.ScreenReceiver;
import dordeza.sts.com.dordeza.util.DordezaUtils;
import dordeza.sts.com.dordeza.logging.Loggable;

public class SyncVoMailsDownloadUpload extends Service implements Loggable {
    private static String logTag = SyncVoMailsDownloadUpload.class.getSimpleName();

    public Timer timer;
    public TimerTask syncTask;
    public BroadcastReceiver screenReceiver;

    public SyncVoMailsDownloadUpload() {
        timer = new Timer();
        screenReceiver = new ScreenReceiver();
    }

    public void syncUploadsDownloads() {
        try {
            logger.info(logTag, "Download Upload Contact Service Initiated");
            // The 5 passed here is shorter than the timer's 15-minute period. The sync result is
            // not used, so a failed run waits for the next tick.
            if (DordezaUtils.isSyncDue(getApplicationContext(), "syncuploadsdownloads", 5)) {
                DordezaUtils.syncUploadsDownloads(getApplicationContext());
            }
        } catch (Exception e) {
            logger.error(logTag, e.toString());
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so this service can only be started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        syncTask = new TimerTask() {

            @Override
            public void run() {
                syncUploadsDownloads();
            }
        };
        // 900000 ms is 15 minutes, and a delay of 0 starts the first run at once on the timer
        // thread.
        timer.scheduleAtFixedRate(syncTask, 0, 900000L);
        try {
            final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            registerReceiver(screenReceiver, intentFilter);
            logger.info(logTag, "Screen Intent Registered");

        } catch (Exception e) {
            logger.error(logTag, e.toString());
        }

    }

    @Override
    public void onDestroy() {
        // Stops future runs, while a run already in progress still finishes.
        timer.cancel();
        try {
            if (screenReceiver != null) {
                // Errors are ignored, for example when registration failed in onCreate.
                unregisterReceiver(screenReceiver);
            }
        } catch (Exception e ) {

        }

    }

}
