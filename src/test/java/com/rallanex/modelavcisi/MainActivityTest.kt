package com.rallanex.modelavcisi

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

/** One test a job, each through the running MainActivity. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** The texts of the visible views below [v]. */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    /** Clicks the visible view whose text is [text]. */
    private fun click(a: MainActivity, text: String) = find(a.window.decorView, text)!!.performClick()

    private fun find(v: View, text: String): View? = when {
        v.visibility != View.VISIBLE -> null
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun startShowsEnabledSitesAndTheIntroductionOnce() {
        val a = start()
        val shown = texts(a.window.decorView)
        val enabled = a.store.enabledSites().map { it.name }
        assertEquals(enabled, Sites.ALL.map { it.name }.filter { it in shown })
        val intro = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(intro.isShowing)
        start()
        assertSame(intro, ShadowAlertDialog.getLatestAlertDialog())
    }
}
