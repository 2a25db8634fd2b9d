package dordeza.sts.com.dordeza.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import dordeza.sts.com.dordeza.R;
import dordeza.sts.com.dordeza.DordezaMainActivity;
import dordeza.sts.com.dordeza.broadcastreceivers.DordezaCallReceiver;
import dordeza.sts.com.dordeza.logging.Loggable;
import dordeza.sts.com.dordeza.util.DordezaUtils;

public class DordezaLocalRecordingService extends Service implements Loggable, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Player is static, so every instance of this service shares it; playFile and stopRecording
     * each release it and swap in a fresh player.
     */
    private static String tag = DordezaLocalRecordingService.class.getSimpleName();
    private int volume  = 0;
    private AudioManager audioManager;
    private static MediaPlayer player = new MediaPlayer();



    public DordezaLocalRecordingService() {

    }

    /**
     * Must run from onCreate: a service started in the foreground has to call startForeground
     * shortly after starting. Any failure is swallowed, so the service keeps running without a
     * notification.
     */
    public void startForegroundNotification() {
        Notification notification = null;

        try{
            // Notification channels exist from API 26, where a foreground notification needs
            // one. Older devices get an empty Notification.
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                NotificationChannel channel = new NotificationChannel("dordeza_service_channel_01", "DordeZa Recording Service", NotificationManager.IMPORTANCE_HIGH);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, DordezaMainActivity.class), PendingIntent.FLAG_IMMUTABLE);
                NotificationManager service = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                service.createNotificationChannel(channel);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "dordeza_service_channel_01");
                builder.setOngoing(true);
                builder.setSmallIcon(R.mipmap.ic_launcher);
                builder.setPriority(Notification.PRIORITY_MIN);
                builder.setCategory("service");
                builder.setContentIntent(pendingIntent);
                notification = builder.build();
            } else {
                notification = new Notification();
            }
            // The id is fixed, so starting again updates the same notification instead of adding
            // one.
            startForeground(17678, notification);
        }
        catch (Exception e){}
    }

    /**
     * Started-only service: binding to it throws.
     */
    @Override
    public IBinder onBind(Intent intent) {

        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Plays on the voice-call stream. The completion listener ends the service, so playback length
     * sets how long it stays alive.
     */
    public void playFile(String path, boolean incoming){
        try{ // set up MediaPlayer
            player.release();
            player = new MediaPlayer();
            player.setDataSource(path);
            player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            player.setAuxEffectSendLevel(1.0f);
            if(volume != 0){
                // volume / 2 is integer division before the cast, e.g. volume 5 gives 2.
                player.setVolume((float) (volume / 2), (float) (volume / 2));
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume / 2, 0);
            }
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            // start happens later in onPrepared, on the callback.
            player.prepareAsync(); // prepare async to not block main thread

        }
        catch (Exception e) {
            logger.error(tag, "PlayMusic error " + e.toString());
        }
    }

    /**
     * Leaves a fresh player on the music stream, so the next playFile sees no leftover state.
     * Errors are ignored so onDestroy can still finish.
     */
    public void stopRecording(){
        try{
            player.stop();
            player.release();
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setVolume((float)volume, (float)volume);
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);
        }
        catch (Exception e) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        try{
            mp.start();
        }
        catch (Exception e){
            logger.error(tag, e.toString());
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        //stop service
        stopSelf();
    }

    /**
     * Not sticky: if the system kills the service, it is not restarted to record again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try{
            logger.info(tag,"Entered onstartcommand for local dordeza recording service !");
            // Copied before recording starts, so the recording is tagged with the number caught
            // from the incoming-call notification.
            DordezaCallReceiver.callerNumber = DordezaCallReceiver.pendingIncomingNumber;
            DordezaUtils.startRecording(getApplicationContext(),true,null, null);
            String path = DordezaUtils.getExternalMusicPath(getApplicationContext()) + "/Dordeza/beep.mp3";
            // The beep plays alongside the recording; its completion stops the service.
            playFile(path, true);
            logger.info(tag,"startRecording init for local dordeza recording service !");
        }
        catch (Exception e){}

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            stopRecording();
        } catch (Exception e) {
            logger.error(tag, "stop local recording error " + e.toString());
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        startForegroundNotification();
    }
}
