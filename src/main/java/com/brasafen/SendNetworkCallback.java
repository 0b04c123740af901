/*
 * Sends one composed MMS once Android grants a cellular network with the MMS capability.
 * onAvailable binds the process to that network and builds an OkHttp client, adding an HTTP proxy
 * when both host and port are set. It composes the PDU through MMSModule.buildMMSPDU and posts it
 * asynchronously to the MMSC URL, leaving the release of the network to SendResponseCallback.
 * Early exits release it here through MMSModule.releaseNetwork.
 */
package com.brasafen;

import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

class SendNetworkCallback extends ConnectivityManager.NetworkCallback {
    private static final String TAG = "MMSModule";

    final MMSModule mmsModule;
    final ConnectivityManager cm;
    /**
     * One-element array whose slot sendMMSMessage fills with this very callback right after
     * construction; releaseNetwork unregisters callbackHolder[0], so the slot has to be set before
     * requestNetwork can call onAvailable.
     */
    final ConnectivityManager.NetworkCallback[] callbackHolder;
    final String proxyHost;
    final String proxyPort;
    final MMSModule.MMSMessage message;
    final String mmscUrl;

    SendNetworkCallback(MMSModule mmsModule, ConnectivityManager cm, ConnectivityManager.NetworkCallback[] callbackHolder,
                        String proxyHost, String proxyPort, MMSModule.MMSMessage message, String mmscUrl) {
        this.mmsModule = mmsModule;
        this.cm = cm;
        this.callbackHolder = callbackHolder;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.message = message;
        this.mmscUrl = mmscUrl;
    }

    @Override
    public void onAvailable(Network network) {
        Log.d(TAG, "NetworkCallback: onAvailable triggered.");
        try {
            // Bind to the mobile network
            boolean bound = cm.bindProcessToNetwork(network);
            Log.d(TAG, "bindProcessToNetwork result: " + bound);
            // A failed binding ends the attempt: the request is released and no PDU is built.
            if (!bound) {
                mmsModule.releaseNetwork(cm, callbackHolder);
                return;
            }

            // Configure the HTTP client
            okhttp3.OkHttpClient.Builder clientBuilder = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(120L, TimeUnit.SECONDS);

            // Set up proxy if available
            if (proxyHost != null && !proxyHost.isEmpty() && proxyPort != null && !proxyPort.isEmpty()) {
                try {
                    // A non-numeric port such as "80a" throws NumberFormatException and aborts the
                    // send, while an empty host or port skips the proxy altogether.
                    int port = Integer.parseInt(proxyPort);
                    clientBuilder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, port)));
                    Log.d(TAG, "Proxy set to: " + proxyHost + ":" + proxyPort);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Invalid proxy port number.", e);
                    mmsModule.releaseNetwork(cm, callbackHolder);
                    return;
                }
            } else {
                Log.d(TAG, "No proxy configuration.");
            }

            okhttp3.OkHttpClient client = clientBuilder.build();

            // Encode the MMS PDU
            byte[] encodedPdu = mmsModule.buildMMSPDU(message);

            // Build the HTTP POST request
            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder()
                    .url(mmscUrl)
                    .post(okhttp3.RequestBody.create(okhttp3.MediaType.get("application/vnd.wap.mms-message"), encodedPdu))
                    .addHeader("Content-Type", "application/vnd.wap.mms-message")
                    .addHeader("Accept", "application/vnd.wap.mms-message, */*")
                    .addHeader("User-Agent", "Android-MMS/2.0");

            // The call is enqueued rather than run here, so the process stays bound to the network
            // until onFailure or onResponse of SendResponseCallback releases it.
            okhttp3.Request request = requestBuilder.build();

            // Send the request
            client.newCall(request).enqueue(new SendResponseCallback(this));

        } catch (Exception e) {
            // Catches failures from buildMMSPDU and from building the request, such as an MMSC URL
            // OkHttp rejects, and undoes the binding made above.
            Log.e(TAG, "sendMMSMessage: Exception in network handling.", e);
            mmsModule.releaseNetwork(cm, callbackHolder);
        }
    }

    @Override
    public void onUnavailable() {
        // Only logs, because the process was never bound; sendMMSMessage requested the network
        // with a 60-second timeout.
        Log.e(TAG, "NetworkCallback: onUnavailable triggered.");
    }
}
