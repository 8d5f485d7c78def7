/*
 * Builds prayer alarms from saved settings and answers the settings page. `config` reads the saved
 * settings, moving older flat keys into one JSON entry the first time. `coming` turns those
 * settings into a sorted list of future events using PrayerMath. `schedule` cancels the three
 * repeating slots and sets one exact alarm clock per slot, each a broadcast to PrayerWake.
 * `handle` applies a request and then builds its answer with `status`, which calls `schedule`, so
 * every handled request also reschedules the alarms.
 */
package com.welviren.reader

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.format.DateFormat
import org.json.JSONObject
import java.util.Calendar
import java.util.Date

/**
 * Prayer alarms on the phone: from the saved prayer settings it schedules the
 * next prayer, reminder and wake-up alarms with setAlarmClock, and answers the
 * settings page's requests.
 */

const val MINUTE = 60000L
const val SNOOZE = 10

/**
 * Order matters: index i matches `row[i]` from `PrayerMath.day` and bit i of the old "selected"
 * mask, and index 0 is the only one that gets a wake-up event.
 */
val KEYS = listOf("fajr", "dhuhr", "asr", "maghrib", "isha")
/**
 * Voice names a prayer may use; `clean` and the test request also accept "chime" and "silent" even
 * though they are not in this set.
 */
val VOICES = setOf("fajr","makkah","makkah2","madinah","syria","adam","echo","simple")

fun title(k: String) = k.replaceFirstChar { it.uppercase() }

object PhoneAlarms {

    /**
     * Each slot gets its own request code, and `pending` also sets the slot as the action, so
     * cancelling with a null event matches the alarm `ring` set for that slot. An unknown slot
     * makes `getValue` throw.
     */
    private val CODE = mapOf("prayer" to 0, "remind" to 1, "wake" to 2, "again" to 3, "test" to 4)

    @JvmStatic
    fun store(c: Context): SharedPreferences = c.getSharedPreferences("prayer", Context.MODE_PRIVATE)

    // The saved prayer settings. Older saved data is moved into this form once.
    fun config(c: Context): JSONObject? {
        val p = store(c)
        // A stored value that fails to parse yields null, which callers treat as no settings, and
        // it is left in place here.
        p.getString("config", null)?.let { return try { JSONObject(it) } catch (_: Exception) { null } }

        val on = p.getBoolean("on", false)
        if (!on) return null
        // Upgrade path from the older bridge data.
        val oldVoice = p.getString("voice", "adam") ?: "adam"
        // Every selected prayer gets the same voice: "echo" stays "echo" and any other old value
        // becomes "adam".
        val special = if (oldVoice == "echo") "echo" else "adam"
        // Default 31 is binary 11111, meaning all five prayers. For example, 5 sets bits 0 and 2,
        // so only fajr and asr get the voice.
        val selected = p.getInt("selected", 31)
        val voices = JSONObject()
        KEYS.forEachIndexed { i, k ->
            if (selected and (1 shl i) != 0) voices.put(k, special)
        }
        val conf = JSONObject()
            .put("lat", p.getFloat("lat", 0f).toDouble())
            .put("lng", p.getFloat("lng", 0f).toDouble())
            .put("method", mapOf("MUSLIM_WORLD_LEAGUE" to "mwl",
                                 "UMM_AL_QURA" to "makkah", "EGYPTIAN" to "egypt")
                             [p.getString("method", "")] ?: "isna")
            .put("asr", if (p.getBoolean("hanafi", false)) 2 else 1)
            .put("voices", voices)
            .put("remind", 0)
            .put("wake", 0)
            .put("label", "")
        // Clearing removes the old keys, so later calls take the parsed-config branch above.
        p.edit().clear().putString("config", conf.toString()).apply() // one-time move
        return conf
    }

    // Validate and trim what the settings page sent before it is kept: place,
    // method and voices are checked against fixed lists, times keep their range.
    private fun clean(j: JSONObject): JSONObject? {
        // `optDouble` gives NaN when a value is missing or not a number, which is why NaN is
        // rejected before the range check.
        val lat = j.optDouble("lat"); val lng = j.optDouble("lng")
        if (lat.isNaN() || lng.isNaN() || lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
        val voices = JSONObject()
        val src = j.optJSONObject("voices")
        for (k in KEYS) {
            val v = (src?.optString(k) ?: "")
            // A prayer with a missing or unknown voice is left out of "voices", and `coming` then
            // makes no prayer or reminder event for it.
            if (v == "chime" || v == "silent" || v in VOICES) voices.put(k, v)
        }
        val method = j.optString("method"); val knownMethod = if (method in setOf("isna","mwl","makkah","egypt")) method else "isna"
        return JSONObject()
            .put("lat", lat).put("lng", lng)
            .put("label", j.optString("label").take(80))
            .put("zone", j.optString("zone").take(60))
            .put("method", knownMethod)
            .put("asr", if (j.optInt("asr") == 2) 2 else 1)
            .put("voices", voices)
            .put("remind", (j.optInt("remind").takeIf { it in setOf(5,10,15,20,30) } ?: 0))
            .put("wake", (j.optInt("wake").takeIf { it in setOf(15,30,45,60,90) } ?: 0))
    }

    /**
     * `at` is when the alarm rings, and `prayerAt` is the prayer time it refers to. The two are
     * equal for prayer and test events.
     */
    class Event(val type: String, val name: String, val at: Long, val prayerAt: Long, val voice: String)

    // Events from yesterday through the next two days, computed from the
    // device clock; only those still ahead are kept, soonest first.
    fun coming(j: JSONObject, now: Long = System.currentTimeMillis()): List<Event> {
        val out = ArrayList<Event>()
        val voices = j.optJSONObject("voices") ?: JSONObject()
        val remind = j.optInt("remind"); val wake = j.optInt("wake")
        val cal = Calendar.getInstance().apply { timeInMillis = now; add(Calendar.DATE, -1) }
        /**
         * Four passes cover yesterday, today, tomorrow and the day after.
         */
        for (day in 0 until 4) {
            val y = cal.get(Calendar.YEAR); val mo = cal.get(Calendar.MONTH) + 1; val d = cal.get(Calendar.DATE)
            val row = PrayerMath.day(y, mo, d, j.optDouble("lat"), j.optDouble("lng"),
                                     j.optString("method"), j.optInt("asr", 1))
            for ((i, k) in KEYS.withIndex()) {
                // A zero time means that prayer has no time that day, so it gets no events.
                if (row[i] == 0L) continue
                if (voices.has(k)) {
                    val voice = voices.optString(k)
                    out += Event("prayer", k, row[i], row[i], voice)
                    if (remind > 0) out += Event("remind", k, row[i] - remind * MINUTE, row[i], "chime")
                }
                // The wake-up depends only on fajr's index, so it is added even when fajr has no
                // voice.
                if (i == 0 && wake > 0) out += Event("wake", k, row[i] - wake * MINUTE, row[i], "wake")
            }
            cal.add(Calendar.DATE, 1)
        }
        /**
         * The one-second margin drops events that are due now. With now = 1000, an event at 1500
         * is dropped and one at 2001 is kept.
         */
        return out.filter { it.at > now + 1000 }.sortedBy { it.at }
    }

    private fun pending(c: Context, slot: String, e: Event?): PendingIntent {
        val it = Intent(c, PrayerWake::class.java).setAction(slot)
        // Extras are only attached when scheduling. With FLAG_UPDATE_CURRENT, a later call for the
        // same slot replaces the extras of the existing intent.
        if (e != null) it.putExtra("type", e.type).putExtra("name", e.name)
            .putExtra("at", e.at).putExtra("prayerAt", e.prayerAt).putExtra("voice", e.voice)
        return PendingIntent.getBroadcast(c, CODE.getValue(slot), it,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    // Exact alarms need permission on Android 12+; without it setAlarmClock
    // throws. Check before every ring.
    fun exact(c: Context) = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        c.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    /**
     * Returns true once the alarm clock is set and false only when the system refuses with
     * SecurityException.
     */
    private fun ring(c: Context, slot: String, e: Event): Boolean = try {
        // The status bar sign opens Alarms when tapped, not the service.
        val show = PendingIntent.getActivity(c, 77, Intent(c, Alarms::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        c.getSystemService(AlarmManager::class.java).setAlarmClock(
            AlarmManager.AlarmClockInfo(e.at, show), pending(c, slot, e))
        true
    } catch (_: SecurityException) { // the permission can be revoked at any moment
        false
    }

    // Cancel first so repeated calls never pile up, then aim every slot at
    // its nearest event.
    @JvmStatic
    fun schedule(c: Context): Event? {
        val am = c.getSystemService(AlarmManager::class.java)
        // Cancelling happens before the config and permission checks, so switched-off settings or
        // a lost permission leave no repeating alarm behind.
        for (s in listOf("prayer", "remind", "wake")) am.cancel(pending(c, s, null))
        val j = config(c) ?: return null
        if (!exact(c)) return null
        val all = coming(j)
        for (s in listOf("prayer", "remind", "wake")) {
            // Because `coming` is sorted, this picks the soonest event of each type, so at most
            // one alarm per slot is pending.
            val e = all.firstOrNull { it.type == s } ?: continue
            ring(c, s, e)
        }
        // The soonest event of any type is returned even if setting its alarm failed.
        return all.firstOrNull()
    }

    // Two one-offs, kept apart from the repeating alarms so neither can cancel
    // or replace them.
    fun once(c: Context, slot: String, e: Event): Boolean = exact(c) && ring(c, slot, e)

    fun cancelOnce(c: Context) {
        val am = c.getSystemService(AlarmManager::class.java)
        // These slots are never touched by `schedule`, and `schedule`'s slots are never touched
        // here.
        for (s in listOf("again", "test")) am.cancel(pending(c, s, null))
    }

    private fun allowed(c: Context) =
        c.getSystemService(NotificationManager::class.java).areNotificationsEnabled()

    /**
     * Before Android 14, full-screen alerts are reported as allowed without asking.
     */
    private fun fullScreen(c: Context) = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
        c.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()

    private fun status(c: Context): JSONObject {
        val audio = c.getSystemService(AudioManager::class.java)
        // Asking for status reschedules first, so the reported next event reflects the current
        // config and permissions.
        val next = schedule(c)
        val j = JSONObject()
            .put("ok", true)
            .put("notify", allowed(c))
            .put("exact", exact(c))
            .put("screen", fullScreen(c))
            .put("volume", audio.getStreamVolume(AudioManager.STREAM_ALARM) > 0)
            .put("ringing", PrayerAudio.ringing)
        config(c)?.let { j.put("config", it) }
        if (next != null) j.put("next", JSONObject().put("type", next.type)
            .put("name", next.name).put("at", next.at).put("prayerAt", next.prayerAt))
        return j
    }

    // Handles a request from the settings page and answers with the current
    // status.
    @JvmStatic
    fun handle(a: Activity, message: String): String {
        try {
            // An empty message matches no action, so it just returns the status.
            val req = if (message.isEmpty()) JSONObject() else JSONObject(message)
            when (req.optString("do")) {
                // A null answer from clean clears everything.
                "set" -> {
                    val j = req.optJSONObject("config")?.let { clean(it) }
                    // The saved settings are wiped before the cleaned ones are written, so
                    // rejected input removes the old settings.
                    val edit = store(a).edit().clear()
                    if (j != null) edit.putString("config", j.toString())
                    edit.apply()
                    // With no voices and no wake-up, drop any pending one-off alarms.
                    if (j == null || (j.getJSONObject("voices").length() == 0 && j.getInt("wake") == 0))
                        cancelOnce(a)
                }
                "ask" -> ask(a)
                "test" -> {
                    val v = req.optString("voice")
                    val voice = if (v in VOICES || v == "chime" || v == "silent" || v == "wake") v else "adam"
                    // Defaults to 60 and is clamped: 2 becomes 5, and 1000 becomes 300.
                    val seconds = req.optInt("seconds", 60).coerceIn(5, 300)
                    val at = System.currentTimeMillis() + seconds * 1000L
                    // The result of `once` is ignored; whether the alarm was set shows in the
                    // returned status through "exact".
                    once(a, "test", Event("test", "fajr", at, at, voice))
                }
                "stop" -> { cancelOnce(a); a.stopService(Intent(a, PrayerAudio::class.java)) }
                "settings" -> open(a, req.optString("which"))
            }
            // Any exception, including from bad JSON or from `status`, produces `{"ok":false}`
            // instead.
            return status(a).toString()
        } catch (_: Exception) {
            return JSONObject().put("ok", false).toString()
        }
    }

    private fun ask(a: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            a.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
            // After two refusals Android stops showing the dialog, so send the
            // person to the app's settings page instead of failing quietly.
            val p = a.getSharedPreferences("tvm-asked", Context.MODE_PRIVATE)
            // The refusal count lives in its own preferences file, so the clear in "set" does not
            // reset it.
            val n = p.getInt("notify", 0)
            if (n >= 2) { open(a, "notify"); return }
            p.edit().putInt("notify", n + 1).apply()
            a.requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 4)
        } else if (!allowed(a)) {
            open(a, "notify")
        } else if (!exact(a)) {
            open(a, "exact")
        }
    }

    /**
     * Unsupported targets, or Android versions without the specific screen, fall back to the app's
     * details page. If both launches fail, nothing happens.
     */
    private fun open(a: Activity, which: String) {
        val pkg = Uri.parse("package:" + a.packageName)
        val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg)
        val target = when {
            which == "notify" -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, a.packageName)
            which == "exact" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, pkg)
            which == "screen" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ->
                Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pkg)
            which == "volume" -> Intent(Settings.ACTION_SOUND_SETTINGS)
            else -> fallback
        }
        try { a.startActivity(target) } catch (_: Exception) { try { a.startActivity(fallback) } catch (_: Exception) {} }
    }

    fun place(c: Context): String? {
        val j = config(c) ?: return null
        // Returns the label with its first letter capitalised, or null when there is no config or
        // the label is empty.
        return j.optString("label").takeIf { it.isNotEmpty() }?.let { title(it) }
    }

    /**
     * Formats in the device's 12- or 24-hour style.
     */
    fun clock(c: Context, at: Long) =
        DateFormat.getTimeFormat(c).format(Date(at))

    // Title and body for an alarm's notification. The minutes are computed at
    // ring time so the wording is never stale.
    fun words(c: Context, type: String, name: String, prayerAt: Long): Pair<String, String> {
        val n = title(name); val t = clock(c, prayerAt)
        // Adding 30 seconds rounds to the nearest minute: 9 min 40 s ahead gives (580000 + 30000)
        // / 60000 = 10. A prayer already passed gives m ≤ 0, which selects the "began" wording.
        val m = ((prayerAt - System.currentTimeMillis() + 30_000) / MINUTE).toInt()
        return when (type) {
            "test"  -> Pair("Alarm Test", "Your prayer alarms work on this phone.")
            "wake"  -> Pair("Wake Up for Fajr", if (m > 0) "Fajr is at $t." else "Fajr began at $t.")
            "remind" -> if (m > 0) Pair("$n Is in $m Minutes", "$n is at $t.")
                        else Pair("Reminder: $n", "$n began at $t.")
            else    -> Pair("Time for $n", "$n begins at $t.")
        }
    }
}
