package com.rallanex.modelavcisi

/**
 * Saved favourite: title, URL, site id, time, optional image URL.
 */
data class Fav(val title: String, val url: String, val siteId: String, val time: Long, val imageUrl: String = "")
