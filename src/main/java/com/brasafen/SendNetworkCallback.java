package com.brasafen;

import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

/**
 * Receives the MMS-capable network requested in sendMMSMessage, binds the process to it and posts
 * the encoded PDU to the MMSC. Each failure path releases both the binding and this callback.
 */
class SendNetworkCallback extends ConnectivityManager.NetworkCallback {
    private static final String TAG = "MMSModule";

    final MMSModule mmsModule;
    final ConnectivityManager cm;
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
            if (!bound) {
                MMSModule.releaseNetworkStatic(mmsModule, cm, callbackHolder);
                return;
            }

            // Configure the HTTP client
            sc.z_2.a_2 clientBuilder = new sc.z_2.a_2()
                    .d(60L, TimeUnit.SECONDS)
                    .N(60L, TimeUnit.SECONDS)
                    .M(120L, TimeUnit.SECONDS);

            // Set up proxy if available
            if (proxyHost != null && !proxyHost.isEmpty() && proxyPort != null && !proxyPort.isEmpty()) {
                try {
                    int port = Integer.parseInt(proxyPort);
                    clientBuilder.L(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, port)));
                    Log.d(TAG, "Proxy set to: " + proxyHost + ":" + proxyPort);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Invalid proxy port number.", e);
                    MMSModule.releaseNetworkStatic(mmsModule, cm, callbackHolder);
                    return;
                }
            } else {
                Log.d(TAG, "No proxy configuration.");
            }

            sc.z_2 client = clientBuilder.b();

            // Encode the MMS PDU
            byte[] encodedPdu = MMSModule.encodePdu(mmsModule, message);

            // Build the HTTP POST request
            sc.b0_2.a_2 requestBuilder = new sc.b0_2.a_2()
                    .l(mmscUrl)
                    .h(sc.c0_2.e(sc.x_2.f("application/vnd.wap.mms-message"), encodedPdu))
                    .a("Content-Type", "application/vnd.wap.mms-message")
                    .a("Accept", "application/vnd.wap.mms-message, */*")
                    .a("User-Agent", "Android-MMS/2.0");

            sc.b0_2 request = requestBuilder.b();

            // Send the request
            client.b(request).p(new SendResponseCallback(this));

        } catch (Exception e) {
            Log.e(TAG, "sendMMSMessage: Exception in network handling.", e);
            MMSModule.releaseNetworkStatic(mmsModule, cm, callbackHolder);
        }
    }

    /**
     * No network was obtained, so there is nothing to unbind here. This only logs.
     */
    @Override
    public void onUnavailable() {
        Log.e(TAG, "NetworkCallback: onUnavailable triggered.");
    }
}
