/*
 * Tests DordezaMainActivity end to end against a local DordezaServer that serves uploads and
 * downloads from a temporary folder. The covered areas are first-start routing, greeting and
 * received-message lists, the private-greeting limit with purchases, and menus. ShadowMediaPlayer
 * records each data source played into the played list. The static helpers read started
 * activities, dialogs and results, and click() idles after each button press so that the follow-up
 * work has run before the next check.
 */
package dordeza.sts.com.dordeza;

import static android.content.DialogInterface.*;
import static dordeza.sts.com.dordeza.util.DordezaUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.job.JobScheduler;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.*;
import com.google.android.material.navigation.NavigationView;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import dordeza.server.DordezaServer;
import dordeza.sts.com.dordeza.ui.*;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because a received file can start playing after a download finishes while the
     * test polls this list from its own thread.
     */
    private final List<DataSource> played = Collections.synchronizedList(new ArrayList<>());
    private DordezaServer server;
    private File serverDir;
    private String music;

    @Before
    public void setUp() throws Exception {
        // The limit is static and would keep a value from an earlier test, so it is set back to
        // -1.
        DordezaMainActivity.privateDordezaLimit = -1;
        BillingClient.clearPurchasesForTest();
        serverDir = tmp.newFolder();
        server = DordezaServer.start(0, 0, serverDir);
        String http = "http://127.0.0.1:" + server.getHttpPort();
        putSetting(app, "LOCALAPPSERVER", http);
        // Upload and download URLs point at the same server. A file written into serverDir becomes
        // downloadable under /files/.
        putSetting(app, "LOCALUPLOADSERVER", http + "/upload");
        putSetting(app, "LOCALDOWNLOADSERVER", http + "/files/");
        music = getExternalMusicPath(app) + "/Dordeza/";
        // Every media source reports a 100 ms duration with no preparation delay, so playing can
        // be checked without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firstStartRoutesUntilRegisteredThenShowsTheScreen() throws Exception {
        // The first start finishes at once and routes to the help screen. It also copies the
        // bundled welcome and beep sounds into the music folder.
        assertTrue(start().isFinishing());
        assertStarted(DordeZaHelperActivity.class);
        assertArrayEquals(raw(R.raw.welcome), Files.readAllBytes(new File(music + "Welcome.mp3").toPath()));
        assertArrayEquals(raw(R.raw.beep), Files.readAllBytes(new File(music + "beep.mp3").toPath()));
        consumeFlag(app, "firsttimehelp");
        assertTrue(start().isFinishing());
        assertStarted(RegistrationActivity.class);

        consumeFlag(app, "firsttimeregistration");
        DordezaMainActivity main = start();
        assertFalse(main.isFinishing());
        assertEquals("Welcome.mp3", text(main, R.id.vomaillist_filename));
        // Two services must be started in this order, followed by two scheduled jobs.
        assertTrue(shadowOf(app).getNextStartedService().getComponent().getClassName().endsWith("SyncDordezaContactsService"));
        assertTrue(shadowOf(app).getNextStartedService().getComponent().getClassName().endsWith("SyncVoMailsDownloadUpload"));
        assertEquals(2, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        String success = s(R.string.dordeza_success_message) + s(R.string.dordeza_success_message_localrecording);
        click(dialogWith(success), BUTTON_NEUTRAL);
        ShadowDialog.reset();
        // After the success dialog is dismissed once, a later start must not show it again.
        start();
        assertNull(dialogWith(success));
    }

    @Test
    public void greetingCardAndPrivateGreetingsPlayAndDelete() throws Exception {
        putStringPref(app, "dordeza_ownvoicemails", "ownvoicemail", "video42enc.mp4");
        putStringPref(app, "dordeza_ownvoicemails", "5551234", "audio7.mp4");
        File greeting = new File(music + "ownvoicemail/audio7.mp4");
        greeting.getParentFile().mkdirs();
        Files.write(greeting.toPath(), new byte[]{7});
        DordezaMainActivity main = registered();
        // The stored name video42enc.mp4 is shown and played as video42.mp4.
        assertEquals("video42.mp4", text(main, R.id.vomaillist_filename));
        main.findViewById(R.id.vomaillist_playbutton).performClick();
        assertTrue(played.contains(DataSource.toDataSource(music + "ownvoicemail/video42.mp4")));
        main.findViewById(R.id.vomaillist_imagebutton).performClick();
        click(dialogWith(s(R.string.dordeza_record_greeting_popup)), BUTTON_NEGATIVE);
        Intent record = started();
        assertEquals(DordeZaRecordingActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("audio", record.getStringExtra("actionTask"));

        RecyclerView list = main.findViewById(R.id.dordeza_privatevomails_list);
        OwnDordezaViewHolder row = (OwnDordezaViewHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals("5551234's Greeting", row.contactName.getText().toString());
        row.playButton.performClick();
        assertTrue(played.contains(DataSource.toDataSource(greeting.getPath())));
        row.deleteButton.performClick();
        click(ShadowDialog.getLatestDialog(), BUTTON_POSITIVE);
        assertFalse(greeting.exists());
        // Deleting clears the stored entry to an empty string and hides the list once it is empty.
        assertEquals("", getPref(app, "dordeza_ownvoicemails", "5551234"));
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void receivedListDownloadsMissingFilesAndDeletesAfterConfirmation() throws Exception {
        // Only the first file is put on the server, so the second cannot download.
        String name = "audio_5551234_1699963200000.mp4", lost = "audio_5559876_1699963100000.mp4";
        putStringPref(app, "dordeza_fcmmessages", name, "1699963200000");
        putStringPref(app, "dordeza_fcmmessages", lost, "1699963100000");
        Files.write(new File(serverDir, name).toPath(), new byte[]{1, 2, 3});
        DordezaMainActivity main = registered();
        RecyclerView list = main.findViewById(R.id.dordeza_downloads_list);
        ContactDordezaViewHolder row = (ContactDordezaViewHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals("5551234", row.contactName.getText().toString());
        // Row 0 is expected to hold the newer message, and its date text is derived from the
        // stored milliseconds.
        assertTrue(row.fileName.getText().toString().startsWith("14 Nov 2023"));

        long clicked = System.currentTimeMillis();
        row.playButton.performClick();
        // The tap must return within 2 s, and the download and playback then happen afterwards;
        // the loop below waits up to 10 s for playback.
        assertTrue("the tap returns at once", System.currentTimeMillis() - clicked < 2000);
        File received = new File(music + "received/" + name);
        for (int i = 0; i < 100 && !played.contains(DataSource.toDataSource(received.getPath())); i++) {
            Thread.sleep(100);
        }
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(received.toPath()));
        assertTrue(played.contains(DataSource.toDataSource(received.getPath())));
        ((ContactDordezaViewHolder) list.findViewHolderForAdapterPosition(1)).playButton.performClick();
        // Gives the failed download half a second; it must leave no file and must not play.
        Thread.sleep(500);
        assertFalse(new File(music + "received/" + lost).exists());
        assertFalse("a file that did not download is not played", played.contains(DataSource.toDataSource(music + "received/" + lost)));

        row.deleteButton.performClick();
        click(ShadowDialog.getLatestDialog(), BUTTON_POSITIVE);
        assertFalse(received.exists());
        assertEquals("", getPref(app, "dordeza_fcmmessages", name));
        // One message is left after the delete.
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.dordeza_downloads_list)).getAdapter().getItemCount());
    }

    @Test
    public void contactButtonBelowTheLimitPicksAContactThenOffersItsGreeting() {
        // A limit of 3 with two greetings stored leaves room for another, so the button asks for a
        // contact with request code 7.
        putSetting(app, "PRIVATEVOMAILALLOWNO", "3");
        twoPrivateGreetings();
        DordezaMainActivity main = registered();
        main.findViewById(R.id.contactDordeZa_button).performClick();
        IntentForResult pick = requested(main, 7);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/1")));
        idle();
        click(dialogWith(s(R.string.dordeza_record_greeting_popup_individual) + " to Alice"), BUTTON_NEGATIVE);
        Intent record = started();
        assertEquals(DordeZaRecordingActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("audio", record.getStringExtra("actionTask"));
        // The picked number +1 555-123-4567 is passed on as digits only.
        assertEquals("15551234567", record.getStringExtra("privateDordeza"));
    }

    @Test
    public void atTheLimitBuyingFailsUnpaidAndOnlyAValidPurchaseRaisesIt() {
        twoPrivateGreetings();
        DordezaMainActivity main = registered();
        main.findViewById(R.id.contactDordeZa_button).performClick();
        String pay = s(R.string.payment_dordeza_description);
        // Pressing buy fails because no purchase exists, so the next press shows the payment
        // dialog again and requests no contact.
        click(dialogWith(pay), BUTTON_POSITIVE);
        ShadowDialog.reset();
        main.findViewById(R.id.contactDordeZa_button).performClick();
        assertNotNull(dialogWith(pay));
        assertNull(requested(main, 7));

        // 400 days is 34,560,000,000 ms, which is past the int maximum, so the 400L keeps the
        // arithmetic in long.
        long past = System.currentTimeMillis() - 400L * 24 * 60 * 60 * 1000;
        BillingClient.addPurchaseForTest(new Purchase("GPA.1", Collections.singletonList("oneyeartenusers"), past, true, false));
        registered();
        // The first purchase sets the limit to 2, and only the second, whose last flag is true,
        // raises it to 10.
        assertEquals(2, DordezaMainActivity.privateDordezaLimit);
        BillingClient.addPurchaseForTest(new Purchase("GPA.2", Collections.singletonList("oneyeartenusers"), past, true, true));
        main = registered();
        assertEquals(10, DordezaMainActivity.privateDordezaLimit);
        main.findViewById(R.id.contactDordeZa_button).performClick();
        assertNotNull(requested(main, 7));
    }

    @Test
    public void checkBoxDrawerAndOptionsMenu() {
        putSetting(app, "VOMAILLOCALRECORDINGTRUE", "TRUE");
        DordezaMainActivity main = registered();
        CheckBox box = main.findViewById(R.id.dordeza_home_Localrecord_CheckBox);
        assertTrue(box.isChecked());
        box.performClick();
        // Each tap flips localrecordingallowed and shows the matching warning dialog.
        assertFalse(getBooleanSettingDefaultTrue(app, "localrecordingallowed"));
        assertNotNull(dialogWith(s(R.string.dordeza_disable_text_localrecord_warning)));
        box.performClick();
        assertTrue(getBooleanSetting(app, "localrecordingallowed"));
        assertNotNull(dialogWith(s(R.string.dordeza_enable_text_localrecord_warning)));

        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        menu.performIdentifierAction(R.id.nav_disable, 0);
        click(dialogWith(s(R.string.dordeza_disable_text)), BUTTON_POSITIVE);
        assertFalse(getBooleanSettingDefaultTrue(app, "dordezaActive"));
        menu.performIdentifierAction(R.id.nav_disable, 0);
        click(dialogWith(s(R.string.dordeza_enable_text)), BUTTON_POSITIVE);
        assertTrue(getBooleanSetting(app, "dordezaActive"));

        menu.performIdentifierAction(R.id.nav_register, 0);
        assertStarted(RegistrationActivity.class);
        menu.performIdentifierAction(R.id.nav_help, 0);
        // The help item finishes the main screen, so a new one is built for the options menu.
        assertTrue(main.isFinishing());
        assertStarted(DordeZaHelperActivity.class);

        main = registered();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
        assertTrue(main.isFinishing());
        assertStarted(DordeZaHelperActivity.class);
    }

    @Test
    public void failedRemoteFetchStoresTheBundledContainerUnderTheCodesNames() {
        start();
        // Started with no remote values, the app is expected to store these settings, while a
        // setting that was already stored stays as it was.
        assertEquals("REQUIRED", getSetting(app, "phonevalidationrequired"));
        assertEquals("3", getSetting(app, "sendsmscount"));
        assertEquals("2", getSetting(app, "PRIVATEVOMAILALLOWNO"));
        assertEquals("TRUE", getSetting(app, "VOMAILDIALERENABLE"));
        // empty remote values and keys the container lacks leave stored settings alone
        assertEquals("http://127.0.0.1:" + server.getHttpPort() + "/upload", getSetting(app, "LOCALUPLOADSERVER"));
    }

    /** A contacts provider holding one contact, Alice. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"display_name", "_id", "has_phone_number", "data1"});
            c.addRow(new Object[]{"Alice", "1", "1", "+1 555-123-4567"});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private void twoPrivateGreetings() {
        putStringPref(app, "dordeza_ownvoicemails", "111111", "audio1.mp4");
        putStringPref(app, "dordeza_ownvoicemails", "222222", "audio2.mp4");
    }

    /**
     * Consumes the three first-run flags so that start() lands on the main screen itself.
     */
    private DordezaMainActivity registered() {
        consumeFlag(app, "firsttimehelp");
        consumeFlag(app, "firsttimeregistration");
        consumeFlag(app, "firsttimemainscreen");
        return start();
    }

    /**
     * Idles after setup so that work posted during creation has run.
     */
    private DordezaMainActivity start() {
        DordezaMainActivity main = Robolectric.buildActivity(DordezaMainActivity.class).setup().get();
        idle();
        return main;
    }

    private String s(int id) {
        return app.getString(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private byte[] raw(int id) throws Exception {
        return app.getResources().openRawResource(id).readAllBytes();
    }

    /**
     * Returns the next started activity, or null, then drops any others queued, so a later call
     * sees only newer starts.
     */
    static Intent started() {
        Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return last;
    }

    static void assertStarted(Class<?> screen) {
        assertEquals(screen.getName(), started().getComponent().getClassName());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity started for this code since the last call, or null. */
    static IntentForResult requested(Activity activity, int requestCode) {
        IntentForResult found = null;
        for (IntentForResult r; (r = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            found = r.requestCode == requestCode ? r : found;
        }
        return found;
    }

    /** The showing dialog with this message, or null. */
    static Dialog dialogWith(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView text = d.findViewById(android.R.id.message);
            if (d.isShowing() && text != null && message.equals(text.getText().toString())) {
                return d;
            }
        }
        return null;
    }

    /**
     * Handles both the framework and the appcompat AlertDialog, then idles so the button's posted
     * work runs.
     */
    static void click(Dialog dialog, int which) {
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }
}
