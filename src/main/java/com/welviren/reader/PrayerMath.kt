/*
 * Computes the sun's declination and equation of time from a Julian day, then turns each dip angle
 * into an hour through the hour-angle formula around solar noon. Every time is refined in two
 * passes, each starting from the previous result. When the sun can't reach an angle, Fajr and Isha
 * fall back to a fraction of the night, and anything still unreachable becomes 0L.
 */
package com.welviren.reader

import java.util.Calendar
import java.util.TimeZone

import kotlin.jvm.JvmStatic
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.tan

// Prayer times for one day as UTC epoch millis: Fajr, Dhuhr, Asr, Maghrib, Isha.
// Sunrise and sunset use 0.833° for refraction; times are rounded to the nearest minute.
object PrayerMath {
    @JvmStatic fun day(y: Int, m: Int, d: Int, lat: Double, lng: Double, method: String, asrFactor: Int): LongArray {
        val (fa, ia) = when (method) {   // Fajr and Isha dip angles
            "mwl" -> 18.0 to 17.0
            "egypt" -> 19.5 to 17.5
            "makkah" -> 18.5 to 0.0   // Isha is Maghrib + 90 min, set after the iteration
            else -> 15.0 to 15.0
        }
        // Shifting by lng/360 of a day moves the date to local mean solar time at this longitude.
        val jd = julian(y, m, d) - lng / 360
        var fajr = 5.0; var dhuhr = 12.0; var maghrib = 18.0; var isha = 18.0; var sunrise = 6.0; var asr = 13.0
        repeat(2) {   // second pass refines each time using the first pass as its guess
            fajr = angle(lat, jd, fa, fajr, true)
            sunrise = angle(lat, jd, .833, sunrise, true)
            dhuhr = noon(jd, dhuhr)
            asr = asrHour(asrFactor, lat, jd, asr)
            val prev = maghrib
            maghrib = angle(lat, jd, .833, prev, false)
            isha = if (method == "makkah") prev else angle(lat, jd, ia, isha, false)
        }
        // Example: maghrib 18.2 h gives isha 19.7 h.
        if (method == "makkah") isha = maghrib + 1.5
        val night = 24 - (maghrib - sunrise)
        // Example: sunrise 6 h and maghrib 18 h give a 12 h night, and with fa 18 fajr = 6 − 18/60
        // × 12 = 2.4 h.
        if (fajr.isNaN()) fajr = sunrise - fa / 60 * night
        if (isha.isNaN()) isha = maghrib + (if (ia == 0.0) 18.0 else ia) / 60 * night
        val base = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear(); set(y, m - 1, d)
        }.timeInMillis
        // Example: h 12.25 at lng 15 gives 11.25 h, which is 675 minutes after UTC midnight;
        // floor(x + .5) rounds 675.4 down to 675.
        return doubleArrayOf(fajr, dhuhr, asr, maghrib, isha).map { h ->
            if (h.isNaN()) 0L   // the sun never reaches the angle
            else base + floor((h - lng / 15) * 60 + .5).toLong() * 60_000L
        }.toLongArray()
    }

    /**
     * D counts days from the J2000.0 epoch. g is the mean anomaly, q the mean longitude, L the
     * ecliptic longitude and e the obliquity, and the second value is q/15 minus the right
     * ascension in hours.
     */
    private fun sun(jd: Double): Pair<Double, Double> {   // declination, equation of time
        val D = jd - 2451545; val g = fix(357.529 + .98560028 * D, 360.0)
        val q = fix(280.459 + .98564736 * D, 360.0)
        val L = fix(q + 1.915 * sin(rad(g)) + .02 * sin(rad(2 * g)), 360.0)
        val e = 23.439 - 3.6e-7 * D
        val ra = deg(atan2(cos(rad(e)) * sin(rad(L)), cos(rad(L))))
        return deg(asin(sin(rad(e)) * sin(rad(L)))) to (q / 15 - fix(ra / 15, 24.0))
    }
    private fun dayAt(jd: Double, h: Double) = sun(jd + h / 24)
    private fun noon(jd: Double, g: Double) = fix(12 - dayAt(jd, g).second, 24.0)

    private fun angle(lat: Double, jd: Double, a: Double, g: Double, rising: Boolean): Double {
        val decl = dayAt(jd, g).first
        // a is a depression below the horizon, so sunrise uses .833 and asrHour passes a negated
        // altitude.
        val cos = (-sin(rad(a)) - sin(rad(decl)) * sin(rad(lat))) / (cos(rad(decl)) * cos(rad(lat)))
        if (cos.isNaN() || abs(cos) > 1) return Double.NaN   // the sun never gets there
        // Converts the hour angle to hours at 15° per hour.
        val off = deg(acos(cos)) / 15
        return noon(jd, g) + (if (rising) -off else off)
    }

    private fun asrHour(f: Int, lat: Double, jd: Double, g: Double): Double {
        val decl = dayAt(jd, g).first
        // The Asr altitude is where the shadow equals f object lengths plus the noon shadow
        // tan(|lat − decl|).
        return angle(lat, jd, -deg(atan(1 / (f + tan(rad(abs(lat - decl)))))), g, false)
    }

    private fun rad(d: Double) = d * Math.PI / 180
    private fun deg(r: Double) = r * 180 / Math.PI
    /**
     * Example: fix(−30, 360) = 330, so results stay in [0, n).
     */
    private fun fix(a: Double, n: Double) = ((a % n) + n) % n
    /**
     * Example: 2000-01-01 gives mm 13, yy 1999 and a 19, which yields 2451544.5.
     */
    private fun julian(y: Int, m: Int, d: Int): Double {
        val mm = if (m <= 2) m + 12 else m; val yy = if (m <= 2) y - 1 else y
        val a = floor(yy / 100.0); return floor(365.25 * (yy + 4716)) +
            floor(30.6001 * (mm + 1)) + d + (2 - a + floor(a / 4)) - 1524.5
    }
}
