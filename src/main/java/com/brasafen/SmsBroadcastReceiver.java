package com.brasafen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.util.Log;

/**
 * Forwards the system's incoming-SMS broadcast, with its "pdus" and "format" extras, to
 * MessageInterceptorService.
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction()) && intent.getExtras() != null) {
            Log.d("SmsBroadcastReceiver", "Forwarding SMS to MessageInterceptorService");
            Intent smsIntent = new Intent(context, MessageInterceptorService.class);
            smsIntent.setAction("com.brasafen.HANDLE_SMS");
            smsIntent.putExtras(intent.getExtras());
            context.startForegroundService(smsIntent);
        }
    }
}
