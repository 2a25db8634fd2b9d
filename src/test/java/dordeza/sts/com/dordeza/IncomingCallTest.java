/*
 * Tests how the app handles unanswered incoming calls and local recording by feeding PHONE_STATE
 * broadcasts and dialer notifications straight into the receiver and the notification listener. A
 * local DordezaServer stores what the app sends, and sent() polls it. The Telecom shadow counts
 * answer and hang-up requests. Phonebook serves both contacts and call-log queries. reset() clears
 * the static call state before each test so no earlier call leaks in. Time moves only through the
 * main looper clock, so tests can check a timed auto-answer just before and just after it is due.
 */
package dordeza.sts.com.dordeza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import dordeza.server.DordezaServer;
import dordeza.sts.com.dordeza.broadcastreceivers.DordezaCallReceiver;
import dordeza.sts.com.dordeza.services.DordezaAccessibilityService;
import dordeza.sts.com.dordeza.services.DordezaNotificationListener;
import dordeza.sts.com.dordeza.util.DordezaUtils;

/** Jobs 10 and 11: unanswered incoming calls and local recording, driven by the phone's broadcasts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IncomingCallTest.Telecom.class)
public class IncomingCallTest {
    /**
     * Each test gets a fresh folder, which setUp hands to the server as its storage directory.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The shadow application lets tests grant permissions and read the activities and services the
     * app started.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * idleFor moves the main looper's clock forward, so delayed work such as the auto-answer runs
     * only when a test advances time.
     */
    private final ShadowLooper clock = shadowOf(Looper.getMainLooper());
    private DordezaServer server;

    /** Counts what the app asks of the telecom system. */
    @Implements(TelecomManager.class)
    public static class Telecom extends ShadowTelecomManager {
        /**
         * These counters are static and outlive a test, so setUp sets both back to zero.
         */
        static int answered, ended;
        @Implementation @Override protected void acceptRingingCall() { answered++; }
        @Implementation @Override public boolean endCall() { ended++; return true; }
    }

    /** The phone's contacts and call log (rows with "duration" are calls). */
    public static class Phonebook extends ContentProvider {
        /**
         * Static and shared by both registrations; reset() clears it.
         */
        static final List<Map<String, Object>> rows = new ArrayList<>();

        /**
         * Arguments alternate between key and value, so add("_id", 1, "display_name", "Ravi",
         * "data1", "+91 98123 45678") stores one row with three entries.
         */
        static void add(Object... keysAndValues) {
            Map<String, Object> row = new HashMap<>();
            for (int i = 0; i < keysAndValues.length; i += 2) row.put((String) keysAndValues[i], keysAndValues[i + 1]);
            rows.add(row);
        }

        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String sort) {
            // A call-log query matches only rows that have a "duration" key, and a contacts query
            // matches only rows without one.
            boolean log = "call_log".equals(uri.getAuthority());
            // With no projection the cursor gets the three contact columns _id, display_name and
            // data1.
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[]{"_id", "display_name", "data1"});
            for (Map<String, Object> row : rows) {
                String number = (String) row.get(log ? "number" : "data1");
                // With no selection arguments every row of the right kind matches. Otherwise a
                // call-log row needs its number to equal args[1]. A contacts row needs data1 to
                // contain args[0] with % removed when the selection has "like", and otherwise
                // needs display_name to equal args[0], as in a lookup of "Ravi".
                if (log == row.containsKey("duration") && (args == null || (log ? number.equals(args[1]) : sel.contains("like")
                        ? number.contains(args[0].replace("%", "")) : row.get("display_name").equals(args[0])))) {
                    Object[] values = new Object[cursor.getColumnCount()];
                    // Each cursor column is filled from the row entry with the same name, so a
                    // column the row lacks comes back null.
                    for (int i = 0; i < values.length; i++) values[i] = row.get(cursor.getColumnName(i));
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
    }

    /** A registered user in India, no call in progress, an empty phone book. */
    static void reset(Context ctx) {
        DordezaCallReceiver.outgoingCallEvent = DordezaCallReceiver.ringingEvent = DordezaCallReceiver.outgoingCallStarted = false;
        DordezaCallReceiver.callAttended = DordezaCallReceiver.callOffHook = false;
        DordezaCallReceiver.incomingNumber = DordezaCallReceiver.pendingIncomingNumber = DordezaCallReceiver.callerNumber = "";
        DordezaCallReceiver.outgoingPhoneNumber = null;
        DordezaCallReceiver.offHookTime = DordezaCallReceiver.callEndTime = null;
        DordezaNotificationListener.dialingActive = DordezaNotificationListener.incomingCallActive = false;
        DordezaNotificationListener.instance = null;
        // Cleared by reflection so that a hang-up scheduled in an earlier test cannot fire in this
        // one.
        org.robolectric.util.ReflectionHelpers.setStaticField(DordezaCallReceiver.class, "autoHangupTask", null);
        Phonebook.rows.clear();
        Robolectric.setupContentProvider(Phonebook.class, "com.android.contacts");
        Robolectric.setupContentProvider(Phonebook.class, "call_log");
        // Consuming this flag is what makes the user count as registered.
        DordezaUtils.consumeFlag(ctx, "firsttimeregistration");
        DordezaUtils.putSetting(ctx, "phone", "9123456789");
        DordezaUtils.putSetting(ctx, "location", "India-91");
    }

    /** The PHONE_STATE broadcast for state (RINGING, OFFHOOK, IDLE), with the caller's number when given. */
    static void phone(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        new DordezaCallReceiver().onReceive(RuntimeEnvironment.getApplication(),
                number == null ? intent : intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    /** The dialer's call notification as the system hands it to the notification listener. */
    static void dialerNotification(String title, String text) {
        Notification notification = new Notification();
        notification.extras.putString(Notification.EXTRA_TITLE, title);
        notification.extras.putString(Notification.EXTRA_TEXT, text);
        // Builds and creates a new listener service on each call, then posts the notification
        // under the dialer's package name.
        Robolectric.buildService(DordezaNotificationListener.class).create().get().onNotificationPosted(new StatusBarNotification(
                "com.android.dialer", "com.android.dialer", 1, null, 0, 0, notification, Process.myUserHandle(), null, 0));
    }

    /**
     * Returns null when no notification with this id is posted; otherwise returns its EXTRA_TEXT.
     */
    static String notificationText(int id) {
        Notification notification = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Before
    public void setUp() throws Exception {
        reset(ctx);
        Telecom.answered = Telecom.ended = 0;
        // The server is started here and its actual HTTP port is read back from it. LOCALAPPSERVER
        // then points the app at that port.
        server = DordezaServer.start(0, 0, tmp.newFolder());
        DordezaUtils.putSetting(ctx, "LOCALAPPSERVER", "http://127.0.0.1:" + server.getHttpPort());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A missed call from number, as RINGING then IDLE. */
    private void missed(String number) {
        // With no OFFHOOK between RINGING and IDLE, the call ends without being answered.
        phone("RINGING", number);
        phone("IDLE", null);
    }

    /** What the server stand-in recorded at path, once it holds at least count entries (up to 10 s). */
    private JSONArray sent(String path, int count) throws Exception {
        JSONArray list = new JSONArray();
        // The first pass reads at once. Later passes wait 100 ms, for at most 100 passes. Each
        // pass idles the main looper first so that posted sends can run. With count 0 the loop
        // stops after the first read, which is how a test asserts that nothing was sent.
        for (int i = 0; i < 100 && (i == 0 || list.length() < count); i++) {
            clock.idle();
            Thread.sleep(i == 0 ? 0 : 100);
            list = new JSONArray(new String(new URL("http://127.0.0.1:" + server.getHttpPort() + path).openStream().readAllBytes()));
        }
        return list;
    }

    @Test
    public void missedCallOfAUserSendsThePushAndOfOthersNoTextWithoutMissedCallSms() throws Exception {
        // Only +91 98765 43210 belongs to a user with a push id. The call from +917700000001 must
        // therefore produce no push, and because MISSEDCALLSMS is unset it must produce no SMS
        // either.
        DordezaUtils.restoreContactsFromJson(ctx, "{\"+91 98765 43210\":\"fcm-asha\"}", false);
        missed("+917700000001");
        missed("+919876543210");
        JSONArray pushes = sent("/push/sent?to=fcm-asha", 1);
        assertEquals("vomailreversemissedcallnotification", pushes.getJSONObject(0).getString("title"));
        // The body is the registered phone 9123456789, an underscore, then the caller's number
        // +919876543210 without its plus sign.
        assertEquals("9123456789_919876543210", pushes.getJSONObject(0).getString("body"));
        assertEquals(0, sent("/sms/sent", 0).length());
    }

    @Test
    public void missedCallNumberComesFromTheDialerNotificationThenTheRingThenTheHistory() throws Exception {
        DordezaUtils.putSetting(ctx, "MISSEDCALLSMS", "TRUE");
        // The notification will show only the name Ravi, and the app must turn it into this
        // contact's number through the Phonebook contacts query.
        Phonebook.add("_id", 1, "display_name", "Ravi", "data1", "+91 98123 45678");
        phone("RINGING", "+917700000001");
        dialerNotification("Ravi", "Incoming call");
        phone("IDLE", null);
        // The number resolved from the notification wins over the ring's own number,
        // +917700000001.
        assertEquals("+919812345678", sent("/sms/sent", 1).getJSONObject(0).getString("phone"));
        missed("+917700000002");
        assertEquals("+917700000002", sent("/sms/sent", 2).getJSONObject(1).getString("phone"));
        // With no number from either the ring or a notification, the expected number is the one
        // from the first missed call.
        missed(null);
        assertEquals("+919812345678", sent("/sms/sent", 3).getJSONObject(2).getString("phone"));
    }

    @Test
    public void noNumberWarnsButNotWhenInactiveAndUnregisteredOnlyReminds() {
        missed(null);
        // With no number at all, an active registered user gets notification 1 warning that a
        // permission is needed.
        assertEquals(ctx.getString(R.string.dordeza_warning_permission_needed_Q), notificationText(1));
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        DordezaUtils.putBooleanPref(ctx, "dordezaActive", false);
        missed(null);
        // With dordezaActive false, the same call posts nothing.
        assertNull(notificationText(1));
        DordezaUtils.putBooleanPref(ctx, "dordezaActive", true);
        DordezaUtils.putBooleanPref(ctx, "firsttimeregistration", true);
        missed(null);
        // An unregistered user gets only the registration reminder, and the flag stays set
        // afterwards.
        assertEquals("Please Register with DordeZa for sending Voicemails to Contacts", notificationText(1));
        assertTrue(DordezaUtils.getBooleanSettingDefaultTrue(ctx, "firsttimeregistration"));
    }

    /** Local recording on, ring time 5 s; the caller's number comes from the dialer's notification. */
    private void ringWithLocalRecording(boolean overlay, String shownNumber) {
        DordezaUtils.putBooleanPref(ctx, "localrecordingallowed", true);
        DordezaUtils.putSetting(ctx, "VOMAILLOCALRECORDINGENABLED", "TRUE");
        DordezaUtils.putSetting(ctx, "VOMAILRECORDINGRINGTONETIME", "5");
        app.grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        ShadowSettings.setCanDrawOverlays(overlay);
        phone("RINGING", null);
        dialerNotification(shownNumber, "Incoming call");
    }

    @Test
    public void localRecordingAnswersAnUnknownCallerKeepsTheRecordingAndEndsTheCall() throws Exception {
        ringWithLocalRecording(true, "+91 98123 45678");
        // Four seconds is one second short of the 5 s ring time, so nothing is answered yet; the
        // next second crosses it.
        clock.idleFor(Duration.ofSeconds(4));
        assertEquals(0, Telecom.answered);
        clock.idleFor(Duration.ofSeconds(1));
        assertEquals(1, Telecom.answered);
        Intent popup = app.getNextStartedActivity();
        assertEquals(ShowPopUpActivity.class.getName(), popup.getComponent().getClassName());
        ShowPopUpActivity shown = Robolectric.buildActivity(ShowPopUpActivity.class, popup).setup().get();
        phone("OFFHOOK", null);
        java.lang.reflect.Field output = DordezaUtils.class.getDeclaredField("recordingFile");
        output.setAccessible(true);
        // Writes three bytes to the file the app chose for recording, so the download must end up
        // exactly 3 bytes long.
        Files.write(((File) output.get(null)).toPath(), new byte[]{1, 2, 3}); // what the device's recorder writes

        clock.idleFor(Duration.ofSeconds(30));
        phone("IDLE", null);
        // The saved file is named after the caller's normalised number.
        String name = DordezaUtils.getDownloads(ctx).get(0);
        assertTrue(name, name.startsWith("audio_919812345678_"));
        assertEquals(3, new File(DordezaUtils.getExternalMusicPath(ctx) + "/Dordeza/received/" + name).length());
        assertTrue(shown.isFinishing());
        // By the end endCall has been requested exactly once.
        assertEquals(1, Telecom.ended);
    }

    @Test
    public void aRingThatStopsEarlyIsNotAnsweredAndAnEarlyEndKeepsTheRecordingWithoutEndingTheNextCall() throws Exception {
        ringWithLocalRecording(true, "+91 98123 45678");
        // The ring stops 2 s in, and a further 5 s passes with no answer, so the pending
        // auto-answer must have been dropped.
        clock.idleFor(Duration.ofSeconds(2));
        phone("IDLE", null);
        clock.idleFor(Duration.ofSeconds(5));
        assertEquals(0, Telecom.answered);

        ringWithLocalRecording(true, "+91 98123 45678");
        phone("RINGING", null); // the phone's second broadcast for the same ring
        // The duplicate RINGING must not start a second answer, so after 5 s the answer count is
        // exactly 1.
        clock.idleFor(Duration.ofSeconds(5));
        assertEquals(1, Telecom.answered);
        Robolectric.buildActivity(ShowPopUpActivity.class, app.getNextStartedActivity()).setup();
        phone("OFFHOOK", null);
        java.lang.reflect.Field output = DordezaUtils.class.getDeclaredField("recordingFile");
        output.setAccessible(true);
        Files.write(((File) output.get(null)).toPath(), new byte[]{1, 2, 3});
        clock.idleFor(Duration.ofSeconds(10));
        phone("IDLE", null); // the caller hangs up
        assertTrue(DordezaUtils.getDownloads(ctx).get(0).startsWith("audio_919812345678_"));
        int ended = Telecom.ended;
        phone("OFFHOOK", null); // the user's next call
        clock.idleFor(Duration.ofSeconds(30));
        // After the caller hangs up first, the user's next call must not be ended, even 30 s
        // later.
        assertEquals(ended, Telecom.ended);
    }

    @Test
    public void localRecordingLeavesUsersCallsAloneAndUsesAccessibilityWithoutOverlay() {
        // 9812345678 is now a user with a push id, so the ring from +91 98123 45678 comes from a
        // user and must not be answered.
        DordezaUtils.restoreContactsFromJson(ctx, "{\"9812345678\":\"fcm-ravi\"}", false);
        ringWithLocalRecording(false, "+91 98123 45678");
        clock.idleFor(Duration.ofSeconds(5));
        assertEquals(0, Telecom.answered);
        phone("IDLE", null);
        ringWithLocalRecording(false, "+91 77000 00001");
        clock.idleFor(Duration.ofSeconds(5));
        assertEquals(1, Telecom.answered);
        // Without overlay permission the app starts the accessibility service rather than the
        // popup activity.
        assertEquals(DordezaAccessibilityService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertNull(app.getNextStartedActivity());
    }
}
