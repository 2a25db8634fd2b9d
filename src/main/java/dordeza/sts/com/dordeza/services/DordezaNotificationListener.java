package dordeza.sts.com.dordeza.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import dordeza.sts.com.dordeza.R;
import dordeza.sts.com.dordeza.DordezaMainActivity;
import dordeza.sts.com.dordeza.analytics.AnalyticsTracker;
import dordeza.sts.com.dordeza.broadcastreceivers.DordezaCallReceiver;
import dordeza.sts.com.dordeza.logging.Loggable;
import dordeza.sts.com.dordeza.util.DordezaUtils;

/**
 * Detects dialing and incoming calls from other apps' notification extras. It shares call state
 * through static fields.
 */
public class DordezaNotificationListener extends NotificationListenerService implements Loggable {
    private static String tag = DordezaNotificationListener.class.getSimpleName();

    public DordezaNotificationListener() {
    }

    public static DordezaNotificationListener instance;
    /**
     * Static and read inside scanBundleForMatch, so a scan's result depends on what the previous
     * scan just stored here.
     */
    public static boolean dialingActive = false;
    public static boolean incomingCallActive = false;

    /**
     * Same notification as startForegroundNotification, but for a service passed in. The id is the
     * current millisecond mod 10000 plus one, so it falls in 1–10000 (startForeground refuses 0),
     * e.g. …1234567 ms gives 4568.
     */
    public static void showForegroundNotification(Context context, Service service)
    {
        try {
            int notificationId = (int) (System.currentTimeMillis() % 10000) + 1;
            Notification notification = null;
            if (Build.VERSION.SDK_INT >= 26) {

                String CHANNEL_ID = "Dordeza_Notichannel_01";// The id of the channel.
                CharSequence name = "Dordeza Notification Service";// The user-visible name of the channel.
                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

                Intent notificationIntent = new Intent(context, DordezaMainActivity.class);
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                        notificationIntent, PendingIntent.FLAG_IMMUTABLE);

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(mChannel);
                // The warning text shows only when local recording is allowed and enabled.
                // "Allowed" defaults to true when VOMAILLOCALRECORDINGTRUE is "TRUE", and to the
                // plain setting otherwise.
                String notifyText = ("TRUE".equalsIgnoreCase(DordezaUtils.getSetting(context, "VOMAILLOCALRECORDINGTRUE")) ? DordezaUtils.getBooleanSettingDefaultTrue(context, "localrecordingallowed") : DordezaUtils.getBooleanSetting(context, "localrecordingallowed")) && "TRUE".equalsIgnoreCase(DordezaUtils.getSetting(context, "VOMAILLOCALRECORDINGENABLED")) ?
                        context.getString(R.string.dordeza_localrecording_enabled_warning) : "Send Video voicemails with DordeZa Service";
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
                notificationBuilder.setOngoing(true);
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
                notificationBuilder.setPriority(Notification.PRIORITY_MIN);
                notificationBuilder.setCategory("service");
                notificationBuilder.setContentIntent(contentIntent);
                notificationBuilder.setContentText(notifyText);
                notificationBuilder.addAction(R.mipmap.ic_launcher, "Open", contentIntent);
                notification = notificationBuilder.build();
            }
            else
            {
                notification = new Notification();
            }
            service.startForeground(notificationId, notification);
        }
        catch (Exception e){}
    }

    /**
     * Returns true on the first key whose value contains text, or, when a call flag is set, whose
     * lowercased key contains text. A null bundle gives false.
     */
    public static boolean scanBundleForMatch(Context context, Bundle bundle, String text){
        boolean result = false;

        if(bundle != null){
            for (String key : bundle.keySet()) {
                try{
                    if(bundle.get(key).toString().contains(text)){
                        logger.info(tag, "["+ text + " MATCHED " + key + "=" + bundle.get(key)+"]");
                        AnalyticsTracker.getInstance().trackEvent(context, FirebaseAnalytics.getInstance(context),"dordeza", Build.MANUFACTURER + "_Noti", text);
                        result = true;
                        break;
                    }
                }catch (Exception e){}

                // Same value test without analytics, so a match still counts if the tracking call
                // above threw.
                try{
                    if(bundle.get(key).toString().contains(text)) {
                        logger.info(tag, "[ Incoming call MATCHED " + key + "=" + bundle.get(key)+"]");
                        result = true;
                        break;
                    }
                }catch (Exception e){}

                try {
                    // Key-based and case-sensitive on text: "android.title" matches the key
                    // android.title, while "Dialing" can never match a lowercased key.
                    if (dialingActive && key.toString().toLowerCase().contains(text) && !DordezaCallReceiver.outgoingCallStarted) {
                        logger.info(tag, "[MATCHED " + key + "=" + bundle.get(key)+"]");
                        AnalyticsTracker.getInstance().trackEvent(context, FirebaseAnalytics.getInstance(context),"dordeza", Build.MANUFACTURER.toLowerCase(), "Noti-" + text);

                        // look up the phone number for the title's contact name

                        if (text.equalsIgnoreCase("android.title")) {
                            String name = bundle.get(key).toString();
                            String phone = DordezaUtils.lookupNumberByName(context, name);
                            // With no contact match, the digits of the shown name are used, e.g.
                            // "+1 (555) 010-0000" becomes "15550100000". A name with no digits
                            // leaves an empty number, which is still stored.
                            if (phone.equalsIgnoreCase("nomatch")) {
                                phone = name.replaceAll("[^0-9]", "");
                            }
                            // A title that is already a bare number equals phone and leaves the
                            // outgoing call state untouched.
                            if (!name.equalsIgnoreCase(phone)) {
                                phone = phone.replaceAll("[^0-9]", "");
                                logger.info(tag, "Dialed contact name is " + name + " and phone is " + phone);
                                DordezaCallReceiver.outgoingCallStarted = true;
                                DordezaCallReceiver.outgoingPhoneNumber = phone;
                                DordezaCallReceiver.outgoingCallEvent = true;
                                DordezaCallReceiver.offHookTime = System.currentTimeMillis();
                            }
                        }
                        result = true;
                        break;
                    }
                }catch (Exception e){ logger.error(tag, "Noti read excep " + e.toString()); }

                try {
                    if (incomingCallActive && key.toString().toLowerCase().contains(text)) {
                        // Only the first title match fills the pending number; a non-empty value
                        // is kept until something else clears it.
                        if(DordezaCallReceiver.pendingIncomingNumber.length() == 0) {
                            logger.info(tag, "[MATCHED " + key + "=" + bundle.get(key)+"]");
                            AnalyticsTracker.getInstance().trackEvent(context, FirebaseAnalytics.getInstance(context),"dordeza", Build.MANUFACTURER.toLowerCase(), "Noti-" + text);
                            if (text.equalsIgnoreCase("android.title")) {
                                String name = bundle.get(key).toString();
                                String phone = DordezaUtils.lookupNumberByName(context, name);
                                if (phone.equalsIgnoreCase("nomatch")) {
                                    phone = name.replaceAll("[^0-9]", "");
                                }
                                if (!name.equalsIgnoreCase(phone)) {
                                    phone = phone.replaceAll("[^0-9]", "");
                                    logger.info(tag, "Incoming contact name is " + name + " and phone is " + phone);
                                    DordezaCallReceiver.pendingIncomingNumber = phone;
                                }
                            }
                            result = true;
                            break;
                        }
                    }
                }catch (Exception e){ logger.error(tag, "Noti read excep " + e.toString()); }
            }

        }
        return  result;
    }


    @Override
    public IBinder onBind(Intent intent) {

        return super.onBind(intent);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Runs only above API 18 and while the dordezaActive setting, default true, holds.
        try {
            if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                    DordezaUtils.getBooleanSettingDefaultTrue(getApplicationContext(),"dordezaActive"))
                    {
                Context context = getApplicationContext();

                Bundle bundle = sbn.getNotification().extras;
                // The order matters: the flags must be stored before the android.title scans,
                // because those scans only match keys when a flag is set.
                dialingActive = scanBundleForMatch(context, bundle, "Dialing");
                incomingCallActive = scanBundleForMatch(context, bundle, "Incoming call");
                // A title match on a dialing or incoming notification ends this service once the
                // number has been captured.
                if (dialingActive && scanBundleForMatch(context, bundle, "android.title")) {
                    stopCallHandling();
                }

                if (incomingCallActive && scanBundleForMatch(context, bundle, "android.title")) {
                    stopCallHandling();
                }
            }
        }
        catch (Exception e){}

    }



    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {
    }

    /**
     * With no "end" extra, the call flags are reset for a new session. A null intent throws into
     * the catch, so neither branch runs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        logger.info(tag,"Notification service on start");

        try {
            if (intent.getStringExtra("end") != null) {
                stopCallHandling();
                stopForeground(true);
                stopSelf();

            } else {
                dialingActive = false;
                incomingCallActive = false;

                if (android.os.Build.VERSION.SDK_INT >= 26) {
                    startForegroundNotification();
                }

            }
        }
        catch (Exception e){ }
        return super.onStartCommand(intent, flags, START_STICKY);
    }


    /**
     * Removes the notification and stops the service; the static flags keep their last values.
     */
    public void stopCallHandling(){
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        dialingActive = false;
        // Exposes the live listener through a static field; this is reassigned on every create.
        instance = this;
        if (android.os.Build.VERSION.SDK_INT >= 26){
            startForegroundNotification();
        }
        logger.info(tag, "Notification service on create");

    }


    /**
     * Uses the same channel and text as showForegroundNotification, with a new 1–10000 id each
     * call.
     */
    public void startForegroundNotification() {
        Notification notification = null;
        try{

            int notificationId = (int) (System.currentTimeMillis() % 10000) + 1;
            if (android.os.Build.VERSION.SDK_INT >= 26) {

                String CHANNEL_ID = "Dordeza_Notichannel_01";// The id of the channel.
                CharSequence name = "Dordeza Notification Service";// The user-visible name of the channel.
                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

                Intent notificationIntent = new Intent(this, DordezaMainActivity.class);
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                        notificationIntent, PendingIntent.FLAG_IMMUTABLE);

                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(mChannel);
                String notifyText = ("TRUE".equalsIgnoreCase(DordezaUtils.getSetting(getApplicationContext(), "VOMAILLOCALRECORDINGTRUE")) ? DordezaUtils.getBooleanSettingDefaultTrue(getApplicationContext(), "localrecordingallowed") : DordezaUtils.getBooleanSetting(getApplicationContext(), "localrecordingallowed")) && "TRUE".equalsIgnoreCase(DordezaUtils.getSetting(getApplicationContext(), "VOMAILLOCALRECORDINGENABLED")) ?
                        getString(R.string.dordeza_localrecording_enabled_warning) : "Send Video voicemails with DordeZa Service";
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
                notificationBuilder.setOngoing(true);
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
                notificationBuilder.setPriority(Notification.PRIORITY_MIN);
                notificationBuilder.setCategory("service");
                notificationBuilder.setContentIntent(contentIntent);
                notificationBuilder.setContentText(notifyText);
                notificationBuilder.addAction(R.mipmap.ic_launcher, "Open", contentIntent);
                notification = notificationBuilder.build();
            }
            else
            {
                notification = new Notification();
            }
            startForeground(notificationId, notification);

        }
        catch (Exception e){}

    }

}
