/*
 * Plays a greeting to the user after an unanswered outgoing call and opens the confirmation screen
 * for that number. onCreate raises the foreground notice first; each start command then reduces
 * the dialled number to digits and looks for a greeting file under Dordeza/contactsvoicemail,
 * falling back to Welcome.mp3. A greeting marked "video" in pref file
 * dordeza_contactvoicemails_type goes to DordezaConfirmationActivity to play, and the service
 * stops. Audio plays through the one MediaPlayer field, prepared asynchronously. A contact
 * greeting that fails falls back once to the default, and completion or a second failure stops the
 * service, whose onDestroy releases the player.
 */
package dordeza.sts.com.dordeza.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.File;

import dordeza.sts.com.dordeza.DordezaConfirmationActivity;
import dordeza.sts.com.dordeza.DordezaMainActivity;
import dordeza.sts.com.dordeza.R;
import dordeza.sts.com.dordeza.logging.Loggable;
import dordeza.sts.com.dordeza.util.DordezaUtils;

/**
 * After an unanswered outgoing call (extra outgoingno) plays the contact's greeting, or the
 * default Welcome.mp3, and opens DordezaConfirmationActivity. Extra reverseMissedCall "play"
 * means the confirmation is already open and started this service only to play.
 */
public class DordezaListnerService extends Service implements Loggable, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Log tag, also handed to the shared release helper so its errors are logged under this
     * service.
     */
    private static String tag = DordezaListnerService.class.getSimpleName();
    /**
     * A channel keeps its settings on the device once created, so a new id here gives a fresh
     * channel instead of changing the old one.
     */
    private static final String CHANNEL_ID = "dordeza_service_channel_03";
    /**
     * The single player of this service; playGreeting replaces it and onDestroy releases it.
     */
    private MediaPlayer player;
    /**
     * Set on every start command; it stays null when the number had no digits, and then
     * playDefaultOrStop can only stop.
     */
    private String defaultGreeting;
    /**
     * The path last given to playGreeting; playDefaultOrStop compares it with defaultGreeting so
     * the fallback runs at most once.
     */
    private String playingPath;

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only; binding is not offered.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand, so the foreground call lands inside the window the
        // system allows after startForegroundService.
        startForegroundNotification();
    }

    /**
     * Started with startForegroundService, so it has to go foreground at once.
     */
    private void startForegroundNotification() {
        try {
            // A failure is only logged; the service still goes on to handle the start command.
            startForeground(17679, foregroundNotification(this, CHANNEL_ID, getString(R.string.screens_listener_channel),
                    NotificationManager.IMPORTANCE_LOW, getString(R.string.screens_listener_notification)));
        } catch (Exception e) {
            logger.error(tag, "startForeground error " + e.toString());
        }
    }

    /**
     * The ongoing notice a service shows in the foreground, on channelId (created first); a tap
     * opens the main screen. Before O a bare Notification.
     */
    static Notification foregroundNotification(Context context, String channelId, String channelName, int importance,
                                               String text) {
        // Channels exist only from Android O, so older versions get an empty Notification and no
        // channel is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return new Notification();
        }
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        NotificationManager notificationManager = (NotificationManager) context.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not reset the importance the user may
        // have changed.
        notificationManager.createNotificationChannel(channel);
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on; the tap intent needs
        // no filling in.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, DordezaMainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), channelId);
        builder.setOngoing(true);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentText(text);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        builder.setContentIntent(pendingIntent);
        return builder.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Both extras may be absent; a null number ends the service just below, and a null
            // reverseMissedCall counts as not "play".
            String outgoingNumber = intent.getStringExtra("outgoingno");
            String reverseMissedCall = intent.getStringExtra("reverseMissedCall");
            logger.info(tag, "Listener started for " + outgoingNumber + " reverseMissedCall " + reverseMissedCall);
            // Digits decide validity: "+1 (555) 0100" keeps "15550100", while a number with no
            // digits at all stops the service without playing anything.
            if (outgoingNumber == null || outgoingNumber.replaceAll("[^0-9]", "").length() == 0) {
                stopSelf();
                return START_NOT_STICKY;
            }
            String musicPath = DordezaUtils.getExternalMusicPath(getApplicationContext());
            defaultGreeting = musicPath + "/Dordeza/Welcome.mp3";
            // The lookup uses digits only, so "+91 98765 43210" is searched as "919876543210".
            File greeting = findContactGreeting(new File(musicPath + "/Dordeza/contactsvoicemail"),
                    outgoingNumber.replaceAll("[^0-9]", ""));
            String type = "audio";
            String path = defaultGreeting;
            if (greeting != null) {
                path = greeting.getAbsolutePath();
                // The file name minus ".mp4" is the digits the greeting was saved under, which is
                // also its key in the type pref file.
                String key = greeting.getName().replace(".mp4", "");
                // getPref returns "" for a missing key, so a greeting without a stored type plays
                // as audio.
                if ("video".equalsIgnoreCase(DordezaUtils.getPref(getApplicationContext(), "dordeza_contactvoicemails_type", key))) {
                    type = "video";
                }
            }
            logger.info(tag, "Greeting for " + outgoingNumber + " is " + path + " (" + type + ")");

            // The video path never touches the player; the confirmation activity gets the file and
            // plays it, so the service stops at once.
            if ("video".equals(type)) {
                Intent confirmIntent = new Intent(getApplicationContext(), DordezaConfirmationActivity.class);
                confirmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                confirmIntent.putExtra("outgoingno", outgoingNumber);
                confirmIntent.putExtra("dordezaPlay", "video");
                confirmIntent.putExtra("videoFile", path);
                startActivity(confirmIntent);
                // The confirmation screen plays the video itself.
                stopSelf();
            } else {
                // Preparation is asynchronous, so the confirmation screen below opens while the
                // audio is still loading.
                playGreeting(path);
                // "play" means the confirmation screen is already showing, so only the sound is
                // needed and no second screen is opened.
                if (!"play".equalsIgnoreCase(reverseMissedCall)) {
                    Intent confirmIntent = new Intent(getApplicationContext(), DordezaConfirmationActivity.class);
                    confirmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    confirmIntent.putExtra("outgoingno", outgoingNumber);
                    confirmIntent.putExtra("NotReverseCall", "play");
                    startActivity(confirmIntent);
                }
            }
        } catch (Exception e) {
            logger.error(tag, "Listener error " + e.toString());
            stopSelf();
        }
        // START_NOT_STICKY: if the process dies, the system does not recreate the service to
        // replay an old greeting.
        return START_NOT_STICKY;
    }

    /**
     * The greeting is saved under the contact's own phone setting, which may lack the country code
     * that the dialled number has: an exact name wins, else a name of 7+ digits that ends the
     * dialled digits.
     */
    private File findContactGreeting(File folder, String digits) {
        // An exact name wins before the folder is scanned; an empty file counts as missing.
        File exact = new File(folder, digits + ".mp4");
        if (exact.exists() && exact.length() > 0) {
            return exact;
        }
        // listFiles returns null when the folder is missing or unreadable, which means no contact
        // greeting.
        File[] files = folder.listFiles();
        if (files == null) {
            return null;
        }
        for (File file : files) {
            String name = file.getName();
            if (!name.endsWith(".mp4") || file.length() == 0) {
                continue;
            }
            String base = name.substring(0, name.length() - 4);
            // Worked example: dialled "919876543210" matches a file "9876543210.mp4" (10 digits, a
            // suffix), but not "543210.mp4", which is shorter than 7 digits. When several files
            // match, the first in listFiles order is taken.
            if (base.length() >= 7 && base.matches("[0-9]+") && digits.endsWith(base)) {
                return file;
            }
        }
        return null;
    }

    private void playGreeting(String path) {
        try {
            // Releases any earlier player first, which matters when this is the fallback call
            // after a failed greeting.
            releasePlayer();
            // Set before anything can fail, so the error paths compare the path actually tried.
            playingPath = path;
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            player.setDataSource(path);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            // The result arrives through onPrepared or onError, so the calling thread is not
            // blocked.
            player.prepareAsync();
        } catch (Exception e) {
            logger.error(tag, "Play greeting error " + e.toString());
            // Synchronous failures, such as a missing file in setDataSource, take the same
            // fallback as an asynchronous player error.
            playDefaultOrStop();
        }
    }

    /**
     * A contact greeting that cannot be played falls back once to Welcome.mp3.
     */
    private void playDefaultOrStop() {
        // Trace: a contact greeting fails, playingPath differs from defaultGreeting, so
        // Welcome.mp3 is tried; if that also fails, the two paths are equal and the service stops.
        if (defaultGreeting != null && !defaultGreeting.equals(playingPath)) {
            playGreeting(defaultGreeting);
        } else {
            stopSelf();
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
        logger.info(tag, "Greeting finished");
        // stopSelf leads to onDestroy, which releases the player.
        stopSelf();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        logger.error(tag, "Greeting player error " + what + " " + extra + " for " + playingPath);
        playDefaultOrStop();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion, which would stop the service during the fallback.
        return true;
    }

    private void releasePlayer() {
        release(player, tag);
        player = null;
    }

    /** Stops and releases a service's player; shared with DordezaAccessibilityService. */
    static void release(MediaPlayer player, String tag) {
        try {
            if (player != null) {
                // isPlaying can throw on a player in an error state; the catch below keeps release
                // from failing its caller.
                if (player.isPlaying()) {
                    player.stop();
                }
                player.release();
            }
        } catch (Exception e) {
            logger.error(tag, "Player release error " + e.toString());
        }
    }

    @Override
    public void onDestroy() {
        // Releases the player even when the service is stopped mid-greeting.
        releasePlayer();
        super.onDestroy();
    }
}
