/*
 * Launches the app's entry activity against a freshly started DordezaServer and reports the first
 * screen a user would land on. After pointing the app, upload, download and FTP server settings at
 * the local ports, it builds DordezaMainActivity; when that activity finishes and has started
 * another, the started one is built from the same intent. Visible texts of the screen and of any
 * showing dialog are printed, and two PNG files are drawn from their views. The server is stopped
 * in a finally block whichever step fails.
 */
package dordeza.sts.com.dordeza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import dordeza.server.DordezaServer;
import dordeza.sts.com.dordeza.util.DordezaUtils;

/**
 * Starts the app as a phone would: the server stand-in on this machine, the settings pointing at
 * it, then the launcher activity and the screen it leads to. Prints what the screen shows and
 * writes target/screenshot.png. Run by the README's start command, not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // A new temporary data directory, so each run starts from an empty server.
        File data = Files.createTempDirectory("dordeza-server").toFile();
        DordezaServer server = DordezaServer.start(0, 0, data);
        try {
            android.content.Context context = RuntimeEnvironment.getApplication();
            String http = "http://127.0.0.1:" + server.getHttpPort();
            DordezaUtils.putSetting(context, "LOCALAPPSERVER", http);
            DordezaUtils.putSetting(context, "LOCALUPLOADSERVER", http + "/upload");
            DordezaUtils.putSetting(context, "LOCALDOWNLOADSERVER", http + "/files/");
            // FTP uses the server's separate FTP port; the download URL ends in "/" so file names
            // can be appended.
            DordezaUtils.putSetting(context, "LOCALFTPSERVER", "ftp://127.0.0.1:" + server.getFtpPort() + "/");

            Activity shown = Robolectric.buildActivity(DordezaMainActivity.class).setup().get();
            Intent next = shadowOf(shown).getNextStartedActivity();
            // Only one hop is followed, and only when the launcher both finishes and started
            // another activity; otherwise the launcher itself is reported.
            if (shown.isFinishing() && next != null) {
                // The target class comes from the intent's component name; asSubclass throws at
                // once if it is not an Activity.
                Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                shown = Robolectric.buildActivity(screen, next).setup().get();
            }
            // Runs work posted during startup so dialogs and texts it creates exist before the
            // screen is read.
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("Screen: " + shown.getClass().getSimpleName());
            printTexts(shown.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            View top = shown.getWindow().getDecorView();
            // The latest dialog may be one already dismissed, so it is reported only while still
            // showing.
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog:");
                printTexts(dialog.getWindow().getDecorView());
                top = dialog.getWindow().getDecorView();
            }
            // screenshot.png always shows the activity; screenshot-top.png shows the showing
            // dialog, or the activity again when there is none.
            writeScreenshot(shown.getWindow().getDecorView(), new File("target/screenshot.png"));
            writeScreenshot(top, new File("target/screenshot-top.png"));
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with all its children, so only text a
        // user could see is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void writeScreenshot(View view, File file) throws Exception {
        // Bitmap.createBitmap rejects a zero width or height, so a view not yet laid out still
        // gets a 1 by 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
