package dordeza.sts.com.dordeza;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

import dordeza.sts.com.dordeza.logging.Loggable;
import dordeza.sts.com.dordeza.services.uploadFileToLocalService;
import dordeza.sts.com.dordeza.util.DordezaUtils;

/**
 * Records a DordeZa for the contact of a missed outgoing call (extra outgoingno) and sends it
 * through uploadFileToLocalService. Extra video "true" records through the camera app, anything
 * else records audio at once.
 */
public class DordezaPopupActivity extends AppCompatActivity implements Loggable {
    private static String logTag = DordezaPopupActivity.class.getSimpleName();
    private static final int REQUEST_VIDEO_CAPTURE = 41;
    private static final int REQUEST_AUDIO_PERMISSION = 42;
    private static final int REQUEST_CAMERA_PERMISSION = 43;

    private String outgoingNumber = "";
    private boolean videoMode = false;
    private String recordingName;
    private MediaRecorder recorder;
    private boolean recording = false;
    private TextView statusText;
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
            videoMode = "true".equalsIgnoreCase(getIntent().getStringExtra("video"));
            DordezaUtils.createDordezaFolders(getApplicationContext());
        } catch (Exception e) {
            logger.error(logTag, "read extras error " + e.toString());
        }
        if (outgoingNumber.replaceAll("[^0-9]", "").length() == 0) {
            logger.info(logTag, "No number to send a DordeZa to");
            finish();
            return;
        }

        TextView contactText = (TextView) findViewById(R.id.popup_contact_name);
        contactText.setText(getString(R.string.screens_popup_title,
                DordezaUtils.getContactNameByNumber(getApplicationContext(), outgoingNumber)));
        statusText = (TextView) findViewById(R.id.popup_status);
        sendButton = (Button) findViewById(R.id.popup_send_button);
        Button cancelButton = (Button) findViewById(R.id.popup_cancel_button);

        if (videoMode) {
            findViewById(R.id.popup_audio_controls).setVisibility(View.GONE);
            statusText.setText(R.string.screens_status_camera);
            if (savedInstanceState != null) {
                recordingName = savedInstanceState.getString("recordingName");
            } else {
                startVideoCapture();
            }
        } else {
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
                    releaseRecorder(true);
                    finish();
                }
            });
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                startAudioRecording();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_PERMISSION);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("recordingName", recordingName);
    }

    /**
     * <prefix>_<senderphone>_<millis>, the name the receiver is told about.
     */
    private String newRecordingName(String prefix) {
        return prefix + "_" + DordezaUtils.getSetting(getApplicationContext(), "phone") + "_" + System.currentTimeMillis();
    }

    private File sentFile(String name) {
        return new File(DordezaUtils.getExternalMusicPath(getApplicationContext()) + "/Dordeza/sent/" + name + ".mp4");
    }

    private void startVideoCapture() {
        try {
            recordingName = newRecordingName("video");
            File videoFile = sentFile(recordingName);
            Uri videoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", videoFile);
            Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
            captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(captureIntent, REQUEST_VIDEO_CAPTURE);
            logger.info(logTag, "Video capture started for " + videoFile.getAbsolutePath());
        } catch (SecurityException e) {
            // Thrown when the manifest asks for CAMERA and it is not granted yet.
            logger.info(logTag, "Camera permission needed " + e.toString());
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        } catch (Exception e) {
            logger.error(logTag, "Video capture error " + e.toString());
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_VIDEO_CAPTURE) {
            return;
        }
        try {
            if (resultCode == Activity.RESULT_OK && recordingName != null) {
                File videoFile = sentFile(recordingName);
                if (videoFile.exists() && videoFile.length() > 0) {
                    sendDordeza(videoFile, recordingName, "video");
                } else {
                    logger.info(logTag, "Video file missing or empty " + videoFile.getAbsolutePath());
                }
            } else {
                logger.info(logTag, "Video capture cancelled, result " + resultCode);
            }
        } catch (Exception e) {
            logger.error(logTag, "Video result error " + e.toString());
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == REQUEST_AUDIO_PERMISSION) {
            if (granted) {
                startAudioRecording();
            } else {
                statusText.setText(R.string.screens_permission_denied);
            }
        } else if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (granted) {
                startVideoCapture();
            } else {
                logger.info(logTag, "Camera permission refused");
                finish();
            }
        }
    }

    private void startAudioRecording() {
        try {
            recordingName = newRecordingName("audio");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                recorder = new MediaRecorder(this);
            } else {
                recorder = new MediaRecorder();
            }
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(sentFile(recordingName).getAbsolutePath());
            recorder.prepare();
            recorder.start();
            recording = true;
            sendButton.setEnabled(true);
            statusText.setText(R.string.screens_popup_recording);
            logger.info(logTag, "Audio recording started " + recordingName);
        } catch (Exception e) {
            logger.error(logTag, "Audio recording error " + e.toString());
            releaseRecorder(true);
            statusText.setText(R.string.screens_status_failed);
        }
    }

    private void stopAudioRecordingAndSend() {
        if (!recording) {
            return;
        }
        File audioFile = sentFile(recordingName);
        try {
            recorder.stop();
            recording = false;
            releaseRecorder(false);
            if (audioFile.exists() && audioFile.length() > 0) {
                sendDordeza(audioFile, recordingName, "audio");
            } else {
                logger.info(logTag, "Audio file missing or empty " + audioFile.getAbsolutePath());
            }
        } catch (Exception e) {
            // stop() throws when nothing was captured.
            logger.error(logTag, "Audio stop error " + e.toString());
            recording = false;
            releaseRecorder(true);
        }
        finish();
    }

    /**
     * discard deletes the unfinished file.
     */
    private void releaseRecorder(boolean discard) {
        if (recorder != null) {
            try {
                if (recording) {
                    recorder.stop();
                }
            } catch (Exception e) {
                logger.error(logTag, "Recorder stop error " + e.toString());
            }
            try {
                recorder.release();
            } catch (Exception e) {
                logger.error(logTag, "Recorder release error " + e.toString());
            }
        }
        recorder = null;
        recording = false;
        if (discard && recordingName != null) {
            File file = sentFile(recordingName);
            if (file.exists() && !file.delete()) {
                logger.info(logTag, "Could not delete " + file.getAbsolutePath());
            }
        }
    }

    /**
     * Voicemail branch of uploadFileToLocalService: lastCalledNumber is the contact's digits.
     */
    private void sendDordeza(File file, String name, String type) {
        try {
            Intent uploadIntent = new Intent(getApplicationContext(), uploadFileToLocalService.class);
            uploadIntent.putExtra("stream", file);
            uploadIntent.putExtra("name", name + ".mp4");
            uploadIntent.putExtra("uploadlink", DordezaUtils.getSetting(getApplicationContext(), "LOCALUPLOADSERVER"));
            uploadIntent.putExtra("lastCalledNumber", outgoingNumber.replaceAll("[^0-9]", ""));
            uploadIntent.putExtra("dordezaFilename", name);
            uploadIntent.putExtra("dordezaType", type);
            uploadIntent.putExtra("dordezaPassword", "");
            uploadIntent.putExtra("orilastcalledNumber", outgoingNumber);
            uploadIntent.putExtra("strOwnvoicemail", "");
            ContextCompat.startForegroundService(getApplicationContext(), uploadIntent);
            DordezaUtils.cancelNotificationById(getApplicationContext(), 3);
            logger.info(logTag, "DordeZa upload started for " + name + " " + type);
        } catch (Exception e) {
            logger.error(logTag, "DordeZa upload start error " + e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        // Leaving while recording discards the take.
        if (recording) {
            releaseRecorder(true);
        }
        super.onDestroy();
    }
}
