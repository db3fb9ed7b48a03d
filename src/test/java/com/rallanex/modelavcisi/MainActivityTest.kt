package com.rallanex.modelavcisi

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** What the user does in the app, each through the running MainActivity. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun start(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun loaded(a: MainActivity): String? = shadowOf(a.web).lastLoadedUrl

    /** Types [text] into the search box. */
    private fun type(a: MainActivity, text: String) = (shown(a.window.decorView).first { it is EditText } as EditText).setText(text)

    /** [v] and the views below it, those that are visible. */
    private fun shown(v: View): List<View> = if (v.visibility != View.VISIBLE) emptyList()
        else listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { shown(v.getChildAt(it)) } else emptyList()

    /** The texts of the visible views below [v]. */
    private fun texts(v: View): List<String> = shown(v).filterIsInstance<TextView>().map { it.text.toString() }

    /** Clicks the visible view whose text is [text], or the row that holds it. */
    private fun click(a: MainActivity, text: String) = click(a.window.decorView, text)

    private fun click(d: AlertDialog, text: String) = click(d.window!!.decorView, text)

    private fun click(root: View, text: String) {
        var v = find(root, text)!!
        while (!v.isClickable) v = v.parent as View
        v.performClick()
    }

    private fun find(v: View, text: String): View? = shown(v).firstOrNull { it is TextView && it.text.toString() == text }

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

    @Test
    fun searchTranslatesAndRecordsOrSaysWhyItDidNot() {
        val a = start()
        type(a, "telefon tutucu")
        click(a, "Thingiverse")
        assertEquals("https://www.thingiverse.com/search?q=phone%20holder&type=things&sort=relevant", loaded(a))
        assertEquals(listOf("telefon tutucu"), a.store.history())
        assertEquals("telefon tutucu", a.store.lastQuery)
        assertEquals("thingiverse", a.store.lastSite)

        a.store.translate = false
        a.store.freeOnly = true
        a.showHome()
        type(a, "vazo")
        click(a, "Cults3D")
        assertEquals("https://cults3d.com/en/search?q=vazo&only_free=true", loaded(a))
        a.search("küp") // the search button's way: the last opened site
        assertEquals("https://cults3d.com/en/search?q=k%C3%BCp&only_free=true", loaded(a))

        a.search("   ")
        assertEquals("Önce aranacak modeli yazın", ShadowToast.getTextOfLatestToast())
        assertEquals("https://cults3d.com/en/search?q=k%C3%BCp&only_free=true", loaded(a))

        a.search("vazo", Sites.byId("makeronline"))
        assertEquals("https://makeronline.com/en", loaded(a))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Makeronline aramayı desteklemiyor"))
    }

    @Test
    fun typingShowsSuggestionsAndPickingOneSearchesIt() {
        val a = start()
        a.store.addHistory("telefon standı")
        type(a, "tel")
        val shown = texts(a.window.decorView)
        val expected = Translate.suggestions("tel", a.store.history())
        assertEquals(expected, shown.filter { it in expected })
        click(a, "telefon standı")
        assertEquals("https://www.printables.com/search/models?q=phone%20stand", loaded(a))
    }

    @Test
    fun browsingFollowsThePageAndTheBackKeyGoesBackFirst() {
        val a = start()
        a.store.setDesktop("makerworld", true)
        click(a, "MakerWorld")
        assertEquals("https://makerworld.com/en", loaded(a))
        assertEquals(MainActivity.DESKTOP_UA, a.web.settings.userAgentString)
        val page = "https://www.thingiverse.com/thing:1"
        listOf("https://makerworld.com/en", "https://www.thingiverse.com/", page).forEach { shadowOf(a.web).pushEntryToHistory(it) }
        shadowOf(a.web).webViewClient.onPageStarted(a.web, page, null)
        assertEquals("thingiverse", a.site?.id)
        click(a, "Geri")
        assertEquals(1, shadowOf(a.web).goBackInvocations)
        a.onBackPressed()
        assertEquals(2, shadowOf(a.web).goBackInvocations)
        a.onBackPressed()
        assertTrue("Printables" in texts(a.window.decorView))
        click(a, "Printables")
        assertNotEquals(MainActivity.DESKTOP_UA, a.web.settings.userAgentString)
    }

    @Test
    fun historyListSearchesAgainRemovesAndClears() {
        val a = start()
        listOf("vazo", "kutu", "kanca").forEach { a.store.addHistory(it) }
        a.openList("history")
        click(a, "Sil") // the first row: "kanca"
        assertEquals(listOf("kutu", "vazo"), a.store.history())
        click(a, "vazo")
        assertEquals("https://www.printables.com/search/models?q=vase", loaded(a))
        a.openList("history")
        click(a, "Tümünü sil")
        assertEquals(emptyList<String>(), a.store.history())
    }

    @Test
    fun settingsSwitchesAndTheSiteChooserSaveToStore() {
        val a = start()
        click(a, "Menü")
        val settings = ShadowAlertDialog.getLatestAlertDialog()
        listOf("Yalnız ücretsiz modeller", "Reklamları ve çerez pencerelerini engelle",
            "Türkçe aramayı İngilizceye çevir", "İndirmeye oturum çerezini ekle").forEach { click(settings, it) }
        assertTrue(a.store.freeOnly)
        assertFalse(a.store.adBlock || a.store.translate || a.store.autoCookie)
        click(settings, "Siteleri seç")
        val chooser = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(Looper.getMainLooper()).idle() // lays the list out, checking the enabled sites
        assertTrue(chooser.listView.adapter.getItem(11).toString().startsWith("Sketchfab — 3B önizleme"))
        chooser.listView.performItemClick(null, 0, 0) // Printables off
        chooser.listView.performItemClick(null, 11, 11) // Sketchfab on
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Sites.ALL.filter { it.defaultOn && it.id != "printables" || it.id == "sketchfab" },
            a.store.enabledSites())
        assertFalse("Printables" in texts(a.window.decorView))

        a.load("https://www.yeggi.com/q/vase/")
        click(a, "Menü")
        click(ShadowAlertDialog.getLatestAlertDialog(), "Yeggi: masaüstü görünümü")
        assertTrue(a.store.isDesktop("yeggi"))
    }

    @Test
    fun textFromOtherAppsIsSearchedAndLinksOpen() {
        val selected = start(Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "vazo"))
        assertEquals("https://www.printables.com/search/models?q=vase", loaded(selected))
        val link = "https://www.thingiverse.com/thing:42"
        val shared = start(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Bak: $link"))
        assertEquals(link, loaded(shared))
        assertEquals("thingiverse", shared.site?.id)
        val text = start(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "kutu"))
        assertEquals("https://www.thingiverse.com/search?q=box&type=things&sort=relevant", loaded(text))
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun adsAndCookieBannersGetAnEmptyAnswerWhileBlockingIsOn() {
        val a = start()
        val client = shadowOf(a.web).webViewClient
        fun blocked(url: String) = client.shouldInterceptRequest(a.web, request(url))?.data?.readBytes()?.isEmpty() == true
        assertTrue(blocked("https://securepubads.g.doubleclick.net/tag.js"))
        assertTrue(blocked("https://cdn.cookielaw.org/consent.js"))
        assertTrue(blocked("https://www.thingiverse.com/js/otBanner.min.js"))
        assertFalse(blocked("https://www.thingiverse.com/thing:1"))
        a.store.adBlock = false
        assertNull(client.shouldInterceptRequest(a.web, request("https://securepubads.g.doubleclick.net/tag.js")))
    }

    private fun starIcon(a: MainActivity) =
        shadowOf((find(a.window.decorView, "Favori") as TextView).compoundDrawables[1]).createdFromResId

    @Test
    fun theStarTogglesAFavouriteWhoseImageAndTitleAreReadFromThePage() {
        val a = start()
        val page = "https://www.printables.com/model/1-vase"
        a.load(page)
        assertEquals(R.drawable.ic_star_border, starIcon(a))
        click(a, "Favori")
        assertEquals(listOf(page to "printables"), a.store.favorites().map { it.url to it.siteId })
        assertEquals(R.drawable.ic_star, starIcon(a))
        shadowOf(a.web).webViewClient.onPageFinished(a.web, page)
        shadowOf(a.web).lastEvaluatedJavascriptCallback.onReceiveValue("""{"img":"file:///none.png","title":"Vazo"}""")
        assertEquals("Vazo" to "file:///none.png", a.store.favorites()[0].let { it.title to it.imageUrl })

        a.showHome()
        a.openList("favorites")
        assertTrue(listOf("Vazo", "Printables").all { it in texts(a.window.decorView) })
        assertTrue(shown(a.window.decorView).any { it is ImageView })
        a.load("https://www.printables.com/")
        a.openList("favorites")
        click(a, "Vazo")
        assertEquals(page, loaded(a))
        assertEquals(R.drawable.ic_star, starIcon(a))
        a.openList("favorites")
        click(a, "Sil")
        assertEquals(emptyList<Fav>(), a.store.favorites())
    }

    private fun downloads(a: MainActivity) = a.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    private fun queued(a: MainActivity, id: Long) = shadowOf(shadowOf(downloads(a)).getRequest(id))

    private fun startDownload(a: MainActivity, url: String, disposition: String? = null, mime: String? = null) =
        shadowOf(a.web).downloadListener.onDownloadStart(url, "UA/1", disposition, mime, 0)

    private fun finish(a: MainActivity, id: Long, status: Int) {
        queued(a, id).status = status
        a.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun answer(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The intent that a chooser started by [a] wraps. */
    private fun chosen(a: MainActivity): Intent {
        val started = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, started.action)
        return started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    @Test
    fun aDownloadIsQueuedWithUserAgentAndCookiesAndASecondOneAsksFirst() {
        val a = start()
        a.load("https://www.thingiverse.com/thing:1")
        CookieManager.getInstance().setCookie("https://www.thingiverse.com", "session=abc")
        startDownload(a, "https://www.thingiverse.com/download:9", "attachment; filename=\"Vase.STL\"", "application/octet-stream")
        val d = a.store.downloads().single()
        assertEquals("Vase.STL" to "thingiverse", d.name to d.siteId)
        val request = queued(a, d.dmId)
        assertEquals("model/stl", request.mimeType)
        assertTrue(request.destination.path!!.endsWith("/Download/ModelAvcisi/Vase.STL"))
        assertEquals(listOf("User-Agent" to "UA/1", "Cookie" to "session=abc"), request.requestHeaders.map { it.first to it.second })

        a.store.autoCookie = false
        val client = shadowOf(a.web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(a.web, request("https://www.thingiverse.com/thing:2")))
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://cdn.thingiverse.com/f/vase.stl?t=1")))
        assertEquals(1, a.store.downloads().size)
        answer(AlertDialog.BUTTON_NEGATIVE) // download again
        assertEquals(2, a.store.downloads().size)
        assertEquals(listOf("User-Agent"), queued(a, a.store.downloads()[0].dmId).requestHeaders.map { it.first })
        startDownload(a, "https://cdn.thingiverse.com/f/vase.stl")
        answer(AlertDialog.BUTTON_POSITIVE) // open the existing one
        assertEquals(2, a.store.downloads().size)
        assertEquals("vase.stl bulunamadı", ShadowToast.getTextOfLatestToast()) // the newest of that name, not finished yet
    }

    @Test
    fun aFinishedZipIsUnpackedAndAFinishedFileIsOffered() {
        val a = start()
        val media = TestMediaStore.install()
        startDownload(a, "https://x.com/models.zip")
        startDownload(a, "https://x.com/a.stl")
        val (stl, zip) = a.store.downloads()
        finish(a, stl.dmId, DownloadManager.STATUS_FAILED)
        assertEquals("a.stl indirilemedi", ShadowToast.getTextOfLatestToast())
        finish(a, stl.dmId, DownloadManager.STATUS_SUCCESSFUL)
        assertEquals("a.stl indirildi.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        answer(AlertDialog.BUTTON_POSITIVE)
        assertEquals(downloads(a).getUriForDownloadedFile(stl.dmId), chosen(a).getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))

        queued(a, zip.dmId).status = DownloadManager.STATUS_SUCCESSFUL
        shadowOf(a.contentResolver).registerInputStream(downloads(a).getUriForDownloadedFile(zip.dmId),
            zipOf("one/b.stl" to "solid b", "c.3mf" to "3mf"))
        finish(a, zip.dmId, DownloadManager.STATUS_SUCCESSFUL)
        waitFor { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message == "models.zip açıldı: 2 model" }
        assertEquals(setOf("b.stl", "c.3mf"), a.store.downloads().filter { it.dmId == -1L }.map { it.name }.toSet())
        assertEquals(setOf("b.stl", "c.3mf"), media.names.values.toSet())
        answer(AlertDialog.BUTTON_POSITIVE)
        assertTrue("İndirilenler" in texts(a.window.decorView))
    }

    @Test
    fun aDataUrlIsDecodedSavedAndOffered() {
        val a = start()
        val media = TestMediaStore.install()
        a.load("https://www.printables.com/model/1")
        startDownload(a, "data:model/stl;base64,c29saWQgeA==", "attachment; filename=cube.stl")
        val d = a.store.downloads().single()
        assertEquals(Dl(-1, d.uri, "cube.stl", "printables", d.time, 7), d)
        assertEquals("solid x", media.file(Uri.parse(d.uri)).readText())
        assertEquals("cube.stl kaydedildi.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        answer(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Uri.parse(d.uri), chosen(a).getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun theDownloadsListOpensSharesSendsToTheSlicerAndDeletes() {
        val a = start()
        val uri = Uri.parse("content://media/external/downloads/7")
        a.store.addDownload(Dl(-1, uri.toString(), "vase.stl", "printables", 1, 2048))
        click(a, "İndirilenler")
        assertTrue(listOf("STL", "vase.stl", "2 KB · Printables").all { it in texts(a.window.decorView) })
        click(a, "Aç")
        assertEquals(Intent.ACTION_VIEW to uri, chosen(a).let { it.action to it.data })
        click(a, "Paylaş")
        assertEquals(Intent.ACTION_SEND, chosen(a).action)
        click(a, "vase.stl")
        assertEquals(Intent.ACTION_SEND, chosen(a).action)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Anycubic uygulaması bulunamadı"))

        val slicer = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "model/stl").setPackage("com.anycubic.slicer")
        shadowOf(a.packageManager).addResolveInfoForIntent(slicer,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.anycubic.slicer"; name = "Slicer" } })
        click(a, "vase.stl")
        assertEquals("com.anycubic.slicer", shadowOf(a).nextStartedActivity.`package`)
        click(a, "Sil")
        assertEquals(emptyList<Dl>(), a.store.downloads())
        assertFalse("vase.stl" in texts(a.window.decorView))
        click(a, "Kapat")
        assertEquals(1, texts(a.window.decorView).count { it == "İndirilenler" }) // the home bar's button, not the list
    }
}

/** A ZIP of the given entries. */
fun zipOf(vararg entries: Pair<String, String>): ByteArrayInputStream {
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip -> entries.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()) } }
    return ByteArrayInputStream(out.toByteArray())
}

/** Runs the main looper until [done] holds, for work that a background thread hands back. */
fun waitFor(done: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}
