/*
 * Simulates dialled calls under Robolectric and checks what the app does after an unanswered one.
 * Each test feeds phone states and outgoing-call broadcasts to DordezaCallReceiver, then reads the
 * app's queue of started services and activities. The call helper produces one call, seen either
 * through a call-log duration or through the dialler notification with a shifted off-hook time.
 * listenerStarted and confirmation then consume, in that order, the listener service start and the
 * confirmation screen it opens. The main looper clock is advanced with idleFor to reach the
 * screen's timeouts and notification 3.
 */
package dordeza.sts.com.dordeza;

import static dordeza.sts.com.dordeza.IncomingCallTest.dialerNotification;
import static dordeza.sts.com.dordeza.IncomingCallTest.notificationText;
import static dordeza.sts.com.dordeza.IncomingCallTest.phone;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import dordeza.sts.com.dordeza.IncomingCallTest.Phonebook;
import dordeza.sts.com.dordeza.broadcastreceivers.DordezaCallReceiver;
import dordeza.sts.com.dordeza.services.DordezaListnerService;
import dordeza.sts.com.dordeza.util.DordezaUtils;

/** Job 7: after an unanswered outgoing call the app offers to send a DordeZa. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {
    /**
     * The number is dialled with a plus; every extra checked below carries it as 919876543210,
     * with the plus removed.
     */
    private static final String NUMBER = "+919876543210";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * The main looper's shadow; idleFor moves its clock forward so the screen's delayed posts run
     * without real waiting.
     */
    private final ShadowLooper clock = shadowOf(Looper.getMainLooper());

    @Before
    public void setUp() {
        // Resets through the IncomingCallTest helper, so each test starts from the same
        // preferences and receiver state.
        IncomingCallTest.reset(ctx);
        // One contact for NUMBER; the tests look for "Asha" in the confirmation text and in
        // notification 3.
        Phonebook.add("_id", 1, "display_name", "Asha", "data1", NUMBER);
    }

    /** A dialled call that ends; callLogDuration null when the app may not read the call log. */
    private void call(Long callLogDuration, long secondsBack) {
        // With a duration, the call is known through the call log: permission granted, a log row
        // with that duration, then the broadcast that marks the number as dialled.
        if (callLogDuration != null) {
            app.grantPermissions(Manifest.permission.READ_CALL_LOG);
            Phonebook.add("number", NUMBER, "duration", callLogDuration);
            ShadowCallLogCalls.setLastOutgoingCall(NUMBER);
            new DordezaCallReceiver().onReceive(ctx, new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, NUMBER));
        }
        // OFFHOOK followed by IDLE is the call going up and ending.
        phone("OFFHOOK", null);
        // Without call-log access, the dialler's "Dialing" notification is what marks the call as
        // outgoing.
        if (callLogDuration == null) {
            dialerNotification("Asha", "Dialing");
            // Moves the recorded off-hook moment earlier in milliseconds, so the call seems
            // longer: secondsBack 36 subtracts 36000.
            DordezaCallReceiver.offHookTime -= secondsBack * 1000;
        }
        phone("IDLE", null);
    }

    private Intent listenerStarted() {
        // Takes the next start from the queue, so each call consumes one; a later call sees the
        // following start or null.
        Intent service = app.getNextStartedService();
        assertEquals(DordezaListnerService.class.getName(), service.getComponent().getClassName());
        assertEquals("919876543210", service.getStringExtra("outgoingno"));
        return service;
    }

    /** The confirmation screen that the listener service opens. */
    private DordezaConfirmationActivity confirmation() {
        // Runs the listener with the intent it was started with; its start command opens the
        // confirmation screen, whose intent is taken next.
        Robolectric.buildService(DordezaListnerService.class, listenerStarted()).create().startCommand(0, 1);
        return Robolectric.buildActivity(DordezaConfirmationActivity.class, app.getNextStartedActivity()).setup().get();
    }

    /** A contact's greeting as the contactsvomailsync push leaves it. */
    private File greeting(String name, String type) throws Exception {
        File file = new File(DordezaUtils.getExternalMusicPath(ctx) + "/Dordeza/contactsvoicemail/" + name + ".mp4");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1});
        DordezaUtils.putStringPref(ctx, "dordeza_contactvoicemails_type", name, type);
        return file;
    }

    private void assertPopup(String video) {
        Intent popup = app.getNextStartedActivity();
        assertEquals(DordezaPopupActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("919876543210", popup.getStringExtra("outgoingno"));
        assertEquals(video, popup.getStringExtra("video"));
    }

    @Test
    public void unansweredCallOpensTheConfirmationAndYesOpensTheRecorder() {
        call(0L, 0);
        DordezaConfirmationActivity screen = confirmation();
        assertTrue(((TextView) screen.findViewById(R.id.dordeza_confirmation_fullscreen_content)).getText().toString().contains("Asha"));
        // Yes on the audio screen leads to the popup with video "false", and the screen finishes.
        screen.findViewById(R.id.dordeza_confirmation_yes_button).performClick();
        assertPopup("false");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void listenerStartsOnlyForUnansweredCallsShorterThan35Seconds() {
        // An immediate hang-up starts the listener; the same call shifted 36 s back starts
        // nothing.
        call(null, 0);
        listenerStarted();
        call(null, 36);
        assertNull(app.getNextStartedService());
        // The broadcast alone, with no dialler notification, still marks the call as dialled.
        new DordezaCallReceiver().onReceive(ctx, new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, NUMBER));
        phone("OFFHOOK", null); // dialled, and no call log to read
        phone("IDLE", null);
        listenerStarted();
        // A 12-second call-log duration marks the call as answered, so no listener starts even
        // though it is short.
        call(12L, 0);
        assertNull(app.getNextStartedService());
    }

    @Test
    public void noNumberClosesAtOnceAndARecreatedScreenEndsOnItsOwnTime() {
        // dordezaPlay without an outgoingno extra: the screen finishes at once and starts no
        // service.
        Intent noNumber = new Intent(ctx, DordezaConfirmationActivity.class).putExtra("dordezaPlay", "voice");
        assertTrue(Robolectric.buildActivity(DordezaConfirmationActivity.class, noNumber).setup().get().isFinishing());
        assertNull(app.getNextStartedService());

        ActivityController<DordezaConfirmationActivity> screen = Robolectric.buildActivity(DordezaConfirmationActivity.class,
                new Intent(ctx, DordezaConfirmationActivity.class).putExtra("outgoingno", "919876543210").putExtra("NotReverseCall", "play")).setup();
        // Recreation restarts the 16-second timer: nothing 15 s after recreate, the notice at 16
        // s, 26 s in all. A timer kept from the first screen would already have fired at 16 s.
        clock.idleFor(Duration.ofSeconds(10));
        screen.recreate(); // rotated
        clock.idleFor(Duration.ofSeconds(15));
        assertNull(notificationText(3));
        clock.idleFor(Duration.ofSeconds(1));
        assertTrue(notificationText(3).contains("Asha"));
    }

    @Test
    public void videoGreetingShowsForAMinuteThenTheNoticeReopensItAndVideoYesRecordsVideo() throws Exception {
        // A video greeting stored under the number without the plus.
        File greeting = greeting("919876543210", "video");
        DordezaUtils.startListenerForOutgoing(ctx, NUMBER, NUMBER);
        DordezaConfirmationActivity screen = confirmation();
        // The listener hands the greeting's path to the screen in its videoFile extra.
        assertEquals(greeting.getAbsolutePath(), screen.getIntent().getStringExtra("videoFile"));
        // A video greeting holds the screen for 60 s: nothing at 59 s, finished at 60 s.
        clock.idleFor(Duration.ofSeconds(59));
        assertNull(notificationText(3));
        clock.idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());

        // The notice's PendingIntent holds the intent that reopens the screen; building the
        // activity from it acts as a tap.
        Intent tap = shadowOf(shadowOf(ctx.getSystemService(android.app.NotificationManager.class)).getNotification(3).contentIntent).getSavedIntent();
        screen = Robolectric.buildActivity(DordezaConfirmationActivity.class, tap).setup().get();
        screen.findViewById(R.id.dordeza_video_confirmation_yes_button).performClick();
        assertPopup("true");
    }

    @Test
    public void audioGreetingPlaysTheConfirmationEndsAfter16SecondsAndNoStopsTheListener() throws Exception {
        DataSource saved = DataSource.toDataSource(greeting("9876543210", "audio").getAbsolutePath()); // without the country code
        // ShadowMediaPlayer needs media info registered for a data source; the create listener
        // collects every player's shadow, so the test can see which file the screen played.
        ShadowMediaPlayer.addMediaInfo(saved, new ShadowMediaPlayer.MediaInfo());
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        DordezaUtils.startListenerForOutgoing(ctx, NUMBER, NUMBER);
        DordezaConfirmationActivity screen = confirmation();
        assertEquals(saved, players.get(0).getDataSource());
        // An audio greeting keeps the screen for 16 s, after which the notice names the contact.
        clock.idleFor(Duration.ofSeconds(15));
        assertNull(notificationText(3));
        clock.idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());
        assertTrue(notificationText(3).contains("Asha"));

        screen = Robolectric.buildActivity(DordezaConfirmationActivity.class, new Intent(ctx, DordezaConfirmationActivity.class)
                .putExtra("outgoingno", "919876543210").putExtra("NotReverseCall", "play")).setup().get();
        // Posts notice 3 again so that No can be shown to cancel it.
        DordezaUtils.showConfirmationNotification(ctx, "Asha missed your call", 3, NUMBER, "voice", "1");
        // Drains the stopped-service queue so the next read is the stop that No causes.
        while (app.getNextStoppedService() != null) {
            // the sync services that the screen restarts
        }
        screen.findViewById(R.id.dordeza_confirmation_no_button).performClick();
        assertEquals(DordezaListnerService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertNull(notificationText(3));
        assertTrue(screen.isFinishing());
    }
}
