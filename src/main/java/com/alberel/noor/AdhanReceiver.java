/*
 * Turns an alarm broadcast into a high-importance notification on the "adhan" channel. The
 * notification is titled with the intent's "prayer" extra and keyed by its "slot" extra.
 */
package com.alberel.noor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** يستقبل تنبيه الأذان من {@link Scheduler} وينشر إشعارًا بصوت القناة. */
public class AdhanReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Creating the channel on each broadcast makes sure it exists before notify posts to it.
        nm.createNotificationChannel(new NotificationChannel(
                "adhan", "الأذان", NotificationManager.IMPORTANCE_HIGH));
        Notification n = new Notification.Builder(ctx, "adhan")
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(intent.getStringExtra("prayer"))
                .build();
        // Equal slot values replace each other's notification; a missing slot extra falls back to
        // id 0.
        nm.notify(intent.getIntExtra("slot", 0), n);
    }
}
