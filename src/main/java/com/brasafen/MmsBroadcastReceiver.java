/*
 * Catches WAP push broadcasts, which carry incoming MMS notifications, and hands their whole
 * extras bundle to MmsInterceptorService as a HANDLE_MMS foreground start, where the data extra is
 * passed on for parsing.
 */
package com.brasafen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.util.Log;

public class MmsBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION.equals(intent.getAction())) {
            Log.d("MmsBroadcastReceiver", "Forwarding MMS to MmsInterceptorService");
            Intent mmsIntent = new Intent(context, MmsInterceptorService.class);
            mmsIntent.setAction("com.brasafen.HANDLE_MMS");
            mmsIntent.putExtras(intent.getExtras());
            context.startForegroundService(mmsIntent);
        }
    }
}
