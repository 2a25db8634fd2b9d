/*
 * Tests how frequent contacts are ranked and how the app sends invites to them. The setup fills a
 * call log and a contacts table through SyncTest.Rows providers. frequent() reads the ranking.
 * choose() drives the send-options dialog that both the first-time success dialog and the drawer's
 * send item open. The push check uses the helpers of ServedTest, and the share check reads the
 * next started activity.
 */
package dordeza.sts.com.dordeza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.*;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.util.*;

import dordeza.sts.com.dordeza.services.CallHistoryHelper;
import dordeza.sts.com.dordeza.util.DordezaUtils;

@RunWith(RobolectricTestRunner.class)
public class InvitesTest extends ServedTest {
    private ShadowApplication app;

    /**
     * The call log holds 9876543210 twice and 12345 and 9123456789 once each. Ann is a contact
     * updated now, and Old is a contact dated 1000 ms.
     */
    @Before
    public void callLogAndContacts() {
        Robolectric.setupContentProvider(SyncTest.Rows.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(SyncTest.Rows.class, CallLog.AUTHORITY);
        app = shadowOf((Application) ctx);
        app.grantPermissions(Manifest.permission.READ_CALL_LOG);
        // Dates are milliseconds, so the four calls are ordered 1000 through 4000.
        call("9876543210", 1000);
        call("12345", 2000);
        call("9876543210", 3000);
        call("9123456789", 4000);
        SyncTest.contact(ctx, "Ann", "9876543210", System.currentTimeMillis());
        SyncTest.contact(ctx, "Old", "9000000001", 1000);
        put("location", "India-91", "smsfcmid", "sms-phone-id", "phone", "5550002");
    }

    private void call(String number, long date) {
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.NUMBER, number);
        row.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        row.put(CallLog.Calls.DATE, date);
        row.put(CallLog.Calls.DURATION, 0);
        ctx.getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
    }

    private List<String> frequent() {
        // Only the keys of the map are kept, in the map's own order, which carries the ranking.
        return new ArrayList<>(new CallHistoryHelper().getFrequentContactMap(ctx).keySet());
    }

    /** Ticks the row of the send options dialog and presses OK. */
    private void choose(int row) {
        // Idles first so that the dialog opened by the preceding click is shown.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = options.getListView();
        // Row 0 must always be Ann, the top-ranked contact, whichever row is then ticked.
        assertEquals("Ann (9876543210)", list.getAdapter().getItem(0).toString());
        list.performItemClick(null, row, row);
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles again so that the work the OK button posts can run before the test checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void frequentContactsRankedFromTheCallLogElseRecentContacts() {
        // 9876543210, with two calls, ranks ahead of 9123456789, and 12345 is absent.
        assertEquals(List.of("9876543210", "9123456789"), frequent());
        app.denyPermissions(Manifest.permission.READ_CALL_LOG);
        // Without call-log permission the list comes from contacts instead: only the recently
        // updated Ann, not Old.
        assertEquals(List.of("9876543210"), frequent());
    }

    @Test
    public void invitesPushedOffUsFromTheFirstTimeDialogAndSharedOnUsFromTheDrawer() throws Exception {
        DordezaUtils.putBooleanPref(ctx, "firsttimehelp", false);
        DordezaUtils.putBooleanPref(ctx, "firsttimeregistration", false);
        DordezaMainActivity main = Robolectric.buildActivity(DordezaMainActivity.class).setup().get();
        // Presses the neutral button only on the shown dialog titled "Success"; that press opens
        // the send options.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            TextView title = shown.findViewById(androidx.appcompat.R.id.alertTitle);
            if (title != null && "Success".contentEquals(title.getText())) {
                ((AlertDialog) shown).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            }
        }
        choose(1);
        // Row 1 is 9123456789, which is prefixed with +91 from the India-91 location and pushed to
        // the phone whose id is sms-phone-id.
        await(() -> pushesTo("sms-phone-id").contains("+919123456789"));
        JSONObject invite = new JSONArray(pushesTo("sms-phone-id")).getJSONObject(0);
        assertEquals("vomailsms", invite.getString("title"));
        assertEquals("+919123456789", invite.getString("phone"));

        // With the network country set to "us", the drawer's send item shares through a view
        // intent instead of a push.
        shadowOf(ctx.getSystemService(TelephonyManager.class)).setNetworkCountryIso("us");
        app.clearNextStartedActivities();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_send, 0);
        choose(0);
        Intent share = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, share.getAction());
        // The number arrives URL-encoded, so +919876543210 shows as %2B919876543210.
        assertTrue(share.getDataString().endsWith("phoneno=%2B919876543210!"));
    }
}
