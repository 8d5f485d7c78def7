/*
 * Shows the phone's upcoming adhan alarms and gives buttons to change them, stop a playing sound
 * or turn every alarm off. Each resume rebuilds the whole screen in code: it reads the saved
 * config through PhoneAlarms, reschedules, then lists up to eight coming alarms under date
 * headings. Every button action either leaves for Site or ends by calling draw again, so the
 * screen always reflects the state after the action. The px, below and press helpers convert dp to
 * pixels and build the shared layout params and buttons.
 */
package com.welviren.reader

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.DateFormat
import java.util.Date
import kotlin.math.roundToInt
import org.json.JSONObject

private const val DEEP = 0xFF0D3A2C.toInt()
private const val MINT = 0xFFCFE5DC.toInt()

// Lists the coming alarms and lets the owner change, stop or turn them all off.
class Alarms : Activity() {

    override fun onResume() {
        super.onResume()
        // Rebuilding on every resume picks up alarm changes made in other screens when the owner
        // comes back.
        draw()
    }

    private fun draw() {
        // White system bars with dark icons.
        window.statusBarColor = Color.WHITE
        window.navigationBarColor = Color.WHITE
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        val content =
            LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(px(22), px(28), px(22), px(28)) }
        val config = PhoneAlarms.config(this)
        PhoneAlarms.schedule(this)   // bring the plan up to date first
        // A null config gives an empty list, which shows the "No alarms are on" message instead of
        // the schedule.
        val upcoming = config?.let { PhoneAlarms.coming(it) } ?: emptyList()

        say(content, "Adhan Alarms", 28f, 0xFF0F1B2D.toInt(), bold = true, topGap = 0)
        if (upcoming.isEmpty()) {
            say(content, "No alarms are on. Choose your masjid or location on Prayer Times, then turn on the prayers you want to hear.", 17f, 0xFF475569.toInt(), topGap = 10)
        } else {
            // Without exact alarms nothing sounds; tell the owner where to allow them.
            if (!PhoneAlarms.exact(this)) {
                say(
                    content,
                    "This phone is blocking alarms. Allow Alarms and Reminders for this app.",
                    17f, 0xFF9A3412.toInt(), bold = true, topGap = 10,
                )
            }
            PhoneAlarms.place(this)
                ?.let { say(content, it, 16f, 0xFF475569.toInt(), topGap = 6) }
            val dayFormat = DateFormat.getDateInstance(DateFormat.FULL)
            // Starts empty so the first alarm always gets a date heading.
            var lastDay = ""
            // Only the first eight alarms are listed, and a heading is added only when the date
            // differs from the previous row. For example, alarms on Monday, Monday and Tuesday
            // give two headings.
            for (alarm in upcoming.take(8)) {
                val day = dayFormat.format(Date(alarm.at))
                if (day != lastDay) {
                    say(content, day, 15f, 0xFF475569.toInt(), bold = true, topGap = 20)
                    lastDay = day
                }
                // A "wake" alarm ignores its name, "remind" adds " Reminder" after the titled
                // name, and any other type shows just the titled name.
                val name =
                    when (alarm.type) {
                        "wake" -> "Wake-Up"
                        "remind" -> "${title(alarm.name)} Reminder"
                        else -> title(alarm.name)
                    }
                content.addView(
                    LinearLayout(this).apply {
                        // Zero width with weight 1 lets the name take all space left over, pushing
                        // the time to the right edge.
                        addView(TextView(context).apply { text = name; textSize = 18f; setTextColor(0xFF0F1B2D.toInt()) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                        addView(TextView(context).apply { text = PhoneAlarms.clock(context, alarm.at); textSize = 18f; setTextColor(0xFF0F1B2D.toInt()); typeface = Typeface.DEFAULT_BOLD })
                    },
                    below(px(10)),
                )
            }
        }

        content.addView(press("Change Alarms", 0xFF0B7A54.toInt(), Color.WHITE) {
            // CLEAR_TOP with SINGLE_TOP brings back an existing Site instance, closing the
            // activities above it, rather than stacking a new one.
            startActivity(Intent(this,
                Site::class.java).putExtra("open", "/apps/prayer-times#adhan").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        }, below(px(28)))
        // Shown only if PrayerAudio.ringing is true at the moment of drawing.
        if (PrayerAudio.ringing) {
            content.addView(press("Stop the Sound", 0xFFE8F3EE.toInt(), 0xFF0F1B2D.toInt()) {
                stopService(Intent(this, PrayerAudio::class.java))
                // The 300 ms delay gives the service time to stop before the screen is rebuilt and
                // ringing is read again.
                content.postDelayed({ draw() }, 300)
            }, below(px(12)))
        }
        if (upcoming.isNotEmpty()) {
            content.addView(press("Turn Off All Alarms", 0xFFE8F3EE.toInt(), 0xFF0F1B2D.toInt()) {
                AlertDialog.Builder(this)
                    .setTitle("Turn Off All Alarms?")
                    .setMessage("No adhan, reminder or wake-up will sound on this phone until you turn one on again.")
                    .setNegativeButton("Keep Them On", null)
                    .setPositiveButton("Turn Off") { _, _ ->
                        // Clearing the voices and the wake-up turns every alarm off.
                        if (config != null) PhoneAlarms.store(this).edit()
                            .putString("config", config.put("voices", JSONObject()).put("wake", 0).toString())
                            .apply()
                        // config.put changes the object read at draw time and returns it, so the
                        // saved string is the old config with empty voices and wake set to 0. When
                        // config is null, nothing is saved and only the cancel and stop steps run.
                        PhoneAlarms.cancelOnce(this)
                        stopService(Intent(this, PrayerAudio::class.java))
                        draw()
                    }
                    .show()
            }, below(px(12)))
        }
        // Replacing the content view each time means repeated draws never stack old views.
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.WHITE)
            // Stretches short content to the full screen height so the white background fills it.
            isFillViewport = true
            // Keep the content clear of the system bars.
            fitsSystemWindows = true
            addView(content)
        })
    }

    // Adds one text line with a top margin of topGap dp.
    private fun say(content: LinearLayout, text: String, size: Float, color: Int, bold: Boolean = false, topGap: Int) {
        content.addView(TextView(this).apply {
            this.text = text; textSize = size; setTextColor(color)
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }, below(px(topGap)))
    }
}

// Rounded button with a ripple while touched.
private fun Context.press(text: String, fill: Int, ink: Int, onPress: () -> Unit): View = Button(this,
    null, 0).apply {
    this.text = text
    textSize = 17f
    isAllCaps = false
    setTextColor(ink)
    typeface = Typeface.DEFAULT_BOLD
    gravity = Gravity.CENTER
    minHeight = px(56)
    setPadding(px(20), px(12), px(20), px(12))
    isClickable = true
    isFocusable = true
    // No elevation animation on press.
    stateListAnimator = null
    // With no mask layer, the grey ripple is clipped to the rounded fill.
    background = RippleDrawable(
        ColorStateList.valueOf(0x33888888),
        GradientDrawable().apply { setColor(fill); cornerRadius = px(16).toFloat() },
        null,
    )
    setOnClickListener { onPress() }
}

/**
 * The top margin is in pixels, so callers pass values through px.
 */
private fun below(top: Int) = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = top }
/**
 * For example, 22 dp at density 2.75 is 60.5, which roundToInt turns into 61 pixels.
 */
private fun Context.px(value: Int) = (value * resources.displayMetrics.density).roundToInt()
