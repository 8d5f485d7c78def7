/*
 * Creates a meeting titled from the field, takes its code from the reply path, and passes it to
 * call with a freshly encoded key.
 */
package com.welviren.reader

import android.widget.EditText

import java.security.SecureRandom

suspend fun Community.meet(title: EditText) {
    val d = Api.request("/meet", "title=" + Api.encode(title.text.toString()))
    // Throws unless the reply is /meet/ followed by lowercase letters, digits or hyphens.
    require(Regex("/meet/[a-z0-9-]+").matches(d))
    val code = d.substringAfterLast('/')
    // Random 32-byte key for the new meeting
    val key = encodeMeeting(ByteArray(32).also { SecureRandom().nextBytes(it) })
    call(code, "", false, "", key, true)
}
