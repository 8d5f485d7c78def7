/*
 * The ringing screen that PrayerAudio's notice opens, by tap or as its full-screen intent, with the
 * extras type, name, at, prayerAt and voice. It says which alarm rings and offers the notice's
 * own two actions: Stop, and (except for test alarms) the ten-minute snooze, both sent to
 * PrayerAudio with the same extras; either one closes the screen, as does PrayerAudio's DONE.
 */
package com.welviren.reader

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class Ring : Activity() {
    private val done = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) = finish()
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val type = intent.getStringExtra("type") ?: "prayer"
        val name = intent.getStringExtra("name") ?: "fajr"
        val now = System.currentTimeMillis()
        val (title, body) = PhoneAlarms.words(this, type, name, intent.getLongExtra("prayerAt", now))
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(48, 96, 48, 96)
        }
        content.addView(TextView(this).apply { text = title; textSize = 30f; gravity = Gravity.CENTER })
        content.addView(TextView(this).apply { text = body; textSize = 18f; gravity = Gravity.CENTER })
        content.addView(TextView(this).apply {
            text = PhoneAlarms.clock(this@Ring, intent.getLongExtra("at", now)); textSize = 22f; gravity = Gravity.CENTER
        })
        content.addView(Button(this).apply { text = "Stop"; setOnClickListener { send("stop") } })
        if (type != "test") content.addView(Button(this).apply {
            text = if (type == "wake") "Snooze 10 Minutes" else "Remind Me in 10 Minutes"
            setOnClickListener { send("again") }
        })
        setContentView(content)
        registerReceiver(done, IntentFilter(PrayerAudio.DONE), RECEIVER_NOT_EXPORTED)
    }

    override fun onDestroy() {
        unregisterReceiver(done)
        super.onDestroy()
    }

    private fun send(action: String) {
        startService(Intent(this, PrayerAudio::class.java).setAction(action).putExtras(intent))
        finish()
    }
}
