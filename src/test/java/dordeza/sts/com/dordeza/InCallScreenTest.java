/*
 * The call scene is staged once per test in setUp. That includes the static current call reset in
 * CallManager, the computation scheduler swapped for a TestScheduler, the fake contacts provider
 * under the contacts authority, and a recording proxy standing in for telecom's adapter. Each test
 * first adds a call through call(true, ...), which makes the app start CallActivity. openScreen
 * then builds the screen from that same intent, so the order of these two steps matters. Checks
 * cover settings, the status and duration texts, the names of visible views from shown(), the
 * command strings in toTelecom, and notification 678.
 */
package dordeza.sts.com.dordeza;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telecom.Call;
import android.telecom.InCallService;
import android.telecom.ParcelableCall;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.telecom.IInCallAdapter;
import com.android.internal.telecom.IInCallService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import dordeza.sts.com.dordeza.services.CallManager;
import dordeza.sts.com.dordeza.services.DordezaInCallService;
import dordeza.sts.com.dordeza.services.GsmCall.CallStatus;
import dordeza.sts.com.dordeza.util.DordezaUtils;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/**
 * Job 12: the app bound as the in-call UI. The test plays telecom through the service's own binder
 * (setInCallAdapter, addCall, updateCall); what the app asks of telecom is recorded from the adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class InCallScreenTest {
    /**
     * shown() lists names in this fixed order, so the expected strings in the tests follow it too.
     */
    private static final int[] VIEWS = {R.id.textStatus, R.id.textDuration, R.id.buttonAnswer, R.id.buttonHangup,
            R.id.buttonHangupAlone, R.id.buttonHold, R.id.buttonHoldOn, R.id.buttonCloseDialer};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds each adapter call as "method" or "method secondArgument", in the order the app made
     * them.
     */
    private final List<String> toTelecom = new ArrayList<>();
    /**
     * The call-duration timer only moves when elapse() advances this scheduler.
     */
    private final TestScheduler clock = new TestScheduler();
    private IInCallService telecom;
    private ActivityController<CallActivity> controller;

    /** The phone book: one contact, found by the app's "number like %num%" lookup. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME});
            if (args[0].equals("%+1 555-0100%")) c.addRow(new Object[]{"Ann Lee"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        // Android 14's rule for receivers the app registers (not on for the suite: it would not exempt SCREEN_ON)
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        // The current call is static, so it is cleared to keep one test's call out of the next.
        CallManager.INSTANCE.setCurrentCall(null);
        // Every computation-scheduler request gets the test clock, including the duration timer.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        DordezaInCallService service = Robolectric.buildService(DordezaInCallService.class).create().get();
        // Robolectric pre-builds a Phone without telecom's adapter; telecom's setInCallAdapter builds the real one.
        ReflectionHelpers.setField(service, "mPhone", null);
        telecom = (IInCallService) service.onBind(new Intent(InCallService.SERVICE_INTERFACE));
        // The proxy stands in for every adapter method. It appends the second argument when there
        // is one: answerCall(id, 0) is recorded as "answerCall 0", and playDtmfTone(id, '5') as
        // "playDtmfTone 5". A call with only the id is recorded as its bare name, and a call with
        // no arguments is not recorded at all.
        telecom.setInCallAdapter((IInCallAdapter) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IInCallAdapter.class}, (proxy, method, args) -> {
                    if (args != null) toTelecom.add(method.getName() + (args.length > 1 ? " " + args[1] : ""));
                    return null;
                }));
        // Lets the work the binder posts to the main thread finish before any test starts.
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.close(); // its subscription to the static CallManager subject ends in onPause
        // Puts RxJava's default schedulers back for other test classes.
        RxJavaPlugins.reset();
        System.clearProperty("robolectric.validateReceiverExportFlags");
    }

    /** Telecom adds (first time) or updates the call. */
    private void call(boolean add, int state, String number) throws Exception {
        // The id is always "c1", so updateCall changes the call added first instead of creating a
        // second one.
        ParcelableCall call = new ParcelableCall.ParcelableCallBuilder().setId("c1").setState(state)
                .setHandle(Uri.fromParts("tel", number, null))
                .setChildCallIds(new ArrayList<>()).setConferenceableCallIds(new ArrayList<>()).createParcelableCall();
        if (add) telecom.addCall(call); else telecom.updateCall(call);
        // Telecom's binder calls are handed to the main thread, so idling delivers them before the
        // next check.
        shadowOf(getMainLooper()).idle();
    }

    private ActivityController<CallActivity> openScreen() {
        // Takes the intent the app started when the call was added, so the screen gets the same
        // extras. The controller is kept so tearDown can close it.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
        return controller = Robolectric.buildActivity(CallActivity.class, started).setup();
    }

    private static String text(CallActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Names of the VIEWS the user can see. */
    private static String shown(CallActivity a) {
        StringBuilder names = new StringBuilder();
        for (int id : VIEWS) {
            // isShown is true only when the view and all its ancestors are visible. The names are
            // joined with spaces and trimmed.
            if (a.findViewById(id).isShown()) names.append(a.getResources().getResourceEntryName(id)).append(' ');
        }
        return names.toString().trim();
    }

    private void elapse(int seconds) {
        // Advancing the clock fires the timer's ticks, and idling then runs the text updates they
        // post.
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void ringingCallIsAnsweredThenEnds() throws Exception {
        call(true, Call.STATE_RINGING, "+1 555-0100");
        assertTrue(DordezaUtils.getBooleanSetting(app, "dordeza_incomingevent"));
        // The stored incoming number keeps only the digits of the handle.
        assertEquals("15550100", DordezaUtils.getSetting(app, "dordeza_incomingno"));
        CallActivity screen = openScreen().get();
        assertEquals("Ann Lee", text(screen, R.id.textDisplayName));
        assertEquals("Incoming call", text(screen, R.id.textStatus));
        assertEquals("textStatus buttonAnswer buttonHangup", shown(screen));

        screen.findViewById(R.id.buttonAnswer).performClick();
        // Answer passes video state 0, which the proxy records as the second argument.
        assertEquals(List.of("answerCall 0"), toTelecom);
        call(false, Call.STATE_ACTIVE, "+1 555-0100");
        assertEquals("textDuration buttonHangupAlone buttonHold buttonCloseDialer", shown(screen));
        elapse(3);
        // The displayed duration trails the clock by one second: 3 seconds elapsed shows 00:00:02.
        assertEquals("00:00:02", text(screen, R.id.textDuration));

        call(false, Call.STATE_DISCONNECTED, "+1 555-0100");
        assertEquals("Finished call", text(screen, R.id.textStatus));
        assertFalse(screen.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The screen stays up for one more second after the disconnect and only then finishes.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void eachTelecomStateShowsItsStatusTextAndButtons() throws Exception {
        call(true, Call.STATE_NEW, "5550199");
        CallActivity screen = openScreen().get();
        // A call in the new state does not set the incoming-event flag.
        assertFalse(DordezaUtils.getBooleanSetting(app, "dordeza_incomingevent"));
        // Each row holds a telecom state, the CallStatus it should map to, the status text, and
        // the visible views. States mapped to UNKNOWN show no text but the dialing buttons.
        // Disconnected shows no hang-up button.
        Object[][] states = {
                {Call.STATE_DIALING, CallStatus.DIALING, "Calling…", "textStatus buttonHangupAlone buttonHold"},
                {Call.STATE_CONNECTING, CallStatus.CONNECTING, "Connecting…", "textStatus buttonHangupAlone buttonHold"},
                {Call.STATE_SELECT_PHONE_ACCOUNT, CallStatus.UNKNOWN, "", "textStatus buttonHangupAlone buttonHold"},
                {Call.STATE_RINGING, CallStatus.RINGING, "Incoming call", "textStatus buttonAnswer buttonHangup"},
                {Call.STATE_ACTIVE, CallStatus.ACTIVE, "", "textDuration buttonHangupAlone buttonHold buttonCloseDialer"},
                {Call.STATE_HOLDING, CallStatus.HOLD, "Holding call", "textStatus buttonHangupAlone buttonHoldOn buttonCloseDialer"},
                {Call.STATE_PULLING_CALL, CallStatus.UNKNOWN, "", "textStatus buttonHangupAlone buttonHold"},
                {Call.STATE_DISCONNECTING, CallStatus.UNKNOWN, "", "textStatus buttonHangupAlone buttonHold"},
                {Call.STATE_DISCONNECTED, CallStatus.DISCONNECTED, "Finished call", "textStatus buttonHold"}};
        for (Object[] s : states) {
            call(false, (Integer) s[0], "5550199");
            // blockingFirst returns at once with the current status, so the call-state stream
            // replays its latest value.
            assertEquals("state " + s[0], s[1], CallManager.INSTANCE.getCallStates().blockingFirst().getStatus());
            assertEquals("state " + s[0], s[2], text(screen, R.id.textStatus));
            assertEquals("state " + s[0], s[3], shown(screen));
        }
    }

    @Test
    public void buttonsReachTheCallAsItsStateAllows() throws Exception {
        call(true, Call.STATE_RINGING, "5550100");
        CallActivity screen = openScreen().get();
        // Hang-up on a ringing call rejects it, recorded as "rejectCall false".
        screen.findViewById(R.id.buttonHangup).performClick();
        call(false, Call.STATE_ACTIVE, "5550100");
        screen.findViewById(R.id.buttonKeypad).performClick();
        EditText keypad = screen.findViewById(R.id.editTextNumber);
        keypad.append("5");
        keypad.append("7");
        // After "57" is typed, deleting the "7" sends nothing. The "6" typed while the call is on
        // hold sends no tone either, as the expected list shows.
        keypad.getText().delete(1, 2); // a deleted digit sends no tone
        screen.findViewById(R.id.buttonHold).performClick();
        call(false, Call.STATE_HOLDING, "5550100");
        keypad.append("6");
        screen.findViewById(R.id.buttonHoldOn).performClick();
        screen.findViewById(R.id.buttonHangupAlone).performClick();
        assertEquals(List.of("rejectCall false", "playDtmfTone 5", "stopDtmfTone", "playDtmfTone 7", "stopDtmfTone", "holdCall", "unholdCall",
                "disconnectCall"), toTelecom);

        AudioManager audio = app.getSystemService(AudioManager.class);
        screen.findViewById(R.id.buttonMute).performClick();
        // The "Off" buttons switch their feature on: after these three clicks, mute, speakerphone
        // and Bluetooth SCO are all on.
        screen.findViewById(R.id.buttonLoudspeakerOff).performClick();
        screen.findViewById(R.id.buttonBluetoothSpeakerOff).performClick();
        assertTrue(audio.isMicrophoneMute() && audio.isSpeakerphoneOn() && audio.isBluetoothScoOn());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonMuteOn).getVisibility());
        screen.findViewById(R.id.buttonMuteOn).performClick();
        screen.findViewById(R.id.buttonLoudspeakerOn).performClick();
        screen.findViewById(R.id.buttonBluetoothSpeakerOn).performClick();
        assertFalse(audio.isMicrophoneMute() || audio.isSpeakerphoneOn() || audio.isBluetoothScoOn());

        // The menu key is consumed and does not close the screen.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertFalse(screen.isFinishing());

        // Cleared so only the close button's effect is checked.
        toTelecom.clear();
        screen.findViewById(R.id.buttonCloseDialer).performClick();
        assertEquals(List.of("disconnectCall"), toTelecom);
        assertTrue(screen.isFinishing());
        // Stopping after a hang-up from the screen must not post the in-call notification.
        controller.pause().stop();
        assertNull("a call ended from the screen leaves no in-call notification",
                shadowOf(app.getSystemService(NotificationManager.class)).getNotification(678));
    }

    @Test
    public void backgroundPostsNotification678AndKillClosesTheScreen() throws Exception {
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        call(true, Call.STATE_DIALING, "5550100");
        call(false, Call.STATE_ACTIVE, "5550100");
        ActivityController<CallActivity> screen = openScreen();
        elapse(2);
        // Moving an active call to the background posts notification 678 with the number; coming
        // back removes it.
        screen.pause().stop();
        assertEquals("In call with 5550100", shadowOf(notifications.getNotification(678)).getContentText());
        screen.restart().start().resume();
        assertNull(notifications.getNotification(678));
        elapse(3);
        // 2 plus 3 seconds elapsed gives 00:00:04 under the same one-second lag.
        assertEquals("00:00:04", text(screen.get(), R.id.textDuration));

        screen.pause().stop();
        call(false, Call.STATE_DISCONNECTED, "5550100");
        assertNull("an ended call leaves no in-call notification", notifications.getNotification(678));
        // The "kill" broadcast finishes the screen even while it is stopped.
        app.sendBroadcast(new Intent("kill"));
        shadowOf(getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
    }
}
