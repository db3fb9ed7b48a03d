package com.rallanex.modelavcisi

// Basit bir "açılışta engelle" listesi: yaygın takip ve reklam alan adlarından
// sabit bir küme. Liste dinamik güncellenmez.
object AdBlock {

    /**
     * Entries must be lowercase, since matchDomain lowercases the host before lookup and a
     * mixed-case entry would never match.
     */
    private val HOSTS = setOf(
        "doubleclick.net", "googlesyndication.com", "googleadservices.com",
        "adservice.google.com", "googletagservices.com", "pagead2.googlesyndication.com",
        "amazon-adsystem.com", "adnxs.com", "taboola.com", "outbrain.com",
        "criteo.com", "criteo.net", "pubmatic.com", "rubiconproject.com",
        "openx.net", "casalemedia.com", "smartadserver.com", "adform.net",
        "yieldmo.com", "sharethrough.com", "33across.com", "media.net",
        "moatads.com", "scorecardresearch.com", "quantserve.com", "quantcount.com",
        "ezoic.net", "ezojs.com", "adsafeprotected.com", "doubleverify.com",
        "teads.tv", "sovrn.com", "lijit.com", "indexww.com",
        "adsrvr.org", "bidswitch.net", "contextweb.com", "3lift.com",
        "triplelift.com", "hotjar.com", "mouseflow.com", "clarity.ms",
        "popads.net", "propellerads.com", "adsterra.com", "exoclick.com",
        "mgid.com", "revcontent.com", "zemanta.com", "adskeeper.com",
        "freestar.io", "pub.network", "btloader.com",
        "connatix.com", "vidazoo.com"
    )

    // Çerez onay yönetimi (CMP) betiklerinin alan adları. Host veya URL kalıplarından
    // herhangi biriyle eşleşen istekler engellenir.
    private val CMP_HOSTS = setOf(
        "consent.trustarc.com", "trustarc.com", "truste.com", "truste-svc.net",
        "cdn.cookielaw.org", "onetrust.com", "optanon.blob.core.windows.net", "consensu.org",
        "cmp.quantcast.com", "quantcast.mgr.consensu.org",
        "fundingchoicesmessages.google.com",
        "cookiebot.com", "consent.cookiebot.com",
        "usercentrics.eu", "app.usercentrics.eu",
        "didomi.io", "sdk.privacy-center.org", "privacy-mgmt.com",
        "sp-prod.net", "sourcepoint.mgr.consensu.org",
        "consentmanager.net", "delivery.consentmanager.net",
        "osano.com"
    )

    /**
     * Blocks the host or any parent domain in the list, so "ads.doubleclick.net" matches while
     * "doubleclick.net.example" does not.
     */
    fun blocked(host: String): Boolean = matchDomain(host, HOSTS)

    /** Çerez banner'ı engelleme. `host` üzerinde alan adı + üst alanlar denenir
     *  (bkz. [matchDomain]); ek olarak `fullUrl`'deki bilinen CMP yol/SDK kalıpları
     *  da doğrudan kontrol edilir. */
    fun blockedCookieCmp(host: String, fullUrl: String): Boolean {
        if (matchDomain(host, CMP_HOSTS)) return true
        // These are plain substring checks on the lowercased URL, so a pattern matches anywhere in
        // the path or query.
        val u = fullUrl.lowercase()
        return u.contains("sp_message_iframe") ||
               u.contains("cookiebot.com/uc.js") ||
               u.contains("otbanner") ||
               u.contains("fundingchoicesmessages")
    }

    // Alan adı ve üst alan adları (en az iki etiket kalana kadar) listede aranır; böylece
    // listedeki bir alan adı tüm alt etki alanlarını da kapsar. Yalnızca "." sınırından
    // kesilerek deneme yapılır, kısmi dize eşleşmesi yapılmaz.
    private fun matchDomain(host: String, set: Set<String>): Boolean {
        // A trailing root dot is dropped, so "x.com." is checked as "x.com". An empty host returns
        // false.
        var h = host.lowercase().trimEnd('.')
        while (h.isNotEmpty()) {
            if (set.contains(h)) return true
            val d = h.indexOf('.')
            if (d < 0) return false
            // Stops before a single label remains: "a.b.com" tries "a.b.com" and "b.com", never
            // "com".
            if (h.indexOf('.', d + 1) < 0) return false
            h = h.substring(d + 1)
        }
        return false
    }
}
