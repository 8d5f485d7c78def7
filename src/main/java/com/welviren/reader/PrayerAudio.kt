/*
 * Runs as a foreground service driven by the extras type, name, voice, at and prayerAt, which
 * noteFill writes and onStartCommand reads back. Each start takes one path: a null intent or a
 * "stop" action ends the service, and "again" books a ten-minute snooze and ends. A hushed start
 * only posts a notice, while a loud start goes foreground, watches audio mode and focus, and plays
 * through one MediaPlayer, switching to fallback on failure. The player, focus request, mode
 * listener and timer are shared across these calls, and quietPlayer must run before any new player
 * is made. onDestroy undoes all of it and broadcasts DONE.
 */
package com.welviren.reader

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.IBinder

/**
 * Foreground service that posts the prayer or wake-up notification and plays the adhan or
 * the alarm tone. "Stop" (from the notification or the alarm screen) ends it.
 */
class PrayerAudio : Service() {
    private var player: android.media.MediaPlayer? = null
    private var focus: android.media.AudioFocusRequest? = null
    private var mode: AudioManager.OnModeChangedListener? = null
    private val timer = android.os.Handler(android.os.Looper.getMainLooper())

    override fun onStartCommand(arrived: Intent?, flags: Int, id: Int): Int {
        // Nothing can be played without extras, so a null intent ends the service just like an
        // explicit stop.
        if (arrived == null || arrived.action == "stop") { stopSelf(); return START_NOT_STICKY }
        val type = arrived.getStringExtra("type") ?: "prayer"
        val name = arrived.getStringExtra("name") ?: "fajr"
        val voice = arrived.getStringExtra("voice") ?: "adam"
        // A missing prayer time falls back to now.
        val now = System.currentTimeMillis()
        val due = arrived.getLongExtra("prayerAt", now)
        // Snooze: ring again in ten minutes, as a wake alarm or as a chime reminder.
        if (arrived.action == "again") {
            // Example: now = 1,000,000 ms gives then = 1,600,000 ms, while due is passed on
            // unchanged.
            val then = now + SNOOZE * MINUTE
            val wake = type == "wake"
            // A snoozed prayer returns as type "remind" with voice "chime", so its next start
            // takes the hushed path below and posts notice 81 instead of ringing; only a wake
            // snooze rings again.
            PhoneAlarms.once(this, "again", PhoneAlarms.Event(
                if (wake) "wake" else "remind", name, then, due, if (wake) "wake" else "chime"))
            android.widget.Toast.makeText(this,
                "We will remind you at ${PhoneAlarms.clock(this, then)}.",
                android.widget.Toast.LENGTH_LONG).show()
            stopSelf(); return START_NOT_STICKY
        }
        val manager = getSystemService(AudioManager::class.java)
        // During a call (except for wake alarms), or with a chime or silent voice, only
        // the notification is posted.
        val yielded = type != "wake" &&
            (manager.mode == AudioManager.MODE_IN_CALL
                || manager.mode == AudioManager.MODE_IN_COMMUNICATION)
        // Example: a prayer with voice "adam" during a phone call gives yielded = true and so hush
        // = true, while a wake alarm during the same call stays loud.
        val hush = yielded || voice == "chime" || voice == "silent"
        val note = note(type, name, arrived.getLongExtra("at", now), due, voice, hush)
        val bell = getSystemService(NotificationManager::class.java)
        // A start made through startForegroundService must reach startForeground soon or the
        // system stops the app, so this path goes foreground briefly; while ringing, the service
        // is already foreground and skips that step.
        if (hush) {
            // Unless something is already ringing, go foreground briefly, then leave the
            // notice posted on its own.
            if (!ringing) { start(note); stopForeground(STOP_FOREGROUND_REMOVE) }
            // Posted under its own ID, separate from the foreground ID 80, so the notice stays
            // after the foreground notice is removed.
            bell.notify(if (type == "remind") 81 else 82, note)
            // Stopping here while ringing would cut off the sound already playing.
            if (!ringing) stopSelf()
            return START_NOT_STICKY
        }
        // Clear a posted reminder notice before ringing.
        bell.cancel(81)
        start(note)

        // Set before playback so that a later hushed start on this instance leaves the foreground
        // notice and the service running.
        ringing = true
        // Releases any player left by an earlier loud start of this instance and clears its
        // pending timers, such as the three-minute cutoff or the focus retry.
        quietPlayer()
        val att = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        // Stop as soon as the audio mode leaves normal, e.g. for a call.
        if (android.os.Build.VERSION.SDK_INT >= 31 && mode == null) {
            // The listener needs API 31. Registering only while mode is null keeps repeated starts
            // from adding a second listener, and onDestroy removes it.
            mode = AudioManager.OnModeChangedListener { m ->
                if (m != AudioManager.MODE_NORMAL) stopSelf() }
            // mainExecutor runs the callback on the main thread, where stopSelf and onDestroy also
            // run.
            manager.addOnModeChangedListener(mainExecutor, mode!!)
        }
        // Stop on focus loss; if focus isn't granted, ask once more after 1.5 s. A request left by
        // an earlier loud start is given up first, so the new one doesn't take focus from it.
        focus?.let { manager.abandonAudioFocusRequest(it) }
        focus = android.media.AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(att)
            .setOnAudioFocusChangeListener {
                // Both permanent and transient loss end the ring, while a loss that allows ducking
                // is ignored and playback goes on.
                if (it == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    || it == AudioManager.AUDIOFOCUS_LOSS) stopSelf()
            }.build()
        // Playback goes ahead whether or not focus is granted, and the result of the single retry
        // is not checked.
        if (manager.requestAudioFocus(focus!!) !=
            AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            timer.postDelayed({ focus?.let { manager.requestAudioFocus(it) } }, 1500)

        val p: android.media.MediaPlayer
        try {
            p = android.media.MediaPlayer()
            player = p
            // Keep the sound alive through the whole clip in the dark.
            p.setWakeMode(this, android.os.PowerManager.PARTIAL_WAKE_LOCK)
            p.setAudioAttributes(att)
            // The wake call is the device's own alarm tone — never the adhan.
            if (voice == "wake") {
                // When no alarm tone is chosen this lookup yields null, so the system's default
                // alarm alert URI is used instead.
                val tone = android.media.RingtoneManager.getActualDefaultRingtoneUri(
                    this, android.media.RingtoneManager.TYPE_ALARM)
                    ?: android.provider.Settings.System.DEFAULT_ALARM_ALERT_URI
                p.setDataSource(this, tone)
                // Loop the tone, but stop after three minutes.
                p.isLooping = true
                // This cutoff sits on timer, so quietPlayer, which fallback also calls, cancels
                // it; the fallback clip then ends only at its own completion.
                timer.postDelayed({ stopSelf() }, 3 * MINUTE)
            } else {
                // Example: voice "adam" opens adhan-adam.mp3, while a voice with no matching asset
                // throws here and lands in the catch below.
                assets.openFd("adhan-$voice.mp3").use {
                    p.setDataSource(it.fileDescriptor, it.startOffset, it.length)
                }
            }
        } catch (_: Exception) {
            // Any failure in creating the player or setting its source, a missing asset included,
            // switches to the bundled clip.
            fallback(); return START_NOT_STICKY
        }
        // Any failure while preparing or playing falls back to the bundled simple adhan.
        return try {
            // prepareAsync keeps preparation off this thread, so playback starts only in the
            // prepared callback, and the end of the clip ends the service.
            p.setOnPreparedListener { it.start() }
            p.setOnCompletionListener { stopSelf() }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener; fallback then replaces this player.
            p.setOnErrorListener { _, _, _ -> fallback(); true }
            p.prepareAsync(); START_NOT_STICKY
        } catch (_: Exception) {
            fallback(); START_NOT_STICKY
        }
    }

    // Plays the bundled simple adhan when the chosen sound can't be played.
    private fun fallback() {
        // Releases the failed player before making a new one, and this also drops any pending wake
        // cutoff and focus retry.
        quietPlayer()
        val p: android.media.MediaPlayer
        try {
            p = android.media.MediaPlayer()
            player = p
            p.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM).build())
            assets.openFd("adhan-simple.mp3").use {
                p.setDataSource(it.fileDescriptor, it.startOffset, it.length)
            }
        } catch (_: Exception) { stopSelf(); return }
        try {
            p.setOnCompletionListener { stopSelf() }
            // Unlike the main path this prepares synchronously, and any failure stops the service
            // so it does not stay foreground without sound.
            p.prepare(); p.start()
        } catch (_: Exception) { stopSelf() }
    }

    /**
     * Builds the notice for both paths. Soft notices use the chime or silent channel and
     * auto-cancel, while loud ones use the ring channel with a full-screen intent and Stop and
     * snooze actions.
     */
    private fun note(type: String, name: String, at: Long, due: Long, voice: String,
                     soft: Boolean): android.app.Notification {
        val bell = getSystemService(NotificationManager::class.java)
        val chime = NotificationChannel("chime", "Prayer Chimes and Reminders",
            NotificationManager.IMPORTANCE_HIGH)
        chime.lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
        // Silent notices: no sound, no vibration.
        val silent = NotificationChannel("silent", "Silent Prayer Notices",
            NotificationManager.IMPORTANCE_DEFAULT)
        silent.setSound(null, null)
        silent.enableVibration(false)
        silent.lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
        // The ringing channel has no sound of its own; the service plays it.
        val ring = NotificationChannel("ring", "Adhan and Wake-Up Alarms",
            NotificationManager.IMPORTANCE_HIGH)
        ring.setSound(null, null)
        ring.lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
        // Creating a channel that already exists keeps the user's sound and importance settings,
        // so this runs on every notice just to make sure all three exist before posting.
        bell.createNotificationChannels(listOf(ring, chime, silent))
        bell.deleteNotificationChannel("adhan")
        val (title, body) =
            PhoneAlarms.words(this, type, name, due)
        // Example: voice "silent" picks "silent" even when soft is true, voice "chime" makes soft
        // true and picks "chime", and a loud prayer with voice "adam" gets "ring".
        val ch = when {
            voice == "silent" -> "silent"
            soft -> "chime"
            else -> "ring"
        }
        val b = android.app.Notification.Builder(this, ch)
            .setSmallIcon(R.drawable.ic_note).setColor(0xFF0B7A54.toInt())
            .setContentTitle(title).setContentText(body)
            .setShowWhen(true).setWhen(at)
            .setVisibility(android.app.Notification.VISIBILITY_PUBLIC)
            .setCategory(if (type == "remind") android.app.Notification.CATEGORY_REMINDER
                else android.app.Notification.CATEGORY_ALARM)
        // Soft notices clear themselves when tapped or after one hour (3,600,000 ms), and tapping
        // opens Site.
        return if (soft) b.setAutoCancel(true).setTimeoutAfter(3_600_000)
            .setContentIntent(android.app.PendingIntent.getActivity(this, 11,
                Intent(this, Site::class.java),
                android.app.PendingIntent.FLAG_IMMUTABLE
                    or android.app.PendingIntent.FLAG_UPDATE_CURRENT)).build()
        else {
            // Both the tap and the full-screen intent open Ring with the same extras this start
            // received, so that screen gets the type, name, times and voice.
            val show = android.app.PendingIntent.getActivity(this, 12,
                noteFill(type, name, at, due, voice, Intent(this, Ring::class.java))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT)
            // An ongoing notice can't be swiped away while it rings; Stop and snooze send the
            // actions "stop" and "again" back to onStartCommand.
            b.setOngoing(true)
            .setContentIntent(show).setFullScreenIntent(show, true)
            .addAction(android.app.Notification.Action.Builder(null, "Stop",
                noteAct(this, android.app.PendingIntent.FLAG_IMMUTABLE
                    or android.app.PendingIntent.FLAG_UPDATE_CURRENT, type, name, at, due,
                    voice, "stop", 9)).build())
            // Test alarms get no snooze.
            .apply {
                if (type != "test")
                    addAction(android.app.Notification.Action.Builder(null,
                        if (type == "wake") "Snooze 10 Minutes" else "Remind Me in 10 Minutes",
                        noteAct(this@PrayerAudio, android.app.PendingIntent.FLAG_IMMUTABLE
                            or android.app.PendingIntent.FLAG_UPDATE_CURRENT,
                            type, name, at, due, voice, "again", 10)).build())
            }.apply { if (android.os.Build.VERSION.SDK_INT >= 31)
                // On API 31+ this shows the notice at once instead of letting the system defer a
                // foreground service notice.
                setForegroundServiceBehavior(
                    android.app.Notification.FOREGROUND_SERVICE_IMMEDIATE) }
            .build()
        }
    }

    /**
     * Writes the same five extras that onStartCommand reads, so an intent built here restarts the
     * service with identical data.
     */
    private fun noteFill(type: String, name: String, at: Long, due: Long, voice: String,
                         i: Intent): Intent = i.putExtra("type", type).putExtra("name", name)
        .putExtra("at", at).putExtra("prayerAt", due).putExtra("voice", voice)

    /**
     * Wraps a service intent that carries act. FLAG_UPDATE_CURRENT makes an existing PendingIntent
     * with the same request code and intent take the newest extras, and the distinct codes 9 and
     * 10 keep Stop and snooze apart.
     */
    private fun noteAct(c: android.content.Context, flag: Int, type: String, name: String,
                        at: Long, due: Long, voice: String, act: String,
                        req: Int): android.app.PendingIntent =
        android.app.PendingIntent.getService(c, req,
            noteFill(type, name, at, due, voice, Intent(c, PrayerAudio::class.java).setAction(act)), flag)

    /**
     * The loud path and the brief foreground step of the hushed path both use ID 80. On API 29+
     * the service type is declared as media playback.
     */
    private fun start(note: android.app.Notification) {
        if (android.os.Build.VERSION.SDK_INT >= 29)
            startForeground(80, note, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        else startForeground(80, note)
    }

    private fun quietPlayer() {
        // Pending timers belong to the current player and go with it.
        timer.removeCallbacksAndMessages(null)
        player?.release()
        player = null
    }

    /**
     * Tears down in order (player, focus, ringing flag, mode listener) before announcing that the
     * ring is over.
     */
    override fun onDestroy() {
        val audio = getSystemService(AudioManager::class.java)
        quietPlayer()
        focus?.let { audio.abandonAudioFocusRequest(it) }
        focus = null
        ringing = false
        if (android.os.Build.VERSION.SDK_INT >= 31)
            mode?.let { audio.removeOnModeChangedListener(it) }
        mode = null
        // setPackage limits delivery to receivers inside this app.
        sendBroadcast(Intent(DONE).setPackage(packageName))   // This moment is over
        super.onDestroy()
    }
    override fun onBind(i: Intent?): IBinder? = null

    companion object {
        // True while the service is ringing out loud.
        @JvmField @Volatile var ringing = false
        // Sent within this package when the service ends.
        const val DONE = "com.welviren.reader.RING_DONE"
    }
}
