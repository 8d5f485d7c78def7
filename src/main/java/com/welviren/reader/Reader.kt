/*
 * The offline Quran: lists the 114 surahs from the bundled quran_en.json asset (the npm package
 * quran-json, copied in at build time) and shows a chosen surah's verses, Arabic text with the
 * English translation; back returns to the list. It also leads into Community, either to its
 * home or straight to a meeting (the "meet" extra).
 */
package com.welviren.reader

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

class Reader : Activity() {
    private lateinit var chapters: JSONArray
    private var open: JSONObject? = null

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        chapters = JSONArray(assets.open("quran_en.json").bufferedReader().use { it.readText() })
        list()
    }

    private fun page(): LinearLayout {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        setContentView(ScrollView(this).apply { fitsSystemWindows = true; addView(box) })
        return box
    }

    private fun text(box: LinearLayout, t: String, size: Float = 16f) =
        box.addView(TextView(this).apply { text = t; textSize = size; setPadding(0, 8, 0, 8) })

    private fun button(box: LinearLayout, t: String, action: () -> Unit) =
        box.addView(Button(this).apply { text = t; isAllCaps = false; setOnClickListener { action() } })

    private fun list() {
        open = null
        val box = page()
        text(box, "The Holy Quran", 24f)
        button(box, "Community") { startActivity(Intent(this, Community::class.java)) }
        button(box, "Join or start a meeting") {
            startActivity(Intent(this, Community::class.java).putExtra("meet", true))
        }
        for (i in 0 until chapters.length()) {
            val c = chapters.getJSONObject(i)
            button(box, "${c.getInt("id")}. ${c.getString("transliteration")} · ${c.getString("name")} · ${c.getString("translation")}") {
                surah(c)
            }
        }
    }

    private fun surah(c: JSONObject) {
        open = c
        val box = page()
        button(box, "Back") { list() }
        text(box, "${c.getString("transliteration")} · ${c.getString("name")}", 24f)
        val verses = c.getJSONArray("verses")
        for (i in 0 until verses.length()) {
            val v = verses.getJSONObject(i)
            text(box, "${v.getInt("id")}. ${v.getString("text")}", 22f)
            text(box, v.getString("translation"))
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (open != null) list() else super.onBackPressed()
    }
}
