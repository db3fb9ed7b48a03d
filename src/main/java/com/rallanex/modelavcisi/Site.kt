package com.rallanex.modelavcisi

import android.net.Uri

data class Site(
    val id: String,
    val name: String,
    val url: String,
    val searchUrl: String?,
    val searchUrlFree: String? = null,
    val note: String = "",
    val pathMode: PathMode = PathMode.QUERY,
    val defaultOn: Boolean = true
) {
    enum class PathMode { QUERY, PATH, PLUS, HYPHEN }

    fun hosts(): List<String> = listOf(Uri.parse(url).host.orEmpty())
        .map { it.removePrefix("www.") }

    fun matches(url: String): Boolean {
        val h = Uri.parse(url).host?.removePrefix("www.") ?: return false
        // So m.ex.com matches ex.com, but notex.com does not.
        return hosts().any { it.isNotEmpty() && (h == it || h.endsWith(".$it")) }
    }

    fun searchUrl(query: String, freeOnly: Boolean): String? {
        // freeOnly falls back to searchUrl when searchUrlFree is null. The result is null if there is no
        // search template.
        val base = (if (freeOnly) searchUrlFree else null) ?: searchUrl ?: return null
        val q = query.trim().replace(Regex("\\s+"), " ")
        val en = when (pathMode) {
            PathMode.QUERY, PathMode.PATH -> Uri.encode(q)
            PathMode.PLUS -> Uri.encode(q).replace("%20", "+")
            // "Red  Car" gives red-car here, and Red+Car under PLUS.
            PathMode.HYPHEN -> Uri.encode(q.lowercase().replace(' ', '-'))
        }
        return base.replace("{q}", en)
    }
}
