/*
 * Drives RegistrationActivity under Robolectric against a DordezaServer started fresh for each
 * test, with the app's LOCALAPPSERVER setting pointed at it, and checks both the screen (field
 * errors, dialogs) and what reached the server. Tests fill the form and press register through
 * fill and click, then poll with waitFor, which keeps draining the main looper, until background
 * work shows up in settings or on the server. The server is inspected over plain HTTP: /sms/sent
 * and /push/sent list outgoing verification messages as JSON arrays, and /user/query returns a
 * stored user record or an empty body. Server usernames are Base64 of country code plus number, so
 * b64 builds the lookup keys.
 */
package dordeza.sts.com.dordeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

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
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import dordeza.server.DordezaServer;
import dordeza.sts.com.dordeza.util.DordezaUtils;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * A new folder per test becomes the server's data directory, so no user or sent-message record
     * carries over from one test to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private DordezaServer server;
    /**
     * Root URL of the running server, built from the port the server reports; used both by the
     * http helper and by the app through LOCALAPPSERVER.
     */
    private String base;
    private Application ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Port 0 is passed for both ports; the HTTP port actually in use is read back with
        // getHttpPort, so nothing here assumes a fixed port.
        server = DordezaServer.start(0, 0, folder.newFolder("server"));
        base = "http://127.0.0.1:" + server.getHttpPort();
        // Written before any test calls open(), so every activity created afterwards finds the
        // local server address already in the settings.
        DordezaUtils.putSetting(ctx, "LOCALAPPSERVER", base);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A number that is neither on the SIM nor already validated: the first click sends an SMS code
     * and flags the code field, the second click with that code opens the EULA, and accepting it
     * registers the user on the server and saves the profile in the settings.
     */
    @Test
    public void newUserRegistersAgainstServer() throws Exception {
        RegistrationActivity a = open();
        fill(a, "Asha Rao", "9876543210", "asha@example.com");
        click(a);
        // The first click must stop at verification: the code field shows the validate error
        // instead of the EULA dialog.
        assertEquals(a.getString(R.string.registration_error_phone_validate), error(a, R.id.phone_validate));
        // The SMS goes out in the background; an empty list is "[]", two characters, so a length
        // above 2 means at least one message was recorded.
        waitFor(() -> http("GET", "/sms/sent", null).length() > 2);
        JSONObject sms = new JSONArray(http("GET", "/sms/sent", null)).getJSONObject(0);
        // The ten digits typed are sent with +91, matching the India-91 location checked below.
        assertEquals("+919876543210", sms.getString("phone"));

        ((EditText) a.findViewById(R.id.phone_validate)).setText(sms.getString("message").replaceAll("\\D", ""));
        click(a);
        // With the correct code the second click must open the EULA dialog.
        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.registration_eula_title), shadowOf(eula).getTitle().toString());
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Registration completes in the background; firsttimeregistration reading false is the
        // signal that it has finished.
        waitFor(() -> !DordezaUtils.getBooleanSettingDefaultTrue(ctx, "firsttimeregistration"));

        // The server key is Base64 of "919876543210" (country code plus number), while the stored
        // phone field is Base64 of the bare ten digits.
        String user = b64("919876543210");
        JSONObject record = new JSONObject(query(user));
        assertEquals("Asha Rao", record.getString("name"));
        assertEquals("asha@example.com", record.getString("email"));
        assertEquals("India-91", record.getString("location"));
        assertEquals(b64("9876543210"), record.getString("phone"));
        assertEquals("Welcome.mp3", record.getString("localpath"));
        // The settings hold plain values: username carries the country code, encryptedusername the
        // Base64 server key, and validatedphoneno the number just verified.
        String[][] saved = {{"username", "919876543210"}, {"encryptedusername", user}, {"phone", "9876543210"},
                {"name", "Asha Rao"}, {"email", "asha@example.com"}, {"location", "India-91"},
                {"localpath", "Welcome.mp3"}, {"validatedphoneno", "9876543210"}};
        for (String[] s : saved) {
            // The setting name is the assertion message, so a failure names the setting that
            // differs.
            assertEquals(s[0], s[1], DordezaUtils.getSetting(ctx, s[0]));
        }
        assertFalse(DordezaUtils.getBooleanSettingDefaultTrue(ctx, "eulaaccepted"));
        // The dialog shown last after registration is the recording prompt, and it must still be
        // on screen.
        Dialog choice = ShadowDialog.getLatestDialog();
        assertTrue(choice.isShowing());
        assertEquals(a.getString(R.string.dordeza_recording_popup_alert),
                ((TextView) choice.findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * Each invalid input must put an error only on its own field, and no SMS, push or user record
     * may reach the server.
     */
    @Test
    public void formErrorsSendNothing() throws Exception {
        RegistrationActivity a = open();
        // Pairs of bad value and the field expected to carry the error: an empty phone, letters in
        // the phone, 6 and 14 digits, a one-letter name, and an email without "@".
        Object[][] cases = {{"", R.id.phone}, {"98765abc10", R.id.phone}, {"123456", R.id.phone},
                {"12345678901234", R.id.phone}, {"A", R.id.name}, {"asha.example.com", R.id.useremail}};
        for (Object[] c : cases) {
            int field = (Integer) c[1];
            String value = (String) c[0];
            // Only the field under test gets the bad value; the other two get valid ones, so
            // exactly one error is expected per case.
            fill(a, field == R.id.name ? value : "Asha Rao", field == R.id.phone ? value : "9876543210",
                    field == R.id.useremail ? value : "asha@example.com");
            click(a);
            // phone_validate is included to show that no verification step was started by any
            // case.
            for (int id : new int[]{R.id.phone, R.id.name, R.id.useremail, R.id.phone_validate}) {
                // id == field is true only for the field under test, so this asserts that field
                // has an error and all others have none; the message carries the value and the
                // field id.
                assertEquals(value + " field " + id, id == field, error(a, id) != null);
            }
        }
        // Sends run in the background, so this pause gives any send that had started time to reach
        // the server before the lists are read.
        Thread.sleep(300);
        assertEquals("[]", http("GET", "/sms/sent", null));
        assertEquals("[]", http("GET", "/push/sent", null));
        // An empty body from /user/query means no record exists for the number used.
        assertEquals("", query(b64("919876543210")));
    }

    /**
     * Three routes past verification without any code: the number matches the SIM line number, it
     * equals validatedphoneno, or phonevalidationrequired is NOTREQUIRED.
     */
    @Test
    public void validatedSimOrNotRequiredNumberPassesWithoutCode() throws Exception {
        // Both permissions are granted so the activity may read the line number that is set on the
        // shadow TelephonyManager next.
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+919812345678");
        RegistrationActivity a = open();
        // The same activity is reused; passes refills the form and clicks again each time.
        assertTrue("SIM number", passes(a, "9812345678"));
        DordezaUtils.putSetting(ctx, "validatedphoneno", "9811111111");
        assertTrue("validated number", passes(a, "9811111111"));
        DordezaUtils.putSetting(ctx, "phonevalidationrequired", "NOTREQUIRED");
        assertTrue("not required", passes(a, "9822222222"));
        // Pause so that any code send started by the three clicks would have reached the server
        // before both lists are checked empty.
        Thread.sleep(300);
        assertEquals("[]", http("GET", "/sms/sent", null));
        assertEquals("[]", http("GET", "/push/sent", null));
    }

    /**
     * With an SMS-relay FCM id configured on the server, codes go out as push messages to that id
     * and not as SMS; a wrong code is rejected and a second code pushed, the right one passes, and
     * at 15 recorded attempts the brute-force error appears.
     */
    @Test
    public void codeThroughPushRelayWrongCodeAndBruteForce() throws Exception {
        server.setSmsFcmId("sms-phone-fcm-id");
        RegistrationActivity a = open();
        // Opening the activity copies the relay id into the smsfcmid setting; waiting for it
        // ensures the first click already knows the relay.
        waitFor(() -> DordezaUtils.getSetting(ctx, "smsfcmid").equals("sms-phone-fcm-id"));
        assertFalse(passes(a, "9833333333"));
        // The to parameter limits the list to pushes addressed to the relay id.
        waitFor(() -> http("GET", "/push/sent?to=sms-phone-fcm-id", null).length() > 2);
        ((EditText) a.findViewById(R.id.phone_validate)).setText("000000");
        assertFalse(passes(a, "9833333333"));
        assertEquals(a.getString(R.string.registration_error_phone_validate), error(a, R.id.phone_validate));
        // The wrong code leads to a second push, so two entries are awaited; the entry at index 1,
        // the second push, carries the code to use.
        waitFor(() -> new JSONArray(http("GET", "/push/sent?to=sms-phone-fcm-id", null)).length() == 2);
        JSONObject push = new JSONArray(http("GET", "/push/sent?to=sms-phone-fcm-id", null)).getJSONObject(1);
        assertEquals("vomailsms", push.getString("title"));
        assertEquals("+919833333333", push.getString("phone"));
        ((EditText) a.findViewById(R.id.phone_validate)).setText(push.getString("body").replaceAll("\\D", ""));
        // The code from the second push passes, and validatedphoneno is then saved as the number
        // just verified.
        assertTrue(passes(a, "9833333333"));
        assertEquals("9833333333", DordezaUtils.getSetting(ctx, "validatedphoneno"));
        // Every code in this test went through the relay, so the SMS list stays empty.
        assertEquals("[]", http("GET", "/sms/sent", null));

        // Setting the attempt counter to 15 makes the next click with a new number fail with the
        // brute-force error instead of sending a code.
        DordezaUtils.putSetting(ctx, "ClickRegistrationCodeTimes", "15");
        assertFalse(passes(a, "9844444444"));
        assertEquals(a.getString(R.string.registration_error_phone_bruteattack), error(a, R.id.phone_validate));
    }

    /**
     * Opening the activity shows the contacts EULA: declining leaves contactseulaaccepted empty
     * and schedules no job, while accepting stores "true" and schedules exactly two jobs.
     */
    @Test
    public void contactsEulaAcceptSchedulesSyncRejectLeavesIt() {
        JobScheduler jobs = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        open();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogNegativebutton).performClick();
        assertEquals("", DordezaUtils.getSetting(ctx, "contactseulaaccepted"));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        // The second open shows the dialog again, since the first one was declined.
        open();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositivebutton).performClick();
        assertEquals("true", DordezaUtils.getSetting(ctx, "contactseulaaccepted"));
        assertEquals(2, jobs.getAllPendingJobs().size());
    }

    /**
     * A user already registered by knownUser changes name and email; both the server record and
     * the settings must take the new values.
     */
    @Test
    public void knownUserChangedNameAndEmailAreUpdated() throws Exception {
        String user = knownUser("Asha Rao");
        RegistrationActivity a = open();
        fill(a, "Asha R Iyer", "9876543210", "asha@example.org");
        click(a);
        // The email setting changes only once the update has gone through, so it marks the point
        // where the server record can be read.
        waitFor(() -> DordezaUtils.getSetting(ctx, "email").equals("asha@example.org"));
        JSONObject record = new JSONObject(query(user));
        assertEquals("asha@example.org", record.getString("email"));
        assertEquals("Asha R Iyer", record.getString("name"));
        assertEquals("Asha R Iyer", DordezaUtils.getSetting(ctx, "name"));
    }

    /**
     * Saving a known user with nothing changed must not raise an error, and when the server's
     * regid differs from the current token, the next save writes the token to the server.
     */
    @Test
    public void knownUserSavingUnchangedSucceedsAndAChangedTokenReachesTheServer() throws Exception {
        String user = knownUser("Asha");
        RegistrationActivity a = open();
        fill(a, "Asha", "9876543210", "old@example.com");
        click(a);
        // Either outcome ends the wait, localpath set on success or an email error on failure, and
        // the assertion below tells them apart.
        waitFor(() -> DordezaUtils.getSetting(ctx, "localpath").length() > 0 || error(a, R.id.useremail) != null);
        assertEquals("unchanged re-save succeeds", null, error(a, R.id.useremail));

        // Overwrites regid on the server so that the next save meets a token differing from the
        // device's.
        http("POST", "/user/update", "keyfield=username&keyvalue=" + enc(user) + "&field=regid&value=old-token");
        // Clearing localpath lets the wait below detect that the second save has finished.
        DordezaUtils.putSetting(ctx, "localpath", "");
        click(a);
        waitFor(() -> DordezaUtils.getSetting(ctx, "localpath").length() > 0 || error(a, R.id.useremail) != null);
        // The same token knownUser registered; the save must have put it back in place of
        // "old-token".
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, new JSONObject(query(user)).getString("regid"));
    }

    /** A user on the server and in the settings, registered with the current token; returns the Base64 username. */
    private String knownUser(String name) throws Exception {
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        String user = b64("919876543210");
        // Registers the user by calling the server directly, not through the app; every value is
        // form-encoded, with "@" written already escaped as %40.
        http("POST", "/user/register", "username=" + enc(user) + "&name=" + enc(name) + "&email=old%40example.com"
                + "&location=India-91&regid=" + enc(token) + "&phone=" + enc(b64("9876543210"))
                + "&localpath=Welcome.mp3&remoteurl=x&active=TRUE&updates=3&smsenabled=TRUE&notifyenabled=TRUE"
                + "&contacts=EMPTY&credits=0");
        // The settings mirror the server record, and FCMID equals the registered regid, so the
        // device and server start in agreement.
        String[][] saved = {{"username", "919876543210"}, {"encryptedusername", user}, {"phone", "9876543210"},
                {"name", name}, {"email", "old@example.com"}, {"location", "India-91"},
                {"validatedphoneno", "9876543210"}, {"FCMID", token}};
        for (String[] s : saved) {
            DordezaUtils.putSetting(ctx, s[0], s[1]);
        }
        // firsttimeregistration is the flag a finished registration turns false, as
        // newUserRegistersAgainstServer shows, so the activity opens as for a registered user.
        DordezaUtils.consumeFlag(ctx, "firsttimeregistration");
        DordezaUtils.consumeFlag(ctx, "eulaaccepted");
        return user;
    }

    /**
     * With the server down, a number already in validatedphoneno skips the code and reaches the
     * EULA; accepting it must end in the failure dialog and an email-field error, with nothing
     * saved.
     */
    @Test
    public void serverDownShowsFailure() throws Exception {
        server.stop();
        DordezaUtils.putSetting(ctx, "validatedphoneno", "9876543210");
        RegistrationActivity a = open();
        fill(a, "Asha Rao", "9876543210", "asha@example.com");
        click(a);
        // button1 is the framework id of an AlertDialog's positive button, here the EULA's accept.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitFor(() -> error(a, R.id.useremail) != null);
        assertEquals(a.getString(R.string.registration_registerError), error(a, R.id.useremail));
        assertEquals(a.getString(R.string.registration_popup_title_failure),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        // firsttimeregistration still reads true and username is empty, so no partial registration
        // is left behind.
        assertTrue(DordezaUtils.getBooleanSettingDefaultTrue(ctx, "firsttimeregistration"));
        assertEquals("", DordezaUtils.getSetting(ctx, "username"));
    }

    private RegistrationActivity open() {
        // setup() runs create, start and resume, so the views and any dialog shown on opening
        // exist when the activity is returned.
        return Robolectric.buildActivity(RegistrationActivity.class).setup().get();
    }

    private static void fill(RegistrationActivity a, String name, String phone, String email) {
        ((EditText) a.findViewById(R.id.name)).setText(name);
        ((EditText) a.findViewById(R.id.phone)).setText(phone);
        ((EditText) a.findViewById(R.id.useremail)).setText(email);
    }

    private static void click(RegistrationActivity a) {
        a.findViewById(R.id.register_in_button).performClick();
        // Running the main looper's queued work makes the click's immediate UI effects visible on
        // return; work finishing on other threads still needs waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks register with this phone; true when it got past verification to the EULA dialog. */
    private static boolean passes(RegistrationActivity a, String phone) {
        fill(a, "Asha Rao", phone, "asha@example.com");
        // The dialog before and after are compared by identity, so a EULA left showing from an
        // earlier click does not count as a pass.
        Dialog before = ShadowDialog.getLatestDialog();
        click(a);
        Dialog after = ShadowDialog.getLatestDialog();
        return error(a, R.id.phone_validate) == null && after != before
                && a.getString(R.string.registration_eula_title).equals(shadowOf((AlertDialog) after).getTitle().toString());
    }

    private static String error(RegistrationActivity a, int id) {
        CharSequence e = ((TextView) a.findViewById(id)).getError();
        // null means the field shows no error.
        return e == null ? null : e.toString();
    }

    private interface Check {
        boolean ok() throws Exception;
    }

    private static void waitFor(Check check) throws Exception {
        // Polls for at most 20 seconds; the check runs first, so nothing waits if it already
        // holds.
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling the main looper each round lets callbacks posted from background threads run,
            // otherwise settings written on the main thread would never change.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private String query(String user) throws Exception {
        // Looks up one user_info row by its Base64 username.
        return http("POST", "/user/query", "table=user_info&field=username&value=" + enc(user));
    }

    private String http(String method, String path, String form) throws Exception {
        // GET when form is null; otherwise the form string is sent as the request body.
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // HttpURLConnection throws from getInputStream for a status of 400 or above, so a server
        // error fails the test here.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String b64(String s) {
        // Standard Base64 alphabet with padding, the form the server keys on.
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String enc(String s) throws Exception {
        // Form-encodes a value so Base64 characters such as "+", "/" and "=" survive in the
        // request body.
        return URLEncoder.encode(s, "UTF-8");
    }
}
