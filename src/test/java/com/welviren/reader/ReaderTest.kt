/*
 * One Robolectric test walking the Reader screen: the surah list, one surah's verses, back to the
 * list, and the meeting button's hand-off to Community.
 */
package com.welviren.reader

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    @Test fun listsSurahsShowsVersesAndLeadsToCommunity() {
        val a = Robolectric.buildActivity(Reader::class.java).setup().get()
        // Surah buttons read "<number>. …", so the pattern picks out exactly those.
        val surahs = texts(a).filter { it.matches(Regex("\\d+\\. .*")) }
        assertEquals(114, surahs.size)
        assertTrue(surahs.last().startsWith("114. An-Nas"))
        press(a, surahs[0])
        val verses = texts(a)
        assertEquals(7, verses.count { it.matches(Regex("\\d\\. .*")) })
        assertTrue(verses.any { it.startsWith("In the name of Allah") })
        // Back while a surah is open rebuilds the list instead of closing the activity.
        a.onBackPressed()
        assertEquals(114, texts(a).count { it.matches(Regex("\\d+\\. .*")) })
        press(a, "Join or start a meeting")
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Community::class.java.name, next.component!!.className)
        // The meeting button starts Community with meet set to true.
        assertTrue(next.getBooleanExtra("meet", false))
    }
}
