package com.brasafen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the exact alarms of SmsForegroundServiceModule2 and has SmsService2 send that one
 * stored message. After a reboot, which clears every alarm, it sets the stored ones again.
 */
public class SmsAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.d("SmsAlarmReceiver", "Boot completed: rescheduling stored messages");
            SmsForegroundServiceModule2.rescheduleAllMessages(context);
            return;
        }
        String id = intent.getStringExtra("id");
        Log.d("SmsAlarmReceiver", "Alarm fired for message ID: " + id);
        Intent serviceIntent = new Intent(context, SmsForegroundServiceModule2.SmsService2.class);
        serviceIntent.setAction("com.brasafen.START_FOREGROUND_2");
        serviceIntent.putExtra("id", id);
        context.startForegroundService(serviceIntent);
    }
}
