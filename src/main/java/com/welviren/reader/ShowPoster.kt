/*
 * Loads the poster on the IO dispatcher, then sets it on the view back in the caller's context.
 */
package com.welviren.reader

import android.widget.ImageView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun showPoster(image: ImageView, item: JSONObject) {
    // setImageBitmap runs after withContext returns, so the caller's dispatcher must be allowed to
    // touch the view.
    image.setImageBitmap(withContext(Dispatchers.IO) { posterBitmap(item) })
}
