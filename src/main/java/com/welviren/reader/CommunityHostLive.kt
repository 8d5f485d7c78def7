/*
 * Creates a live session titled from the field, then passes its numeric id to call.
 */
package com.welviren.reader

import android.widget.EditText

suspend fun Community.hostLive(title: EditText) {
    val d = Api.request("/live/now", "title=" + Api.encode(title.text.toString()))
    // Throws unless the reply is exactly /live/ plus digits; /live/42 yields id 42.
    require(Regex("/live/[0-9]+").matches(d))
    call("", d.substringAfterLast('/'), true, "")
}
