/*
 * Exercises the contact-sync and download services, both as plain services driven by their own
 * Timer and as JobServices, against the server and settings that ServedTest provides. Before each
 * test a ContentProvider backed by an in-memory SQLite table is registered under the contacts
 * authority and seeded with two contacts, one of whose numbers belongs to a user registered on the
 * server with an FCM id. Each test starts a service, then awaits a visible effect: the FCM id
 * stored for a number, a downloaded file, a job's finished flag, or both services restarted after
 * a screen-on broadcast.
 */
package dordeza.sts.com.dordeza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.*;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.util.*;

import dordeza.sts.com.dordeza.services.*;
import dordeza.sts.com.dordeza.util.DordezaUtils;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends ServedTest {

    /** Stand-in for the contacts and call-log providers: one in-memory table with the columns the app reads. */
    public static class Rows extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database; its untyped columns accept any value the
            // app or the tests write.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE t (_id INTEGER PRIMARY KEY, data1, display_name, has_phone_number,"
                    + " last_time_contacted, number, type, date, duration, name, numbertype, numberlabel)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Selection, arguments and sort order go to SQLite unchanged, so the app's own where
            // clauses run as written.
            return db.query("t", columns, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("t", null, values));
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override public String getType(Uri uri) { return null; }
    }

    /**
     * Inserts through the ContentResolver, which reaches Rows once it is registered, with
     * has_phone_number set to 1.
     */
    static void contact(Context ctx, String name, String number, long lastContacted) {
        ContentValues row = new ContentValues();
        row.put(Phone.DISPLAY_NAME, name);
        row.put(Phone.NUMBER, number);
        row.put(Phone.HAS_PHONE_NUMBER, 1);
        row.put(Phone.LAST_TIME_CONTACTED, lastContacted);
        ctx.getContentResolver().insert(Phone.CONTENT_URI, row);
    }

    /**
     * Created without a constructor call; the services receive it only to pass back to the job
     * callbacks.
     */
    private final JobParameters params = Shadow.newInstanceOf(JobParameters.class);

    @Before
    public void contactsAndUsers() {
        Robolectric.setupContentProvider(Rows.class, ContactsContract.AUTHORITY);
        // The number is stored with +91 and spaces, and the sync must still match it to the user
        // registered under "9876543210"; Nobody's number has no server user, so its FCM id stays
        // "".
        contact(ctx, "Ann", "+91 98765 43210", 0);
        contact(ctx, "Nobody", "+91 11111 22222", 0);
        register("enc-ann", "9876543210", "fcm-ann");
        put("encryptedusername", "enc-me");
    }

    private String fcmId(String number) {
        return DordezaUtils.getFcmIdForNumber(ctx, number);
    }

    /** A received DordeZa on the download server whose download is still marked FALSE. */
    private File pendingDownload() throws Exception {
        String name = "audio_5550001_1700.mp4";
        write(new File(serverDir, name), "for me", false);
        DordezaUtils.putStringPref(ctx, "dordeza_fcmmessages", name, "1700");
        DordezaUtils.putStringPref(ctx, "dordeza_fcmmessages_download_status", name, "FALSE");
        return new File(dir + "received/" + name);
    }

    @Test
    public void contactsServiceStoresUsersFcmIdsThenWaitsTillDue() throws Exception {
        put("contactseulaaccepted", "true");
        SyncDordezaContactsService service = Robolectric.buildService(SyncDordezaContactsService.class).create().get();
        // The first sync runs as the service is created.
        await(() -> "fcm-ann".equals(fcmId("9876543210")));
        assertEquals("", fcmId("1111122222"));

        register("enc-bob", "9123456789", "fcm-bob");
        // Bob is added only after the first sync, with a leading 0 in front of his number.
        contact(ctx, "Bob", "09123456789", 0);
        service.syncContacts(); // within SYNCCONTACTSTIME (1440 minutes when unset)
        // Cancelling the service's timer keeps a scheduled run from firing during the rest of the
        // test.
        service.timer.cancel();
        // The second sync came too soon after the first, so Bob's FCM id was not stored.
        assertEquals("", fcmId("9123456789"));
    }

    @Test
    public void contactsJobSyncsOnlyWithTheContactsEulaAcceptedAndWhenDue() throws Exception {
        JobSyncDordezaContactsService job = Robolectric.buildService(JobSyncDordezaContactsService.class).create().get();
        put("contactseulaaccepted", "false");
        // With the contacts EULA declined, a direct sync stores no FCM id.
        job.syncContacts(params);
        assertEquals("", fcmId("9876543210"));

        // SYNCCONTACTSTIME 0 makes the sync due immediately once the EULA is accepted.
        put("contactseulaaccepted", "true", "SYNCCONTACTSTIME", "0");
        job.onStartJob(params);
        await(() -> "fcm-ann".equals(fcmId("9876543210")));
    }

    @Test
    public void jobsRunTillTheirSyncEndsAndAskARetryOnlyWhenItFailed() throws Exception {
        put("contactseulaaccepted", "true", "SYNCCONTACTSTIME", "0");
        for (JobService job : new JobService[]{Robolectric.buildService(JobSyncDordezaContactsService.class).create().get(),
                Robolectric.buildService(JobSyncVoMailsDownloadUpload.class).create().get()}) {
            // Returning true means the work continues off the calling thread and the job reports
            // its own end through jobFinished.
            assertTrue(job.onStartJob(params));
            await(() -> shadowOf(job).getIsJobFinished());
            // A successful run finishes without asking to be rescheduled.
            assertFalse(shadowOf(job).getIsRescheduleNeeded());
        }
        assertEquals("fcm-ann", fcmId("9876543210"));

        put("LOCALAPPSERVER", ""); // no app server: the contacts sync fails
        JobService failing = Robolectric.buildService(JobSyncDordezaContactsService.class).create().get();
        assertTrue(failing.onStartJob(params));
        await(() -> shadowOf(failing).getIsJobFinished());
        // The failed contacts sync finishes the job with a retry requested.
        assertTrue(shadowOf(failing).getIsRescheduleNeeded());
    }

    @Test
    public void contactsServiceTimerKeepsTheSyncIntervalAndEndsWithTheService() {
        put("SYNCCONTACTSTIME", "60");
        List<Long> periods = new ArrayList<>();
        ServiceController<SyncDordezaContactsService> controller = Robolectric.buildService(SyncDordezaContactsService.class);
        // The Timer is replaced before create(), so the service schedules on this subclass, which
        // records each period.
        controller.get().timer = new Timer() {
            @Override
            public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
                periods.add(period);
                super.scheduleAtFixedRate(task, delay, period);
            }
        };
        controller.create();
        // SYNCCONTACTSTIME 60 means 60 minutes, so exactly one scheduleAtFixedRate call with
        // 3,600,000 ms is expected.
        assertEquals(List.of(60 * 60000L), periods);
        controller.destroy();
        // Timer throws IllegalStateException when scheduling after cancel, so this proves destroy
        // cancelled the service's timer.
        assertThrows(IllegalStateException.class, () -> controller.get().timer.schedule(new TimerTask() {
            @Override
            public void run() { }
        }, 60000));
    }

    @Test
    public void downloadsJobFetchesPendingDownloads() throws Exception {
        File received = pendingDownload();
        Robolectric.buildService(JobSyncVoMailsDownloadUpload.class).create().get().onStartJob(params);
        // The download-status preference turning from FALSE to TRUE marks the finished download.
        await(() -> "TRUE".equals(DordezaUtils.getPref(ctx, "dordeza_fcmmessages_download_status", received.getName())));
        assertEquals("for me", read(received));
    }

    @Test
    public void downloadsServiceFetchesPendingDownloadsAndScreenOnRestartsBothServices() throws Exception {
        File received = pendingDownload();
        SyncVoMailsDownloadUpload started = Robolectric.buildService(SyncVoMailsDownloadUpload.class).create().get();
        // The plain service fetches the file on creation; its timer is then cancelled so no later
        // run interferes.
        await(received::exists);
        started.timer.cancel();

        ShadowApplication app = shadowOf((Application) ctx);
        ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // Turning the screen off starts no service.
        assertEquals(null, app.getNextStartedService());
        ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // Screen on must stop and then start each service, contacts first and downloads second;
        // each getNext call takes one recorded intent off its queue.
        for (Class<?> service : new Class<?>[]{SyncDordezaContactsService.class, SyncVoMailsDownloadUpload.class}) {
            assertEquals(service.getName(), app.getNextStoppedService().getComponent().getClassName());
            assertEquals(service.getName(), app.getNextStartedService().getComponent().getClassName());
        }
    }
}
