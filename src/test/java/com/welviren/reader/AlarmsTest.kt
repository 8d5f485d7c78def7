/*
 * Robolectric tests of the alarm path, from JSON requests to what rings. PhoneAlarms.handle takes
 * requests in the shape the settings page sends, schedules AlarmManager alarms and answers in
 * JSON; the Alarms screen lists and turns them off; PrayerMath gives a day's times; a fired alarm
 * runs through PrayerWake, PrayerAudio and Ring. Pending alarms are read back from the shadow
 * AlarmManager and keyed by the action of the broadcast each would send, so tests check slots such
 * as prayer, remind, wake, test and again. The saved config and the scheduled alarms carry over
 * between steps within a test.
 */
package com.welviren.reader

import android.app.AlarmManager
import android.content.Intent
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class AlarmsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Settings fixture: "nobody" is a voice the handler drops, so asr gets no alarm, and
     * "remind":10 matches the 10 * MINUTE gap between the reminder and its prayer asserted below.
     */
    private val makkah = """{"lat":21.4225,"lng":39.8262,"label":"makkah","method":"makkah",
        "voices":{"fajr":"adam","dhuhr":"simple","asr":"nobody"},"remind":10,"wake":30}"""

    /** Pending alarms by slot, read from the broadcasts they would send to PrayerWake. */
    private fun alarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .associate { shadowOf(it.operation).savedIntent.action to it }

    /**
     * Before each test the shadow AlarmManager reports that exact alarms may be scheduled.
     */
    @Before fun exactAllowed() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

    @Test fun settingsPageSetsAlarmClocksAndTheScreenTurnsThemOff() {
        val a = Robolectric.buildActivity(Alarms::class.java).setup().get()
        // The reply holds ok, the config as kept after cleaning, and next, the earliest alarm.
        val answer = JSONObject(PhoneAlarms.handle(a, """{"do":"set","config":$makkah}"""))
        assertTrue(answer.getBoolean("ok"))
        // An unknown voice is dropped, so asr gets no alarm.
        assertEquals(setOf("fajr", "dhuhr"), answer.getJSONObject("config").getJSONObject("voices").keys().asSequence().toSet())
        // Keying by action means two alarms with the same action would collapse into one entry, so
        // three keys show exactly one pending alarm in each of the slots prayer, remind and wake.
        val set = alarms()
        assertEquals(setOf("prayer", "remind", "wake"), set.keys)
        for ((slot, alarm) in set) {
            // A non-null alarmClockInfo shows each was set as an alarm clock rather than as a
            // plain alarm.
            assertNotNull(alarm.alarmClockInfo)
            val wake = shadowOf(alarm.operation).savedIntent
            assertEquals(PrayerWake::class.java.name, wake.component!!.className)
            // The broadcast carries its own trigger time as "at"; PrayerWake later compares it
            // with the clock to skip late alarms.
            assertEquals(alarm.triggerAtTime, wake.getLongExtra("at", 0))
            // Only the reminder fires ahead of its prayer: prayerAt minus the trigger time is the
            // remind lead, 10 * MINUTE for "remind":10.
            if (slot == "remind") assertEquals(10 * MINUTE, wake.getLongExtra("prayerAt", 0) - alarm.triggerAtTime)
        }
        assertEquals(answer.getJSONObject("next").getLong("at"), set.values.minOf { it.triggerAtTime })

        // A second Alarms screen builds its list from the stored config, so this shows that the
        // settings outlived the handle call.
        val screen = Robolectric.buildActivity(Alarms::class.java).setup().get()
        assertTrue(texts(screen).containsAll(listOf("Makkah", "Fajr", "Fajr Reminder", "Wake-Up", "Dhuhr")))
        press(screen, "Turn Off All Alarms")
        // press picks the last matching view, and dialog views come after the activity's, so this
        // hits the confirm button in the dialog rather than anything on the screen below it.
        press(screen, "Turn Off")
        // Runs the main looper briefly so work posted by the confirm runs before the checks.
        settle(100)
        assertTrue(alarms().isEmpty())
        assertTrue(texts(screen).any { it.startsWith("No alarms are on.") })
    }

    @Test fun rejectedSettingsClearAndBadRequestsFail() {
        val a = Robolectric.buildActivity(Alarms::class.java).setup().get()
        PhoneAlarms.handle(a, """{"do":"set","config":$makkah}""")
        // lat 200 is rejected: the answer has no config and the alarms set by the first call are
        // cleared too, not kept.
        val answer = JSONObject(PhoneAlarms.handle(a, """{"do":"set","config":{"lat":200,"lng":0}}"""))
        assertFalse(answer.has("config"))
        assertTrue(alarms().isEmpty())
        // Unparsable input gets exactly {"ok":false}.
        assertEquals("""{"ok":false}""", PhoneAlarms.handle(a, "{not json"))
    }

    @Test fun testAlarmIsClampedAndStopCancelsIt() {
        val a = Robolectric.buildActivity(Alarms::class.java).setup().get()
        val before = System.currentTimeMillis()
        PhoneAlarms.handle(a, """{"do":"test","seconds":2,"voice":"makkah"}""")
        val test = alarms()["test"]!!
        // A request for 2 seconds is scheduled 5 to 6 seconds out, so the handler raises short
        // test delays; the asked voice rides along in the broadcast.
        assertTrue(test.triggerAtTime - before in 5000..6000)
        assertEquals("makkah", shadowOf(test.operation).savedIntent.getStringExtra("voice"))
        PhoneAlarms.handle(a, """{"do":"stop"}""")
        assertNull(alarms()["test"])
    }

    @Test fun prayerTimesForMakkahAtMidsummer() {
        // The row holds epoch milliseconds in the order of KEYS; index 3 is Maghrib, as the check
        // at the end shows.
        val row = PrayerMath.day(2024, 6, 21, 21.4225, 39.8262, "makkah", 1)
        // Formatted in Riyadh time because the known times are Makkah's local clock.
        val f = java.text.SimpleDateFormat("HH:mm").apply { timeZone = TimeZone.getTimeZone("Asia/Riyadh") }
        val known = listOf("04:11", "12:22", "15:40", "19:06", "20:36")
        for (i in 0 until 5) {
            val (h, m) = known[i].split(":").map { it.toInt() }
            val (gh, gm) = f.format(row[i]).split(":").map { it.toInt() }
            // Compared in minutes of the day with 3 minutes of slack: 04:11 is 251 and must come
            // out between 248 and 254.
            assertTrue("${KEYS[i]} ${f.format(row[i])}", Math.abs(gh * 60 + gm - h * 60 - m) <= 3)
        }
        // Under the makkah method Isha follows Maghrib by exactly 90 minutes: 19:06 plus 90 is
        // 20:36, the fifth known time.
        assertEquals(90 * MINUTE, row[4] - row[3])
        // Where the sun never sets, there is no Maghrib.
        assertEquals(0L, PrayerMath.day(2024, 6, 21, 80.0, 0.0, "isna", 1)[3])
    }

    @Test fun alarmOnTimeRingsAndRingScreenStopsIt() {
        // commit writes synchronously, so the config is in place when PrayerWake reads it.
        PhoneAlarms.store(app).edit().putString("config", JSONObject(makkah).toString()).commit()
        val now = System.currentTimeMillis()
        val wake = Intent(app, PrayerWake::class.java).setAction("prayer").putExtra("type", "prayer")
            .putExtra("name", "dhuhr").putExtra("at", now).putExtra("prayerAt", now).putExtra("voice", "adam")
        // The same broadcast stamped four minutes in the past starts no service: a stale alarm is
        // dropped instead of ringing.
        PrayerWake().onReceive(app, Intent(wake).putExtra("at", now - 4 * MINUTE))
        assertNull(shadowOf(app).nextStartedService)
        PrayerWake().onReceive(app, wake)
        val start = shadowOf(app).nextStartedService
        assertEquals(PrayerAudio::class.java.name, start.component!!.className)
        // Handling an on-time prayer alarm leaves a prayer slot scheduled again.
        assertTrue(alarms().containsKey("prayer"))

        // startCommand(0, 1) runs onStartCommand with start id 1; the service goes to the
        // foreground with a notice and marks itself ringing.
        val service = Robolectric.buildService(PrayerAudio::class.java, start).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(PrayerAudio.ringing)
        val audio = shadowOf(app.getSystemService(android.media.AudioManager::class.java))
        val first = audio.lastAudioFocusRequest.audioFocusRequest
        service.onStartCommand(start, 0, 2)
        // A second start while ringing gives up the first ring's audio focus request before taking
        // a new one.
        assertEquals(first, audio.lastAbandonedAudioFocusRequest)

        // Ring gets the same extras as the service's start, as the notice's intent would pass
        // them; for a prayer the snooze reads as a reminder.
        val ring = Robolectric.buildActivity(Ring::class.java, Intent(app, Ring::class.java).putExtras(start)).setup().get()
        assertTrue(texts(ring).contains("Remind Me in 10 Minutes"))
        press(ring, "Stop")
        assertTrue(ring.isFinishing)
        // Stop sends "stop" to PrayerAudio with Ring's extras and finishes the screen.
        val stop = shadowOf(app).nextStartedService
        assertEquals("stop", stop.action)
        service.onStartCommand(stop, 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)

        // Even after stopping, "again" schedules the snooze in slot again; the 9 to 10 minute
        // window leaves room for time passed since scheduling.
        val again = service.onStartCommand(Intent(start).setAction("again"), 0, 3)
        val snooze = alarms()["again"]!!
        assertTrue(snooze.triggerAtTime - System.currentTimeMillis() in 9 * MINUTE..10 * MINUTE)
        assertEquals(android.app.Service.START_NOT_STICKY, again)
    }
}
