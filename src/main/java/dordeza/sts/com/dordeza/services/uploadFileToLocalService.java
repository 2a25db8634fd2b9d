/*
 * Runs as a foreground service and uploads one recorded message per start request on a background
 * thread. The extras choose the path: when lastCalledNumber equals name, the file is the user's
 * own greeting and goes to GreetingUploader; otherwise it is a message for a called number and
 * goes to VoicemailUploader. Video files are first compressed and moved back under their own name
 * in the ownvoicemail or sent folder. They are then encrypted with a fresh 16-character password,
 * and the encrypted copy is uploaded when it is non-empty. onCreate promotes the service to the
 * foreground once per instance.
 */
package dordeza.sts.com.dordeza.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;

import dordeza.sts.com.dordeza.R;
import dordeza.sts.com.dordeza.analytics.AnalyticsTracker;
import dordeza.sts.com.dordeza.logging.Loggable;
import dordeza.sts.com.dordeza.util.DordezaUtils;

/**
 * Started service that runs one upload per start request on its own thread and stops itself when
 * the upload of its latest start request ends.
 */
public class uploadFileToLocalService extends Service implements Loggable {
    private static String logTag = uploadFileToLocalService.class.getSimpleName();

    private FirebaseAnalytics analytics;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service can only be reached through start
        // requests.
        return null;
    }

    /**
     * Runs once per service instance, so the foreground notification is posted once even when
     * several uploads are started.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Notification notification = null;
            // Notification channels exist from Android O, and creating the channel again with the
            // same id on a later onCreate is accepted by NotificationManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel("dordeza_service_channel_02", "DordeZa Sync Background Service",
                            NotificationManager.IMPORTANCE_DEFAULT);
                NotificationManager notificationManager = (NotificationManager)getApplicationContext().
                        getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "dordeza_service_channel_02");
                notificationBuilder.setOngoing(true);
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
                notificationBuilder.setPriority(Notification.PRIORITY_MIN);
                notificationBuilder.setCategory("service");
                notificationBuilder.setOnlyAlertOnce(true);
                notification = notificationBuilder.build();
            } else {
                // Below O a default Notification is used. Any failure here, startForeground
                // included, is swallowed and the service continues without foreground status.
                notification = new Notification();
            }
            // Id 101 identifies the ongoing notification, which stays while the service runs in
            // the foreground.
            startForeground(101, notification);
        }catch(Exception e){
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    static String getLogTag(){
        return logTag;
    }

    /**
     * Reads the extras on the main thread into finals captured by a new worker thread, then
     * returns at once. Each call starts its own thread, so overlapping start requests upload
     * concurrently.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            logger.info(logTag, "Starting foreground service to upload file");
            // Any absent extra is null; a null lastCalledNumber or dordezaType throws inside the
            // thread, which logs the error and ends its start request.
            final File stream = (File) intent.getSerializableExtra("stream");
            final Context context = getApplicationContext();
            final String name = intent.getStringExtra("name");
            final String uploadlink = intent.getStringExtra("uploadlink");
            final String lastCalledNumber = intent.getStringExtra("lastCalledNumber");
            final String dordezaFilename = intent.getStringExtra("dordezaFilename");
            final String dordezaType = intent.getStringExtra("dordezaType");
            final String dordezaPassword = intent.getStringExtra("dordezaPassword");
            final String origLastCalledNumber = intent.getStringExtra("orilastcalledNumber");
            final String strOwnvoicemail=intent.getStringExtra("strOwnvoicemail");
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        // Equal lastCalledNumber and name, ignoring case, select the greeting
                        // path; otherwise the file is a message for lastCalledNumber.
                        if(lastCalledNumber.equalsIgnoreCase(name)) {
                            GreetingUploader uploader = new GreetingUploader();
                            // The greeting path detects video by a "video" substring in name,
                            // while the message path uses dordezaType.
                            if(name.contains("video")) {
                                String origVidPath = DordezaUtils.getExternalMusicPath(getApplicationContext()) + "/Dordeza/ownvoicemail/" + dordezaFilename + ".mp4";
                                String destVidPath = DordezaUtils.getExternalMusicPath(getApplicationContext()) + "/Dordeza/ownvoicemail/" + dordezaFilename + "_small.mp4";
                                String destDirPath = DordezaUtils.getExternalMusicPath(getApplicationContext()) + "/Dordeza/ownvoicemail";
                                // Compression plus the move replaces <dordezaFilename>.mp4 with the
                                // compressed output, so srcFile below is the compressed video.
                                String destVideoPath = DordezaUtils.compressVideo(getApplicationContext(), origVidPath, destDirPath);
                                logger.info(getLogTag(), "Video Compress is " + true);
                                moveOwnVoicemailFile(dordezaFilename, destVideoPath);
                                File srcFile = new File(DordezaUtils.getExternalMusicPath(getApplicationContext()) + "/Dordeza/ownvoicemail/" + dordezaFilename + ".mp4");
                                // Example: dordezaFilename "abc" gives abc.mp4 and the encrypted
                                // abcenc.mp4. The upload name gets the same infix, so "x.mp4"
                                // becomes "xenc.mp4".
                                File destFile = new File(DordezaUtils.getExternalMusicPath(getApplicationContext()) + "/Dordeza/ownvoicemail/" + dordezaFilename+"e"+"n"+"c"+".mp4");
                                // A new password for each upload; it goes to the uploader with the
                                // encrypted file and is replaced by "" for the unencrypted
                                // fallback.
                                String encPass = DordezaUtils.randomCode(16);
                                DordezaUtils.encryptFile(getApplicationContext(),srcFile,destFile,encPass);
                                // Both ownvoicemail status entries for dordezaFilename.mp4 are set
                                // to "FALSE" before the upload starts.
                                DordezaUtils.putStringPref(getApplicationContext(), "dordeza_ownvoicemail_upload_status", dordezaFilename + ".mp4", "FALSE");
                                DordezaUtils.putStringPref(getApplicationContext(), "dordeza_ownvoicemail_db_status", dordezaFilename + ".mp4", "FALSE");
                                // If encryption leaves no file or an empty one, the compressed
                                // video is uploaded under its plain name with an empty password.
                                if(destFile.exists() && destFile.length()>0){
                                    uploader.uploadGreeting(destFile, name.replace(".mp4","e"+"n"+"c"+".mp4"), uploadlink, context, DordezaUtils.base64Encode(DordezaUtils.currentTimeMillisString()), encPass,strOwnvoicemail);
                                }else{
                                    uploader.uploadGreeting(srcFile, name, uploadlink, context, DordezaUtils.base64Encode(DordezaUtils.currentTimeMillisString()), "",strOwnvoicemail);
                                }
                                AnalyticsTracker.getInstance().trackEvent(getApplicationContext(), analytics, "dordeza", "ownvoicemail", "success");
                            }else {
                                // Non-video greetings upload the stream file as given, with the
                                // caller's dordezaPassword.
                                uploader.uploadGreeting(stream, name, uploadlink, context, DordezaUtils.base64Encode(DordezaUtils.currentTimeMillisString()), dordezaPassword,strOwnvoicemail);
                            }
                        }else {
                            logger.info(getLogTag(), "Starting foreground service : dordezaType " + dordezaType+" "+dordezaFilename);
                            // Same compress, move and encrypt steps as the greeting path, but in
                            // the sent folder with an "_enc" suffix: "abc" gives abc_enc.mp4, and
                            // the upload name "x.mp4" becomes "x_enc.mp4".
                            if (dordezaType.equalsIgnoreCase("video")) {
                                String origVidPath = DordezaUtils.getExternalMusicPath(getApplicationContext()) + "/Dordeza/sent/" + dordezaFilename + ".mp4";
                                String destVidPath = DordezaUtils.getExternalMusicPath(getApplicationContext()) + "/Dordeza/sent/" + dordezaFilename + "_small.mp4";
                                String destDirPath = DordezaUtils.getExternalMusicPath(getApplicationContext()) + "/Dordeza/sent";
                                String destVideoPath = DordezaUtils.compressVideo(getApplicationContext(), origVidPath, destDirPath);
                                logger.info(getLogTag(), "Video Compress is " + true);
                                moveSentFile(dordezaFilename, destVideoPath);
                                File srcFile = new File(DordezaUtils.getExternalMusicPath(getApplicationContext()) + "/Dordeza/sent/" + dordezaFilename + ".mp4");
                                File destFile = new File(DordezaUtils.getExternalMusicPath(getApplicationContext()) + "/Dordeza/sent/" + dordezaFilename + "_enc" + ".mp4");
                                String encPass = DordezaUtils.randomCode(16);
                                VoicemailUploader vo=new VoicemailUploader();
                                DordezaUtils.encryptFile(getApplicationContext(),srcFile,destFile,encPass);
                                if(destFile.exists() && destFile.length()>0) {
                                    vo.uploadVoicemail(destFile, name.replace(".mp4","_enc.mp4"), uploadlink, context, DordezaUtils.base64Encode(DordezaUtils.currentTimeMillisString()), lastCalledNumber, dordezaFilename + "_enc", encPass,origLastCalledNumber);
                                }else{
                                    // Unlike the greeting path, this fallback uploads the stream
                                    // extra with dordezaPassword rather than the compressed
                                    // srcFile.
                                    vo.uploadVoicemail(stream, name, uploadlink, context, DordezaUtils.base64Encode(DordezaUtils.currentTimeMillisString()), lastCalledNumber, dordezaFilename, dordezaPassword,origLastCalledNumber);
                                }
                                // Checked after the upload: an encrypted file that exists but is
                                // empty is reported to analytics as a 0kb event.
                                if(destFile.exists() && destFile.length()==0) {
                                    AnalyticsTracker.getInstance().trackEvent(getApplicationContext(), analytics, "dordeza","encryptedvideomail", "0kb");
                                }
                            }else{
                                VoicemailUploader vo=new VoicemailUploader();
                                // Non-video messages upload the stream file unchanged with
                                // dordezaPassword.
                                vo.uploadVoicemail(stream, name, uploadlink, context, DordezaUtils.base64Encode(DordezaUtils.currentTimeMillisString()), lastCalledNumber, dordezaFilename, dordezaPassword,origLastCalledNumber);
                            }
                        }
                        // Reached on success and failure alike; the service ends once the
                        // attempt of its latest start request is over.
                        stopSelf(startId);
                    }catch(Exception e){
                        logger.error(getLogTag(), "uploadFileToLocalService:"+e.toString());
                        stopSelf(startId);
                    }
                }
            };
            thread.start();

        }catch(Exception e) {
            logger.error(logTag, e.toString());
        }
        // With START_NOT_STICKY the system does not recreate the service for this request if the
        // process is killed, so an interrupted upload is not retried here.
        return START_NOT_STICKY;
    }


    /**
     * Replaces <dordezaFilename>.mp4 in sent with the file at fullPath; does nothing when fullPath
     * is missing. Results of delete and renameTo are ignored.
     */
    private void moveSentFile(String dordezaFilename, String fullPath){
        try{
            File filePath=new File(fullPath);
            if(filePath.exists()){
                File newName=new File(DordezaUtils.getExternalMusicPath(getApplicationContext())+"/Dordeza/sent/"+""+dordezaFilename+".mp4");
                // Deleting the original first clears the target name for renameTo.
                newName.delete();
                filePath.renameTo(new File(DordezaUtils.getExternalMusicPath(getApplicationContext())+"/Dordeza/sent/"+""+dordezaFilename+".mp4"));
            }
        }catch(Exception e){
            logger.error(logTag,e.toString());
        }
    }
    /**
     * Same steps as moveSentFile, in the ownvoicemail folder. A missing fullPath leaves the
     * original video in place, and the greeting path then encrypts and uploads that file instead.
     */
    private void moveOwnVoicemailFile(String dordezaFilename, String fullPath){
        try{
            File filePath=new File(fullPath);
            if(filePath.exists()){
                File newName=new File(DordezaUtils.getExternalMusicPath(getApplicationContext())+"/Dordeza/ownvoicemail/"+""+dordezaFilename+".mp4");
                newName.delete();
                filePath.renameTo(new File(DordezaUtils.getExternalMusicPath(getApplicationContext())+"/Dordeza/ownvoicemail/"+""+dordezaFilename+".mp4"));
            }
        }catch(Exception e){
            logger.error(logTag,e.toString());
        }
    }
}
