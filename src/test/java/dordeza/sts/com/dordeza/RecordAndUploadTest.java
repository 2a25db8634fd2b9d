package dordeza.sts.com.dordeza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import dordeza.server.DordezaServer;
import dordeza.sts.com.dordeza.services.MyFirebaseMessagingService;
import dordeza.sts.com.dordeza.services.uploadFileToLocalService;
import dordeza.sts.com.dordeza.util.DordezaUtils;

/** Jobs 6 and 8: record a greeting or a DordeZa, upload it to the server stand-in, tell the contact. */
@RunWith(RobolectricTestRunner.class)
public class RecordAndUploadTest {
    /**
     * The user's own number; recording names and push bodies are built from it.
     */
    private static final String ME = "5550001111";
    /**
     * Username as stored on the server; it selects the user row in the queries.
     */
    private static final String USER = "dXNlcjEx";
    /**
     * Recorded content, 51 bytes; the sizes and byte comparisons below are worked from it.
     */
    private static final byte[] TAKE = "recorded take, as the camera or microphone wrote it".getBytes(StandardCharsets.UTF_8);

    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private Application ctx;
    private DordezaServer server;
    private File storage;
    private String base;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // FileProvider caches its roots per authority; each test has a new external-files folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        storage = temp.newFolder("server");
        server = DordezaServer.start(0, 0, storage);
        base = "http://127.0.0.1:" + server.getHttpPort();
        DordezaUtils.putSetting(ctx, "LOCALAPPSERVER", base);
        DordezaUtils.putSetting(ctx, "LOCALUPLOADSERVER", base + "/upload");
        DordezaUtils.putSetting(ctx, "LOCALDOWNLOADSERVER", base + "/files/");
        DordezaUtils.putSetting(ctx, "LOCALFTPSERVER", "ftp://127.0.0.1:" + server.getFtpPort() + "/");
        DordezaUtils.putSetting(ctx, "phone", ME);
        DordezaUtils.putSetting(ctx, "encryptedusername", USER);
        // One contact whose formatted number maps to token fcm-friend; pushes to that token are
        // what the tests read back.
        DordezaUtils.restoreContactsFromJson(ctx, "{\"+91 98765 43210\":\"fcm-friend\"}", false);
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void ownVideoGreetingIsEncryptedUploadedAndRecorded() throws Exception {
        // The user row must exist on the server before the greeting upload can set its localpath.
        http("/user/register", "username=" + USER + "&name=Me&email=a@b.c&location=India-91&regid=r&phone=p"
                + "&localpath=Welcome.mp3&remoteurl=&active=1&updates=0&smsenabled=1&notifyenabled=1&contacts=&credits=0");
        String name = recordVideo(new Intent(ctx, DordeZaRecordingActivity.class).putExtra("actionTask", "video"), "ownvoicemail");
        String upload = name + "enc.mp4";
        // Waits until the server row names the encrypted upload, which is the recording name plus
        // "enc.mp4".
        await(() -> upload.equals(new JSONObject(http("/user/query", "table=users&field=username&value=" + USER))
                .getString("localpath")));
        byte[] stored = Files.readAllBytes(new File(storage, upload).toPath());
        // Sixteen extra bytes plus the take padded to whole 16-byte blocks, with a block added
        // even on an exact multiple: 51 bytes give 16 + 4 × 16 = 80.
        assertEquals(16 + (TAKE.length / 16 + 1) * 16, stored.length);
        assertEquals(upload, DordezaUtils.getPref(ctx, "dordeza_ownvoicemails", "ownvoicemail"));
        // The upload status is keyed by the plain .mp4 name, not by the encrypted one.
        assertEquals("TRUE", DordezaUtils.getPref(ctx, "dordeza_ownvoicemail_upload_status", name + ".mp4"));
    }

    @Test
    public void privateAudioGreetingIsUploadedAndTheContactTold() throws Exception {
        Activity screen = Robolectric.buildActivity(DordeZaRecordingActivity.class, new Intent(ctx, DordeZaRecordingActivity.class)
                .putExtra("actionTask", "audio").putExtra("privateDordeza", "+91 98765 43210")).setup().get();
        screen.findViewById(R.id.recording_record_button).performClick();
        // The take is written between record and stop, as a real recording would leave it.
        String name = writeTake(screen);
        screen.findViewById(R.id.recording_stop_button).performClick();
        assertTrue(screen.isFinishing());
        runUploadService();
        JSONObject push = awaitPush("fcm-friend");
        assertEquals("contactsvomailsync", push.getString("title"));
        // A private greeting goes unencrypted: the push body is own number, an underscore, then
        // the file name, and the server holds TAKE byte for byte.
        assertEquals(ME + "_" + name + ".mp4", push.getString("body"));
        assertEquals(base + "/files/" + name + ".mp4", push.getString("remoteurl"));
        assertArrayEquals(TAKE, Files.readAllBytes(new File(storage, name + ".mp4").toPath()));
        // Stored under the contact's number as digits only, without plus or spaces.
        assertEquals(name + ".mp4", DordezaUtils.getPref(ctx, "dordeza_ownvoicemails", "919876543210"));
    }

    @Test
    public void videoDordezaReachesTheReceiverWhoDecryptsIt() throws Exception {
        String name = recordVideo(new Intent(ctx, DordezaPopupActivity.class)
                .putExtra("outgoingno", "+91 98765 43210").putExtra("video", "true"), "sent");
        // Recording names are "video_", own number, "_" and digits.
        assertTrue(name, name.matches("video_" + ME + "_\\d+"));
        JSONObject push = awaitPush("fcm-friend");
        String upload = name + "_enc.mp4";
        assertEquals("vomailsync", push.getString("title"));
        assertEquals(upload, push.getString("body"));
        assertEquals(base + "/files/" + upload, push.getString("remoteurl"));
        // The push carries a 16-character key, and the server's copy must not contain the plain
        // text.
        assertEquals(16, push.getString("pass").length());
        assertFalse(http("/files/" + upload, null).contains("recorded take"));

        // The push's fields are fed back to this same app as the receiver; it downloads the file,
        // decrypts it with pass, and the result must equal TAKE.
        Map<String, String> data = new HashMap<>();
        for (Iterator<String> keys = push.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, push.getString(key));
        }
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("fcm-me").setData(data).build());
        await(() -> "TRUE".equals(DordezaUtils.getPref(ctx, "dordeza_fcmmessages_download_status", upload)));
        File received = new File(DordezaUtils.getExternalMusicPath(ctx) + "/Dordeza/received/" + upload);
        assertArrayEquals(TAKE, Files.readAllBytes(received.toPath()));
    }

    @Test
    public void failedUploadsStayPendingUntilTheSyncUploadsThem() throws Exception {
        // A reply other than 200 for an audio DordeZa.
        DordezaUtils.putSetting(ctx, "LOCALUPLOADSERVER", base + "/no-upload-here");
        // An audio DordeZa popup; the send button starts the upload service.
        Activity popup = Robolectric.buildActivity(DordezaPopupActivity.class, new Intent(ctx, DordezaPopupActivity.class)
                .putExtra("outgoingno", "+91 98765 43210").putExtra("video", "false")).setup().get();
        String audio = writeTake(popup);
        popup.findViewById(R.id.popup_send_button).performClick();
        runUploadService();
        // A failed upload is kept in dordeza_pending_uploads under its file name.
        await(() -> DordezaUtils.getPref(ctx, "dordeza_pending_uploads", audio + ".mp4").length() > 0);

        // An unreachable server for the own video greeting.
        DordezaServer gone = DordezaServer.start(0, 0, temp.newFolder("gone"));
        // Stopping it at once leaves a port with nothing listening.
        gone.stop();
        DordezaUtils.putSetting(ctx, "LOCALUPLOADSERVER", "http://127.0.0.1:" + gone.getHttpPort() + "/upload");
        String video = recordVideo(new Intent(ctx, DordeZaRecordingActivity.class).putExtra("actionTask", "video"), "ownvoicemail");
        await(() -> DordezaUtils.getPref(ctx, "dordeza_pending_uploads", video + "enc.mp4").length() > 0);
        // The failed greeting has status FALSE, no greeting recorded, and no push was sent for
        // either failure.
        assertEquals("FALSE", DordezaUtils.getPref(ctx, "dordeza_ownvoicemail_upload_status", video + ".mp4"));
        assertEquals("", DordezaUtils.getPref(ctx, "dordeza_ownvoicemails", "ownvoicemail"));
        assertEquals("[]", http("/push/sent", null).trim());

        DordezaUtils.putSetting(ctx, "LOCALUPLOADSERVER", base + "/upload");
        // With the upload URL restored, the sync runs on its own thread; join waits at most 20 s.
        Thread sync = new Thread(() -> DordezaUtils.syncUploadsDownloads(ctx));
        sync.start();
        sync.join(20000);
        assertArrayEquals(TAKE, Files.readAllBytes(new File(storage, audio + ".mp4").toPath()));
        assertTrue(new File(storage, video + "enc.mp4").isFile());
        assertEquals(audio + ".mp4", awaitPush("fcm-friend").getString("body"));
        assertEquals(video + "enc.mp4", DordezaUtils.getPref(ctx, "dordeza_ownvoicemails", "ownvoicemail"));
        // After the sync both files are on the server, the audio push is out, the greeting is
        // recorded and the pending list is empty.
        assertTrue(ctx.getSharedPreferences("dordeza_pending_uploads", 0).getAll().isEmpty());
    }

    @Test
    public void nothingIsSentWithoutATake() throws Exception {
        Intent popup = new Intent(ctx, DordezaPopupActivity.class);
        // A popup without outgoingno finishes at once.
        assertTrue(Robolectric.buildActivity(DordezaPopupActivity.class, popup).setup().get().isFinishing());

        popup.putExtra("outgoingno", "+91 98765 43210");
        Activity video = Robolectric.buildActivity(DordezaPopupActivity.class, new Intent(popup).putExtra("video", "true")).setup().get();
        ShadowActivity.IntentForResult camera = shadowOf(video).getNextStartedActivityForResult();
        // A cancelled camera leaves the video popup with nothing to send, so it finishes.
        shadowOf(video).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertTrue(video.isFinishing());

        Activity audio = Robolectric.buildActivity(DordezaPopupActivity.class, new Intent(popup).putExtra("video", "false")).setup().get();
        File take = new File(DordezaUtils.getExternalMusicPath(ctx) + "/Dordeza/sent/" + writeTake(audio) + ".mp4");
        // Cancel deletes the written take and starts no upload service.
        audio.findViewById(R.id.popup_cancel_button).performClick();
        assertTrue(audio.isFinishing());
        assertFalse(take.exists());
        assertNull(shadowOf(ctx).getNextStartedService());
    }

    /** Starts the screen, answers its camera request with TAKE written where asked; returns the recording's name. */
    private String recordVideo(Intent intent, String folder) throws Exception {
        // The screen class is loaded from the intent's component name.
        Activity screen = Robolectric.buildActivity(castClass(intent), intent).setup().get();
        ShadowActivity shadow = shadowOf(screen);
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output must be a FileProvider URI under external_files; stripping that prefix gives
        // the path inside getExternalFilesDir, whose parent folder shows where the screen saves,
        // such as ownvoicemail or sent.
        assertEquals("external_files", output.getPathSegments().get(0));
        File file = new File(ctx.getExternalFilesDir(null), output.getPath().substring("/external_files/".length()));
        assertEquals(folder, file.getParentFile().getName());
        // The file is written before the OK result is delivered, so the screen finds the take when
        // it handles the result.
        Files.write(file.toPath(), TAKE);
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
        // The upload intent's dordezaFilename extra gives the recording's name.
        return runUploadService().getStringExtra("dordezaFilename");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> castClass(Intent intent) throws ClassNotFoundException {
        // Unchecked cast: a component that is not an Activity fails only later, when the activity
        // is built.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /** Writes TAKE where the screen's MediaRecorder was told to write; returns the recording's name. */
    private static String writeTake(Activity screen) throws Exception {
        // The field is declared on DordezaCaptureActivity, so field.get works only on screens that
        // are instances of it.
        Field field = DordezaCaptureActivity.class.getDeclaredField("recorder");
        field.setAccessible(true);
        File file = new File(shadowOf((MediaRecorder) field.get(screen)).getOutputPath());
        Files.write(file.toPath(), TAKE);
        // Returns the file name with ".mp4" removed.
        return file.getName().replace(".mp4", "");
    }

    private Intent runUploadService() {
        Intent upload = shadowOf(ctx).getNextStartedService();
        // The next started service must be the upload; running its start command does the upload.
        assertEquals(uploadFileToLocalService.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildService(uploadFileToLocalService.class, upload).create().startCommand(0, 1);
        return upload;
    }

    private JSONObject awaitPush(String to) throws Exception {
        // Polls until the server has logged a push to this token, then returns the first one.
        await(() -> new JSONArray(http("/push/sent?to=" + to, null)).length() > 0);
        return new JSONArray(http("/push/sent?to=" + to, null)).getJSONObject(0);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // A 15-second deadline; each round runs main-looper work, then sleeps 50 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** GET (form null) or POST a form to the server stand-in; the reply body as ISO-8859-1 text. */
    private String http(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        if (form != null) {
            // setDoOutput with a written body makes HttpURLConnection send a POST; otherwise a GET
            // is sent.
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // A reply other than 2xx makes getInputStream throw. ISO-8859-1 maps every byte to one
        // character, so any body decodes.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }
}
