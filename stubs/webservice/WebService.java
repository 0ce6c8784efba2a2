// Stand-in for the scanner web service (https://webservices.example/api/scanner/), which can't be had here.
// It serves get_doctype, update, getRefugee and updateLog over HTTPS on port 443 of this machine, from data.properties
// beside it, and appends each updateLog it receives to updateLog.txt. Run it from the project's root: start.sh does.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebService {
    static final String DIR = "stubs/webservice/";
    static final TreeMap<String, String> data = new TreeMap<>();
    static SecretKeySpec appKey;

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        try (FileReader reader = new FileReader(DIR + "data.properties", StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        for (String name : properties.stringPropertyNames()) {
            data.put(name, properties.getProperty(name));
        }
        // The app's passphrase (R.string.tdp), read from its one place.
        String strings = Files.readString(Paths.get("src/main/res/values/strings.xml"));
        Matcher tdp = Pattern.compile("<string name=\"tdp\">([^<]*)</string>").matcher(strings);
        if (!tdp.find()) {
            throw new IllegalStateException("no tdp string in strings.xml");
        }
        // The app's TripleDES key: the MD5 of the passphrase, extended to 24 bytes with its first 8.
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("MD5").digest(tdp.group(1).getBytes()), 24);
        System.arraycopy(key, 0, key, 16, 8);
        appKey = new SecretKeySpec(key, "DESede");

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(DIR + "keystore.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/scanner/", WebService::handle);
        server.start();
        System.out.println("web-service stand-in listening on port 443");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/api/scanner/".length());
        // The app sends every value in the query string ("&name=value" pairs, URL-encoded); the form body repeats them.
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        String reply;
        try {
            reply = answer(method, query);
        } catch (Exception e) {
            e.printStackTrace();
            reply = "{\"ResponseCode\":\"99\"}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String answer(String method, Map<String, String> query) throws Exception {
        switch (method) {
            case "get_doctype": {
                StringJoiner types = new StringJoiner(",");
                for (String type : ids("doctype.")) {
                    types.add("{\"DocTypes\":" + quote(type)
                            + ",\"CodeDescription\":" + quote(data.get("doctype." + type + ".CodeDescription"))
                            + ",\"CodeCaption\":" + quote(data.get("doctype." + type + ".CodeCaption")) + "}");
                }
                return "{\"ResponseCode\":\"00\",\"Data1\":[" + types + "]}";
            }
            case "update": {
                // Each key and each card goes as the text of a map, {Name=value, ...}, encrypted and encoded.
                StringJoiner keys = new StringJoiner(",");
                for (String n : ids("key.")) {
                    String k = "key." + n + ".";
                    keys.add(quote(encrypt("{PublicKey=" + data.get(k + "PublicKey")
                            + ", TDES=" + data.get(k + "TDES") + ", UpdateTime=" + data.get(k + "UpdateTime")
                            + ", TimeCreated=" + data.get(k + "TimeCreated") + ", status=" + data.get(k + "status")
                            + ", ExpiredTime=" + data.get(k + "ExpiredTime") + "}")));
                }
                // Only the cards changed after the newest card time the app holds.
                String since = query.getOrDefault("timeInvalid", "0");
                StringJoiner cards = new StringJoiner(",");
                for (String qrID : ids("card.")) {
                    String time = data.get("card." + qrID + ".Time");
                    if (time.compareTo(since) > 0) {
                        cards.add(quote(encrypt("{QRID=" + qrID
                                + ", Status=" + data.get("card." + qrID + ".Status") + ", Time=" + time + "}")));
                    }
                }
                return "{\"ResponseCode\":\"00\",\"Data1\":[" + keys + "],\"Data2\":[" + cards + "]}";
            }
            case "getRefugee": {
                String photo = data.get("photo." + query.get("QRID"));
                if (photo == null) {
                    return "{\"ResponseCode\":\"01\",\"Data\":\"\"}";
                }
                return "{\"ResponseCode\":\"00\",\"Data\":" + quote(encrypt(photo)) + "}";
            }
            case "updateLog": {
                synchronized (WebService.class) {
                    try (Writer log = new FileWriter(DIR + "updateLog.txt", StandardCharsets.UTF_8, true)) {
                        log.write(query.get("mobile") + "\t" + query.get("imei") + "\t" + query.get("qrID") + "\t"
                                + query.get("time") + "\n");
                    }
                }
                return "{\"ResponseCode\":\"00\",\"Data\":\"Log updated\"}";
            }
            default:
                return "{\"ResponseCode\":\"99\"}";
        }
    }

    /** The distinct second parts of the data's names that start with prefix, in order. */
    static TreeSet<String> ids(String prefix) {
        TreeSet<String> ids = new TreeSet<>();
        for (String name : data.subMap(prefix, prefix + Character.MAX_VALUE).keySet()) {
            ids.add(name.substring(prefix.length(), name.indexOf('.', prefix.length())));
        }
        return ids;
    }

    /** TripleDES with the app's passphrase, as the app's TripleDES does it, then Base64. */
    static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, appKey, new IvParameterSpec(new byte[8]));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
