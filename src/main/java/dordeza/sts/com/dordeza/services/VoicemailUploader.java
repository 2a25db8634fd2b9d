package dordeza.sts.com.dordeza.services;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import dordeza.sts.com.dordeza.logging.Loggable;
import dordeza.sts.com.dordeza.util.DordezaUtils;

public class VoicemailUploader implements Loggable {
    private static String tag = VoicemailUploader.class.getSimpleName();
    /**
     * Streams the file as the raw POST body with fileName and key headers. A non-200 reply, or an
     * exception before a 200 reply is read, falls back to a Firebase upload.
     */
    public void uploadVoicemail(File f,String fileName, String targetURL, Context context, String origin, String receiverNumber, String fileBase, String pass, String origNumber) {
        boolean posted = false;
        try {
            HttpURLConnection urlc = (HttpURLConnection) new URL(targetURL).openConnection();
            urlc.setUseCaches(false);
            urlc.setDoOutput(true);
            urlc.setRequestMethod("POST");
            urlc.setRequestProperty("fileName", fileName);
            urlc.setRequestProperty("key", origin);

            try (OutputStream os = urlc.getOutputStream(); FileInputStream fis = new FileInputStream(f)) {
                int dataLength = 4096;
                byte[] fileData = new byte[dataLength];
                int dataRead = 0;

                logger.info(tag, ":Start writing data...");

                // Copies in 4096-byte chunks, e.g. a 10000-byte file takes writes of 4096, 4096 and
                // 1808.
                while ((dataRead = fis.read(fileData)) != -1) {
                    os.write(fileData, 0, dataRead);
                }

                logger.info(tag, ":Data was written.");
            }

            int responseCode = urlc.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
                // Only the first line of the reply is read, and only for the log.
                String response = br.readLine();
                logger.info(tag, ":Server's response: " + response);
                br.close();
                // The POST succeeded: an exception from here on is logged with no fallback upload.
                posted = true;
                DordezaUtils.handleVoicemailUpload(context, fileBase, receiverNumber, "", pass, origNumber);
            }
            else {
                logger.info(tag, ":Server returned non-OK code: " + responseCode);
                // fallback upload on failure
                DordezaUtils.uploadFileWithFirebase(context, f, fileBase, "dordeza", receiverNumber, pass, origNumber, "");
            }

        } catch (Exception ex) {
            logger.error(tag,  ex.toString());
            if (posted) return;
            // fallback upload on failure
            DordezaUtils.uploadFileWithFirebase(context, f, fileBase, "dordeza", receiverNumber, pass, origNumber, "");
        }

    }
}
