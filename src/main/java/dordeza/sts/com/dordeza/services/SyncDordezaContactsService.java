/*
 * A started Service that runs the contacts sync on a Timer and listens for screen broadcasts.
 * onCreate schedules a fixed-rate task using the interval configured at that moment. It also
 * registers ScreenReceiver for screen-on, screen-off and user-present. onDestroy cancels the timer
 * and unregisters the receiver.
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

public class SyncDordezaContactsService extends Service implements Loggable {

    private static String logTag = SyncDordezaContactsService.class.getSimpleName();

    /**
     * Created in the constructor, so each instance owns one timer thread. Once onDestroy cancels
     * it, it can no longer be used to schedule tasks.
     */
    public Timer timer;
    public TimerTask syncTask;
    public BroadcastReceiver screenReceiver;

    public SyncDordezaContactsService() {
        timer = new Timer();
        screenReceiver = new ScreenReceiver();
    }

    /**
     * Interval in minutes, re-read from getSyncContactsTime before each run.
     */
    public int syncIntervalMinutes = 1440;

    /**
     * The result of DordezaUtils.syncContacts is not used. A failed run simply waits for the next
     * timer tick.
     */
    public void syncContacts() {
        try {
            logger.info(logTag, "Sync Contact Service Initiated " + DordezaUtils.getSetting(getApplicationContext(), "contactseulaaccepted") );
            if (DordezaUtils.isSyncDue(getApplicationContext(), "synccontacts", syncIntervalMinutes)) {
                String contactEULA = DordezaUtils.getSetting(getApplicationContext(), "contactseulaaccepted");
                if (contactEULA.equalsIgnoreCase("true")) {
                    DordezaUtils.syncContacts(getApplicationContext(), DordezaUtils.getContactsWithPhones(getApplicationContext()));
                }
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
                // Re-reading lets isSyncDue use the current setting, while the timer period stays
                // at the value read in onCreate.
                syncIntervalMinutes = DordezaUtils.getSyncContactsTime(getApplicationContext());
                syncContacts();
            }
        };
        syncIntervalMinutes = DordezaUtils.getSyncContactsTime(getApplicationContext());
        // The first run is immediate. For example 1440 minutes gives a period of 86,400,000 ms. A
        // value of 0 or less becomes 1 minute, because scheduleAtFixedRate rejects a period that
        // is not positive.
        timer.scheduleAtFixedRate(syncTask, 0, Math.max(1, syncIntervalMinutes) * 60000L);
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
        super.onDestroy();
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
