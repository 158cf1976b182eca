/*
 * Runs one of two background jobs, chosen by kind: kind 0 performs an HTTP request for the page
 * bridge, and any other kind finishes a pending location request. For kind 0, the body is
 * encrypted through ApiSecurity and sent to each endpoint ApiSecurity resolves for the url, in
 * order, with at most two attempts per endpoint. The first reply that decrypts becomes the result,
 * and a PromptTask posted on the activity's UI thread hands it to the page with the callback id.
 * The fields are untyped so that one constructor serves both jobs, and run casts them according to
 * kind.
 */
package net.torvabex.bydauto.companion;

import android.location.Location;
import android.location.LocationManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class NetworkTask implements Runnable {
    public final WebViewHolder bridge;
    public final int kind;
    /**
     * For kind 0 this is the HTTP method string; for other kinds it is the LocationManager whose
     * updates are stopped.
     */
    public final Object method;
    /**
     * For kind 0 this is the request url; for other kinds it is a one-element Location array whose
     * first slot, when set, is the fix that gets delivered.
     */
    public final Serializable url;
    /**
     * For kind 0 this is the request body; for other kinds it is a one-element boolean array, and
     * a true value suppresses both the fallback fix and the timeout error.
     */
    public final Serializable body;
    /**
     * For kind 0 this is the page callback id; for other kinds it is a Location delivered when no
     * fix is held in the array.
     */
    public final Object callbackId;

    public NetworkTask(WebViewHolder bridge, Object method, Serializable url, Serializable body, Object callbackId, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.method = method;
        this.url = url;
        this.body = body;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                String method = (String) this.method;
                String url = (String) this.url;
                String body = (String) this.body;
                String callbackId = (String) this.callbackId;
                // Stays empty when every endpoint fails, so the page still receives a callback,
                // with an empty payload.
                String result = "";
                if ("POST".equalsIgnoreCase(method)) {
                    // For these paths the read timeout is longer, and a failure does not move on
                    // to the next endpoint unless the body carries _crq or the failure came before
                    // the request was fully written.
                    boolean remoteAction = (url != null) && (url.contains("/api/v1/client/remote-action")
                        || url.contains("/api/v1/client/fcb-cloud-config"));
                    // Tag remote actions with a request id so a retried request can be recognized
                    if (body != null && url != null && url.contains("/api/v1/client/remote-action")) {
                        String plainTrim = body.trim();
                        // Only a JSON object without an existing _crq is tagged, and camera_360,
                        // camera_snapshot and ui_intent 148/149 bodies are always sent unchanged;
                        // the test is plain text matching.
                        if (plainTrim.startsWith("{") && !plainTrim.contains("\"_crq\"")
                            && !plainTrim.contains("camera_360") && !plainTrim.contains("camera_snapshot")
                            && !plainTrim.contains("\"ui_intent\":148") && !plainTrim.contains("\"ui_intent\":149")
                            && !plainTrim.contains("\"ui_intent\": 148") && !plainTrim.contains("\"ui_intent\": 149")) {
                            try {
                                JSONObject envelope = new JSONObject(plainTrim);
                                // The id is "crq-", then the current milliseconds in base 36, then
                                // a random int in hex; for example, 35 ms would give the base-36
                                // part "z".
                                String crq = "crq-" + Long.toString(System.currentTimeMillis(), 36) + "-"
                                    + Integer.toHexString((int) (Math.random() * Integer.MAX_VALUE));
                                envelope.put("_crq", crq);
                                // The same id is also copied into a nested payload object that is
                                // present and not already tagged, so both levels carry one value.
                                JSONObject inner = envelope.optJSONObject("payload");
                                if (inner != null && !inner.has("_crq")) {
                                    inner.put("_crq", crq);
                                }
                                // If parsing or serialising throws, body keeps its earlier value
                                // and is sent untagged.
                                body = envelope.toString();
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    // Computed after tagging, so it is also true when the caller supplied _crq
                    // itself; for remote actions it unlocks the retries and endpoint switches that
                    // are otherwise withheld.
                    boolean hasCrq = body != null && body.contains("\"_crq\"");
                    // Endpoints are tried in array order; an empty array means no request is made
                    // and the result stays empty.
                    String[] endpoints = ApiSecurity.resolveEndpoints(url);
                    endpointLoop:
                    for (int ei = 0; ei < endpoints.length; ei++) {
                        final String currentEndpoint = endpoints[ei];
                        // Read after the attempt loop to decide whether the next endpoint is
                        // tried: by default yes for ordinary requests and no for remote actions.
                        boolean tryNext = !remoteAction;
                        for (int attempt = 0; attempt < 2; attempt++) {
                            // Encryption runs inside the attempt loop, so a retry after
                            // ApiSecurity.resetKeys encrypts with whatever state is current then;
                            // a null or empty payload abandons the whole request.
                            String requestPayload = ApiSecurity.encryptPayload(body);
                            if (requestPayload == null || requestPayload.isEmpty()) break endpointLoop;
                            long rStart = System.currentTimeMillis();
                            // keepAlive leaves the connection open for reuse; responseStarted marks failures after the request was sent
                            boolean keepAlive = false, responseStarted = false;
                            HttpURLConnection conn = null;
                            try {
                                conn = ApiSecurity.openConnection(currentEndpoint);
                                conn.setRequestMethod("POST");
                                // The first endpoint gets a 2200 ms connect timeout and later ones
                                // 2500 ms; remote actions wait up to 15.5 s for a reply, other
                                // POSTs 8 s.
                                conn.setConnectTimeout(ei == 0 ? 2200 : 2500);
                                conn.setReadTimeout(remoteAction ? 15500 : 8000);
                                conn.setDoOutput(true);
                                // The first attempt asks to keep the connection alive; a retry
                                // asks the server to close it.
                                conn.setRequestProperty("Connection", attempt == 0 ? "keep-alive" : "close");
                                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                                conn.setRequestProperty(ApiSecurity.decode(ApiSecurity.ENCODED_HEADER_NAME), ApiSecurity.clientHeaderValue());
                                byte[] bytes = requestPayload.getBytes(StandardCharsets.UTF_8);
                                // Fixed-length streaming sends the exact byte count as
                                // Content-Length without buffering the whole body first.
                                conn.setFixedLengthStreamingMode(bytes.length);
                                OutputStream out = conn.getOutputStream();
                                out.write(bytes);
                                out.flush();
                                out.close();
                                // From here on, a failure counts as happening after the request
                                // was written, which limits retries in the catch block.
                                responseStarted = true;
                                int code = conn.getResponseCode();
                                // A gateway error never gets a second attempt on the same
                                // endpoint; it moves on for ordinary requests, and for remote
                                // actions only when tagged.
                                if (code == 502 || code == 503 || code == 504) {
                                    tryNext = !remoteAction || hasCrq;
                                    conn.disconnect();
                                    break;
                                }
                                // A "1" in this header lets an untagged remote action retry once
                                // after a 400.
                                boolean preExec = "1".equals(conn.getHeaderField("X-CloudSim-PreExec"));
                                InputStream stream = (code >= 200 && code < 400)
                                    ? conn.getInputStream() : conn.getErrorStream();
                                // With no body stream, a 400 resets keys and retries once under
                                // the same rule as below; any other code ends this endpoint with
                                // tryNext unchanged.
                                if (stream == null) {
                                    if (code == 400) {
                                        ApiSecurity.resetKeys();
                                        if (attempt == 0 && (!remoteAction || preExec || hasCrq)) {
                                            conn.disconnect();
                                            continue;
                                        }
                                    }
                                    conn.disconnect();
                                    break;
                                }
                                BufferedReader reader = new BufferedReader(
                                    new InputStreamReader(stream, StandardCharsets.UTF_8));
                                StringBuilder sb = new StringBuilder();
                                String line;
                                while ((line = reader.readLine()) != null) sb.append(line).append('\n');
                                reader.close();
                                // The connection is left open only after a fully read
                                // first-attempt response below 500; in every other case it is
                                // disconnected.
                                keepAlive = attempt == 0 && code < 500;
                                // Any 2xx or 3xx response records the endpoint, even if its body
                                // later fails to decrypt.
                                if (code >= 200 && code < 400) ApiSecurity.recordEndpoint(currentEndpoint);
                                String responseText = sb.toString();
                                if (code == 400) {
                                    ApiSecurity.resetKeys();
                                    if (attempt == 0 && (!remoteAction || preExec || hasCrq)) {
                                        if (!keepAlive) conn.disconnect();
                                        continue;
                                    }
                                }
                                // A non-empty body that decrypts is accepted whatever the status,
                                // and ends both loops; a body that fails to decrypt resets keys
                                // and allows one retry, but here preExec does not grant it.
                                if (!responseText.isEmpty()) {
                                    String decrypted = ApiSecurity.decryptPayload(responseText);
                                    if (decrypted != null && !decrypted.isEmpty()) {
                                        result = decrypted;
                                        if (!keepAlive) conn.disconnect();
                                        break endpointLoop;
                                    }
                                    ApiSecurity.resetKeys();
                                    if (attempt == 0 && (!remoteAction || hasCrq)) {
                                        if (!keepAlive) conn.disconnect();
                                        continue;
                                    }
                                }
                                // An empty body, or a second failure, ends this endpoint; tryNext
                                // decides whether the next one is tried.
                                if (!keepAlive) conn.disconnect();
                                break;
                            } catch (Exception e) {
                                // Elapsed time is measured from before the connection was opened,
                                // so connect time counts toward the 2800 ms limit.
                                long elapsed = System.currentTimeMillis() - rStart;
                                boolean timedOut = responseStarted && e instanceof SocketTimeoutException;
                                if (conn != null && !keepAlive) conn.disconnect();
                                // A failure before the body was fully written always moves to the
                                // next endpoint, even for remote actions, with no retry on this
                                // one.
                                if (!responseStarted) {
                                    tryNext = true;
                                    break;
                                }
                                // Retries once on this endpoint if the failure was not a read
                                // timeout and the request is tagged or failed quickly; for
                                // example, a reset after 900 ms is retried, while one after 3000
                                // ms on an untagged body is not.
                                if (attempt == 0 && !timedOut && (hasCrq || elapsed < 2800)) continue;
                                // A tagged request that failed without timing out goes to the next
                                // endpoint; after a timeout, tryNext keeps its default, so remote
                                // actions stop.
                                if (hasCrq && !timedOut) tryNext = true;
                                break;
                            } catch (Error fatal) {
                                if (conn != null && !keepAlive) conn.disconnect();
                                throw fatal;
                            }
                        }
                        if (!tryNext) break;
                    }
                } else {
                    String[] endpoints = ApiSecurity.resolveEndpoints(url);
                    // Requests whose url has force_live=1 get an 8500 ms read timeout instead of
                    // 5500 ms.
                    boolean isLiveFetch = url != null && url.contains("force_live=1");
                    endpointLoop:
                    for (int ei = 0; ei < endpoints.length; ei++) {
                        final String currentEndpoint = endpoints[ei];
                        for (int attempt = 0; attempt < 2; attempt++) {
                            long rStart = System.currentTimeMillis();
                            // keepAlive leaves the connection open for reuse
                            boolean keepAlive = false;
                            HttpURLConnection conn = null;
                            try {
                                conn = ApiSecurity.openConnection(currentEndpoint);
                                conn.setRequestMethod("GET");
                                conn.setConnectTimeout(ei == 0 ? 2000 : 2300);
                                conn.setReadTimeout(isLiveFetch ? 8500 : 5500);
                                conn.setUseCaches(false);
                                conn.setRequestProperty("Connection", attempt == 0 ? "keep-alive" : "close");
                                conn.setRequestProperty(ApiSecurity.decode(ApiSecurity.ENCODED_HEADER_NAME), ApiSecurity.clientHeaderValue());
                                int code = conn.getResponseCode();
                                InputStream stream = (code >= 200 && code < 400)
                                    ? conn.getInputStream() : conn.getErrorStream();
                                String responseText = "";
                                if (stream != null) {
                                    BufferedReader reader = new BufferedReader(
                                        new InputStreamReader(stream, StandardCharsets.UTF_8));
                                    StringBuilder sb = new StringBuilder(); String line;
                                    while ((line = reader.readLine()) != null) sb.append(line).append('\n');
                                    reader.close();
                                    // Same keep-alive rule as the POST path: only a fully read
                                    // first-attempt response below 500.
                                    keepAlive = attempt == 0 && code < 500;
                                    responseText = sb.toString();
                                }
                                boolean decrypted = false;
                                // Only 2xx responses record the endpoint; a 2xx body that fails to
                                // decrypt resets keys and gets one retry.
                                if (code >= 200 && code < 300) {
                                    ApiSecurity.recordEndpoint(currentEndpoint);
                                    if (!responseText.isEmpty()) {
                                        String plain = ApiSecurity.decryptPayload(responseText);
                                        if (plain != null && !plain.isEmpty()) { result = plain; decrypted = true; }
                                        else {
                                            ApiSecurity.resetKeys();
                                            if (attempt == 0) {
                                                if (!keepAlive) conn.disconnect();
                                                continue;
                                            }
                                        }
                                    }
                                } else if (code == 400) {
                                    ApiSecurity.resetKeys();
                                    if (attempt == 0) {
                                        if (!keepAlive) conn.disconnect();
                                        continue;
                                    }
                                    if (!responseText.isEmpty()) {
                                        String plain = ApiSecurity.decryptPayload(responseText);
                                        if (plain != null && !plain.isEmpty()) { result = plain; decrypted = true; }
                                    }
                                } else if (code == 401 || code == 403 || code == 404 || code == 429) {
                                    if (!responseText.isEmpty()) {
                                        String plain = ApiSecurity.decryptPayload(responseText);
                                        if (plain != null && !plain.isEmpty()) { result = plain; decrypted = true; }
                                    }
                                }
                                if (!keepAlive) conn.disconnect();
                                if (decrypted) break endpointLoop;
                                // Without a decrypted result, the GET path always moves on to the
                                // next endpoint, unlike POST for remote actions.
                                break;
                            } catch (Exception e) {
                                long elapsed = System.currentTimeMillis() - rStart;
                                if (conn != null && !keepAlive) conn.disconnect();
                                // Retries once if the failure was not a timeout and took under
                                // 2500 ms; otherwise it goes to the next endpoint.
                                if (attempt == 0 && !(e instanceof SocketTimeoutException) && elapsed < 2500) continue;
                                break;
                            } catch (Error fatal) {
                                if (conn != null && !keepAlive) conn.disconnect();
                                throw fatal;
                            }
                        }
                    }
                }
                // The result goes to the page as a kind 1 PromptTask on the UI thread; if activity
                // or webView is null, nothing is delivered.
                if (bridge.activity != null && bridge.webView != null) bridge.activity.runOnUiThread(new PromptTask(bridge, callbackId, result, 1));
                break;
            default:
                LocationManager locMgr = (LocationManager) this.method;
                // Updates are stopped before any delivery, whichever outcome follows.
                bridge.clearListener(locMgr);
                Location[] ref = (Location[]) this.url;
                // Order of choice: the held fix; otherwise, unless the flag is set, the fallback
                // Location; otherwise, unless the flag is set, a "timeout" error. With the flag
                // set and no fix, nothing is delivered.
                if (ref[0] != null) bridge.deliverLocation(ref[0], false);
                else if (!((boolean[]) this.body)[0] && this.callbackId != null) bridge.deliverLocation((Location) this.callbackId, false);
                else if (!((boolean[]) this.body)[0]) bridge.reportStatus("timeout");
                break;
        }
    }
}
