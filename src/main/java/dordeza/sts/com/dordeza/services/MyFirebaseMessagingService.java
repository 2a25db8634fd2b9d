/*
 * Handles incoming FCM data messages and dispatches on their "title" field. The branches store
 * voicemail download state, record reverse-sync notices, fetch contact voicemails, save settings,
 * answer or apply a serverless contact sync, and show a missed-call prompt. Most per-message state
 * goes into string preferences keyed by the message body or the sender. Before each message, the
 * LOCALFTPSERVER setting can replace the FTP server used by the contact-voicemail download.
 * onNewToken saves a new token, and storeFcmId registers it against the stored encrypted username
 * and subscribes to topics.
 */
package dordeza.sts.com.dordeza.services;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.IOException;

import dordeza.sts.com.dordeza.util.FcmRegistrar;
import dordeza.sts.com.dordeza.util.DordezaUtils;
import dordeza.sts.com.dordeza.logging.Loggable;

public class MyFirebaseMessagingService extends FirebaseMessagingService implements Loggable {

    private static String logTag = MyFirebaseMessagingService.class.getSimpleName();

    /**
     * Gives the download thread inside onMessageReceived the same log tag.
     */
    static String getLogTag() {
        return logTag;
    }


    /**
     * Default download server. onMessageReceived can overwrite it from LOCALFTPSERVER, and the new
     * value stays for later messages on this instance.
     */
    private String ftpServerUrl = "ftp://storage.example/dordeza/";

    /**
     * Registers fcmId under the stored encrypted username. It then subscribes to "admin" plus
     * topics named by the stored location, username and phone settings. A username of length 0 or
     * 1 skips both steps. The registrar and the username use the application context; the three
     * topic settings use the context argument.
     */
    public void storeFcmId(Context context, String fcmId) {
        FcmRegistrar registrar = new FcmRegistrar(getApplicationContext());
        String userId = DordezaUtils.getSetting(getApplicationContext(), "encryptedusername");
        if (userId.length() > 1) {
            registrar.updateField(
                    "username",
                    userId,
                    "regid",
                    fcmId
            );
            logger.info(logTag, "New FCM Id updated " + fcmId);

            String cityPref = DordezaUtils.getSetting(context, "location");
            String namePref = DordezaUtils.getSetting(context, "username");
            String phonePref = DordezaUtils.getSetting(context, "phone");
            FirebaseMessaging.getInstance().subscribeToTopic("admin");
            FirebaseMessaging.getInstance().subscribeToTopic(cityPref);
            FirebaseMessaging.getInstance().subscribeToTopic(namePref);
            FirebaseMessaging.getInstance().subscribeToTopic(phonePref);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            // A failed read is ignored, so the message is still handled with the current URL.
            String mLocalFTPServer = DordezaUtils.getSetting(getApplicationContext(), "LOCALFTPSERVER");
            if (mLocalFTPServer != null && mLocalFTPServer.length() > 1) {
                ftpServerUrl = mLocalFTPServer;
            }
        }
        catch (Exception ex1) {

        }
        try {

            logger.info(logTag, "Entering onMessageReceived");

            logger.info(logTag, "From: " + remoteMessage.getFrom());

            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0) {
                logger.info(logTag, "Message data payload: " + remoteMessage.getData());
                // The titles checked below are all different, so at most one branch runs per
                // message.
                String title = remoteMessage.getData().get("title");
                String strMessage = remoteMessage.getData().get("body");
                logger.info(logTag, "Message Notification Body: " + strMessage);
                // Defaults to "", so the serverless response gets an empty sender rather than
                // null.
                String strSenderNo = "";
                if (remoteMessage.getData().get("senderno") != null) {
                    strSenderNo = remoteMessage.getData().get("senderno");
                }
                logger.info(logTag, "Message Notification senderno: " + strSenderNo);

                // Stores the receipt time, a "FALSE" download status and the remote path, each
                // keyed by the body. An optional "pass" value goes under the same key in
                // dordezaEncryptedPasswords.
                if (title.equalsIgnoreCase("vomailsync")) {
                    String strRemotePath = remoteMessage.getData().get("remoteurl");
                    if (strMessage.length() > 1) {

                        DordezaUtils.putStringPref(getApplicationContext(), "dordeza_fcmmessages", strMessage, DordezaUtils.currentTimeMillisString());
                        DordezaUtils.putStringPref(getApplicationContext(), "dordeza_fcmmessages_download_status", strMessage, "FALSE");
                        DordezaUtils.putStringPref(getApplicationContext(), "dordeza_fcmmessages_remotepath_value", strMessage, strRemotePath);
                        try {
                            String strPass = remoteMessage.getData().get("pass");
                            if (strPass != null && strPass.length() > 0) {
                                logger.info(logTag, "Message Notification strPass received");
                                DordezaUtils.putStringPref(getApplicationContext(), "dordezaEncryptedPasswords", strMessage, strPass);
                            }
                        }
                        catch (Exception ex) { }

                    }
                    // Runs even when the body has 0 or 1 characters, in which case none of the
                    // preferences above were written.
                    DordezaUtils.downloadReceivedVoicemail(getApplicationContext(), strMessage, strRemotePath);
                }
                if (title.equalsIgnoreCase("vomailreversesync")) {
                    if (strMessage.length() > 1) {
                        // The body has the form "audioName#from", for example "abc.mp4#123" gives
                        // "abc.mp4" and "123". Anything after a second "#" is dropped.
                        String[] parts = strMessage.split("#");
                        final String audioName = parts[0];
                        final String from = parts[1];
                        DordezaUtils.putStringPref(getApplicationContext(), "dordeza_fcm", audioName, from);
                        DordezaUtils.sendReverseNotifications(getApplicationContext(), audioName, from);
                    }
                }
                if (title.equalsIgnoreCase("contactsvomailsync")) {
                    if (strMessage.length() > 1) {
                        final String strRemotePath = remoteMessage.getData().get("remoteurl");
                        // The body has the form "senderPhone_uploadName". For example
                        // "123_clip_video" gives senderPhone "123" and uploadName "clip". The
                        // trailing "video" still sets the type below.
                        String[] parts = strMessage.split("_");
                        final String senderPhone = parts[0];
                        final String uploadName = parts[1];
                        // Holds the last upload name fetched for this sender. When it equals
                        // uploadName, the download is skipped.
                        String storedUploadName = DordezaUtils.getPref(getApplicationContext(), "dordeza_contactvoicemails", senderPhone);
                        final File contactsFolder = new File(DordezaUtils.getExternalMusicPath(getApplicationContext()) + "/Dordeza/contactsvoicemail/");
                        // Each sender has a single target path,
                        // <music>/Dordeza/contactsvoicemail/<senderPhone>.mp4.
                        final File playFile = new File(DordezaUtils.getExternalMusicPath(getApplicationContext()) + "/Dordeza/contactsvoicemail/" + senderPhone + ".mp4");

                        // isInsideFolder rejects a senderPhone that resolves outside
                        // contactsFolder, such as one containing "../".
                        if (!storedUploadName.equalsIgnoreCase(uploadName) && isInsideFolder(contactsFolder, playFile)) {
                            try {
                                String strPass = remoteMessage.getData().get("pass");
                                if (strPass != null && strPass.length() > 0) {
                                    logger.info(logTag, "Message Notification strPass received");
                                    DordezaUtils.putStringPref(getApplicationContext(), "dordezaEncryptedPasswords", uploadName, strPass);
                                }
                            } catch (Exception ex) { }

                            // The remote path is keyed by the file name, while the download status
                            // is keyed by the full body.
                            DordezaUtils.putStringPref(getApplicationContext(), "dordeza_fcmmessages_remotepath_value", senderPhone + ".mp4", strRemotePath);
                            DordezaUtils.putStringPref(getApplicationContext(), "dordeza_contactvoicemails_download_status", strMessage, "FALSE");
                            // The download runs on its own thread, so onMessageReceived returns
                            // without waiting for it.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String type_value = "audio";
                                        // Matches "video" anywhere in the body, including in the
                                        // phone or name part.
                                        if (strMessage.contains("video")) {
                                            type_value = "video";
                                        }
                                        // Tries FTP first. HTTP is used only if FTP fails and the
                                        // remote path is longer than one character. On success the
                                        // code records the status, the upload name and the type,
                                        // so a repeat of the same uploadName is skipped.
                                        boolean result = DordezaUtils.downloadFromFtp(getApplicationContext(), ftpServerUrl, uploadName, playFile, "contactsvoicemail");
                                        if (result) {
                                            DordezaUtils.putStringPref(getApplicationContext(), "dordeza_contactvoicemails_download_status", strMessage, "TRUE");
                                            DordezaUtils.putStringPref(getApplicationContext(), "dordeza_contactvoicemails", senderPhone, uploadName);
                                            DordezaUtils.putStringPref(getApplicationContext(), "dordeza_contactvoicemails_type", senderPhone, type_value);
                                        } else {
                                            if (strRemotePath.length() > 1) {
                                                boolean remoteresult = DordezaUtils.downloadFromHttp(getApplicationContext(), uploadName, strRemotePath, playFile, "contactsvoicemail");
                                                if (remoteresult) {
                                                    DordezaUtils.putStringPref(getApplicationContext(), "dordeza_contactvoicemails_download_status", strMessage, "TRUE");
                                                    DordezaUtils.putStringPref(getApplicationContext(), "dordeza_contactvoicemails", senderPhone, uploadName);
                                                    DordezaUtils.putStringPref(getApplicationContext(), "dordeza_contactvoicemails_type", senderPhone, type_value);
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        logger.error(MyFirebaseMessagingService.getLogTag(), ex.toString());
                                    }
                                }
                            }).start();
                        }
                    }
                }
                if (title.equalsIgnoreCase("vomailsettings") ) {
                    if (strMessage.length() > 1) {
                        // settingskey names the setting, and the body is the value stored under
                        // it.
                        String strKey = remoteMessage.getData().get("settingskey");
                        DordezaUtils.putSetting(getApplicationContext(), strKey, strMessage);
                        logger.info(logTag, "Settings " + strKey + " saved as " + strMessage);
                    }
                }
                if (title.equalsIgnoreCase("vomailserverlesssyncrequest") ) {
                    if (strMessage.length() > 1) {
                        // Replies with the body and the sender number taken from "senderno".
                        DordezaUtils.sendServerlessResponse(getApplicationContext(), strMessage, strSenderNo);
                    }
                }
                if (title.equalsIgnoreCase("vomailserverlesssyncresponse") ) {
                    if (strMessage.length() > 1) {
                        // The body is passed as the contacts JSON, together with the flag true.
                        DordezaUtils.restoreContactsFromJson(getApplicationContext(),strMessage, true);

                    }
                }
                if (title.equalsIgnoreCase("vomailreversemissedcallnotification") ) {
                    if (strMessage.length() > 1) {
                        // The body has the form "toPhone_fromPhone". The prompt text uses the
                        // saved contact name for toPhone.
                        String[] parts = strMessage.split("_");
                        final String toPhone = parts[0];
                        final String fromPhone = parts[1];
                        String message =  DordezaUtils.getContactNameByNumber(getApplicationContext(), toPhone) + " missed your call.Do you want to send a Video DordeZa to your Contact ?";

                        DordezaUtils.showConfirmationNotification(getApplicationContext(), message,
                                3, toPhone, fromPhone, "1");

                    }
                }
            }

            remoteMessage.getMessageId();
        }
        catch (Exception ex) {
            logger.error(logTag, ex.toString());

        }
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. The trailing
     * separator keeps "/a/b" from accepting "/a/bc/x". An IOException from getCanonicalPath
     * reaches the outer catch, and that message is dropped.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    @Override
    public void onMessageSent(String msgId) {
        logger.info(logTag, "Sent message is " +msgId);
    }

    @Override
    public void onSendError(String msgId, Exception e) {
        // Send errors are logged at info level, both the message id and the exception.
        logger.info(logTag, "Sent error message is " +msgId);
        logger.info(logTag, "Sent Exception message is " +e.toString());
    }

    @Override
    public void onNewToken(String token)
    {
        // Tokens of 5 characters or fewer are ignored. A longer token is saved as FCMID before it
        // is registered.
        super.onNewToken(token);
        try {
            logger.info(logTag, "Refreshed token: " + token);
            if (token.length() > 5) {
                DordezaUtils.putSetting(getApplicationContext(), "FCMID", token);
                storeFcmId(getApplicationContext(), token);
            }
        }
        catch (Exception e) {
            logger.error(logTag, e.toString());
        }
    }
}
