/*
 * Downloads an item's poster from a fixed media address and decodes it into a Bitmap.
 */
package com.welviren.reader

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.net.URL

import org.json.JSONObject

/**
 * Blocks on network I/O; use closes the stream even when decoding throws.
 */
fun posterBitmap(item: JSONObject): Bitmap =
    URL(System.getProperty("reader.server", "https://reader-site.example") + "/media/" + item.getString("poster")).openStream().use {
        BitmapFactory.decodeStream(it)
    }
