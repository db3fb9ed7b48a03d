/*
 * Checks, through JUnit assertions under Robolectric, the rules behind Translate, Sites and Store:
 * turning Turkish queries into English, ranking suggestions, building each site's search URL,
 * matching page URLs to sites, and the enabled-site and history lists Store keeps. Store needs an
 * Android context, which RuntimeEnvironment supplies.
 */
package com.rallanex.modelavcisi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that search, suggestions, browsing and history rest on. */
@RunWith(RobolectricTestRunner::class)
class SearchRulesTest {
    /**
     * Fails the test at once with a NullPointerException if the id is unknown, so later asserts
     * never run against a null site.
     */
    private fun site(id: String) = Sites.byId(id)!!

    @Test
    fun toEnglishTakesCompositesBeforeWordsStripsSuffixesAndGivesNullWhenNothingChanges() {
        // The double space and the capital letter still yield three lowercase words.
        assertEquals("phone charging stand", Translate.toEnglish("Telefon  şarj standı"))
        // "vazolar" is expected to reach "vase" while the untranslated "red" passes through
        // unchanged.
        assertEquals("vase red", Translate.toEnglish("vazolar red"))
        // A word left as it was, or blank input, is expected to give null rather than the same
        // text.
        assertNull(Translate.toEnglish("tablet"))
        assertNull(Translate.toEnglish("benchy"))
        assertNull(Translate.toEnglish(" \t "))
    }

    @Test
    fun suggestionsGoHistoryPrefixThenSubstringThenPopularThenDictionaryUpToTheLimit() {
        val history = listOf("büyük vazo", "vazo kırmızı", "Vazo")
        val out = Translate.suggestions("vazo", history)
        // "vazo kırmızı" starts with the query and "büyük vazo" only contains it, which fixes
        // their order.
        assertEquals(listOf("vazo kırmızı", "büyük vazo", "vazo"), out.take(3))
        // Every later entry must extend the query, and none may equal it, so the query itself
        // appears once.
        assertTrue(out.drop(3).all { it.startsWith("vazo") && it != "vazo" })
        assertEquals(3, Translate.suggestions("k", history, limit = 3).size)
        // With a blank query, history comes back in its stored order, cut to the limit.
        assertEquals(history.take(2), Translate.suggestions(" ", history, limit = 2))
    }

    @Test
    fun searchUrlEncodesByPathModeFallsBackFromFreeAndNeedsATemplate() {
        // Outer spaces are trimmed, inner runs collapse to one, and the space becomes %20 in the q
        // parameter.
        assertEquals("https://www.printables.com/search/models?q=red%20car", site("printables").searchUrl(" red  car ", false))
        assertEquals("https://thangs.com/search/red%20car?scope=all", site("thangs").searchUrl("red car", false))
        assertEquals("https://www.yeggi.com/q/red+car/", site("yeggi").searchUrl("red car", false))
        assertEquals("https://www.stlfinder.com/models/red-car/", site("stlfinder").searchUrl("Red Car", false))
        // Printables with free set still gives the plain URL, while cults in the next line adds
        // only_free=true.
        assertEquals("https://www.printables.com/search/models?q=cup", site("printables").searchUrl("cup", true))
        assertEquals("https://cults3d.com/en/search?q=cup&only_free=true", site("cults").searchUrl("cup", true))
        // A site without a search template gives null.
        assertNull(site("makeronline").searchUrl("cup", false))
    }

    @Test
    fun forUrlMatchesSubdomainsButNotLookAlikesOrGoogle() {
        assertEquals("printables", Sites.forUrl("https://media.printables.com/model/1")?.id)
        assertEquals("thingiverse", Sites.forUrl("https://thingiverse.com/thing:1")?.id)
        // The host must equal the site's domain or end with it after a dot, so this look-alike
        // fails.
        assertNull(Sites.forUrl("https://notprintables.com/"))
        assertFalse(site("printables").matches("not a url"))
        assertTrue(site("google").matches("https://www.google.com/search?q=x"))
        // Google matches a URL itself, yet forUrl never returns it.
        assertNull(Sites.forUrl("https://www.google.com/search?q=x"))
    }

    @Test
    fun enabledSitesFallBackToDefaultsAndKeepTheListOrder() {
        val store = Store(RuntimeEnvironment.getApplication())
        val defaults = Sites.ALL.filter { it.defaultOn }
        assertEquals(defaults, store.enabledSites())
        // A list holding only unknown ids falls back to the defaults.
        store.setEnabled(listOf("nope"))
        assertEquals(defaults, store.enabledSites())
        store.setEnabled(listOf("google", "nope", "printables"))
        // Unknown ids are dropped, and the result follows the order of Sites.ALL, not the order
        // given.
        assertEquals(listOf("printables", "google"), store.enabledSites().map { it.id })
    }

    @Test
    fun addHistoryMovesARepeatToTheFrontAndKeepsThirty() {
        val store = Store(RuntimeEnvironment.getApplication())
        listOf("vazo", "kutu", " Vazo ", "").forEach { store.addHistory(it) }
        // " Vazo " is trimmed and replaces the earlier "vazo" at the front with its own spelling,
        // and the empty string is ignored.
        assertEquals(listOf("Vazo", "kutu"), store.history())
        (1..40).forEach { store.addHistory("q$it") }
        assertEquals(30, store.history().size)
        assertEquals("q40", store.history().first())
    }
}
