/*
 * Starts PrayerAudio with the alarm's own extras only when the alarm is on time, then always
 * reschedules through PhoneAlarms.
 */
package com.welviren.reader

import android.content.Context
import android.content.Intent

/**
 * Alarm receiver: starts [PrayerAudio] when the alarm arrives on time (from five seconds
 * early to three minutes late), then schedules the coming alarms again.
 */
class PrayerWake : android.content.BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val at = intent.getLongExtra("at", 0)
        if (at > 0) {
            val late = System.currentTimeMillis() - at
            // Example: at 10:00:00 received at 10:03:30 gives late = 210,000 ms, so nothing plays;
            // a missing at (0) also plays nothing.
            if (late in -5_000..180_000) {
                // A refused foreground start must not stop the rescheduling below.
                try {
                    ctx.startForegroundService(
                        Intent(ctx, PrayerAudio::class.java).putExtras(intent))
                } catch (_: IllegalStateException) {}
            }
        }
        PhoneAlarms.schedule(ctx)
    }
}
