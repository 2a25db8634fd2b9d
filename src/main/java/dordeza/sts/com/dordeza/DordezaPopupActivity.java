/*
 * Records a reply for the number in the outgoingno extra and uploads it as a sent DordeZa.
 * onCreate closes at once when that number has no digits. Otherwise video mode hands over to
 * showVideoCapture, and audio mode starts recording straight away through
 * recordAudioWhenPermitted, with send and cancel buttons. Takes land in the sent folder under
 * names that include this phone's own number, and notification 3 is cancelled once the upload has
 * started.
 */
package dordeza.sts.com.dordeza;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import dordeza.sts.com.dordeza.util.DordezaUtils;

/**
 * Records a DordeZa for the contact of a missed outgoing call (extra outgoingno) and sends it
 * through uploadFileToLocalService. Extra video "true" records through the camera app, anything
 * else records audio at once.
 */
public class DordezaPopupActivity extends DordezaCaptureActivity {
    /**
     * Kept as given, formatting included; the digits are stripped wherever they are needed.
     */
    private String outgoingNumber = "";
    private boolean videoMode = false;
    private Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dordeza_popup);
        try {
            String number = getIntent().getStringExtra("outgoingno");
            if (number != null) {
                outgoingNumber = number;
            }
            // Only the string "true", in any case, turns video on; a missing extra gives audio.
            videoMode = "true".equalsIgnoreCase(getIntent().getStringExtra("video"));
            DordezaUtils.createDordezaFolders(getApplicationContext());
        } catch (Exception e) {
            logger.error(logTag, "read extras error " + e.toString());
        }
        // For example, "+1 (555)" keeps "1555" and goes on, while "" or "unknown" has no digits
        // and closes the screen.
        if (outgoingNumber.replaceAll("[^0-9]", "").length() == 0) {
            logger.info(logTag, "No number to send a DordeZa to");
            finish();
            // The return skips wiring the views and starting a recording on a screen that is
            // already closing.
            return;
        }

        TextView contactText = findViewById(R.id.popup_contact_name);
        contactText.setText(getString(R.string.screens_popup_title,
                DordezaUtils.getContactNameByNumber(getApplicationContext(), outgoingNumber)));
        statusText = findViewById(R.id.popup_status);
        sendButton = findViewById(R.id.popup_send_button);
        Button cancelButton = findViewById(R.id.popup_cancel_button);

        if (videoMode) {
            showVideoCapture(savedInstanceState, R.id.popup_audio_controls);
        } else {
            // Send stays disabled until onAudioRecordingStarted, so a refused RECORD_AUDIO leaves
            // it off and only cancel works.
            sendButton.setEnabled(false);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    stopAudioRecordingAndSend();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    logger.info(logTag, "DordeZa recording cancelled");
                    // Passing true deletes the partial take; releaseRecorder also copes when no
                    // recorder was ever made.
                    releaseRecorder(true);
                    finish();
                }
            });
            // Recording starts as soon as the screen opens, so this layout needs no record button.
            recordAudioWhenPermitted();
        }
    }

    @Override
    protected String folder() {
        return "sent";
    }

    /**
     * <prefix>_<senderphone>_<millis>, the name the receiver is told about.
     */
    @Override
    protected String newRecordingName(String prefix) {
        // For example, prefix "audio", phone setting "15550001" and millis 123 give
        // "audio_15550001_123".
        return prefix + "_" + DordezaUtils.getSetting(getApplicationContext(), "phone") + "_" + System.currentTimeMillis();
    }

    @Override
    protected void onAudioRecordingStarted() {
        sendButton.setEnabled(true);
        statusText.setText(R.string.screens_popup_recording);
    }

    /**
     * Voicemail branch of uploadFileToLocalService: lastCalledNumber is the contact's digits.
     */
    @Override
    protected void sendTake(File file, String name, String type) {
        // lastCalledNumber gets only the digits, while orilastcalledNumber keeps the number as
        // given. The notification is cancelled only when the service start succeeded.
        if (startUpload(file, name, type, outgoingNumber.replaceAll("[^0-9]", ""), outgoingNumber, "")) {
            DordezaUtils.cancelNotificationById(getApplicationContext(), 3);
        }
    }
}
