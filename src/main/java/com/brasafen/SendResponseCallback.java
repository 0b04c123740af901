/*
 * Handles the MMSC's reply to the MMS POST made by SendNetworkCallback and releases the MMS
 * network through MMSModule.releaseNetwork. Transport failures release in onFailure. In
 * onResponse, a successful reply is judged by its decoded send-confirmation PDU, or by its HTTP
 * status when it has no body, and unsuccessful statuses are logged with their body text.
 */
package com.brasafen;

import android.util.Log;

import java.io.IOException;

class SendResponseCallback implements okhttp3.Callback {
    private static final String TAG = "MMSModule";

    private final SendNetworkCallback networkCallback;

    SendResponseCallback(SendNetworkCallback networkCallback) {
        this.networkCallback = networkCallback;
    }

    @Override
    public void onFailure(okhttp3.Call call, IOException e) {
        Log.e(TAG, "sendMMSMessage: Error occurred.", e);
        // On a transport failure, the network is released here because onResponse will not be called.
        networkCallback.mmsModule.releaseNetwork(networkCallback.cm, networkCallback.callbackHolder);
    }

    @Override
    public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
        // isSuccessful covers codes 200 to 299; when a body comes back, the status inside the
        // decoded PDU, not the HTTP code, decides the outcome.
        if (response.isSuccessful()) {
            byte[] responseBytes = null;
            if (response.body() != null) {
                try {
                    responseBytes = response.body().bytes();
                } catch (IOException e) {
                    // A body that breaks off still releases the network before the error goes on.
                    networkCallback.mmsModule.releaseNetwork(networkCallback.cm, networkCallback.callbackHolder);
                    // Rethrowing skips the release at the end of onResponse, so the network is
                    // released only once on this path.
                    throw e;
                }
            }
            if (responseBytes != null && responseBytes.length > 0) {
                String decodedResponse = networkCallback.mmsModule.decodeResponsePDU(responseBytes);
                if (!"OK".equals(decodedResponse)) {
                    Log.e(TAG, "sendMMSMessage: MMS failed with status: " + decodedResponse);
                } else {
                    Log.d(TAG, "MMS sent successfully.");
                }
            } else {
                int statusCode = response.code();
                // With no body, only 200 counts as sent; another 2xx code such as 204 is logged as
                // an error.
                if (statusCode != 200) {
                    Log.e(TAG, "sendMMSMessage: WSP error with status code: " + statusCode);
                } else {
                    Log.d(TAG, "MMS sent successfully.");
                }
            }
        } else {
            // HTTP error
            String errorMessage;
            try {
                errorMessage = response.body() != null ? response.body().string() : "Unknown error";
            } catch (IOException e) {
                Log.e(TAG, "sendMMSMessage: Error reading response body.", e);
                errorMessage = "Error reading error message.";
            }
            Log.e(TAG, "sendMMSMessage: Failed with status " + response.code() + " and message: " + errorMessage);
        }

        // Release the network binding
        networkCallback.mmsModule.releaseNetwork(networkCallback.cm, networkCallback.callbackHolder);
    }
}
