/*
 * Runs an action, reporting failures to the user and abandoning any active meeting or stream
 * afterward.
 */
package com.welviren.reader

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun Community.runTask(scope: CoroutineScope, action: suspend CoroutineScope.() -> Unit) {
    try {
        scope.action()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        message(if (error is IOException) error.message ?: "Connection failed." else "Could not connect. Try again.")
        if (meeting != "" || stream != "") {
            leave()
            home()
        }
    }
}
