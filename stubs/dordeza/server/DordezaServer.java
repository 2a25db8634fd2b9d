// Stand-in for the app's own server: user registry, uploads/downloads, push relay standing in for FCM sending, SMS gateway; FTP via Apache FtpServer.
package dordeza.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static dordeza.server.ServerText.first;
import static dordeza.server.ServerText.parseForm;
import static dordeza.server.ServerText.require;
import static dordeza.server.ServerText.toJson;
import static dordeza.server.ServerText.toJsonArray;

public class DordezaServer {
    private static final String HOST = "127.0.0.1";
    private static final String[] USER_FIELDS = {"username", "name", "email", "location", "regid", "phone", "localpath",
            "remoteurl", "active", "updates", "smsenabled", "notifyenabled", "contacts", "credits"};

    private final Path storage;
    private final List<Map<String, String>> users = new ArrayList<>();
    private final List<Push> pushes = new ArrayList<>();
    private final List<Map<String, String>> sms = new ArrayList<>();
    private String smsFcmId = "";
    private HttpServer http;
    private ExecutorService executor;
    private FtpServer ftp;
    private int httpPort;
    private int ftpPort;

    private record Push(String to, Map<String, String> data) {
    }

    public DordezaServer(File storageDir) {
        this.storage = storageDir.getAbsoluteFile().toPath().normalize();
    }

    /** Starts HTTP and FTP on 127.0.0.1 (port 0 = any free port) serving storageDir. */
    public static DordezaServer start(int httpPort, int ftpPort, File storageDir) throws IOException {
        DordezaServer server = new DordezaServer(storageDir);
        Files.createDirectories(server.storage);
        server.executor = Executors.newCachedThreadPool();
        server.http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        server.http.createContext("/", server::handle);
        server.http.setExecutor(server.executor);
        server.http.start();
        server.httpPort = server.http.getAddress().getPort();
        try {
            server.startFtp(ftpPort);
        } catch (FtpException | RuntimeException e) {
            server.stop();
            throw new IOException("FTP server did not start: " + e, e);
        }
        return server;
    }

    private void startFtp(int port) throws FtpException {
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress(HOST);
        data.setPassiveExternalAddress(HOST);
        data.setActiveLocalAddress(HOST);
        data.setActiveIpCheck(true);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(HOST);
        listener.setPort(port);
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        BaseUser anonymous = new BaseUser();
        anonymous.setName("anonymous");
        anonymous.setHomeDirectory(storage.toString());
        anonymous.setAuthorities(Collections.emptyList()); // anonymous login is on by default; no write permission
        factory.getUserManager().save(anonymous);
        ftp = factory.createServer();
        ftp.start();
        ftpPort = factory.getListener("default").getPort();
    }

    /** Stops both servers; safe to call twice. */
    public synchronized void stop() {
        if (ftp != null) {
            ftp.stop();
        }
        if (!executor.isShutdown()) {
            http.stop(0);
            executor.shutdownNow();
        }
    }

    public int getHttpPort() {
        return httpPort;
    }

    public int getFtpPort() {
        return ftpPort;
    }

    /** The FCM id of the SMS-sending phone, served by GET /smsid; empty by default. */
    public synchronized void setSmsFcmId(String id) {
        smsFcmId = id == null ? "" : id;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (method.equals("GET") && path.startsWith("/files/")) {
                download(ex, path.substring("/files/".length()));
            } else if (method.equals("POST") && path.equals("/upload")) {
                reply(ex, 200, upload(ex.getRequestHeaders().getFirst("fileName"), ex.getRequestBody()));
            } else {
                String form = method.equals("POST")
                        ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                        : ex.getRequestURI().getRawQuery();
                reply(ex, 200, answer(method + " " + path, parseForm(form)));
            }
        } catch (IllegalArgumentException e) { // bad or missing fields
            reply(ex, 400, e.getMessage());
        } catch (NoSuchElementException e) {
            reply(ex, 404, "Not found");
        } catch (RuntimeException | IOException e) {
            reply(ex, 500, "Error: " + e);
        } finally {
            ex.close();
        }
    }

    /** The reply text for a registry, push or SMS request ("METHOD /path"). */
    private synchronized String answer(String request, Map<String, List<String>> form) {
        switch (request) {
            case "POST /user/query": return query(form);
            case "POST /user/register": return register(form);
            case "POST /user/update": return update(form);
            case "POST /user/remove": return remove(form);
            case "POST /contacts/sync": return syncContacts(form);
            case "POST /push/send": return sendPush(form);
            case "POST /sms/send": return sendSms(form);
            case "GET /sms/sent": return toJsonArray(sms);
            case "GET /smsid": return smsFcmId;
            case "GET /push/sent":
                String to = first(form, "to");
                return toJsonArray(pushes.stream().filter(p -> to == null || to.equals(p.to())).map(Push::data)
                        .collect(Collectors.toList()));
            default: throw new NoSuchElementException();
        }
    }

    private String query(Map<String, List<String>> form) {
        List<String> fields = form.getOrDefault("field", List.of());
        List<String> values = form.getOrDefault("value", List.of());
        require(form, "table");
        if (fields.isEmpty() || fields.size() != values.size()) {
            throw new IllegalArgumentException("Missing field/value pairs");
        }
        for (Map<String, String> user : users) {
            if (IntStream.range(0, fields.size()).allMatch(i -> values.get(i).equals(user.get(fields.get(i))))) {
                return toJson(user);
            }
        }
        return "";
    }

    private String register(Map<String, List<String>> form) {
        String[] f = require(form, USER_FIELDS);
        if (f[0].isEmpty()) {
            throw new IllegalArgumentException("Empty username");
        }
        Map<String, String> user = new LinkedHashMap<>();
        for (int i = 0; i < USER_FIELDS.length; i++) {
            user.put(USER_FIELDS[i], f[i]);
        }
        users.removeIf(u -> u.get("username").equals(f[0]));
        users.add(user);
        return "OK";
    }

    private String update(Map<String, List<String>> form) {
        String[] f = require(form, "keyfield", "keyvalue", "field", "value");
        int changed = 0;
        for (Map<String, String> user : users) {
            if (f[1].equals(user.get(f[0]))) {
                user.put(f[2], f[3]);
                if (!f[2].equals("updates")) {
                    String updates = user.getOrDefault("updates", "").trim();
                    int count = updates.matches("\\d{1,9}") ? Integer.parseInt(updates) : 0;
                    user.put("updates", String.valueOf(count + 1));
                }
                changed++;
            }
        }
        return found(changed > 0);
    }

    private String remove(Map<String, List<String>> form) {
        String[] f = require(form, "field", "value");
        return found(users.removeIf(u -> f[1].equals(u.get(f[0]))));
    }

    /** Maps each sent number whose digits end with a registered user's (Base64) phone to that user's regid. */
    private String syncContacts(Map<String, List<String>> form) {
        String[] f = require(form, "username", "phones");
        Map<String, String> result = new LinkedHashMap<>();
        for (String number : f[1].split(",")) {
            String digits = digitsOf(number);
            for (Map<String, String> user : users) {
                String regId = user.getOrDefault("regid", "");
                String userDigits = decodePhone(user.getOrDefault("phone", ""));
                if (!digits.isEmpty() && !regId.isEmpty() && !userDigits.isEmpty() && digits.endsWith(userDigits)) {
                    result.put(number.trim(), regId);
                    break;
                }
            }
        }
        return toJson(result);
    }

    private String sendPush(Map<String, List<String>> form) {
        String to = require(form, "to")[0];
        if (to.isEmpty()) {
            throw new IllegalArgumentException("Empty to");
        }
        Map<String, String> data = new LinkedHashMap<>();
        form.forEach((key, values) -> data.put(key, values.get(0)));
        data.remove("to");
        pushes.add(new Push(to, data));
        return "OK";
    }

    private String sendSms(Map<String, List<String>> form) {
        String[] f = require(form, "phone", "message");
        sms.add(new TreeMap<>(Map.of("phone", f[0], "message", f[1])));
        return "OK";
    }

    private String upload(String name, InputStream body) throws IOException {
        Path target = resolve(name);
        if (target == null) {
            throw new IllegalArgumentException("Bad fileName");
        }
        Path temp = Files.createTempFile(storage, ".upload", ".tmp");
        try (body) {
            Files.copy(body, temp, StandardCopyOption.REPLACE_EXISTING);
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temp);
        }
        return "OK " + name;
    }

    private void download(HttpExchange ex, String name) throws IOException {
        Path file = resolve(name);
        if (file == null || !Files.isRegularFile(file)) {
            throw new NoSuchElementException();
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    /** The file for a plain name directly inside the storage folder, else null (empty, or a path in it). */
    private Path resolve(String name) {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")
                || name.indexOf('\0') >= 0) {
            return null;
        }
        Path file = storage.resolve(name).normalize();
        return storage.equals(file.getParent()) ? file : null;
    }

    private static String found(boolean found) {
        if (!found) {
            throw new NoSuchElementException();
        }
        return "OK";
    }

    /** The digits of a phone stored as Base64, "" when it does not decode. */
    private static String decodePhone(String stored) {
        try {
            return digitsOf(new String(Base64.getMimeDecoder().decode(stored), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static String digitsOf(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        String type = text.startsWith("{") || text.startsWith("[") ? "application/json" : "text/plain";
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** Arguments: [httpPort] [ftpPort] [dir], defaults 8085 2121 ./server-data; runs until the process ends. */
    public static void main(String[] args) throws IOException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        int ftpPort = args.length > 1 ? Integer.parseInt(args[1]) : 2121;
        File dir = new File(args.length > 2 ? args[2] : "server-data");
        DordezaServer server = start(httpPort, ftpPort, dir);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("HTTP http://" + HOST + ":" + server.getHttpPort() + "/  FTP ftp://" + HOST + ":"
                + server.getFtpPort() + "/  storage " + dir.getAbsolutePath());
    }
}
