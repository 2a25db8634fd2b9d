/*
 * Runs the call recording as a foreground service. Each start command puts up the recording
 * notification, registers recordingDoneReceiver, copies the pending number into
 * DordezaCallReceiver.callerNumber, starts the recording, and plays a beep over the call stream.
 * Accessibility events themselves are only logged. Its only state is the player and the receiver
 * flag; both are released when the done broadcast arrives and again in onDestroy, and each release
 * is guarded so that doing it twice is harmless.
 */
package dordeza.sts.com.dordeza.services;

import android.accessibilityservice.AccessibilityService;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.accessibility.AccessibilityEvent;

import dordeza.sts.com.dordeza.R;
import dordeza.sts.com.dordeza.broadcastreceivers.DordezaCallReceiver;
import dordeza.sts.com.dordeza.logging.Loggable;
import dordeza.sts.com.dordeza.util.DordezaUtils;

/**
 * From Q, records the answered call when the app may not draw over other apps. The receiver
 * starts it with startForegroundService; the start does what DordezaLocalRecordingService does.
 */
public class DordezaAccessibilityService extends AccessibilityService implements Loggable,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    private static String tag = DordezaAccessibilityService.class.getSimpleName();
    private static final String CHANNEL_ID = "dordeza_service_channel_01";
    private MediaPlayer player;
    /**
     * Guards register and unregister, so repeated starts do not register twice and teardown does
     * not unregister twice.
     */
    private boolean receiverRegistered = false;

    /**
     * The receiver sends "killpopup" when the recording is saved; a service that the system keeps
     * bound outlives its stopService, so it leaves the foreground here.
     */
    private final BroadcastReceiver recordingDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.info(tag, "Recording saved, leaving the foreground");
            releasePlayer();
            unregisterDoneReceiver();
            // Passing true also removes the notification.
            stopForeground(true);
            stopSelf();
        }
    };

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Events are only logged; recording is driven by onStartCommand.
        logger.debug(tag, "Accessibility event " + AccessibilityEvent.eventTypeToString(event.getEventType()));
    }

    @Override
    public void onInterrupt() {
        logger.info(tag, "Accessibility service interrupted");
    }

    /**
     * Same channel as DordezaLocalRecordingService, which does the same job before Q.
     */
    private void startForegroundNotification() {
        try {
            // The same id is used on every start, so a repeated start replaces the notification
            // rather than adding a second one.
            startForeground(17680, DordezaListnerService.foregroundNotification(this, CHANNEL_ID,
                    "DordeZa Recording Service", NotificationManager.IMPORTANCE_HIGH,
                    getString(R.string.screens_recording_notification)));
        } catch (Exception e) {
            // A failed startForeground is logged, and the recording is still started.
            logger.error(tag, "startForeground error " + e.toString());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs first because a service started with startForegroundService must call
        // startForeground promptly, or the system stops it.
        startForegroundNotification();
        // Registered before the recording starts, so the done broadcast finds the receiver in
        // place.
        registerDoneReceiver();
        try {
            logger.info(tag, "Local recording start from accessibility service");
            DordezaCallReceiver.callerNumber = DordezaCallReceiver.pendingIncomingNumber;
            DordezaUtils.startRecording(getApplicationContext(), true, null, null);
            playBeep(DordezaUtils.getExternalMusicPath(getApplicationContext()) + "/Dordeza/beep.mp3");
        } catch (Exception e) {
            logger.error(tag, "Local recording start error " + e.toString());
        }
        // START_NOT_STICKY: if the system kills the service, it is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    private void playBeep(String path) {
        try {
            // Frees a beep still left over from an earlier start before creating a new player.
            releasePlayer();
            player = new MediaPlayer();
            player.setDataSource(path);
            player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            // Preparation runs asynchronously; onPrepared starts playback and onCompletion frees
            // the player.
            player.prepareAsync();
        } catch (Exception e) {
            logger.error(tag, "Beep error " + e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            mp.start();
        } catch (Exception e) {
            logger.error(tag, e.toString());
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        logger.info(tag, "Beep finished");
        // Frees the player once the beep ends, instead of holding it until the service is
        // destroyed.
        releasePlayer();
    }

    private void registerDoneReceiver() {
        if (receiverRegistered) {
            return;
        }
        try {
            // The same "killpopup" action that closes ShowPopUpActivity.
            DordezaUtils.registerAppReceiver(this, recordingDoneReceiver, "killpopup");
            receiverRegistered = true;
        } catch (Exception e) {
            logger.error(tag, "killpopup register error " + e.toString());
        }
    }

    private void unregisterDoneReceiver() {
        if (!receiverRegistered) {
            return;
        }
        try {
            unregisterReceiver(recordingDoneReceiver);
        } catch (Exception e) {
            logger.error(tag, "killpopup unregister error " + e.toString());
        }
        // Cleared even when unregistering threw, so later calls do not try again.
        receiverRegistered = false;
    }

    private void releasePlayer() {
        // Shared release helper; the field is nulled afterwards, so a later call passes null.
        DordezaListnerService.release(player, tag);
        player = null;
    }

    @Override
    public void onDestroy() {
        // Covers a destroy that happens before the done broadcast ever arrived.
        releasePlayer();
        unregisterDoneReceiver();
        super.onDestroy();
    }
}
