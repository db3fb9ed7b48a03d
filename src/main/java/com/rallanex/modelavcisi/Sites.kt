/*
 * Holds the fixed catalogue of model sites that the app offers. Each entry has a unique id, a home
 * URL, an optional search template with a {q} marker, an optional free-only template, a short
 * Turkish note, and optional pathMode and defaultOn settings. Store.enabledSites filters this
 * list, either by defaultOn or by saved ids, and returns sites in list order. byId and forUrl scan
 * the same list, so the order of entries is also the order in which lookups are tried.
 */
package com.rallanex.modelavcisi

object Sites {

    /**
     * Order matters: forUrl returns the first entry whose matches accepts a URL, and enabled sites
     * appear in this order. Makeronline and Creality Cloud have a null searchUrl, so they have no
     * search template. Creality Cloud, Sketchfab and GrabCAD set defaultOn to false, so they are
     * left out of the defaults that Store falls back to. Only Cults3D and CGTrader provide a
     * searchUrlFree template.
     */
    val ALL: List<Site> = listOf(
        Site(
            id = "printables",
            name = "Printables",
            url = "https://www.printables.com/",
            searchUrl = "https://www.printables.com/search/models?q={q}",
            note = "Prusa topluluğu. Tamamı ücretsiz, girişsiz doğrudan STL/3MF indirme."
        ),
        Site(
            id = "makerworld",
            name = "MakerWorld",
            url = "https://makerworld.com/en",
            searchUrl = "https://makerworld.com/en/search/models?keyword={q}",
            note = "Bambu Lab. Çok renkli 3MF projeleri. İndirmek için giriş gerekir."
        ),
        Site(
            id = "thingiverse",
            name = "Thingiverse",
            url = "https://www.thingiverse.com/",
            searchUrl = "https://www.thingiverse.com/search?q={q}&type=things&sort=relevant",
            note = "En büyük arşiv. “Download All Files” ile ZIP indirilir."
        ),
        Site(
            id = "thangs",
            name = "Thangs",
            url = "https://thangs.com/",
            searchUrl = "https://thangs.com/search/{q}?scope=all",
            note = "Diğer sitelerdeki modelleri de bulan arama motoru.",
            pathMode = Site.PathMode.PATH
        ),
        Site(
            id = "cults",
            name = "Cults3D",
            url = "https://cults3d.com/en",
            searchUrl = "https://cults3d.com/en/search?q={q}",
            searchUrlFree = "https://cults3d.com/en/search?q={q}&only_free=true",
            note = "Ücretli ve ücretsiz. İndirmek için giriş gerekir."
        ),
        Site(
            id = "mmf",
            name = "MyMiniFactory",
            url = "https://www.myminifactory.com/",
            searchUrl = "https://www.myminifactory.com/search/?query={q}",
            note = "Kontrol edilmiş, baskısı test edilmiş modeller; figür ve minyatürde güçlü."
        ),
        Site(
            id = "makeronline",
            name = "Makeronline",
            url = "https://makeronline.com/en",
            searchUrl = null,
            note = "Anycubic'in model sitesi (Kobra S1 için profilli modeller)."
        ),
        Site(
            id = "cgtrader",
            name = "CGTrader",
            url = "https://www.cgtrader.com/",
            searchUrl = "https://www.cgtrader.com/3d-print-models?keywords={q}",
            searchUrlFree = "https://www.cgtrader.com/free-3d-print-models?keywords={q}",
            note = "Profesyonel modeller; ücretsiz filtresi var."
        ),
        Site(
            id = "yeggi",
            name = "Yeggi",
            url = "https://www.yeggi.com/",
            searchUrl = "https://www.yeggi.com/q/{q}/",
            note = "Arama motoru: onlarca siteyi tek seferde tarar.",
            pathMode = Site.PathMode.PLUS
        ),
        Site(
            id = "stlfinder",
            name = "STLFinder",
            url = "https://www.stlfinder.com/",
            searchUrl = "https://www.stlfinder.com/models/{q}/",
            note = "Arama motoru: sonuçlar kaynak siteye yönlendirir.",
            pathMode = Site.PathMode.HYPHEN
        ),
        Site(
            id = "creality",
            name = "Creality Cloud",
            url = "https://www.crealitycloud.com/",
            searchUrl = null,
            note = "Creality topluluğu.",
            defaultOn = false
        ),
        Site(
            id = "sketchfab",
            name = "Sketchfab",
            url = "https://sketchfab.com/",
            searchUrl = "https://sketchfab.com/search?features=downloadable&q={q}&type=models",
            note = "3B önizleme; yalnız indirilebilir modeller gösterilir.",
            defaultOn = false
        ),
        Site(
            id = "grabcad",
            name = "GrabCAD",
            url = "https://grabcad.com/library",
            searchUrl = "https://grabcad.com/library?query={q}",
            note = "Mühendislik/CAD parçaları (STEP). Giriş gerekir.",
            defaultOn = false
        ),
        Site(
            id = "google",
            name = "Google",
            url = "https://www.google.com/",
            searchUrl = "https://www.google.com/search?q={q}+stl+OR+3mf+free+download",
            note = "Tüm internette STL/3MF araması.",
            pathMode = Site.PathMode.PLUS
        )
    )

    /**
     * This is a linear scan by exact id. A null or unknown id returns null, because every id here
     * is a distinct non-null string.
     */
    fun byId(id: String?): Site? = ALL.firstOrNull { it.id == id }
    /**
     * The Google entry is removed before matching, so no page URL is ever attributed to Google.
     * The first of the remaining entries that accepts the URL wins, and the result is null if none
     * accepts it.
     */
    fun forUrl(url: String): Site? = ALL.filter { it.id != "google" }.firstOrNull { it.matches(url) }
}
