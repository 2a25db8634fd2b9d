/*
 * Robolectric tests of the help pager screen: paging with the row of dots, the three ways back to
 * the main screen, and the welcome dialog's button that asks for phone roles and permissions. Each
 * test opens a fresh activity through start(). Settings are read and written through DordezaUtils,
 * and dialogs, clicks and started activities are handled through helpers imported from
 * MainScreenTest.
 */
package dordeza.sts.com.dordeza;

import static android.content.DialogInterface.*;
import static dordeza.sts.com.dordeza.MainScreenTest.*;
import static dordeza.sts.com.dordeza.util.DordezaUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.role.RoleManager;
import android.content.Intent;
import android.os.Build;
import android.view.*;
import android.widget.*;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HelpScreenTest {
    /**
     * Context used for reading and writing the app's settings.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pagesWithDotsThenLeavesForMainAsDoFabAndBack() {
        DordeZaHelperActivity help = start();
        // Opening the help screen clears the first-time flag and marks phone validation as
        // required.
        assertFalse(getBooleanSettingDefaultTrue(app, "firsttimehelp"));
        assertEquals("REQUIRED", getSetting(app, "phonevalidationrequired"));
        LinearLayout dots = help.findViewById(R.id.viewPagerCountDots);
        // One dot per page; the first dot is marked when the screen opens.
        assertEquals(4, dots.getChildCount());
        assertMarked(dots, 0);

        // Touching a middle dot moves the pager to that page and moves the mark. Touching the last
        // dot leaves the screen instead of paging.
        touch(dots.getChildAt(2));
        assertEquals(2, ((ViewPager) help.findViewById(R.id.viewpager)).getCurrentItem());
        assertMarked(dots, 2);
        assertFalse(help.isFinishing());
        touch(dots.getChildAt(3));
        assertTrue(help.isFinishing());
        assertStarted(DordezaMainActivity.class);

        // Each exit route gets a new activity, because the previous one is already finishing.
        help = start();
        help.findViewById(R.id.fab_help).performClick();
        assertTrue(help.isFinishing());
        assertStarted(DordezaMainActivity.class);

        help = start();
        help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(help.isFinishing());
        assertStarted(DordezaMainActivity.class);
    }

    @Test
    public void welcomeButtonAsksForTheDialerRoleAndHandlesTheResults() {
        DordeZaHelperActivity help = start();
        // The setting is written after the screen starts, so the button reads it when clicked, not
        // at start-up.
        putSetting(app, "VOMAILDIALERENABLE", "TRUE");
        click(dialogWith(help.getString(R.string.dordeza_welcome_message)), BUTTON_NEUTRAL);
        IntentForResult dialer = requested(help, 245);
        assertEquals(RoleManager.ROLE_DIALER, dialer.intent.getStringExtra(Intent.EXTRA_ROLE_NAME));

        // Cancelling the dialer role still goes on to the call-redirection role request and to a
        // permission request.
        shadowOf(help).receiveResult(dialer.intent, Activity.RESULT_CANCELED, null);
        IntentForResult redirection = requested(help, 6789);
        assertEquals(RoleManager.ROLE_CALL_REDIRECTION, redirection.intent.getStringExtra(Intent.EXTRA_ROLE_NAME));
        assertNotNull(shadowOf(help).getLastRequestedPermission());

        shadowOf(help).receiveResult(redirection.intent, Activity.RESULT_OK, null);
        // Idling lets the follow-up dialog appear. Its neutral button then opens the
        // notification-listener settings.
        idle();
        click(dialogWith(help.getString(R.string.dordeza_notification_permission_needed)), BUTTON_NEUTRAL);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", started().getAction());

        // with the dialer mode off the button asks for call redirection straight away
        help = start();
        // With the setting off, the dialer role request is skipped altogether.
        putSetting(app, "VOMAILDIALERENABLE", "FALSE");
        click(dialogWith(help.getString(R.string.dordeza_welcome_message)), BUTTON_NEUTRAL);
        assertNotNull(requested(help, 6789));
    }

    @Test
    public void onAndroid6WithTheDialerModeOnTheButtonStillAsksForPermissions() {
        DordeZaHelperActivity help = start();
        putSetting(app, "VOMAILDIALERENABLE", "TRUE");
        // Android 6 has no RoleManager, since roles arrived in API 29. Restoring SDK_INT in
        // finally keeps later tests on the real level even if the click throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            click(dialogWith(help.getString(R.string.dordeza_welcome_message)), BUTTON_NEUTRAL);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
        }
        // Without the role API, the button still asks for a runtime permission.
        assertNotNull(shadowOf(help).getLastRequestedPermission());
    }

    private DordeZaHelperActivity start() {
        // Builds and sets up a fresh activity, then idles and calls started() so each step starts
        // from the screen's settled state.
        DordeZaHelperActivity help = Robolectric.buildActivity(DordeZaHelperActivity.class).setup().get();
        idle();
        started();
        return help;
    }

    /**
     * Every dot must show the red rounded drawable at the marked index and the off/on drawable
     * everywhere else, so exactly one dot is marked.
     */
    private static void assertMarked(LinearLayout dots, int marked) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            int res = shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
            assertEquals(i == marked ? R.drawable.dordeza_round_corner_red : R.drawable.dordeza_off_on_button, res);
        }
    }

    private static void touch(View view) {
        // Only a down event is dispatched, at the origin; the test relies on that being enough to
        // trigger the dot. Idling then runs the work it posts.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
    }
}
