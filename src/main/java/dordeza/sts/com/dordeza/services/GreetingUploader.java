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

public class GreetingUploader implements Loggable {
    private static String tag = GreetingUploader.class.getSimpleName();
    /**
     * Same POST as VoicemailUploader. Its fallback stores the file under "vomailgreeting" with the
     * name minus ".mp4".
     */
    public void uploadGreeting(File f,String fileName, String targetURL, Context context, String origin, String pass, String accountNumber) {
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

                while ((dataRead = fis.read(fileData)) != -1) {
                    os.write(fileData, 0, dataRead);
                }

                logger.info(tag, ":Data was written.");
            }

            int responseCode = urlc.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
                String response = br.readLine();
                logger.info(tag, ":Server's response: " + response);
                br.close();

            }
            else {
                logger.info(tag, ":Server returned non-OK code: " + responseCode);
                // replace removes every ".mp4", e.g. "hello.mp4" gives "hello".
                String greetingName = fileName.replace(".mp4","");
                DordezaUtils.uploadFileWithFirebase(context, f, greetingName, "vomailgreeting", "", pass, "", accountNumber);
                // Returns so that uploadOwnVoicemail runs only after a 200 reply.
                return;
            }
            // The POST succeeded: an exception from here on is logged with no fallback upload.
            posted = true;
            DordezaUtils.uploadOwnVoicemail(context, fileName, "", pass, accountNumber);
        } catch (Exception ex) {
            logger.error(tag, ex.toString());
            if (posted) return;
            // fallback greeting upload on failure
            String greetingName = fileName.replace(".mp4","");
            DordezaUtils.uploadFileWithFirebase(context, f, greetingName, "vomailgreeting", "", pass, "", accountNumber);
        }

    }
}
