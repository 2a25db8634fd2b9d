package dordeza.sts.com.dordeza;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

import dordeza.server.DordezaServer;
import dordeza.sts.com.dordeza.services.MyFirebaseMessagingService;
import dordeza.sts.com.dordeza.util.DordezaUtils;
import dordeza.sts.com.dordeza.util.FcmRegistrar;

/** Set-up shared by the push, sync and invite tests: the server stand-in and the settings pointing at it. */
abstract class ServedTest {
    /**
     * Sixteen-character key used to encrypt test files; pushes carry the same key in their pass
     * field.
     */
    static final String PASS = "0123456789abcdef";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    DordezaServer server;
    Context ctx = RuntimeEnvironment.getApplication();
    String base;
    File serverDir;
    String dir;

    @Before
    public void startServer() throws IOException {
        serverDir = tmp.newFolder("server");
        server = DordezaServer.start(0, 0, serverDir);
        // The server's ports are read back from it rather than fixed here.
        base = "http://127.0.0.1:" + server.getHttpPort();
        // The download URL ends in "/files/" and the FTP URL in "/", because file names are
        // appended to them.
        put("LOCALAPPSERVER", base, "LOCALUPLOADSERVER", base + "/upload", "LOCALDOWNLOADSERVER", base + "/files/",
                "LOCALFTPSERVER", "ftp://127.0.0.1:" + server.getFtpPort() + "/");
        DordezaUtils.createDordezaFolders(ctx);
        dir = DordezaUtils.getExternalMusicPath(ctx) + "/Dordeza/";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void put(String... keysAndValues) {
        // Takes arguments in key and value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException at keysAndValues[i + 1].
        for (int i = 0; i < keysAndValues.length; i += 2) {
            DordezaUtils.putSetting(ctx, keysAndValues[i], keysAndValues[i + 1]);
        }
    }

    /** Writes text to file, encrypted with PASS when asked. */
    File write(File file, String text, boolean encrypted) throws IOException {
        // When encrypting, the plain text goes to a temporary file first and encryptFile writes
        // the cipher text to file; a false result fails the test.
        File plain = encrypted ? tmp.newFile() : file;
        Files.write(plain.toPath(), text.getBytes(UTF_8));
        assertTrue(!encrypted || DordezaUtils.encryptFile(ctx, plain, file, PASS));
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    String pushesTo(String id) {
        try {
            // Asks the server for its log of pushes sent to this id; IOException is wrapped so the
            // method can be called inside a BooleanSupplier lambda.
            return new String(new URL(base + "/push/sent?to=" + id).openStream().readAllBytes(), UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void register(String username, String phone, String regid) {
        // The phone number is sent base64-encoded; the other arguments are fixed profile values.
        assertTrue(new FcmRegistrar(ctx).register(username, "n", "e@x.y", "India-91", regid,
                DordezaUtils.base64Encode(phone), "", "", "true", "0", "true", "true", "", "0"));
    }

    /** Waits up to 10 s for the app's background work to show its effect. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 100 ms, about 10 s; each round runs pending main-looper work so
        // callbacks posted by background threads are delivered.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Checks once more so that a timeout fails the test instead of passing silently.
        assertTrue(done.getAsBoolean());
    }
}

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest extends ServedTest {
    /**
     * One service per test, created through Robolectric so that its onCreate has run.
     */
    private final MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

    private void push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Only a data map is set, so each case is chosen by the title key.
        service.onMessageReceived(new RemoteMessage.Builder("me").setData(data).build());
    }

    private Notification notification(int id) {
        return shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private String pref(String file, String key) {
        return DordezaUtils.getPref(ctx, file, key);
    }

    @Test
    public void vomailsyncStoresDownloadsDecryptsAndNotifies() throws Exception {
        String name = "video_5550001_1700.mp4";
        write(new File(serverDir, name), "recorded video", true);
        // remoteurl points at the server's copy, and pass is the key it was encrypted with.
        push("title", "vomailsync", "body", name, "remoteurl", base + "/files/" + name, "pass", PASS);
        assertEquals(PASS, pref("dordezaEncryptedPasswords", name));
        assertEquals(List.of(name), DordezaUtils.getDownloads(ctx));
        // Notification 2 marks the end of the background download; only then are the status and
        // the decrypted text checked.
        await(() -> notification(2) != null);
        assertEquals("TRUE", pref("dordeza_fcmmessages_download_status", name));
        assertEquals("recorded video", read(new File(dir + "received/" + name)));
    }

    @Test
    public void contactsvomailsyncFetchesByFtpElseHttpAndRefusesPathsOutsideItsFolder() throws Exception {
        File greeting = new File(dir + "contactsvoicemail/5550001.mp4");
        write(new File(serverDir, "audio1700.mp4"), "audio greeting", false);
        // remoteurl names no file: only FTP can bring it
        push("title", "contactsvomailsync", "body", "5550001_audio1700.mp4", "remoteurl", base + "/files/none.mp4");
        await(() -> "audio".equals(pref("dordeza_contactvoicemails_type", "5550001"))); // written last
        assertEquals("audio1700.mp4", pref("dordeza_contactvoicemails", "5550001"));
        assertEquals("audio greeting", read(greeting));

        // An FTP root without the file forces the second greeting through the HTTP remoteurl; this
        // one is also encrypted.
        put("LOCALFTPSERVER", "ftp://127.0.0.1:" + server.getFtpPort() + "/none/");
        write(new File(serverDir, "video1800enc.mp4"), "video greeting", true);
        push("title", "contactsvomailsync", "body", "5550001_video1800enc.mp4",
                "remoteurl", base + "/files/video1800enc.mp4", "pass", PASS);
        await(() -> "video".equals(pref("dordeza_contactvoicemails_type", "5550001")));
        assertEquals("video1800enc.mp4", pref("dordeza_contactvoicemails", "5550001"));
        // The new greeting overwrites the old one at the same path.
        assertEquals("video greeting", read(greeting));

        // A body climbing out with ../ is refused: no download status is written, so the read
        // returns an empty string.
        push("title", "contactsvomailsync", "body", "../../5550009_audio1700.mp4", "remoteurl", base + "/files/audio1700.mp4");
        assertEquals("", pref("dordeza_contactvoicemails_download_status", "../../5550009_audio1700.mp4"));
    }

    @Test
    public void settingsPushIsStoredAndMissedCallPushPostsTheConfirmation() {
        push("title", "vomailsettings", "body", "TRUE", "settingskey", "MISSEDCALLSMS");
        assertEquals("TRUE", DordezaUtils.getSetting(ctx, "MISSEDCALLSMS"));

        // The body holds two numbers joined by an underscore; the notice names the first, and its
        // tap opens the confirmation screen for that number.
        push("title", "vomailreversemissedcallnotification", "body", "5550001_5550002");
        Notification shown = notification(3);
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("5550001 missed your call"));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(DordezaConfirmationActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("5550001", tap.getStringExtra("outgoingno"));
    }

    @Test
    public void reverseSyncListsTheDordezaAndDownloadsItFromTheDownloadServer() throws Exception {
        String name = "audio_5550001_1700.mp4";
        write(new File(serverDir, name), "waiting", false);
        // The text after # is the sender's number, stored under the file name; the file is fetched
        // from the download server.
        push("title", "vomailreversesync", "body", name + "#5550001");
        assertEquals("5550001", pref("dordeza_fcm", name));
        assertEquals(List.of(name), DordezaUtils.getDownloads(ctx));
        await(() -> notification(2) != null);
        assertEquals("waiting", read(new File(dir + "received/" + name)));
    }

    @Test
    public void serverlessRequestIsAnsweredAndAResponseStored() throws Exception {
        // Own number and token, which the reply must carry back.
        put("phone", "5550002", "FCMID", "my-token");
        push("title", "vomailserverlesssyncrequest", "body", "their-token", "senderno", "5550001");
        await(() -> pushesTo("their-token").contains("vomailserverlesssyncresponse"));
        assertEquals("their-token", DordezaUtils.getFcmIdForNumber(ctx, "5550001"));
        // The reply body is a JSON object mapping own number to own token.
        assertEquals("{\"5550002\":\"my-token\"}", new JSONArray(pushesTo("their-token")).getJSONObject(0).getString("body"));

        push("title", "vomailserverlesssyncresponse", "body", "{\"555-0003\":\"bob-token\"}");
        // A number sent with a dash is stored by its digits, so 555-0003 is found as 5550003.
        assertEquals("bob-token", DordezaUtils.getFcmIdForNumber(ctx, "5550003"));
    }

    @Test
    public void newTokenIsStoredAndSentToTheServerForTheRegisteredUser() {
        // The server row must exist with an old token before onNewToken can replace it.
        register("enc-ann", "5550002", "old-token");
        put("encryptedusername", "enc-ann", "location", "India-91", "phone", "5550002");
        service.onNewToken("new-token-123");
        assertEquals("new-token-123", DordezaUtils.getSetting(ctx, "FCMID"));
        String user = new FcmRegistrar(ctx).query(new String[]{"username"}, new String[]{"enc-ann"}, "users");
        assertEquals("new-token-123", DordezaUtils.getJsonValue(user, "regid"));
        // Topic subscriptions are checked in Firebase Messaging's own preferences: admin, the
        // location and the phone number.
        assertTrue(ctx.getSharedPreferences("com.google.firebase.messaging", 0).getStringSet("topics", Set.of())
                .containsAll(List.of("admin", "India-91", "5550002")));
    }
}
