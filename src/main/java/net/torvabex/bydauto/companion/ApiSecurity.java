/*
 * Client for the app's cloud API. Endpoints, TLS pins and the shared key are settings
 * (res/values/settings.xml) read once an application context is known. Every payload travels as a
 * JSON envelope {"v":1,"sid":..,"iv":..,"data":..} sealed with AES-256-GCM under a session key:
 * HMAC-SHA256 of the session id under the shared key. The session id goes with each request in
 * the client header, so the server derives the same key; resetKeys starts a new session.
 * resolveEndpoints turns a page path into one URL per endpoint, the last one that answered first.
 */
package net.torvabex.bydauto.companion;

import android.content.Context;
import android.os.Debug;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public abstract class ApiSecurity {
    public static volatile Context appContext;
    public static final String ENCODED_HEADER_NAME = "X-Client-Session";
    /** Lower-case names of interception proxies; a chain naming one is rejected. */
    public static final String[] proxyToolNames = {
        "charles proxy", "mitmproxy", "burp", "fiddler", "proxyman", "http toolkit", "httptoolkit"
    };
    /** Pinned SPKI hashes (hex) of the leaf certificate, from the api_leaf_pins setting. */
    public static String[] blockedCertFingerprints = new String[0];
    /** Pinned SPKI hashes (hex) of certificates above the leaf, from the api_ca_pins setting. */
    public static String[] blockedAppHashes = new String[0];
    /** Base URLs of the API, from the api_endpoints setting; null until loaded. */
    public static volatile String[] endpoints;
    public static volatile String workingEndpoint = "";
    public static volatile byte[] sharedKey;
    public static volatile String sessionId;
    public static volatile SecretKeySpec sessionKey;
    public static SSLSocketFactory pinnedFactory;

    /**
     * Stand-in for the decoding of hidden strings, which is not written (house rule): the names
     * used here are plain, so the argument is returned as it is.
     */
    public static String decode(String value) {
        return value;
    }

    /** Reports whether a debugger is attached to the process. */
    public static boolean detectTampering() {
        return Debug.isDebuggerConnected();
    }

    /** Takes the application context, loads the settings once and makes sure a session key exists. */
    public static synchronized SecretKeySpec deriveKey(Context context) {
        appContext = context.getApplicationContext();
        if (sharedKey == null) {
            sharedKey = appContext.getString(R.string.api_shared_key).getBytes(StandardCharsets.UTF_8);
            if (endpoints == null) endpoints = appContext.getResources().getStringArray(R.array.api_endpoints);
            blockedCertFingerprints = appContext.getResources().getStringArray(R.array.api_leaf_pins);
            blockedAppHashes = appContext.getResources().getStringArray(R.array.api_ca_pins);
        }
        if (sessionKey == null) refreshEphemeralKey();
        return sessionKey;
    }

    public static synchronized void refreshEphemeralKey() {
        if (sharedKey == null) {
            if (appContext == null) return;
            deriveKey(appContext);
            return;
        }
        byte[] id = new byte[16];
        PhoneKeyStore.random.nextBytes(id);
        sessionId = PhoneKeyStore.toHex(id);
        sessionKey = sessionKeyFor(sharedKey, sessionId);
    }

    public static void resetKeys() {
        refreshEphemeralKey();
    }

    public static SecretKeySpec sessionKeyFor(byte[] shared, String sid) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(shared, "HmacSHA256"));
            return new SecretKeySpec(mac.doFinal(sid.getBytes(StandardCharsets.UTF_8)), "AES");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String clientHeaderValue() {
        if (sessionKey == null && appContext != null) deriveKey(appContext);
        return sessionId == null ? "" : sessionId;
    }

    /** Seals a plain JSON body; null when no session key can be made. */
    public static String encryptPayload(String plain) {
        if (sessionKey == null && appContext != null) deriveKey(appContext);
        SecretKeySpec key = sessionKey;
        String sid = sessionId;
        if (key == null || sid == null || plain == null) return null;
        try {
            return seal(key, sid, plain);
        } catch (Exception e) {
            return null;
        }
    }

    /** Opens a sealed answer of the current session; null when it is not one or does not open. */
    public static String decryptPayload(String sealed) {
        try {
            JSONObject envelope = new JSONObject(sealed.trim());
            String sid = envelope.getString("sid");
            if (sessionKey == null || !sid.equals(sessionId)) return null;
            return open(sessionKey, envelope);
        } catch (Exception e) {
            return null;
        }
    }

    public static String seal(SecretKeySpec key, String sid, String plain) throws Exception {
        byte[] iv = new byte[12];
        PhoneKeyStore.random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        cipher.updateAAD(sid.getBytes(StandardCharsets.UTF_8));
        byte[] data = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("v", 1).put("sid", sid)
                .put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
                .put("data", Base64.encodeToString(data, Base64.NO_WRAP)).toString();
    }

    public static String open(SecretKeySpec key, JSONObject envelope) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key,
                new GCMParameterSpec(128, Base64.decode(envelope.getString("iv"), Base64.NO_WRAP)));
        cipher.updateAAD(envelope.getString("sid").getBytes(StandardCharsets.UTF_8));
        return new String(cipher.doFinal(Base64.decode(envelope.getString("data"), Base64.NO_WRAP)),
                StandardCharsets.UTF_8);
    }

    public static String[] configuredEndpoints() {
        if (endpoints == null && appContext != null) deriveKey(appContext);
        String[] list = endpoints;
        return list == null ? new String[0] : list;
    }

    /**
     * One URL per configured endpoint, the last recorded working one first. A path is appended to
     * each endpoint; a full URL is accepted only on a configured endpoint, whose path is then
     * carried over to every endpoint.
     */
    public static String[] resolveEndpoints(String url) {
        String[] bases = configuredEndpoints();
        if (url == null || url.trim().isEmpty()) return new String[0];
        String path = url.trim();
        if (path.startsWith("http://") || path.startsWith("https://")) {
            String base = baseOf(path);
            if (base == null) return new String[0];
            path = path.substring(base.length());
        }
        if (!path.startsWith("/")) path = "/" + path;
        ArrayList<String> out = new ArrayList<>();
        String working = workingEndpoint;
        for (String b : bases) if (b.equals(working)) out.add(b + path);
        for (String b : bases) if (!b.equals(working)) out.add(b + path);
        return out.toArray(new String[0]);
    }

    /** The configured endpoint that url lies on, or null. */
    public static String baseOf(String url) {
        for (String b : configuredEndpoints()) {
            if (url.equals(b) || url.startsWith(b + "/") || url.startsWith(b + "?")) return b;
        }
        return null;
    }

    public static void recordEndpoint(String url) {
        String base = baseOf(url);
        if (base != null) workingEndpoint = base;
    }

    public static HttpURLConnection openConnection(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(getPinnedSocketFactory());
        }
        return conn;
    }

    public static synchronized SSLSocketFactory getPinnedSocketFactory() throws Exception {
        if (pinnedFactory == null) {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            X509TrustManager platform = null;
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) platform = (X509TrustManager) tm;
            }
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[]{new PinnedTrustManager(platform)}, null);
            pinnedFactory = ssl.getSocketFactory();
        }
        return pinnedFactory;
    }

    /** Asks each endpoint for its health until one answers; that one is recorded. */
    public static boolean pingHealth() {
        for (String url : resolveEndpoints("/api/v1/health")) {
            HttpURLConnection conn = null;
            try {
                conn = openConnection(url);
                conn.setConnectTimeout(2500);
                conn.setReadTimeout(5000);
                conn.setRequestProperty(decode(ENCODED_HEADER_NAME), clientHeaderValue());
                int code = conn.getResponseCode();
                if (code >= 200 && code < 300) {
                    recordEndpoint(url);
                    return true;
                }
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
        return false;
    }

    /**
     * Posts a sealed body to path on each endpoint until one answers with a sealed reply; returns
     * the opened reply, or "" when none does. A reply that does not open starts a new session and
     * the same endpoint is asked once more.
     */
    public static String postSealed(String path, String body) {
        for (String url : resolveEndpoints(path)) {
            for (int attempt = 0; attempt < 2; attempt++) {
                String sealed = encryptPayload(body);
                if (sealed == null) return "";
                HttpURLConnection conn = null;
                try {
                    conn = openConnection(url);
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(2500);
                    conn.setReadTimeout(15500);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    conn.setRequestProperty(decode(ENCODED_HEADER_NAME), clientHeaderValue());
                    OutputStream out = conn.getOutputStream();
                    out.write(sealed.getBytes(StandardCharsets.UTF_8));
                    out.close();
                    int code = conn.getResponseCode();
                    InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                    String text = in == null ? "" : readAll(in);
                    String plain = text.isEmpty() ? null : decryptPayload(text);
                    if (plain != null && !plain.isEmpty()) {
                        recordEndpoint(url);
                        return plain;
                    }
                    resetKeys();
                } catch (Exception e) {
                    break;
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        }
        return "";
    }

    public static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
        in.close();
        return buf.toString("UTF-8");
    }

    /**
     * The web assets ship as vault files (www/*.vlt) whose cipher is not written here (house
     * rule: no decoder for the app's hidden resources), so no asset is served from the vault and
     * the WebView falls back to the plain files under www/.
     */
    public static byte[] loadEncryptedAsset(Context context, String path) {
        return null;
    }
}
