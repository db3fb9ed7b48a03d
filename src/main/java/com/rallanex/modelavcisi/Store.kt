/*
 * Persists settings, site choices, search history, favourites and downloads in one private
 * SharedPreferences file. Scalar settings are read through property getters on every access and
 * written with apply. Lists are stored as JSON array strings; each mutator reads the whole list
 * through readArr, changes it in memory, and rewrites the whole string. Enabled sites are kept as
 * a comma-joined id string, and desktop-mode sites as a string set.
 */
package com.rallanex.modelavcisi

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ayarlar, etkin siteler, geçmiş, favoriler ve indirmeler için SharedPreferences tabanlı depolama.
 */
class Store(ctx: Context) {
    /**
     * Using the application context means a Store created from an Activity does not hold on to
     * that Activity. Every key used below lives in this one file.
     */
    private val p: SharedPreferences = ctx.applicationContext.getSharedPreferences("model_avcisi", Context.MODE_PRIVATE)

    /** Yalnız ücretsiz modelleri göster. */
    var freeOnly: Boolean
        get() = p.getBoolean("free_only", false)
        set(v) { p.edit().putBoolean("free_only", v).apply() }

    /** Reklam/izleyici engelleme. */
    var adBlock: Boolean
        get() = p.getBoolean("ad_block", true)
        set(v) { p.edit().putBoolean("ad_block", v).apply() }

    /** Site içeriğini çevir. */
    var translate: Boolean
        get() = p.getBoolean("translate", true)
        set(v) { p.edit().putBoolean("translate", v).apply() }

    /** İndirmeye çerez (oturum) bağlama. */
    var autoCookie: Boolean
        get() = p.getBoolean("auto_cookie", true)
        set(v) { p.edit().putBoolean("auto_cookie", v).apply() }

    /** İlk kurulum gösterildi mi. */
    var onboardingShown: Boolean
        get() = p.getBoolean("onboarding_v110", false)
        set(v) { p.edit().putBoolean("onboarding_v110", v).apply() }

    /** Son açılan site. */
    var lastSite: String?
        get() = p.getString("last_site", null)
        set(v) { p.edit().putString("last_site", v).apply() }

    /** Ana sayfa arama kutusundaki son sorgu. */
    var lastQuery: String
        get() = p.getString("last_query", "") ?: ""
        set(v) { p.edit().putString("last_query", v).apply() }

    /** Bu site masaüstü görünümünde mi açılsın. */
    fun isDesktop(siteId: String): Boolean =
        (p.getStringSet("desktop", emptySet()) ?: emptySet()).contains(siteId)
    /**
     * The set is copied into a new mutable set before being changed, because the set that
     * SharedPreferences returns must not be modified in place.
     */
    fun setDesktop(siteId: String, on: Boolean) {
        val s = (p.getStringSet("desktop", emptySet()) ?: emptySet()).toMutableSet()
        if (on) s.add(siteId) else s.remove(siteId)
        p.edit().putStringSet("desktop", s).apply()
    }

    /** Kullanıcının etkinleştirdiği siteler. Hiç ayarlanmadıysa ya da hiçbiri eşleşmezse varsayılanlar. */
    fun enabledSites(): List<Site> {
        // If the key has never been saved, the default sites are returned.
        val raw = p.getString("enabled", null) ?: return Sites.ALL.filter { it.defaultOn }
        // Saved ids that no longer exist in Sites.ALL are simply ignored.
        val ids = raw.split(',').toSet()
        // If the saved string matches no known site, the defaults come back, so the result is
        // never empty. For example, setEnabled(emptyList()) stores "", which splits to {""},
        // matches nothing, and yields the defaults. The result follows Sites.ALL order, not the
        // order in which ids were saved.
        return Sites.ALL.filter { it.id in ids }.ifEmpty { Sites.ALL.filter { it.defaultOn } }
    }
    fun setEnabled(ids: Collection<String>) {
        // The order of ids and any duplicates do not matter, because enabledSites reads them back
        // as a set.
        p.edit().putString("enabled", ids.joinToString(",")).apply()
    }

    // --- Arama geçmişi (son 30) ---
    fun history(): List<String> {
        val arr = readArr("history")
        // Blank strings stored in the array are dropped when it is read.
        return (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
    }
    fun addHistory(q: String) {
        // The query is trimmed first, and blank input is ignored.
        val v = q.trim(); if (v.isEmpty()) return
        // The query is moved to the front and older copies are removed without regard to case,
        // then the list is cut to 30. For example, ["Benchy","vase"] plus " benchy " becomes
        // ["benchy","vase"], so the newest casing wins.
        val list = (listOf(v) + history().filterNot { it.equals(v, true) }).take(30)
        p.edit().putString("history", JSONArray(list).toString()).apply()
    }
    fun removeHistory(q: String) {
        // Matching here is case-insensitive, but q is not trimmed.
        val list = history().filterNot { it.equals(q, true) }
        p.edit().putString("history", JSONArray(list).toString()).apply()
    }
    /**
     * Removing the key makes readArr fall back to "[]", so history() returns an empty list.
     */
    fun clearHistory() = p.edit().remove("history").apply()

    // --- Favoriler ---
    fun favorites(): List<Fav> {
        val arr = readArr("favs")
        // Elements that are not JSON objects are skipped.
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let {
                // Missing fields read as "" or 0 because the opt getters supply those defaults.
                Fav(it.optString("t"), it.optString("u"), it.optString("s"),
                    it.optLong("time"), it.optString("img", ""))
            }
        }
    }
    /**
     * This is an exact, case-sensitive URL comparison, and it parses the whole favourites list on
     * each call.
     */
    fun isFav(url: String) = favorites().any { it.url == url }
    /**
     * The return value is the new state: true when the favourite was added, false when it was
     * removed.
     */
    fun toggleFav(title: String, url: String, siteId: String, imageUrl: String = ""): Boolean {
        val list = favorites().toMutableList()
        val i = list.indexOfFirst { it.url == url }
        // Only the first entry with this URL is removed. New favourites are inserted at index 0,
        // so the list stays newest first.
        return if (i >= 0) { list.removeAt(i); saveFavs(list); false }
        else { list.add(0, Fav(title, url, siteId, System.currentTimeMillis(), imageUrl)); saveFavs(list); true }
    }
    /** Var olan favorinin resmini ve başlığını güncelle. */
    fun updateFavImage(url: String, imageUrl: String, title: String? = null) {
        // A blank image never overwrites an existing one, and a blank or null title keeps the old
        // title. If both are blank, the call does nothing.
        if (imageUrl.isBlank() && title.isNullOrBlank()) return
        val list = favorites().toMutableList()
        val i = list.indexOfFirst { it.url == url }
        // Nothing happens if this URL is not a favourite.
        if (i < 0) return
        val f = list[i]
        list[i] = f.copy(
            title = if (!title.isNullOrBlank()) title else f.title,
            imageUrl = if (imageUrl.isNotBlank()) imageUrl else f.imageUrl
        )
        saveFavs(list)
    }
    /**
     * Every entry with this URL is removed.
     */
    fun removeFav(url: String) = saveFavs(favorites().filterNot { it.url == url })
    private fun saveFavs(list: List<Fav>) {
        val arr = JSONArray()
        list.forEach {
            // The short keys t, u, s, time and img must stay in step with the ones favorites()
            // reads.
            arr.put(JSONObject().put("t", it.title).put("u", it.url).put("s", it.siteId)
                .put("time", it.time).put("img", it.imageUrl))
        }
        p.edit().putString("favs", arr.toString()).apply()
    }

    // --- İndirmeler ---
    fun downloads(): List<Dl> {
        val arr = readArr("dls")
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let {
                // A missing id reads as -1, and missing numbers read as 0.
                Dl(it.optLong("id", -1), it.optString("uri"), it.optString("n"),
                    it.optString("s"), it.optLong("time"), it.optLong("size"))
            }
        }
    }
    /** Aynı isimde (büyük/küçük harf duyarsız) kayıtlı bir indirme var mı. */
    fun findExistingDownload(name: String): Dl? {
        // The name is trimmed, and the newest entry whose name matches case-insensitively is
        // returned.
        val n = name.trim(); if (n.isEmpty()) return null
        return downloads().firstOrNull { it.name.equals(n, true) }
    }
    /**
     * The new download goes first and the list is capped at 400, so the oldest entries are
     * dropped.
     */
    fun addDownload(d: Dl) { saveDls((listOf(d) + downloads()).take(400)) }
    /**
     * An entry is removed only when all four fields match, and every identical copy goes with it.
     */
    fun removeDownload(d: Dl) = saveDls(
        downloads().filterNot { it.dmId == d.dmId && it.uri == d.uri && it.time == d.time && it.name == d.name }
    )
    private fun saveDls(list: List<Dl>) {
        val arr = JSONArray()
        list.forEach {
            // These keys must match the ones downloads() reads.
            arr.put(JSONObject().put("id", it.dmId).put("uri", it.uri).put("n", it.name)
                .put("s", it.siteId).put("time", it.time).put("size", it.size))
        }
        p.edit().putString("dls", arr.toString()).apply()
    }

    /**
     * A missing key parses as "[]". Unparseable JSON yields an empty array, so the list reads as
     * empty and the next save overwrites it.
     */
    private fun readArr(key: String): JSONArray =
        try { JSONArray(p.getString(key, "[]")) } catch (e: Exception) { JSONArray() }
}
