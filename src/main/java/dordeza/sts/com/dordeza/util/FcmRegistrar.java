/*
 * Sends user-registry requests to an app server as UTF-8 form POSTs and hands back the reply
 * bodies. Each public method builds an ordered list of name/value pairs and gets its endpoint from
 * appServerUrl, which reads the LOCALAPPSERVER setting. post encodes and writes the pairs, then
 * gets the reply through readReply. A null from post covers every failure: no server set, an
 * exception, or any status other than 200. query turns that null into "" and the other methods
 * into false. register and updateField first turn %20 back into spaces through withSpaces, while
 * query and remove send values unchanged.
 */
package dordeza.sts.com.dordeza.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import dordeza.sts.com.dordeza.logging.Loggable;

/**
 * Client of the app server's user registry (base URL in setting LOCALAPPSERVER).
 */
public class FcmRegistrar implements Loggable {

    private static final String TAG = FcmRegistrar.class.getSimpleName();
    /**
     * Used for both the connect and the read time-out, so a stalled server holds a call for at
     * most about ten seconds in each phase.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * Used only to read the server setting on each request.
     */
    private final Context context;

    public FcmRegistrar(Context context) {
        this.context = context;
    }

    /** The first record of table matching every field/value pair as JSON, "" when none or on failure. */
    public String query(String[] fields, String[] values, String table) {
        // Pairs go in a list rather than a map because "field" and "value" repeat: fields
        // {"a","b"} with values {"1","2"} send table=t&field=a&value=1&field=b&value=2.
        List<String[]> form = new ArrayList<String[]>();
        form.add(new String[]{"table", table});
        // Stops at the shorter array, so a field without a value, or a value without a field, is
        // dropped without notice.
        for (int i = 0; i < fields.length && i < values.length; i++) {
            form.add(new String[]{"field", fields[i]});
            form.add(new String[]{"value", values[i]});
        }
        String reply = post(appServerUrl(context, "/user/query"), form);
        return reply == null ? "" : reply;
    }

    /** Creates or replaces the user record keyed by username. */
    public boolean register(String username, String name, String email, String location, String regid,
                            String phone, String localpath, String remoteurl, String active, String updates,
                            String smsenabled, String notifyenabled, String contacts, String credits) {
        List<String[]> form = new ArrayList<String[]>();
        form.add(new String[]{"username", username});
        form.add(new String[]{"name", name});
        form.add(new String[]{"email", email});
        form.add(new String[]{"location", location});
        form.add(new String[]{"regid", regid});
        form.add(new String[]{"phone", phone});
        form.add(new String[]{"localpath", localpath});
        form.add(new String[]{"remoteurl", remoteurl});
        form.add(new String[]{"active", active});
        form.add(new String[]{"updates", updates});
        form.add(new String[]{"smsenabled", smsenabled});
        form.add(new String[]{"notifyenabled", notifyenabled});
        form.add(new String[]{"contacts", contacts});
        form.add(new String[]{"credits", credits});
        // True means only that the server answered 200; the reply body is not read.
        return post(appServerUrl(context, "/user/register"), withSpaces(form)) != null;
    }

    /** Sets field to value in the records whose keyField equals keyValue. */
    public boolean updateField(String keyField, String keyValue, String field, String value) {
        List<String[]> form = new ArrayList<String[]>();
        form.add(new String[]{"keyfield", keyField});
        form.add(new String[]{"keyvalue", keyValue});
        form.add(new String[]{"field", field});
        form.add(new String[]{"value", value});
        return post(appServerUrl(context, "/user/update"), withSpaces(form)) != null;
    }

    /** Removes the records whose field equals value. */
    public boolean remove(String value, String field) {
        List<String[]> form = new ArrayList<String[]>();
        form.add(new String[]{"field", field});
        form.add(new String[]{"value", value});
        return post(appServerUrl(context, "/user/remove"), form) != null;
    }

    /** The registration screen escapes spaces as %20 (as for a URL); the form encoding does that itself. */
    private static List<String[]> withSpaces(List<String[]> form) {
        // Edits the pair arrays in place and returns the same list. For example "New%20York"
        // becomes "New York", which post then encodes as "New+York"; other %xx sequences are left
        // as they are.
        for (String[] pair : form) {
            if (pair[1] != null) {
                pair[1] = pair[1].replace("%20", " ");
            }
        }
        return form;
    }

    /** LOCALAPPSERVER + path, or null when the setting is empty. */
    static String appServerUrl(Context context, String path) {
        // Trimmed before the emptiness check, so a setting of only blanks counts as unset.
        String base = DordezaUtils.getSetting(context, "LOCALAPPSERVER").trim();
        if (base.length() == 0) {
            return null;
        }
        // Strips every trailing slash so the path's leading slash is not doubled: a base ending in
        // "//" plus "/user/query" yields a single slash between them.
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + path;
    }

    /** POSTs the fields as a UTF-8 form; the reply body on 200, else null. */
    static String post(String url, List<String[]> fields) {
        // A null URL here means appServerUrl found no server; the call fails before any connection
        // is opened.
        if (url == null) {
            logger.error(TAG, "No app server set");
            return null;
        }
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            for (String[] pair : fields) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // Names and values are both URL-encoded, and a null value is sent as an empty
                // string; "a b&c" goes out as "a+b%26c".
                body.append(URLEncoder.encode(pair[0], "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair[1] == null ? "" : pair[1], "UTF-8"));
            }
            // The body is encoded before connecting so its exact byte length is known for
            // fixed-length streaming. That mode sends Content-Length without buffering, and it has
            // to be set before getOutputStream.
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();
            // getResponseCode inside readReply completes the request whose body was just written.
            return readReply(connection);
        } catch (Exception e) {
            logger.error(TAG, "POST " + url + " failed " + e);
            return null;
        } finally {
            // Runs on success and failure alike, so no connection is left open.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** GETs url; the reply body on 200, else null. */
    static String get(String url) {
        if (url == null) {
            logger.error(TAG, "No app server set");
            return null;
        }
        HttpURLConnection connection = null;
        try {
            // No request method is set, so the connection uses GET and sends no body.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            return readReply(connection);
        } catch (Exception e) {
            logger.error(TAG, "GET " + url + " failed " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Only an exact 200 counts; 201 or 204 return null like any error. The whole body is collected
     * in 4096-byte chunks and decoded once at the end, so a multi-byte UTF-8 character split
     * across two chunks still decodes correctly.
     */
    private static String readReply(HttpURLConnection connection) throws Exception {
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            logger.info(TAG, connection.getURL() + " answered " + code);
            return null;
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            reply.write(buffer, 0, read);
        }
        in.close();
        return new String(reply.toByteArray(), StandardCharsets.UTF_8);
    }
}
