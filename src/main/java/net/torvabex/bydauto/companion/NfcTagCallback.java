/*
 * Reader-mode callback that collects identifying data from a scanned NFC tag. It saves the data as
 * JSON under last_scanned_card_json in the holder's preferences, vibrates briefly, and posts the
 * JSON to the WebView through EvalJsRunnable. Each probe (NfcA, IsoDep, the PPSE SELECT) has its
 * own try, so a failure leaves only that field empty. endPhysicalCardScan runs for every non-null
 * tag, whether or not the probes or delivery worked.
 */
package net.torvabex.bydauto.companion;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.os.VibrationEffect;
import android.os.Vibrator;

import org.json.JSONObject;

/**
 * Reads the details of a scanned NFC card, stores them as JSON in the host's preferences
 * and hands them to the host's WebView.
 */
public final class NfcTagCallback implements NfcAdapter.ReaderCallback {

    public final WebViewHolder host;

    public NfcTagCallback(WebViewHolder host) {
        this.host = host;
    }
    @Override
    public final void onTagDiscovered(Tag tag) {
        WebViewHolder holder = host;
        if (tag == null) return;

        try {
            String uidHex = PhoneKeyStore.toHex(tag.getId());
            String[] techs = tag.getTechList();
            StringBuilder techSb = new StringBuilder();
            if (techs != null) {
                for (String t : techs) {
                    // Keeps only the simple class name, so "android.nfc.tech.IsoDep" becomes
                    // "IsoDep", and joins the names with ", ".
                    String shorter = t.substring(t.lastIndexOf('.') + 1);
                    if (techSb.length() > 0) techSb.append(", ");
                    techSb.append(shorter);
                }
            }

            String atqaHex = "";
            String sak = "";
            try {
                NfcA nfca = NfcA.get(tag);
                if (nfca != null) {
                    atqaHex = PhoneKeyStore.toHex(nfca.getAtqa());
                    // getSak returns a short, and masking gives a non-negative int printed as at
                    // least two upper-case hex digits; for example, 0x20 gives "20".
                    sak = String.format("%02X", nfca.getSak() & 0xFFFF);
                }
            } catch (Throwable ignored) {}

            String historical = "";
            String hiLayer = "";
            String selectResp = "";
            try {
                IsoDep iso = IsoDep.get(tag);
                if (iso != null) {
                    historical = PhoneKeyStore.toHex(iso.getHistoricalBytes());
                    try {
                        // The SELECT probe is nested inside this try, so it runs only when reading
                        // the hi-layer response does not throw.
                        hiLayer = PhoneKeyStore.toHex(iso.getHiLayerResponse());

                        // Best-effort APDU SELECT of the PPSE; the response is recorded as selectProbe.
                        try {
                            iso.connect();
                            iso.setTimeout(1500);
                            // Command APDU: CLA 00, INS A4 (SELECT), P1 04 (select by name), P2
                            // 00, Lc 0x0E for the 14 name bytes, then the name and Le 00.
                            byte[] selectPpse = new byte[]{
                                    0x00, (byte) 0xA4, 0x04, 0x00, 0x0E,
                                    '2', 'P', 'A', 'Y', '.', 'S', 'Y', 'S', '.', 'D', 'D', 'F', '0', '1',
                                    0x00
                            };
                            // The raw response, status word included, is stored as hex; the 1500
                            // ms timeout set above bounds the wait.
                            byte[] resp = iso.transceive(selectPpse);
                            selectResp = PhoneKeyStore.toHex(resp);
                        } catch (Throwable ignored) {
                        } finally {
                            try { iso.close(); } catch (Throwable ignored) {}
                        }
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}

            JSONObject out = new JSONObject();
            out.put("uid", uidHex);
            out.put("tech", techSb.toString());
            out.put("atqa", atqaHex);
            out.put("sak", sak);
            out.put("historicalBytes", historical);
            out.put("hiLayerResponse", hiLayer);
            out.put("selectProbe", selectResp);
            out.put("ts", System.currentTimeMillis());
            Context ctx = holder.context;
            holder.prefs.edit().putString("last_scanned_card_json", out.toString()).apply();

            try {
                Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null && v.hasVibrator()) {
                    v.vibrate(VibrationEffect.createOneShot(120, VibrationEffect.DEFAULT_AMPLITUDE));
                }
            } catch (Throwable ignored) {}

            // Deliver the scan result to the WebView on the UI thread.
            final String payload = out.toString();
            // Delivery is skipped when no activity or WebView is attached, but the preferences
            // copy is already saved by then.
            if (holder.activity != null && holder.webView != null) {
                holder.activity.runOnUiThread(new EvalJsRunnable(holder, payload, 1)
                );
            }
        } catch (Throwable ignored) {
        }
        // Runs even when building or storing the JSON threw, because the catch above swallows
        // everything.
        holder.endPhysicalCardScan();
    }

}
