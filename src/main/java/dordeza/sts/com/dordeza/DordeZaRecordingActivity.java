/*
 * Records a greeting for the app's own voicemail, either general or private to one contact, by
 * filling in the hooks of DordezaCaptureActivity. onCreate reads the extras and then either starts
 * video capture at once or wires the record and stop buttons for audio. The base class then calls
 * back into folder, newRecordingName, onAudioRecordingStarted and sendTake. The digits in
 * privateDordeza decide both the screen title and the strOwnvoicemail value passed to the upload.
 */
package dordeza.sts.com.dordeza;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import dordeza.sts.com.dordeza.util.DordezaUtils;

/**
 * Records the own greeting, or a private greeting for one contact (extra privateDordeza), as
 * video through the camera app or as audio with MediaRecorder, then hands it to
 * uploadFileToLocalService.
 */
public class DordeZaRecordingActivity extends DordezaCaptureActivity {
    /**
     * Only an actionTask extra equal to "video", ignoring case, switches this, so a missing or
     * unknown extra records audio.
     */
    private String actionTask = "audio";
    private String privateDordeza = "";
    private Button recordButton, stopButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dordeza_recording);
        try {
            if ("video".equalsIgnoreCase(getIntent().getStringExtra("actionTask"))) {
                actionTask = "video";
            }
            String contact = getIntent().getStringExtra("privateDordeza");
            if (contact != null) {
                // Keeps only digits, e.g. "+31 (6) 12-34" becomes "3161234"; an extra with no
                // digits leaves this empty, and the screen records the general greeting.
                privateDordeza = contact.replaceAll("[^0-9]", "");
            }
            DordezaUtils.createDordezaFolders(getApplicationContext());
        } catch (Exception e) {
            // Any failure here, including creating the folders, is only logged, and the screen
            // goes on with the defaults.
            logger.error(logTag, "read extras error " + e.toString());
        }

        TextView titleText = findViewById(R.id.recording_title);
        statusText = findViewById(R.id.recording_status);
        recordButton = findViewById(R.id.recording_record_button);
        stopButton = findViewById(R.id.recording_stop_button);
        // The title is replaced only for a private greeting; otherwise the layout's own title
        // stays.
        if (privateDordeza.length() > 0) {
            titleText.setText(getString(R.string.screens_record_private_title,
                    DordezaUtils.getContactNameByNumber(getApplicationContext(), privateDordeza)));
        }

        if ("video".equals(actionTask)) {
            showVideoCapture(savedInstanceState, R.id.recording_audio_controls);
        } else {
            // Stop stays disabled until onAudioRecordingStarted runs, so it cannot be pressed
            // before a recorder exists.
            stopButton.setEnabled(false);
            recordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    recordAudioWhenPermitted();
                }
            });
            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    stopAudioRecordingAndSend();
                }
            });
        }
    }

    @Override
    protected String folder() {
        return "ownvoicemail";
    }

    @Override
    protected String newRecordingName(String prefix) {
        // A prefix plus the current millis, e.g. "audio" followed by the clock value; unlike the
        // popup's names it has no separator or phone number.
        return prefix + System.currentTimeMillis();
    }

    @Override
    protected void onAudioRecordingStarted() {
        recordButton.setEnabled(false);
        stopButton.setEnabled(true);
        statusText.setText(R.string.screens_status_recording);
    }

    /**
     * name equal to lastCalledNumber sends the service down its own-greeting branch.
     */
    @Override
    protected void sendTake(File file, String name, String type) {
        // startUpload sets the name extra to name + ".mp4", so passing that same string as
        // lastCalledNumber makes the two equal. strOwnvoicemail carries the contact digits for a
        // private greeting, or "ownvoicemail" for the general one.
        startUpload(file, name, type, name + ".mp4", "", privateDordeza.length() > 0 ? privateDordeza : "ownvoicemail");
    }
}
