package com.rallanex.modelavcisi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that ad blocking and favourites rest on. */
@RunWith(RobolectricTestRunner::class)
class FavAndAdRulesTest {
    @Test
    fun blockedMatchesListedDomainsAndTheirSubdomainsOnly() {
        assertTrue(AdBlock.blocked("ads.g.DoubleClick.net"))
        assertTrue(AdBlock.blocked("taboola.com."))
        assertFalse(AdBlock.blocked("doubleclick.net.example.com"))
        assertFalse(AdBlock.blocked("notdoubleclick.net"))
        assertFalse(AdBlock.blocked("net"))
        assertFalse(AdBlock.blocked(""))
    }

    @Test
    fun blockedCookieCmpMatchesCmpHostsAndKnownUrlPatterns() {
        assertTrue(AdBlock.blockedCookieCmp("geolocation.onetrust.com", "https://geolocation.onetrust.com/x"))
        assertTrue(AdBlock.blockedCookieCmp("cdn.example.com", "https://cdn.example.com/SP_MESSAGE_IFRAME?x=1"))
        assertFalse(AdBlock.blockedCookieCmp("cdn.example.com", "https://cdn.example.com/app.js"))
    }

    @Test
    fun toggleFavAddsInFrontRemovesByUrlAndUpdatesKeepOldValuesForBlanks() {
        val store = Store(RuntimeEnvironment.getApplication())
        assertTrue(store.toggleFav("A", "https://a/1", "printables"))
        assertTrue(store.toggleFav("B", "https://b/2", "thangs", "https://b/img.png"))
        assertEquals(listOf("B", "A"), store.favorites().map { it.title })
        store.updateFavImage("https://b/2", " ", "B2")
        store.updateFavImage("https://b/2", "https://b/new.png", "")
        assertEquals("B2" to "https://b/new.png", store.favorites()[0].let { it.title to it.imageUrl })
        store.updateFavImage("https://missing/", "https://x.png", "X")
        assertFalse(store.toggleFav("ignored", "https://a/1", "printables"))
        assertEquals(listOf("https://b/2"), store.favorites().map { it.url })
    }
}
