/*
 * Static helpers that the app's screens, services, receivers and jobs call for settings, files,
 * contact matching, uploads and downloads, push and SMS requests, notifications, call recording
 * and device checks. State lives mostly in SharedPreferences files named by constant or by string:
 * the settings file, the number to FCM id map, pending upload records, sync times, SMS counts, and
 * the received-DordeZa list with its download status. Network requests go through FcmRegistrar to
 * the app server, and methods likely to be called on the main thread wrap them in runInBackground.
 * A received DordeZa is listed in dordeza_fcmmessages with status FALSE, fetched by fetchReceived
 * (decrypted when a password is stored for it) and then marked TRUE; syncUploadsDownloads retries
 * anything still FALSE and every pending upload. One static MediaPlayer and one static
 * MediaRecorder are shared, changed only inside synchronized methods.
 */
package dordeza.sts.com.dordeza.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.facebook.ads.InterstitialAd;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import dordeza.sts.com.dordeza.CallActivity;
import dordeza.sts.com.dordeza.DordezaConfirmationActivity;
import dordeza.sts.com.dordeza.DordezaMainActivity;
import dordeza.sts.com.dordeza.R;
import dordeza.sts.com.dordeza.broadcastreceivers.DordezaCallReceiver;
import dordeza.sts.com.dordeza.logging.Loggable;
import dordeza.sts.com.dordeza.services.CallHistoryHelper;
import dordeza.sts.com.dordeza.services.DordezaListnerService;
import dordeza.sts.com.dordeza.services.GreetingUploader;
import dordeza.sts.com.dordeza.services.JobSyncDordezaContactsService;
import dordeza.sts.com.dordeza.services.JobSyncVoMailsDownloadUpload;
import dordeza.sts.com.dordeza.services.VoicemailUploader;

/**
 * The app's shared helpers: settings, storage, server calls, notifications, calls and permissions.
 */
public final class DordezaUtils implements Loggable {

    /**
     * Log tag for every message written by these helpers.
     */
    private static final String TAG = DordezaUtils.class.getSimpleName();

    /**
     * Name of the main settings file behind getSetting, putSetting and the boolean settings.
     */
    private static final String SETTINGS = "dordeza_settings";
    /** Number digits -> FCM id of contacts who use the app. */
    private static final String CONTACTS_FCM = "dordeza_contacts_fcm";
    /** Upload name -> JSON of an upload that failed and is retried by syncUploadsDownloads. */
    private static final String PENDING_UPLOADS = "dordeza_pending_uploads";
    /** Sync key -> time of its last run. */
    private static final String SYNC_TIMES = "dordeza_sync_times";
    /** Caller digits -> missed-call messages sent to them. */
    private static final String SMS_COUNTS = "dordeza_missedcall_sms_count";
    /**
     * Key in dordeza_ownvoicemails for the user's own greeting; other keys there are contact
     * digits.
     */
    private static final String OWN_GREETING = "ownvoicemail";
    /**
     * Upload type of greetings; uploadFileWithFirebase marks these FALSE in the upload status file
     * so the sync job retries them.
     */
    private static final String GREETING_UPLOAD = "vomailgreeting";
    /**
     * Upload type of sent DordeZas; the second loop of syncUploadsDownloads retries only records
     * of this type.
     */
    private static final String DORDEZA_UPLOAD = "dordeza";

    /**
     * Channel ids: channelFor picks one per notification id and ensureChannel gives each its name
     * and importance.
     */
    private static final String CHANNEL_MESSAGES = "dordeza_messages";
    private static final String CHANNEL_NOTICES = "dordeza_notices";
    private static final String CHANNEL_CALLS = "dordeza_calls";
    /**
     * These two ids are routed to the high-importance messages channel; any other id goes to
     * notices.
     */
    private static final int NEW_DORDEZA_NOTIFICATION = 2;
    private static final int CONFIRMATION_NOTIFICATION = 3;

    /**
     * Scheduling again with the same job id replaces the earlier job, so scheduleSyncJobs can run
     * repeatedly without piling up jobs.
     */
    private static final int CONTACTS_JOB_ID = 1001;
    private static final int UPLOADS_JOB_ID = 1002;
    /**
     * Fifteen minutes is the shortest period JobScheduler allows for a periodic job.
     */
    private static final long UPLOADS_JOB_MINUTES = 15;
    /**
     * Request code the calling Activity sees in its permission result for requestAllPermissions.
     */
    private static final int PERMISSIONS_REQUEST = 101;
    private static final int ANSWER_CALLS_REQUEST = 102;
    /**
     * With the waits in sendPush this means at most three posts and three seconds of sleeping per
     * push.
     */
    private static final int PUSH_ATTEMPTS = 3;
    /**
     * Applied to connect and to read separately, so one download can wait up to twice this before
     * failing.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * One day in minutes, used when SYNCCONTACTSTIME is missing or not a number.
     */
    private static final int DEFAULT_SYNC_CONTACTS_MINUTES = 1440;

    /**
     * Lower-case maker name, compared against Build.MANUFACTURER and also the key of its autostart
     * screen in AUTOSTART_SCREENS.
     */
    private static final String XIAOMI = "xiaomi";
    /**
     * A system screen of that maker; it is opened only after resolves confirms it exists on the
     * device.
     */
    private static final ComponentName MIUI_AUTOSTART = new ComponentName("com.miui.securitycenter",
            "com.miui.permcenter.autostart.AutoStartManagementActivity");
    private static final ComponentName MIUI_PERMISSION_EDITOR = new ComponentName("com.miui.securitycenter",
            "com.miui.permcenter.permissions.PermissionsEditorActivity");
    /** Manufacturers whose autostart screens must whitelist the app, with those screens. */
    private static final Map<String, ComponentName> AUTOSTART_SCREENS = new LinkedHashMap<String, ComponentName>();

    static {
        // Keys are lower case because lookups lower-case Build.MANUFACTURER with Locale.ROOT;
        // insertion order is kept by the LinkedHashMap.
        AUTOSTART_SCREENS.put(XIAOMI, MIUI_AUTOSTART);
        AUTOSTART_SCREENS.put("letv", new ComponentName("com.letv.android.letvsafe",
                "com.letv.android.letvsafe.AutobootManageActivity"));
        AUTOSTART_SCREENS.put("huawei", new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        AUTOSTART_SCREENS.put("oppo", new ComponentName("com.coloros.safecenter",
                "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
        AUTOSTART_SCREENS.put("vivo", new ComponentName("com.vivo.permissionmanager",
                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
    }

    /**
     * One shared generator for random codes, verification codes and encryption IVs.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * 62 characters, so each code character is one of 62 equally likely choices.
     */
    private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * The single player of playVoicemail; its completion listener clears it.
     */
    private static MediaPlayer player;
    /**
     * The recorder of the recording in progress, null when none; set only after start succeeded.
     */
    private static MediaRecorder recorder;
    /**
     * Where the current recording is written; stopRecordingAndSave renames or deletes it.
     */
    private static File recordingFile;
    /**
     * True when startRecording picked the temporary file itself, which stopRecordingAndSave then
     * renames into the received list.
     */
    private static boolean recordingIsTemp;

    // ---- Settings (file dordeza_settings) and named pref files ----

    public static void putSetting(Context context, String key, String value) {
        putStringPref(context, SETTINGS, key, value);
    }

    /** The setting as text, "" when missing. */
    public static String getSetting(Context context, String key) {
        return getPref(context, SETTINGS, key);
    }

    public static void putBooleanPref(Context context, String key, boolean value) {
        putBooleanPref(context, SETTINGS, key, value);
    }

    public static void putBooleanPref(Context context, String file, String key, boolean value) {
        // apply writes to disk in the background, but the new value is visible at once to later
        // reads in this process.
        prefs(context, file).edit().putBoolean(key, value).apply();
    }

    public static boolean getBooleanSetting(Context context, String key) {
        // Missing or empty settings read as false; a stored string such as "true" also counts.
        return readBooleanSetting(context, key, false);
    }

    public static boolean getBooleanSettingDefaultTrue(Context context, String key) {
        // Same reading as getBooleanSetting, but a missing flag counts as true, so a first-time
        // flag is on until consumed.
        return readBooleanSetting(context, key, true);
    }

    /** Marks a first-time flag as done. */
    public static void consumeFlag(Context context, String key) {
        // Stores false, which getBooleanSettingDefaultTrue then returns instead of its true
        // default.
        putBooleanPref(context, key, false);
    }

    public static void putStringPref(Context context, String file, String key, String value) {
        prefs(context, file).edit().putString(key, value).apply();
    }

    /** The value in pref file as text, "" when missing. */
    public static String getPref(Context context, String file, String key) {
        // Reading through getAll turns a value of any stored type into text, where getString would
        // throw ClassCastException on a boolean or number.
        Object value = prefs(context, file).getAll().get(key);
        return value == null ? "" : String.valueOf(value);
    }

    public static void removePref(Context context, String file, String key) {
        prefs(context, file).edit().remove(key).apply();
    }

    public static void clearPrefs(Context context, String file) {
        prefs(context, file).edit().clear().apply();
    }

    /** Minutes between contact syncs: setting SYNCCONTACTSTIME, else 1440. */
    public static int getSyncContactsTime(Context context) {
        try {
            // "60" gives 60 minutes; a missing ("") or non-numeric setting throws here and yields
            // 1440.
            return Integer.parseInt(getSetting(context, "SYNCCONTACTSTIME").trim());
        } catch (NumberFormatException e) {
            return DEFAULT_SYNC_CONTACTS_MINUTES;
        }
    }

    /** True, recording now as the last run, when the last run under key is older than minutes. */
    public static synchronized boolean isSyncDue(Context context, String key, int minutes) {
        // synchronized so two callers checking the same key at once cannot both be told a run is
        // due.
        SharedPreferences times = prefs(context, SYNC_TIMES);
        long now = System.currentTimeMillis();
        // A key never run reads 0 and is due at once; with minutes 60 and a last run 30 minutes
        // ago this returns false. The long factor keeps large minute counts from overflowing int.
        if (now - times.getLong(key, 0L) < minutes * 60000L) {
            return false;
        }
        // The time is stored before the caller does the work, so a run that later fails still
        // waits a full interval.
        times.edit().putLong(key, now).apply();
        return true;
    }

    // ---- Small helpers ----

    public static String base64Encode(String text) {
        // NO_WRAP keeps the encoded text on one line with no line breaks.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String currentTimeMillisString() {
        return String.valueOf(System.currentTimeMillis());
    }

    /** A random code of letters and digits. */
    public static String randomCode(int length) {
        StringBuilder code = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(62) picks uniformly, so every character of CODE_CHARS is equally likely.
            code.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
        }
        return code.toString();
    }

    public static boolean isNumeric(String text) {
        // Null and "" are both false; only ASCII digits pass, so "+1" or "12 3" do not.
        return text != null && text.matches("[0-9]+");
    }

    /** A millisecond time as a readable date; the text itself when it is no number. */
    public static String formatTimestamp(String millis) {
        try {
            // A new formatter on each call, since SimpleDateFormat cannot be shared between
            // threads; the output follows the device's locale and time zone.
            return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
                    .format(new Date(Long.parseLong(millis.trim())));
        } catch (Exception e) {
            // Any parse failure, including a null argument, returns the argument unchanged.
            return millis;
        }
    }

    /** The value of key in a JSON object as text, "" when absent or not JSON. */
    public static String getJsonValue(String json, String key) {
        try {
            Object value = new JSONObject(json).opt(key);
            // JSON null and missing keys both give ""; numbers and booleans come back as their
            // text, for example 5 as "5".
            return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
        } catch (Exception e) {
            return "";
        }
    }

    /** A new 6-digit code for targetPhone, kept in pref file verificationCode; counts the codes sent. */
    public static String getVerificationCode(Context context, String targetPhone) {
        // 100000 plus a value from 0 to 899999 always gives six digits, 100000 to 999999.
        String code = String.valueOf(100000 + RANDOM.nextInt(900000));
        // One code per target phone: a later call overwrites the earlier code.
        putStringPref(context, "verificationCode", targetPhone, code);
        int sent = 0;
        try {
            // A missing counter throws and is treated as 0, so the first call stores "1".
            sent = Integer.parseInt(getSetting(context, "sentRegistrationCodeTimes").trim());
        } catch (NumberFormatException e) {
            logger.debug(TAG, "First registration code");
        }
        putSetting(context, "sentRegistrationCodeTimes", String.valueOf(sent + 1));
        return code;
    }

    // ---- Storage ----

    /** The app's external Music folder, else its files folder. */
    public static String getExternalMusicPath(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable, so files then go to
        // internal storage.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    public static void createDordezaFolders(Context context) {
        String base = getExternalMusicPath(context) + "/Dordeza";
        // The empty entry creates Dordeza itself; mkdirs does nothing for folders that already
        // exist.
        for (String folder : new String[]{"", "/ownvoicemail", "/sent", "/received", "/contactsvoicemail"}) {
            new File(base + folder).mkdirs();
        }
    }

    /** Copies a raw resource to Dordeza/fileName unless it is there already. */
    public static void copyRawResource(Context context, String fileName, int rawId) {
        createDordezaFolders(context);
        File dest = new File(getExternalMusicPath(context) + "/Dordeza/" + fileName);
        // An empty file counts as absent, so a copy that failed part way is done again next time.
        if (dest.exists() && dest.length() > 0) {
            return;
        }
        try {
            // copyStream closes both the resource stream and the file.
            copyStream(context.getResources().openRawResource(rawId), dest);
        } catch (Exception e) {
            logger.error(TAG, "Copy of " + fileName + " failed " + e);
        }
    }

    /** Plays a file, stopping the one playing before. */
    public static synchronized void playVoicemail(Context context, String path) {
        try {
            // The earlier player is released first, so only one file plays at a time.
            if (player != null) {
                player.release();
                player = null;
            }
            final MediaPlayer mediaPlayer = new MediaPlayer();
            // Stored before preparing, so a later call can release this player even if it is still
            // playing.
            player = mediaPlayer;
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // releasePlayer clears the static field only if it still points at this
                    // player, so a newer player started meanwhile is kept.
                    releasePlayer(mp);
                }
            });
            mediaPlayer.setDataSource(path);
            // prepare blocks the calling thread until the file is ready to play.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            logger.error(TAG, "Play " + path + " failed " + e);
        }
    }

    // ---- Encryption ----

    /** AES/CBC/PKCS5Padding with the password's UTF-8 bytes as key; a random IV starts dest. */
    public static boolean encryptFile(Context context, File src, File dest, String pass) {
        try {
            // A 16-byte IV, the AES block size, fresh for every file.
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = aes(Cipher.ENCRYPT_MODE, pass, iv);
            InputStream in = new FileInputStream(src);
            // openOutput closes the source stream itself if dest cannot be opened.
            OutputStream out = openOutput(in, dest);
            try {
                // The IV goes first, unencrypted, because decryptFile reads the first 16 bytes of
                // the file as its IV. File layout: IV, then ciphertext.
                out.write(iv);
            } catch (IOException e) {
                // Both streams are closed before rethrowing, since copyStream, which normally
                // closes them, will not run.
                in.close();
                out.close();
                throw e;
            }
            // Closing the CipherOutputStream, done by copyStream, writes the final padded block;
            // the file is incomplete until then.
            copyStream(in, new CipherOutputStream(out, cipher));
            return true;
        } catch (Exception e) {
            logger.error(TAG, "Encryption of " + src + " failed " + e);
            // Any failure removes the partly written dest, so callers never see half a file.
            dest.delete();
            return false;
        }
    }

    private static boolean decryptFile(File src, File dest, String pass) {
        try {
            // DataInputStream gives readFully, which throws EOFException when the file is shorter
            // than the 16-byte IV.
            DataInputStream in = new DataInputStream(new FileInputStream(src));
            byte[] iv = new byte[16];
            Cipher cipher;
            try {
                in.readFully(iv);
                cipher = aes(Cipher.DECRYPT_MODE, pass, iv);
            } catch (Exception e) {
                // The stream is closed here because copyStream, which would close it, is never
                // reached.
                in.close();
                throw e;
            }
            // Any failure while decrypting lands in the catch below, which deletes dest.
            copyStream(new CipherInputStream(in, cipher), dest);
            return true;
        } catch (Exception e) {
            logger.error(TAG, "Decryption of " + src + " failed " + e);
            dest.delete();
            return false;
        }
    }

    /** The file cipher: key = the password's UTF-8 bytes. */
    private static Cipher aes(int mode, String pass, byte[] iv) throws GeneralSecurityException {
        // The password's UTF-8 bytes must number 16, 24 or 32 for AES; any other length makes init
        // throw, and both callers then return false.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(pass.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * Stand-in for the device codec: copies the video to destDir/<name>_small.mp4 unchanged and
     * returns that path ("" on failure).
     */
    public static String compressVideo(Context context, String srcPath, String destDir) {
        File src = new File(srcPath);
        // "clip.mp4" becomes "clip_small.mp4"; a name without .mp4, such as "clip.mov", becomes
        // "clip.mov_small.mp4".
        String name = src.getName().endsWith(".mp4") ? src.getName().substring(0, src.getName().length() - 4) : src.getName();
        File dest = new File(destDir, name + "_small.mp4");
        try {
            copyStream(new FileInputStream(src), dest);
            return dest.getAbsolutePath();
        } catch (IOException e) {
            logger.error(TAG, "Video copy failed " + e);
            // "" tells the caller no copy was made.
            return "";
        }
    }

    // ---- Contacts ----

    public static String getContactNameByNumber(Context context, String number) {
        return new CallHistoryHelper().getContactName(number, context);
    }

    /** Digits of the number of the contact called name, "nomatch" when none. */
    public static String lookupNumberByName(Context context, String name) {
        Cursor cursor = null;
        try {
            // Exact match on the display name; when several contacts share it, only the first row
            // is used.
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ?", new String[]{name}, null);
            if (cursor != null && cursor.moveToFirst()) {
                // String.valueOf turns a null number into "null", whose digits are empty, so it
                // falls through to "nomatch".
                String digits = String.valueOf(cursor.getString(0)).replaceAll("[^0-9]", "");
                if (digits.length() > 0) {
                    return digits;
                }
            }
        } catch (Exception e) {
            logger.error(TAG, "Contact lookup failed " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // "nomatch" is returned for no contact, a contact without digits, or a failed query.
        return "nomatch";
    }

    /** The phone book's numbers, as written there, each once. */
    public static ArrayList<String> getContactsWithPhones(Context context) {
        // A LinkedHashSet drops duplicates and keeps first-seen order; numbers are compared after
        // trimming only, so "555-0100" and "5550100" stay separate.
        LinkedHashSet<String> numbers = new LinkedHashSet<String>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                String number = cursor.getString(0);
                if (number != null && number.trim().length() > 0) {
                    numbers.add(number.trim());
                }
            }
        } catch (Exception e) {
            logger.error(TAG, "Contacts read failed " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new ArrayList<String>(numbers);
    }

    /** Asks the app server which numbers belong to users and keeps their FCM ids. */
    public static boolean syncContacts(Context context, List<String> phones) {
        StringBuilder joined = new StringBuilder();
        for (String phone : phones) {
            if (joined.length() > 0) {
                joined.append(',');
            }
            // Commas inside numbers are removed because the comma separates them: ["1,234", "567"]
            // is sent as "1234,567".
            joined.append(phone.replace(",", ""));
        }
        String reply = postForm(context, "/contacts/sync",
                "username", getSetting(context, "encryptedusername"), "phones", joined.toString());
        // A null reply, meaning the post failed, gives false; a reply replaces the whole stored
        // map, so numbers the server no longer lists drop out.
        return reply != null && restoreContactsFromJson(context, reply, false);
    }

    /** Stores a JSON object number -> FCM id; without merge it replaces what was stored. */
    public static boolean restoreContactsFromJson(Context context, String json, boolean merge) {
        try {
            JSONObject contacts = new JSONObject(json);
            SharedPreferences.Editor editor = prefs(context, CONTACTS_FCM).edit();
            if (!merge) {
                // An editor's clear is applied before its puts, whatever the call order, so a full
                // replace keeps only the new entries.
                editor.clear();
            }
            Iterator<String> keys = contacts.keys();
            while (keys.hasNext()) {
                String number = keys.next();
                // Keys are stored as digits only: "+91 98765-43210" is kept as "919876543210".
                String digits = number.replaceAll("[^0-9]", "");
                String fcmId = contacts.optString(number, "");
                // Entries with no digits in the number or an empty id are skipped rather than
                // stored.
                if (digits.length() > 0 && fcmId.length() > 0) {
                    editor.putString(digits, fcmId);
                }
            }
            editor.apply();
            return true;
        } catch (Exception e) {
            logger.error(TAG, "Contacts JSON not stored " + e);
            return false;
        }
    }

    /** The FCM id stored for number, matched on the last 10 digits; "" when unknown. */
    public static String getFcmIdForNumber(Context context, String number) {
        // Both sides are reduced to at most their last 10 digits, so "+91 98765 43210" finds a
        // stored "09876543210" (both give "9876543210"). Numbers of 10 digits or fewer are
        // compared whole.
        String wanted = lastDigits(number == null ? "" : number.replaceAll("[^0-9]", ""));
        if (wanted.length() == 0) {
            return "";
        }
        for (Map.Entry<String, ?> entry : prefs(context, CONTACTS_FCM).getAll().entrySet()) {
            // When several stored numbers share their last 10 digits, the first in getAll's order
            // wins.
            if (lastDigits(entry.getKey()).equals(wanted)) {
                return String.valueOf(entry.getValue());
            }
        }
        return "";
    }

    /**
     * "+" and country code (setting location) before the digits of a number without "+"; digits
     * longer than a national number that start with that code already carry it.
     */
    public static String normalizePhone(Context context, String number) {
        // With location "India-91": "+1 555 0100" gives "+15550100"; "919876543210" (12 digits
        // starting with 91) gives "+919876543210"; "09876543210" (11 digits, not starting with 91)
        // gives "+919876543210" after its leading zero is dropped.
        String digits = number.replaceAll("[^0-9]", "");
        String code = countryCode(context);
        if (number.trim().startsWith("+") || (digits.length() > 10 && code.length() > 0 && digits.startsWith(code))) {
            return "+" + digits;
        }
        // With no country code set this is "+" and the digits without leading zeros.
        return "+" + code + digits.replaceFirst("^0+", "");
    }

    // ---- Lists for the main screen ----

    /** Received DordeZa names, newest first. */
    public static ArrayList<String> getDownloads(Context context) {
        // Values are millisecond times stored as text; toLong turns anything else into 0, which
        // sorts last.
        final Map<String, ?> received = prefs(context, "dordeza_fcmmessages").getAll();
        ArrayList<String> names = new ArrayList<String>(received.keySet());
        Collections.sort(names, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // b is compared before a, so larger times, the newer ones, come first.
                return Long.compare(toLong(received.get(b)), toLong(received.get(a)));
            }
        });
        return names;
    }

    /** Private greetings as "<contact digits>_<upload name>". */
    public static ArrayList<String> getPrivateVomails(Context context) {
        ArrayList<String> greetings = new ArrayList<String>();
        // Keys are contact digits or ownvoicemail and values are upload names; the user's own
        // greeting is left out of this list.
        for (Map.Entry<String, ?> entry : prefs(context, "dordeza_ownvoicemails").getAll().entrySet()) {
            if (!OWN_GREETING.equals(entry.getKey())) {
                greetings.add(entry.getKey() + "_" + entry.getValue());
            }
        }
        return greetings;
    }

    // ---- Downloads ----

    /** Downloads a received DordeZa into received/ (off the main thread), then notifies the user. */
    public static void downloadReceivedVoicemail(final Context context, final String name, final String remoteUrl) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // The notification names the sender found from the file name, or the file name
                // itself.
                fetchReceived(context, name, remoteUrl, senderOf(context, name));
            }
        });
    }

    /** Downloads ftpBase + name into destFile, decrypting it when a password is stored for name. */
    public static boolean downloadFromFtp(Context context, String ftpBase, String name, File destFile, String folder) {
        try {
            URLConnection connection = new URL(ftpBase + name).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            // Both waits are bounded; unlike the HTTP download, the reply is saved without any
            // status check.
            connection.setReadTimeout(TIMEOUT_MILLIS);
            return saveDownload(context, connection.getInputStream(), name, destFile, folder);
        } catch (Exception e) {
            logger.error(TAG, "FTP download of " + name + " failed " + e);
            return false;
        }
    }

    /** Downloads url into destFile, decrypting it when a password is stored for name. */
    public static boolean downloadFromHttp(Context context, String name, String url, File destFile, String folder) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Anything but 200 returns false before the body is read, so an error page is never
            // saved as a file.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                logger.info(TAG, "Download of " + name + " answered " + connection.getResponseCode());
                return false;
            }
            return saveDownload(context, connection.getInputStream(), name, destFile, folder);
        } catch (Exception e) {
            logger.error(TAG, "HTTP download of " + name + " failed " + e);
            return false;
        } finally {
            // Runs after saveDownload has read and closed the stream, and also on every failure
            // path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // ---- Uploads ----

    /** Records an uploaded own or private greeting and tells the server or the contact. */
    public static void uploadOwnVoicemail(Context context, String fileName, String unused, String pass, String accountNumber) {
        // unused: callers pass ""
        String key = accountNumber == null || accountNumber.length() == 0 ? OWN_GREETING : accountNumber;
        // "enc" is removed wherever it appears, so "abcenc.mp4" gives the local name "abc.mp4",
        // the key of both status files.
        String localName = fileName.replace("enc", "");
        // One upload per key: a new own or private greeting replaces the earlier name for that
        // key.
        putStringPref(context, "dordeza_ownvoicemails", key, fileName);
        putStringPref(context, "dordeza_ownvoicemail_upload_status", localName, "TRUE");
        // The pending record is dropped because this upload is done, so syncUploadsDownloads will
        // not send it again.
        removePref(context, PENDING_UPLOADS, fileName);
        // Whether the server record or the contact was told; stored below as db_status.
        boolean told;
        // The own greeting is published by storing its file name in the user's server record.
        if (OWN_GREETING.equals(key)) {
            putSetting(context, "localpath", fileName);
            told = new FcmRegistrar(context).updateField("username", getSetting(context, "encryptedusername"),
                    "localpath", fileName);
        } else {
            String myPhone = getSetting(context, "phone");
            Map<String, String> data = new LinkedHashMap<String, String>();
            data.put("title", "contactsvomailsync");
            data.put("body", myPhone + "_" + fileName);
            data.put("remoteurl", getSetting(context, "LOCALDOWNLOADSERVER") + fileName);
            data.put("pass", pass == null ? "" : pass);
            data.put("senderno", myPhone);
            String fcmId = getFcmIdForNumber(context, key);
            // Without a known FCM id for the contact nothing is sent and told stays false.
            told = fcmId.length() > 0 && sendPush(context, fcmId, data);
        }
        // Recorded for the local name, the same key as the upload status above.
        putStringPref(context, "dordeza_ownvoicemail_db_status", localName, told ? "TRUE" : "FALSE");
        logger.info(TAG, "Greeting " + fileName + " for " + key + " recorded, server told: " + told);
    }

    /** After a sent DordeZa is uploaded: a vomailsync push to the receiver, else a share of the link. */
    public static void handleVoicemailUpload(Context context, String fileBase, String receiverNumber, String unused,
                                             String pass, String origNumber) {
        // unused: callers pass ""
        String uploadName = fileBase + ".mp4";
        // The pending record, keyed by the upload name, is removed because the upload succeeded.
        removePref(context, PENDING_UPLOADS, uploadName);
        String remoteUrl = getSetting(context, "LOCALDOWNLOADSERVER") + uploadName;
        // The receiver's number is tried first, then origNumber, the number as first given.
        String fcmId = getFcmIdForNumber(context, receiverNumber);
        if (fcmId.length() == 0 && origNumber != null) {
            fcmId = getFcmIdForNumber(context, origNumber);
        }
        // A known app user gets a vomailsync push with the link and password; the method returns
        // even if the push fails, and only logs the result.
        if (fcmId.length() > 0) {
            Map<String, String> data = new LinkedHashMap<String, String>();
            data.put("title", "vomailsync");
            data.put("body", uploadName);
            data.put("remoteurl", remoteUrl);
            data.put("pass", pass == null ? "" : pass);
            data.put("senderno", getSetting(context, "phone"));
            boolean sent = sendPush(context, fcmId, data);
            logger.info(TAG, "DordeZa " + uploadName + " pushed to " + receiverNumber + ": " + sent);
            return;
        }
        // With no app user found, the link is shared through the main screen to origNumber when
        // given, else to the receiver.
        String contact = origNumber != null && origNumber.length() > 0 ? origNumber : receiverNumber;
        // CLEAR_TOP brings an existing main screen forward with these extras instead of stacking a
        // new one.
        Intent share = new Intent(context, DordezaMainActivity.class);
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        share.putExtra("sharemessage", context.getString(R.string.utils_share_dordeza, remoteUrl));
        share.putExtra("contactname", getContactNameByNumber(context, contact));
        context.startActivity(share);
    }

    /**
     * Fallback after a failed upload: keeps it pending for syncUploadsDownloads, then tries Firebase
     * Storage.
     */
    public static void uploadFileWithFirebase(Context context, File file, String name, String type, String receiver,
                                              String pass, String origNumber, String accountNumber) {
        // The record key is "<name>.mp4", the same key handleVoicemailUpload and
        // uploadOwnVoicemail remove once an upload succeeds.
        final String uploadName = name + ".mp4";
        try {
            JSONObject record = new JSONObject();
            record.put("type", type);
            record.put("path", file.getAbsolutePath());
            record.put("name", name);
            record.put("receiver", receiver);
            // A null value passed to JSONObject.put leaves the key out, and optString later reads
            // it as "".
            record.put("pass", pass);
            record.put("orig", origNumber);
            record.put("account", accountNumber);
            putStringPref(context, PENDING_UPLOADS, uploadName, record.toString());
        } catch (Exception e) {
            logger.error(TAG, "Pending upload not recorded " + e);
        }
        // Only greetings get status FALSE here: with name "abcenc" the status key is "abc.mp4",
        // the entry the first loop of syncUploadsDownloads looks for.
        if (GREETING_UPLOAD.equals(type)) {
            putStringPref(context, "dordeza_ownvoicemail_upload_status", uploadName.replace("enc", ""), "FALSE");
        }
        // Stored under "<type>/<name>.mp4"; success and failure are only logged, and the pending
        // record stays either way.
        FirebaseStorage.getInstance().getReference().child(type + "/" + uploadName).putFile(Uri.fromFile(file))
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot snapshot) {
                        logger.info(TAG, "Firebase copy of " + uploadName + " stored");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        logger.error(TAG, "Firebase upload of " + uploadName + " failed " + e);
                    }
                });
    }

    /** Retries pending greeting and DordeZa uploads and received DordeZas not yet downloaded. */
    public static boolean syncUploadsDownloads(Context context) {
        String uploadLink = getSetting(context, "LOCALUPLOADSERVER");
        Map<String, ?> pending = prefs(context, PENDING_UPLOADS).getAll();
        // First pass: greetings whose upload status is still FALSE.
        for (Map.Entry<String, ?> entry : prefs(context, "dordeza_ownvoicemail_upload_status").getAll().entrySet()) {
            if (!"FALSE".equalsIgnoreCase(String.valueOf(entry.getValue()))) {
                continue;
            }
            // The status key is the local name, such as "abc.mp4"; its record is looked for as
            // "abcenc.mp4" first, then under the plain name.
            String uploadName = entry.getKey().replace(".mp4", "enc.mp4");
            JSONObject record = pendingRecord(pending, uploadName);
            if (record == null) {
                uploadName = entry.getKey();
                record = pendingRecord(pending, uploadName);
            }
            // A FALSE status without a record is left for a later run.
            if (record == null) {
                logger.info(TAG, "Greeting " + entry.getKey() + " has no upload record yet");
                continue;
            }
            // Each attempt passes a fresh base64 of the current time.
            new GreetingUploader().uploadGreeting(new File(record.optString("path")), uploadName, uploadLink, context,
                    base64Encode(currentTimeMillisString()), record.optString("pass"), record.optString("account"));
        }
        // Second pass: pending sent DordeZas; greeting records also sit in this map but are
        // skipped by the type check, as the first pass handled them.
        for (String uploadName : pending.keySet()) {
            JSONObject record = pendingRecord(pending, uploadName);
            if (record != null && DORDEZA_UPLOAD.equals(record.optString("type"))) {
                new VoicemailUploader().uploadVoicemail(new File(record.optString("path")), uploadName, uploadLink,
                        context, base64Encode(currentTimeMillisString()), record.optString("receiver"),
                        record.optString("name"), record.optString("pass"), record.optString("orig"));
            }
        }
        // Third pass: received DordeZas not yet downloaded; a missing remote path reads "", and
        // fetchReceived then uses the default download server.
        for (Map.Entry<String, ?> entry : prefs(context, "dordeza_fcmmessages_download_status").getAll().entrySet()) {
            if ("FALSE".equalsIgnoreCase(String.valueOf(entry.getValue()))) {
                String name = entry.getKey();
                fetchReceived(context, name, getPref(context, "dordeza_fcmmessages_remotepath_value", name),
                        senderOf(context, name));
            }
        }
        // Always true; each failed item is logged and left for the next run.
        return true;
    }

    // ---- Push relay and SMS (app server) ----

    /** POSTs a push to fcmId, up to 3 tries (off the main thread). */
    public static void sendFcmBatchWithRetry(final Context context, final String fcmId, final String title,
                                             final String body, final String phone) {
        // The push runs off the main thread, and its result is not reported to the caller.
        runInBackground(new Runnable() {
            @Override
            public void run() {
                Map<String, String> data = new LinkedHashMap<String, String>();
                data.put("title", title);
                data.put("body", body);
                data.put("phone", phone);
                data.put("senderno", getSetting(context, "phone"));
                sendPush(context, fcmId, data);
            }
        });
    }

    /** Sends a text through the app server's SMS gateway (off the main thread). */
    public static void sendSmsViaServer(final Context context, final String phone, final String message) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // The server's reply, or its failure, is ignored.
                postForm(context, "/sms/send", "phone", phone, "message", message);
            }
        });
    }

    /** Keeps the server's SMS-phone FCM id as setting smsfcmid. */
    public static void saveFreeSmsId(Context context) {
        // Only a non-blank reply is stored, so a failed request keeps the earlier id.
        String reply = FcmRegistrar.get(FcmRegistrar.appServerUrl(context, "/smsid"));
        if (reply != null && reply.trim().length() > 0) {
            putSetting(context, "smsfcmid", reply.trim());
        }
    }

    /**
     * Missed incoming call: a caller using the app gets a push; others, when MISSEDCALLSMS is TRUE,
     * a text (through the SMS phone's relay, else the SMS server), at most sendsmscount per number.
     */
    public static void handleIncomingSms(final Context context, final String number) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread because it may post to the server several times.
                sendMissedCallMessage(context, number);
            }
        });
    }

    /** Asks the number's phone for its details; the body is this user's FCM id to answer to. */
    public static void sendServerlessRequest(final Context context, final String number) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                requestDetails(context, number);
            }
        });
    }

    /** Answers a request: remembers the requester and sends back {"<myphone>":"<my FCM id>"}. */
    public static void sendServerlessResponse(final Context context, final String requesterFcmId, final String senderNo) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // The requester is merged into the stored contacts, so the other entries stay.
                if (senderNo != null && senderNo.length() > 0) {
                    restoreContactsFromJson(context, singleContactJson(senderNo, requesterFcmId), true);
                }
                sendMyDetails(context, requesterFcmId);
            }
        });
    }

    /** Refreshes one number: asks the server when its FCM id is unknown, then asks the number itself. */
    public static void sendServerlessSync(final Context context, final String number) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // The server is asked only when this number has no FCM id yet; its reply is
                // merged, not a replacement.
                if (getFcmIdForNumber(context, number).length() == 0) {
                    String reply = postForm(context, "/contacts/sync",
                            "username", getSetting(context, "encryptedusername"), "phones", number);
                    if (reply != null) {
                        restoreContactsFromJson(context, reply, true);
                    }
                }
                // requestDetails does nothing if the number still has no FCM id.
                requestDetails(context, number);
            }
        });
    }

    /** After registration: syncs contacts (when allowed) and tells every known contact this user's FCM id. */
    public static void reverseSyncFirstTime(final Context context) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // The address book goes to the server only after the contacts agreement was
                // accepted.
                if ("true".equalsIgnoreCase(getSetting(context, "contactseulaaccepted"))) {
                    syncContacts(context, getContactsWithPhones(context));
                }
                // The set makes a contact whose id is stored under several numbers get one message
                // only.
                for (Object fcmId : new LinkedHashSet<Object>(prefs(context, CONTACTS_FCM).getAll().values())) {
                    sendMyDetails(context, String.valueOf(fcmId));
                }
            }
        });
    }

    /** A contact (from) says DordeZa audioName waits for this user: list it and download it. */
    public static void sendReverseNotifications(final Context context, final String audioName, final String from) {
        // Only the first notice for a name records its time and FALSE status; a repeat keeps the
        // original time, so the list order does not change.
        if (getPref(context, "dordeza_fcmmessages", audioName).length() == 0) {
            putStringPref(context, "dordeza_fcmmessages", audioName, currentTimeMillisString());
            putStringPref(context, "dordeza_fcmmessages_download_status", audioName, "FALSE");
        }
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // An empty remote URL makes fetchReceived use the default download server plus the
                // name.
                fetchReceived(context, audioName, "", getContactNameByNumber(context, from));
            }
        });
    }

    // ---- Notifications ----

    /** Notification id: the reminder, warning or new-DordeZa notice; a tap opens the main screen. */
    public static void showVoicemailNotification(Context context, String message, int id) {
        Intent open = new Intent(context, DordezaMainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // channelFor puts ids 2 and 3 on the messages channel and every other id on notices.
        postNotification(context, id, message, open, channelFor(id), false);
    }

    /** A tap opens the confirmation screen for number; flag "1" makes it alert. */
    public static void showConfirmationNotification(Context context, String message, int id, String number,
                                                    String mediaSource, String flag) {
        // mediaSource: the caller's label for the prompt; the screen does not need it
        Intent confirm = new Intent(context, DordezaConfirmationActivity.class);
        // CLEAR_TOP brings an existing confirmation screen forward with the new number instead of
        // stacking another.
        confirm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        confirm.putExtra("outgoingno", number);
        // Only flag "1" makes the notice high priority with sound; any other value posts it
        // quietly.
        postNotification(context, id, message, confirm, CHANNEL_MESSAGES, "1".equals(flag));
    }

    /** Ongoing call notice; a tap returns to the in-call screen. */
    public static void showDialerNotification(Context context, String message, int id) {
        Intent call = new Intent(context, CallActivity.class);
        // REORDER_TO_FRONT brings the running call screen forward instead of starting another.
        call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ensureChannel(context, CHANNEL_CALLS);
        // The id is also the request code, so notices with different ids keep separate
        // PendingIntents; UPDATE_CURRENT refreshes the extras for the same id.
        PendingIntent tap = PendingIntent.getActivity(context, id, call,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_CALLS)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(tap)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_CALL);
        // An ongoing notice cannot be swiped away; it stays until cancelNotificationById is called
        // with the same id.
        notificationManager(context).notify(id, builder.build());
    }

    public static void cancelNotificationById(Context context, int id) {
        notificationManager(context).cancel(id);
    }

    /** Creates the channel notification id is posted on, so it can be set up before the first one. */
    public static void initFeature(Application application, int notificationId) {
        // Creating the channel ahead of time lets the user see and change its settings before the
        // first notice arrives.
        ensureChannel(application, channelFor(notificationId));
    }

    /** Registers a receiver for one of the app's own broadcasts; from API 33 it is not exported. */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, String action) {
        IntentFilter filter = new IntentFilter(action);
        // RECEIVER_NOT_EXPORTED, which exists from API 33, limits the receiver to broadcasts from
        // this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    // ---- Calls and recording ----

    /** Starts the listener service for the called number (the dialled one when known). */
    public static void startListenerForOutgoing(Context context, String number, String dialedNumber) {
        // The dialled number is used only if it has digits: dialed "*#" falls back to number.
        String target = dialedNumber != null && dialedNumber.replaceAll("[^0-9]", "").length() > 0 ? dialedNumber : number;
        Intent listener = new Intent(context, DordezaListnerService.class);
        // The service gets digits only, e.g. "+1 555 0100" arrives as "15550100".
        listener.putExtra("outgoingno", target.replaceAll("[^0-9]", ""));
        logger.info(TAG, "Listener for " + target);
        // startForegroundService requires the service to go foreground soon, which the listener
        // does in onCreate.
        ContextCompat.startForegroundService(context, listener);
    }

    /** Starts the listener only when the last outgoing call to callLogNumber was not answered. */
    public static void startListenerFromCallLog(Context context, String callLogNumber, String dialedNumber) {
        Cursor cursor = null;
        try {
            // Matches NUMBER exactly as the call log stores it, newest first, so callLogNumber
            // must be written the same way.
            cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls.DURATION},
                    CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.NUMBER + " = ?",
                    new String[]{String.valueOf(CallLog.Calls.OUTGOING_TYPE), callLogNumber},
                    CallLog.Calls.DATE + " DESC");
            // Only the newest outgoing call counts; duration 0 means it was not answered, and no
            // row at all starts nothing.
            if (cursor != null && cursor.moveToFirst() && cursor.getLong(0) == 0) {
                startListenerForOutgoing(context, callLogNumber, dialedNumber);
            }
        } catch (Exception e) {
            logger.error(TAG, "Call log read failed " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** Records into path, or into a temporary file in received/ when path is null. */
    public static synchronized boolean startRecording(Context context, boolean callRecording, String path, String unused) {
        // unused: callers pass null
        releaseRecorder();
        File output;
        if (path == null) {
            createDordezaFolders(context);
            // The leading dot hides the temporary file until it is renamed.
            output = new File(getExternalMusicPath(context) + "/Dordeza/received/.recording_" + currentTimeMillisString() + ".mp4");
        } else {
            output = new File(path);
        }
        // From API 31 the recorder takes a context; the no-argument constructor is deprecated
        // there.
        MediaRecorder mediaRecorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(context) : new MediaRecorder();
        try {
            // Call audio: VOICE_COMMUNICATION, which ordinary apps may use (VOICE_CALL needs a system app).
            mediaRecorder.setAudioSource(callRecording ? MediaRecorder.AudioSource.VOICE_COMMUNICATION
                    : MediaRecorder.AudioSource.MIC);
            // MediaRecorder needs this order: source, output format, encoder, output file, then
            // prepare and start; any other order throws IllegalStateException.
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(output.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            logger.error(TAG, "Recording did not start " + e);
            // The failed recorder is released here because the static field was never set.
            mediaRecorder.release();
            return false;
        }
        // The static fields are set only after start succeeded, so a failed start leaves no
        // recording for stopRecordingAndSave.
        recorder = mediaRecorder;
        recordingFile = output;
        recordingIsTemp = path == null;
        return true;
    }

    /** Stops the recording; a temporary one becomes received/audio_<caller>_<millis>.mp4 on the list. */
    public static synchronized boolean stopRecordingAndSave(Context context) {
        if (recorder == null) {
            return false;
        }
        try {
            // stop throws a RuntimeException when no valid audio was captured, for example right
            // after start.
            recorder.stop();
        } catch (RuntimeException e) {
            logger.error(TAG, "Recording held no audio " + e);
            releaseRecorder();
            // The empty file is removed so it never shows in the received list.
            recordingFile.delete();
            return false;
        }
        releaseRecorder();
        // A recording into a caller's own path is left where it is.
        if (!recordingIsTemp) {
            return true;
        }
        // The caller is taken from DordezaCallReceiver.callerNumber as digits, "unknown" when
        // empty, giving e.g. "audio_5550100_<millis>.mp4".
        String caller = DordezaCallReceiver.callerNumber == null ? "" : DordezaCallReceiver.callerNumber.replaceAll("[^0-9]", "");
        String millis = currentTimeMillisString();
        String name = "audio_" + (caller.length() > 0 ? caller : "unknown") + "_" + millis + ".mp4";
        // The rename stays in received/, so the file only changes name.
        if (!recordingFile.renameTo(new File(recordingFile.getParentFile(), name))) {
            logger.error(TAG, "Recording not kept as " + name);
            return false;
        }
        // Listed like a received DordeZa with status TRUE, so syncUploadsDownloads never tries to
        // download it.
        putStringPref(context, "dordeza_fcmmessages", name, millis);
        putStringPref(context, "dordeza_fcmmessages_download_status", name, "TRUE");
        logger.info(TAG, "Recording kept as " + name);
        return true;
    }

    // ---- Device state ----

    public static boolean isDefaultDialer(Context context) {
        try {
            TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            // False when there is no telecom service, or if the query throws.
            return telecom != null && context.getPackageName().equals(telecom.getDefaultDialerPackage());
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isNotificationListenerEnabled(Context context) {
        // The setting holds component names joined by ':', so this checks the package name within
        // that text.
        String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        return listeners != null && listeners.contains(context.getPackageName());
    }

    public static boolean isAccessibilityEnabled(Context context) {
        String services = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        return services != null && services.contains(context.getPackageName());
    }

    /** A Xiaomi (MIUI) device. */
    public static boolean isMiui(Context context) {
        // The check compares the maker name only, ignoring case, so the context is not used.
        return XIAOMI.equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The MIUI autostart screen exists on this device. */
    public static boolean isMiuiAutostartAvailable(Context context) {
        // resolves checks that the screen is installed before anyone tries to open it.
        return resolves(context, new Intent().setComponent(MIUI_AUTOSTART));
    }

    /** The maker's system stops background apps unless they are whitelisted in its autostart screen. */
    public static boolean needsWhitelist() {
        // Lower-casing with Locale.ROOT makes a maker name such as "HUAWEI" match its key on every
        // device locale.
        return AUTOSTART_SCREENS.containsKey(Build.MANUFACTURER.toLowerCase(Locale.ROOT));
    }

    /** Opens the MIUI permission editor for the app, else the app's system settings. */
    public static void openMiuiPermissionEditor(Context context) {
        Intent editor = new Intent("miui.intent.action.APP_PERM_EDITOR");
        editor.setComponent(MIUI_PERMISSION_EDITOR);
        editor.putExtra("extra_pkgname", context.getPackageName());
        // openOrAppSettings falls back to the app's details screen when this editor does not
        // resolve.
        openOrAppSettings(context, editor);
    }

    /** Opens the maker's autostart screen, else the app's system settings. */
    public static void openWhitelistSettings(Context context) {
        // An unlisted maker gives a null component, and openOrAppSettings then opens the app's
        // details screen.
        ComponentName screen = AUTOSTART_SCREENS.get(Build.MANUFACTURER.toLowerCase(Locale.ROOT));
        openOrAppSettings(context, new Intent().setComponent(screen));
    }

    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    /** Asks for every runtime permission the app uses and lacks; only an Activity can ask. */
    public static void requestAllPermissions(Context context) {
        // Other contexts return without asking and without any error.
        if (!(context instanceof Activity)) {
            return;
        }
        List<String> wanted = new ArrayList<String>();
        Collections.addAll(wanted, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE,
                Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA);
        // WRITE_EXTERNAL_STORAGE is asked only up to API 28.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            wanted.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // ANSWER_PHONE_CALLS and READ_PHONE_NUMBERS exist from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wanted.add(Manifest.permission.ANSWER_PHONE_CALLS);
            wanted.add(Manifest.permission.READ_PHONE_NUMBERS);
        }
        // Notifications need a runtime grant only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            wanted.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        List<String> missing = new ArrayList<String>();
        for (String permission : wanted) {
            if (checkPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Only missing permissions are asked, all in one dialog; the answer comes to the activity
        // with request code 101.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions((Activity) context, missing.toArray(new String[0]), PERMISSIONS_REQUEST);
        }
    }

    public static void requestAnswerPhoneCalls(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && checkPermission(activity, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ANSWER_PHONE_CALLS},
                    ANSWER_CALLS_REQUEST);
        }
    }

    /** The SIM numbers joined with "$", "" without READ_PHONE_NUMBERS. */
    public static String getPhoneNumber(Context context) {
        // From API 26 phone numbers need READ_PHONE_NUMBERS; before that READ_PHONE_STATE covers
        // them.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? Manifest.permission.READ_PHONE_NUMBERS : Manifest.permission.READ_PHONE_STATE;
        if (checkPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        StringBuilder numbers = new StringBuilder();
        try {
            SubscriptionManager subscriptions = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> sims = subscriptions == null ? null : subscriptions.getActiveSubscriptionInfoList();
            if (sims != null) {
                for (SubscriptionInfo sim : sims) {
                    String number = sim.getNumber();
                    if (number != null && number.length() > 0) {
                        // Two SIMs that report numbers give "+15550100$+15550111"; SIMs without a
                        // number are skipped.
                        numbers.append(numbers.length() > 0 ? "$" : "").append(number);
                    }
                }
            }
            // The line number is read only when no SIM reported one, so it is never joined to the
            // others.
            if (numbers.length() == 0) {
                TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String line = telephony == null ? null : telephony.getLine1Number();
                if (line != null) {
                    numbers.append(line);
                }
            }
        } catch (Exception e) {
            // A read error is logged and whatever numbers were collected so far are returned.
            logger.error(TAG, "SIM numbers not read " + e);
        }
        return numbers.toString();
    }

    /** The country_codes item ("Country-Code") of the SIM's country, "" when unknown. */
    public static String getCountryLocation(Context context) {
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String iso = telephony == null ? null : telephony.getSimCountryIso();
            if (iso == null || iso.length() == 0) {
                return "";
            }
            // The SIM's country code, such as "in", becomes its English country name, "India".
            String country = new Locale("", iso.toUpperCase(Locale.ROOT)).getDisplayCountry(Locale.ENGLISH);
            for (String item : context.getResources().getStringArray(R.array.country_codes)) {
                // The text before the last '-' must equal that name, so "India-91" matches;
                // lastIndexOf keeps names that contain hyphens whole. An item without '-' throws
                // and the method returns "".
                if (item.substring(0, item.lastIndexOf('-')).equalsIgnoreCase(country)) {
                    return item;
                }
            }
        } catch (Exception e) {
            logger.error(TAG, "SIM country not read " + e);
        }
        return "";
    }

    /** The first Google account's name, "" when none is visible. */
    public static String getAccountName(Context context) {
        try {
            // Only accounts visible to the app count; the first one is returned.
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            return accounts.length > 0 ? accounts[0].name : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** The device owner's profile name, "" when none. */
    public static String getProfileName(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                    new String[]{ContactsContract.Profile.DISPLAY_NAME}, null, null, null);
            // A null name counts as none and gives "".
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            logger.error(TAG, "Profile not read " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

    public static boolean isUsNetwork(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Uses the country of the network the phone is on, not of the SIM.
        return telephony != null && "us".equalsIgnoreCase(telephony.getNetworkCountryIso());
    }

    // ---- Screens ----

    /** Lets the user pick frequently called numbers and sends them invites. */
    public static void openSendOptions(final Activity activity, final Context context) {
        final CallHistoryHelper history = new CallHistoryHelper();
        // The numbers come in the key order of the map CallHistoryHelper returns.
        final List<String> numbers = new ArrayList<String>(history.getFrequentContactMap(context).keySet());
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.utils_invite_title);
        if (numbers.isEmpty()) {
            builder.setMessage(R.string.utils_invite_empty).setPositiveButton(R.string.dialog_OK, null).show();
            return;
        }
        String[] labels = new String[numbers.size()];
        for (int i = 0; i < labels.length; i++) {
            String name = getContactNameByNumber(context, numbers.get(i));
            // A lookup that returned the number itself shows it alone; otherwise the label is
            // "Name (number)".
            labels[i] = name.equals(numbers.get(i)) ? name : name + " (" + numbers.get(i) + ")";
        }
        // All start unchecked; the listener keeps this array in step with the dialog and the OK
        // handler reads it.
        final boolean[] checked = new boolean[labels.length];
        builder.setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checked[which] = isChecked;
            }
        });
        builder.setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Keyed and valued by the number, the form sendInvites takes.
                Hashtable<String, String> chosen = new Hashtable<String, String>();
                for (int i = 0; i < checked.length; i++) {
                    if (checked[i]) {
                        chosen.put(numbers.get(i), numbers.get(i));
                    }
                }
                // Pressing OK with nothing checked sends no invites.
                if (!chosen.isEmpty()) {
                    history.sendInvites(chosen, countryCode(context), context, activity);
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_CANCEL, null);
        builder.show();
    }

    /** Loads the ad and shows it when it has loaded; then starts nextScreen and finishes as asked. */
    public static void loadInterstitialAd(boolean finishAfter, Context context, InterstitialAd interstitialAd,
                                          Intent nextScreen, Activity activity) {
        interstitialAd.loadAd();
        // Whether the ad shows is decided right after loadAd is called.
        if (interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        } else {
            logger.info(TAG, "Interstitial ad not loaded");
        }
        // The next screen starts and finishAfter applies whether or not the ad was shown.
        if (nextScreen != null) {
            activity.startActivity(nextScreen);
        }
        if (finishAfter) {
            activity.finish();
        }
    }

    /** Creates the app folders and fetches the SMS phone's FCM id. */
    public static void runStartupTasks(final Context context) {
        // Folders are created on the calling thread; only the network request moves off the main
        // thread.
        createDordezaFolders(context);
        runInBackground(new Runnable() {
            @Override
            public void run() {
                saveFreeSmsId(context);
            }
        });
    }

    /** Schedules the periodic contact sync and upload/download sync jobs. */
    public static void scheduleSyncJobs(Context context, Activity activity) {
        // activity: the screen that asked; JobScheduler needs only the context
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // No job service means no jobs are scheduled.
        if (scheduler == null) {
            return;
        }
        // The period comes from SYNCCONTACTSTIME: the default 1440 minutes gives 86,400,000 ms.
        // Rescheduling with the same id replaces the job, so a changed setting takes effect.
        scheduler.schedule(new JobInfo.Builder(CONTACTS_JOB_ID,
                new ComponentName(context, JobSyncDordezaContactsService.class))
                .setPeriodic(getSyncContactsTime(context) * 60000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
        // The upload and download sync runs every 15 minutes (900,000 ms) when any network is
        // available.
        scheduler.schedule(new JobInfo.Builder(UPLOADS_JOB_ID,
                new ComponentName(context, JobSyncVoMailsDownloadUpload.class))
                .setPeriodic(UPLOADS_JOB_MINUTES * 60000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
        // The activity is used only for this log line.
        logger.info(TAG, "Sync jobs scheduled from " + activity.getClass().getSimpleName());
    }

    // ---- Private helpers ----

    private static SharedPreferences prefs(Context context, String file) {
        // MODE_PRIVATE: only this app can read the file.
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    private static boolean readBooleanSetting(Context context, String key, boolean fallback) {
        Object value = prefs(context, SETTINGS).getAll().get(key);
        if (value instanceof Boolean) {
            // A stored Boolean is returned as it is.
            return (Boolean) value;
        }
        if (value instanceof String && ((String) value).length() > 0) {
            // A non-empty string is parsed, so "TRUE" and "true" give true and any other text
            // gives false.
            return Boolean.parseBoolean((String) value);
        }
        // Missing values and empty strings give the fallback.
        return fallback;
    }

    private static long toLong(Object value) {
        try {
            // null becomes "null", which fails to parse, so missing values count as 0.
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static String lastDigits(String digits) {
        // "919876543210" gives "9876543210"; digits of 10 or fewer are returned whole.
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    /** The code part of setting location ("India-91" gives "91"). */
    private static String countryCode(Context context) {
        String location = getSetting(context, "location");
        // "India-91" gives "91"; text without '-' keeps all its digits, since lastIndexOf returns
        // -1 and the substring starts at 0; an empty setting gives "".
        return location.substring(location.lastIndexOf('-') + 1).replaceAll("[^0-9]", "");
    }

    /** Runs network work on a new thread when called on the main thread, else right here. */
    private static void runInBackground(Runnable task) {
        // On a worker thread the task runs right here, so the caller waits for the network work to
        // finish.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(task, "dordeza-utils").start();
        } else {
            task.run();
        }
    }

    private static String postForm(Context context, String path, String... keysAndValues) {
        List<String[]> form = new ArrayList<String[]>();
        // Arguments are read in key-value pairs: ("a", "1", "b") posts only a=1, dropping the
        // unpaired key.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            form.add(new String[]{keysAndValues[i], keysAndValues[i + 1]});
        }
        // Callers treat a null reply as a failed request.
        return FcmRegistrar.post(FcmRegistrar.appServerUrl(context, path), form);
    }

    /** POST /push/send to an FCM id, up to PUSH_ATTEMPTS tries. */
    private static boolean sendPush(Context context, String to, Map<String, String> data) {
        List<String[]> form = new ArrayList<String[]>();
        // "to" is posted first, then the data fields in their insertion order.
        form.add(new String[]{"to", to});
        for (Map.Entry<String, String> field : data.entrySet()) {
            form.add(new String[]{field.getKey(), field.getValue()});
        }
        String url = FcmRegistrar.appServerUrl(context, "/push/send");
        for (int attempt = 1; attempt <= PUSH_ATTEMPTS; attempt++) {
            // Any non-null reply counts as delivered.
            if (FcmRegistrar.post(url, form) != null) {
                return true;
            }
            logger.info(TAG, "Push " + data.get("title") + " attempt " + attempt + " failed");
            if (attempt < PUSH_ATTEMPTS) {
                try {
                    // Waits 1 second after the first failure and 2 after the second; no wait
                    // follows the last try.
                    Thread.sleep(1000L * attempt);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and no more tries are made.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return false;
    }

    private static void sendMissedCallMessage(Context context, String callerNumber) {
        String myPhone = getSetting(context, "phone");
        String digits = callerNumber.replaceAll("[^0-9]", "");
        String fcmId = getFcmIdForNumber(context, callerNumber);
        // An app user gets a push with body "<my phone>_<caller digits>", and this does not count
        // toward the SMS limit.
        if (fcmId.length() > 0) {
            Map<String, String> data = new LinkedHashMap<String, String>();
            data.put("title", "vomailreversemissedcallnotification");
            data.put("body", myPhone + "_" + digits);
            data.put("senderno", myPhone);
            sendPush(context, fcmId, data);
            return;
        }
        // Callers who do not use the app get a text only when MISSEDCALLSMS is "TRUE", in any
        // case.
        if (!"TRUE".equalsIgnoreCase(getSetting(context, "MISSEDCALLSMS"))) {
            return;
        }
        int sent = (int) toLong(getPref(context, SMS_COUNTS, digits));
        int limit = (int) toLong(getSetting(context, "sendsmscount"));
        // A limit of 0 or a missing setting means no limit; with limit 3 and 3 texts already sent,
        // nothing is sent.
        if (limit > 0 && sent >= limit) {
            logger.info(TAG, "Missed-call messages to " + digits + " reached " + limit);
            return;
        }
        String name = getSetting(context, "name");
        // The text names the user, or gives their phone when no name is set, and includes the
        // share link.
        String message = context.getString(R.string.utils_missed_call_sms, name.length() > 0 ? name : myPhone,
                context.getString(R.string.share_link));
        // The gateway gets the number in international form, e.g. "+919876543210".
        String target = normalizePhone(context, callerNumber);
        String smsFcmId = getSetting(context, "smsfcmid");
        boolean delivered;
        // An id of 5 characters or fewer counts as unset, and the server's SMS gateway is used
        // instead.
        if (smsFcmId.length() > 5) {
            Map<String, String> data = new LinkedHashMap<String, String>();
            data.put("title", "vomailsms");
            data.put("body", message);
            data.put("phone", target);
            data.put("senderno", myPhone);
            delivered = sendPush(context, smsFcmId, data);
        } else {
            delivered = postForm(context, "/sms/send", "phone", target, "message", message) != null;
        }
        // Only texts that were delivered are counted, so failed attempts do not use up the limit.
        if (delivered) {
            putStringPref(context, SMS_COUNTS, digits, String.valueOf(sent + 1));
        }
    }

    private static void requestDetails(Context context, String number) {
        String fcmId = getFcmIdForNumber(context, number);
        if (fcmId.length() == 0) {
            logger.info(TAG, "No FCM id to ask " + number);
            return;
        }
        Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("title", "vomailserverlesssyncrequest");
        // The body is this user's FCM id, which the other phone answers to.
        data.put("body", getSetting(context, "FCMID"));
        data.put("senderno", getSetting(context, "phone"));
        sendPush(context, fcmId, data);
    }

    private static void sendMyDetails(Context context, String fcmId) {
        String myPhone = getSetting(context, "phone");
        Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("title", "vomailserverlesssyncresponse");
        // The body is {"<my phone>":"<my FCM id>"}, the same form restoreContactsFromJson reads.
        data.put("body", singleContactJson(myPhone, getSetting(context, "FCMID")));
        data.put("senderno", myPhone);
        sendPush(context, fcmId, data);
    }

    private static String singleContactJson(String number, String fcmId) {
        Map<String, String> contact = new LinkedHashMap<String, String>();
        contact.put(number, fcmId);
        // JSONObject escapes the number and id, so the text is always valid JSON.
        return new JSONObject(contact).toString();
    }

    /** The contact name of the sender in "<prefix>_<phone>_<millis>.mp4", else the name itself. */
    private static String senderOf(Context context, String name) {
        String[] parts = name.split("_");
        // "audio_5550100_<millis>.mp4" splits into three parts, so 5550100 is looked up;
        // "clip.mp4" has one part and is returned as it is.
        return parts.length > 2 ? getContactNameByNumber(context, parts[1]) : name;
    }

    /** Downloads a received DordeZa into received/, marks it done and notifies the user. */
    private static boolean fetchReceived(Context context, String name, String remoteUrl, String sender) {
        createDordezaFolders(context);
        File folder = new File(getExternalMusicPath(context) + "/Dordeza/received");
        File dest = new File(folder, name);
        // Names that resolve outside received/, such as "../x", are refused before anything is
        // written.
        if (!isInside(folder, dest)) {
            logger.error(TAG, "Refused download name " + name);
            return false;
        }
        // An empty remote URL falls back to the default download server plus the name.
        String url = remoteUrl != null && remoteUrl.length() > 0 ? remoteUrl : getSetting(context, "LOCALDOWNLOADSERVER") + name;
        if (!downloadFromHttp(context, name, url, dest, "received")) {
            return false;
        }
        putStringPref(context, "dordeza_fcmmessages_download_status", name, "TRUE");
        // Every new-DordeZa notice uses the same id, so a newer one replaces the one shown before.
        showVoicemailNotification(context, context.getString(R.string.utils_new_dordeza, sender), NEW_DORDEZA_NOTIFICATION);
        return true;
    }

    /** Writes a download next to destFile, then decrypts it into destFile or moves it there. */
    private static boolean saveDownload(Context context, InputStream in, String name, File destFile, String folder)
            throws IOException {
        // getAbsoluteFile makes sure a relative path still has a parent folder to create.
        destFile.getAbsoluteFile().getParentFile().mkdirs();
        // Data goes to "<dest>.part" first, so a broken download never leaves a half file under
        // the final name.
        File part = new File(destFile.getAbsolutePath() + ".part");
        copyStream(in, part);
        // The password is stored by file name in dordezaEncryptedPasswords; no entry means the
        // file is saved as is.
        String pass = getPref(context, "dordezaEncryptedPasswords", name);
        boolean saved;
        if (pass.length() > 0) {
            saved = decryptFile(part, destFile, pass);
            // The encrypted copy is removed whether decryption worked or not.
            part.delete();
        } else {
            // The old file is deleted first because whether renameTo replaces an existing target
            // depends on the platform.
            destFile.delete();
            saved = part.renameTo(destFile);
        }
        logger.info(TAG, "Download of " + name + " into " + folder + ": " + saved);
        return saved;
    }

    private static boolean isInside(File folder, File file) {
        try {
            // The separator is appended so a sibling such as "received2" does not pass as inside
            // "received"; the folder itself does not count as inside.
            return file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static JSONObject pendingRecord(Map<String, ?> pending, String uploadName) {
        Object json = pending.get(uploadName);
        if (json == null) {
            return null;
        }
        try {
            // A record that is not valid JSON is logged and treated as missing, so it is skipped.
            return new JSONObject(String.valueOf(json));
        } catch (Exception e) {
            logger.error(TAG, "Bad pending upload " + uploadName);
            return null;
        }
    }

    /** Copies in to the file dest, closing both. */
    private static void copyStream(InputStream in, File dest) throws IOException {
        copyStream(in, openOutput(in, dest));
    }

    /** Opens dest for writing; closes in when that fails. */
    private static OutputStream openOutput(InputStream in, File dest) throws IOException {
        try {
            // FileOutputStream creates or truncates dest; the parent folder must already exist.
            return new FileOutputStream(dest);
        } catch (IOException e) {
            in.close();
            throw e;
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            // Both streams are closed whether the copy finished or threw.
            in.close();
            out.close();
        }
    }

    private static String channelFor(int notificationId) {
        // Ids 2 and 3 (new DordeZa, confirmation) go to messages; every other id goes to notices.
        return notificationId == NEW_DORDEZA_NOTIFICATION || notificationId == CONFIRMATION_NOTIFICATION
                ? CHANNEL_MESSAGES : CHANNEL_NOTICES;
    }

    private static NotificationManager notificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void ensureChannel(Context context, String channel) {
        // Before API 26 there are no channels to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        int name;
        int importance;
        // Messages are high importance so they can pop up; calls are low so the ongoing call
        // notice stays quiet; notices get default importance.
        if (CHANNEL_MESSAGES.equals(channel)) {
            name = R.string.utils_channel_messages;
            importance = NotificationManager.IMPORTANCE_HIGH;
        } else if (CHANNEL_CALLS.equals(channel)) {
            name = R.string.utils_channel_calls;
            importance = NotificationManager.IMPORTANCE_LOW;
        } else {
            name = R.string.utils_channel_notices;
            importance = NotificationManager.IMPORTANCE_DEFAULT;
        }
        // Creating an existing channel again does not change the importance the user set.
        notificationManager(context).createNotificationChannel(
                new NotificationChannel(channel, context.getString(name), importance));
    }

    private static void postNotification(Context context, int id, String message, Intent tapIntent, String channel,
                                         boolean alert) {
        ensureChannel(context, channel);
        // The notification id is also the request code, keeping each notice's PendingIntent
        // separate.
        PendingIntent tap = PendingIntent.getActivity(context, id, tapIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .setPriority(alert ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);
        if (alert) {
            // DEFAULT_ALL adds sound, vibration and lights; from API 26 the channel's importance
            // decides these instead.
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        }
        notificationManager(context).notify(id, builder.build());
    }

    private static synchronized void releasePlayer(MediaPlayer mediaPlayer) {
        // Called from the completion listener; the static field is cleared only if no newer player
        // replaced it.
        mediaPlayer.release();
        if (player == mediaPlayer) {
            player = null;
        }
    }

    private static void releaseRecorder() {
        if (recorder != null) {
            // Release frees the recorder and the field is cleared, so the next startRecording
            // begins fresh.
            recorder.release();
            recorder = null;
        }
    }

    private static boolean resolves(Context context, Intent intent) {
        // null means no installed activity matches, so the caller must not start the intent.
        return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    private static void openOrAppSettings(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A null component, from an unlisted maker, or a screen not installed, falls back to the
        // app's details settings.
        if (intent.getComponent() == null || !resolves(context, intent)) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            // A screen that refuses to start is logged instead of crashing the caller.
            context.startActivity(intent);
        } catch (Exception e) {
            logger.error(TAG, "Settings screen not opened " + e);
        }
    }
}
