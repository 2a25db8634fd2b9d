/*
 * Shown during an answered call: it starts the call recording, plays a beep into the call audio,
 * and then waits for a broadcast to close it. onCreate registers killReceiver first and starts the
 * recording only on a fresh creation. onDestroy undoes the registration and frees the player. The
 * number tagged on the recording is copied from DordezaCallReceiver's static pendingIncomingNumber
 * into its static callerNumber.
 */
package dordeza.sts.com.dordeza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import dordeza.sts.com.dordeza.broadcastreceivers.DordezaCallReceiver;
import dordeza.sts.com.dordeza.logging.Loggable;
import dordeza.sts.com.dordeza.util.DordezaUtils;

/**
 * Small screen over the answered call while the local recording runs (API 29+ with the overlay
 * permission). It starts the recording and the beep, and closes on the "killpopup" broadcast
 * that DordezaCallReceiver sends when the recording is saved.
 */
public class ShowPopUpActivity extends AppCompatActivity implements Loggable {
    private static String logTag = ShowPopUpActivity.class.getSimpleName();
    private MediaPlayer player;
    /**
     * Lets onDestroy unregister only a receiver that was registered; unregistering one that was
     * not throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false;

    /**
     * A final field, so the same instance is registered and later unregistered.
     */
    private final BroadcastReceiver killReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.info(logTag, "killpopup received");
            // finish leads to onDestroy, which unregisters this receiver and frees the player.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_popup);
        try {
            // If registration fails, the error is logged and recording still starts, but the
            // broadcast can no longer close this screen.
            DordezaUtils.registerAppReceiver(this, killReceiver, "killpopup");
            receiverRegistered = true;
        } catch (Exception e) {
            logger.error(logTag, "killpopup register error " + e.toString());
        }
        // Recreation (e.g. rotation) must not start a second recording.
        if (savedInstanceState == null) {
            startLocalRecording();
        }
    }

    /**
     * Same start as DordezaLocalRecordingService: tag with the pending number, record, beep.
     */
    private void startLocalRecording() {
        try {
            // The number is copied before startRecording so that it is already set when the
            // recording begins.
            DordezaCallReceiver.callerNumber = DordezaCallReceiver.pendingIncomingNumber;
            DordezaUtils.startRecording(getApplicationContext(), true, null, null);
            // The beep is started after the recording, so a failure in the beep cannot prevent the
            // recording.
            playBeep(DordezaUtils.getExternalMusicPath(getApplicationContext()) + "/Dordeza/beep.mp3");
            logger.info(logTag, "Local recording started from popup");
        } catch (Exception e) {
            logger.error(logTag, "Local recording start error " + e.toString());
        }
    }

    /**
     * prepareAsync keeps onCreate from blocking; playback begins only in onPrepared.
     */
    private void playBeep(String path) {
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            // STREAM_VOICE_CALL routes the beep to the call's audio stream; it must be set before
            // preparing.
            player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Releases the player as soon as the beep ends, which leaves nothing for
                    // onDestroy to free.
                    releasePlayer();
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            logger.error(logTag, "Beep error " + e.toString());
            // For example, a missing beep file makes setDataSource throw, and the half-built
            // player is freed here.
            releasePlayer();
        }
    }

    private void releasePlayer() {
        try {
            if (player != null) {
                player.release();
            }
        } catch (Exception e) {
            logger.error(logTag, "Player release error " + e.toString());
        }
        // Nulled after release, so a second call does nothing.
        player = null;
    }

    @Override
    protected void onDestroy() {
        if (receiverRegistered) {
            try {
                unregisterReceiver(killReceiver);
            } catch (Exception e) {
                logger.error(logTag, "killpopup unregister error " + e.toString());
            }
            // Cleared so that a repeated onDestroy does not unregister twice.
            receiverRegistered = false;
        }
        releasePlayer();
        super.onDestroy();
    }
}
