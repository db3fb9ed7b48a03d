package com.rallanex.modelavcisi

import android.net.Uri
import android.webkit.MimeTypeMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules that downloads rest on. */
@RunWith(RobolectricTestRunner::class)
class DownloadRulesTest {
    @Test
    fun fileNamePrefersTheEncodedFormThenThePlainOneThenTheUrl() {
        assertEquals("düş.stl", Files.fileName("https://x/d", "attachment; filename*=UTF-8''d%C3%BC%C5%9F.stl; filename=\"x.stl\"", null))
        assertEquals("a_b.3mf", Files.fileName("https://x/d", "attachment; filename=\"a:b.3mf\"", null))
        assertEquals("part.STL", Files.fileName("https://x/files/part.STL?t=1", null, null))
        assertEquals("pack.zip", Files.fileName("https://x/d", "attachment; filename=pack.bin", "application/zip"))
        val long = Files.fileName("https://x/d", "attachment; filename=${"a".repeat(126)}.stl", null)
        assertEquals("a".repeat(80) + ".stl", long)
    }

    @Test
    fun mimeForUsesItsOwnMappingThenTheSystemsThenTheGivenType() {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("stl", "application/sla")
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        assertEquals("model/stl", Files.mimeFor("a.STL", "text/plain"))
        assertEquals("image/png", Files.mimeFor("a.png", "x/y"))
        assertEquals("application/x-blender", Files.mimeFor("a.blend", "application/x-blender"))
        assertEquals("application/octet-stream", Files.mimeFor("a.blend", " "))
    }

    @Test
    fun extractKeepsModelsFromSubFoldersFlatAndSkipsMetadataTraversalAndOtherFiles() {
        val media = TestMediaStore.install()
        val ctx = RuntimeEnvironment.getApplication()
        val zip = Uri.parse("content://downloads/all_downloads/5")
        shadowOf(ctx.contentResolver).registerInputStream(zip, zipOf(
            "a/b/part.stl" to "solid part", "__MACOSX/a/b/._part.stl" to "meta", "../evil.stl" to "x",
            "readme.txt" to "read me", "lid.3MF" to "3mf"))
        val models = Files.extractModelsFromZip(ctx, zip, "thangs")
        assertEquals(listOf("part.stl" to 10L, "lid.3MF" to 3L), models.map { it.name to it.size })
        assertEquals(listOf(-1L to "thangs"), models.map { it.dmId to it.siteId }.distinct())
        assertEquals("solid part", media.file(Uri.parse(models[0].uri)).readText())
        assertEquals(setOf("part.stl", "lid.3MF"), media.names.values.toSet())
    }

    @Test
    fun findExistingDownloadIgnoresCaseAndRemoveDownloadTakesTheExactRecordOnly() {
        val store = Store(RuntimeEnvironment.getApplication())
        val old = Dl(3, "", "Vase.stl", "printables", 1, 0)
        val newer = old.copy(time = 2)
        store.addDownload(old)
        store.addDownload(newer)
        assertEquals(newer, store.findExistingDownload(" vase.STL "))
        assertNull(store.findExistingDownload("  "))
        store.removeDownload(newer)
        assertEquals(listOf(old), store.downloads())
    }
}
