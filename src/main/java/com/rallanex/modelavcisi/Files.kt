/*
 * Helpers for downloaded model files: extension parsing drives the badge label, the MIME choice
 * and the model-file test, and fileName turns a URL plus response headers into a safe file name.
 * saveBytes and extractModelsFromZip both write into Download/ModelAvcisi through MediaStore. Each
 * inserts a pending row, streams the bytes, then clears the pending flag, and deletes the row if
 * any step fails. uriOf turns a stored record back into a content URI, and the open and share
 * builders wrap such URIs in intents that grant read access. The object keeps no mutable state, so
 * the calls can come in any order.
 */
package com.rallanex.modelavcisi

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import java.io.File
import java.net.URLDecoder
import java.util.Locale
import java.util.zip.ZipInputStream

/** Paylaşımlı dosya yardımcıları (uzantı, etiket, kaydetme, açma, paylaşma). */
object Files {
    const val FOLDER = "ModelAvcisi" // Download/ModelAvcisi

    /**
     * Extensions that count as model downloads for looksLikeModelFile and for fileName's
     * URL-segment fallback. The set includes archives and source formats that are never extracted.
     */
    val MODEL_EXT = setOf("stl", "3mf", "obj", "step", "stp", "gcode", "bgcode", "ply", "amf", "zip", "7z", "rar","f3d", "scad", "blend", "fbx", "iges", "igs")
    /**
     * The subset that extractModelsFromZip copies out of an archive. Archives are not in it, so a
     * zip inside a zip stays packed.
     */
    val EXTRACTABLE_MODEL_EXT = setOf("stl", "3mf", "obj", "step", "stp", "gcode", "bgcode", "ply", "amf")

    /**
     * Takes the text after the last dot and lowercases it with the root locale, so the device
     * language has no effect. "Part.STL" gives "stl", "a.tar.gz" gives "gz", and a name with no
     * dot gives an empty string.
     */
    fun ext(name: String): String = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
    fun isZip(name: String) = ext(name) == "zip"

    data class BadgeInfo(val label: String, val bgColor: Int, val textColor: Int)

    /**
     * Package names tried in list order when a file is sent to a specific app.
     */
    private val ANYCUBIC_PACKAGES = listOf(
        "com.anycubic.slicer",
        "com.anycubic.app",
        "com.anycubic.cloud",
        "com.anycubic.photon"
    )

    /**
     * Known types get fixed labels and colors. Any other type shows its uppercased extension, cut
     * to five characters, on gray: "part.f3d" gives "F3D" and "scan.verylong" gives "VERYL". A
     * name with no extension falls back to "DOSYA".
     */
    fun badgeFor(name: String): BadgeInfo {
        val white = Color.WHITE
        return when (ext(name)) {
            "stl"  -> BadgeInfo("STL",  0xFFE65100.toInt(), white) // turuncu
            "3mf"  -> BadgeInfo("3MF",  0xFF00695C.toInt(), white) // teal
            "stp", "step" -> BadgeInfo("STEP", 0xFF2E7D32.toInt(), white) // yeşil
            "obj"  -> BadgeInfo("OBJ",  0xFF1565C0.toInt(), white)
            "gcode", "bgcode" -> BadgeInfo("GCODE", 0xFF37474F.toInt(), white)
            "7z", "rar", "zip" -> BadgeInfo(ext(name).uppercase(Locale.ROOT), 0xFF6A1B9A.toInt(), white)
            else   -> BadgeInfo(ext(name).uppercase(Locale.ROOT).take(5).ifEmpty { "DOSYA" }, 0xFF546E7A.toInt(), white)
        }
    }

    fun looksLikeModelFile(url: String): Boolean {
        val path = Uri.parse(url).path ?: return false
        return MODEL_EXT.contains(ext(path.substringAfterLast('/')))
    }

    fun mimeFor(name: String, given: String?): String {
        // Uzantıya göre önce kendi eşlemeyi ver
        val byExt = when (ext(name)) {
            "stl" -> "model/stl"
            "3mf" -> "model/3mf"
            "obj" -> "model/obj"
            "step", "stp" -> "model/step"
            "gcode", "bgcode" -> "text/x.gcode"
            "zip" -> "application/zip"
            else -> null
        }
        // For these extensions the platform map and the given type are never consulted.
        if (byExt != null) return byExt

        // Diğer uzantılar için sistem eşlemesi
        val system = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext(name))
        if (system != null) return system
        
        // The given type is used only if it is neither blank nor generic binary. With an unknown
        // extension, a null or empty given type ends as application/octet-stream.
        return given?.takeIf { it.isNotBlank() && it != "application/octet-stream" } ?: "application/octet-stream"
    }

    /**
     * Tries, in order, the header's filename* value, a plain filename=, the URL's last segment if
     * it has a model extension, and finally URLUtil.guessFileName.
     */
    fun fileName(url: String, contentDisposition: String?, mime: String?): String {
        var name: String? = null
        if (!contentDisposition.isNullOrBlank()) {
            // Example: filename*=UTF-8''Gear%20v2.stl decodes to "Gear v2.stl".
            val rfc = Regex("filename\\*\\s*=\\s*(?:UTF-8|utf-8)''([^;]+)").find(contentDisposition)
            // If decoding fails, name stays null and the plain filename= form is tried next.
            if (rfc != null) name = try { URLDecoder.decode(rfc.groupValues[1].trim(), "UTF-8") } catch (_: Exception) { null }
            if (name == null) {
                val plain = Regex("filename\\s*=\\s*\"?([^\";]+)\"?").find(contentDisposition)
                if (plain != null) name = plain.groupValues[1].trim()
            }
        }
        if (name.isNullOrBlank()) {
            name = Uri.parse(url).lastPathSegment?.let { seg ->
                if (MODEL_EXT.contains(ext(seg))) seg else null
            } ?: URLUtil.guessFileName(url, contentDisposition, mime)
        }
        // Characters not allowed in file names, and control characters, become underscores.
        // Leading dots are dropped so the file name does not start with a dot.
        var clean = (name ?: "model").replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim().trimStart('.')
        if (clean.isEmpty()) clean = "model"
        // A .bin name served as application/zip is renamed to .zip, so the badge and zip checks
        // see an archive.
        if (clean.endsWith(".bin") && mime == "application/zip") clean = clean.removeSuffix(".bin") + ".zip"
        // Names over 120 characters keep their first 80 plus the extension: a 130-character name
        // ending ".stl" becomes 84 characters.
        return if (clean.length > 120) clean.take(80) + "." + ext(clean) else clean
    }

    fun saveBytes(ctx: Context, name: String, mime: String, bytes: ByteArray): Uri? {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, mime)
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER)
            // IS_PENDING 1 hides the row from other apps until the bytes are complete.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val resolver = ctx.contentResolver
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
        return try {
            // A null stream is turned into an exception so the delete in the catch runs.
            resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: error("akış açılamadı")
            values.clear(); values.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            uri
        } catch (e: Exception) { try { resolver.delete(uri, null, null) } catch (_: Exception) {}; null }
    }

    /**
     * Streams the archive one entry at a time and copies each regular file with an extractable
     * extension into its own pending Downloads row. It returns one Dl per saved non-empty file,
     * and an empty list if zipUri cannot be opened.
     */
    fun extractModelsFromZip(ctx: Context, zipUri: Uri, siteId: String): List<Dl> {
        val out = mutableListOf<Dl>()
        val resolver = ctx.contentResolver
        val input = resolver.openInputStream(zipUri) ?: return emptyList()
        input.use {
            ZipInputStream(it).use { zis ->
                var entry = zis.nextEntry
                val buffer = ByteArray(16384)
                while (entry != null) {
                    if (!entry.isDirectory) {
                        val entryNameRaw = entry.name ?: ""
                        // Only the last path component is kept and then cleaned as in fileName, so
                        // folders inside the archive are flattened.
                        val cleanName = File(entryNameRaw).name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim().trimStart('.')
                        val extType = ext(cleanName)
                        // Güvenlik: Zip path traversal kontrolü ve MacOS meta dosyalarını (__MACOSX) engelle
                        if (!entryNameRaw.contains("..") && !entryNameRaw.startsWith("__MACOSX") && cleanName.isNotEmpty() && EXTRACTABLE_MODEL_EXT.contains(extType)) {
                            val mime = mimeFor(cleanName, null)
                            val values = ContentValues().apply {
                                put(MediaStore.Downloads.DISPLAY_NAME, cleanName)
                                put(MediaStore.Downloads.MIME_TYPE, mime)
                                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER)
                                put(MediaStore.Downloads.IS_PENDING, 1)
                            }
                            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                            if (uri != null) {
                                var ok = false
                                var size = 0L
                                try {
                                    resolver.openOutputStream(uri)?.use { os ->
                                        var len: Int
                                        // ZipInputStream.read returns -1 at the end of the current
                                        // entry, so this loop copies exactly one entry.
                                        while (zis.read(buffer).also { len = it } > 0) {
                                            os.write(buffer, 0, len)
                                            // Size is checked after each write. Going past 350 *
                                            // 1024 * 1024 = 367,001,600 bytes throws, and the
                                            // catch then deletes the partial row.
                                            size += len
                                            // Sınır ~350MB üstü ise hata fırlat ve silinecektir
                                            if (size > 350 * 1024 * 1024) throw IllegalStateException("Dosya çok büyük")
                                        }
                                    }
                                    values.clear()
                                    values.put(MediaStore.Downloads.IS_PENDING, 0)
                                    resolver.update(uri, values, null, null)
                                    ok = true
                                } catch (_: Exception) {
                                }
                                // A zero-byte entry is kept in Downloads but left out of the
                                // returned list.
                                if (!ok) {
                                    try { resolver.delete(uri, null, null) } catch (_: Exception) {}
                                } else if (size > 0) {
                                    out += Dl(-1L, uri.toString(), cleanName, siteId, System.currentTimeMillis(), size)
                                }
                            }
                        } 
                    }
                    // closeEntry skips any unread rest of the entry, including rejected ones,
                    // before the next entry is read.
                    zis.closeEntry()
                    entry = zis.nextEntry
                }
            }
        }
        return out
    }

    /** Kayıttan güvenilir içerik URI'si (indirme yöneticisi > kaydedilmiş URI). */
    fun uriOf(ctx: Context, d: Dl): Uri? = try {
        // A non-negative dmId is resolved through DownloadManager. Otherwise the stored uri string
        // is parsed, and a blank string or any exception gives null.
        when {
            d.dmId >= 0 -> (ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).getUriForDownloadedFile(d.dmId)
            d.uri.isNotBlank() -> Uri.parse(d.uri)
            else -> null
        }
    } catch (_: Exception) { null }

    fun openIntent(ctx: Context, uri: Uri, name: String): Intent {
        val pm = ctx.packageManager
        // Types go from most to least specific: the extension's MIME, generic binary, then any
        // type.
        val types = listOf(mimeFor(name, null), "application/octet-stream", "*/*")
        var intent: Intent? = null
        for (t in types) {
            val probe = Intent(Intent.ACTION_VIEW).apply { setDataAndType(uri, t); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            // This app's own activities are ignored so the file is not sent back into it.
            val handlers = pm.queryIntentActivities(probe, 0).filter { it.activityInfo.packageName != ctx.packageName }
            if (handlers.isNotEmpty()) { intent = probe; break }
        }
        if (intent == null) {
            intent = Intent(Intent.ACTION_VIEW).apply { setDataAndType(uri, "*/*"); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        }
        return Intent.createChooser(intent, "“$name” dosyasını aç")
    }

    /**
     * The Boolean tells the caller whether a listed package accepted the file (true) or the
     * general share chooser was used (false).
     */
    fun openInAnycubicOrChooser(ctx: Context, uri: Uri, name: String): Pair<Intent, Boolean> {
        val pm = ctx.packageManager
        val mime = mimeFor(name, null)
        // Her paket ve tür için önce VIEW, sonra SEND intent ile deniyoruz
        for (pkg in ANYCUBIC_PACKAGES) {
            // For each package, all three types are tried, each with VIEW then SEND, before the
            // next package.
            for (t in listOf(mime, "application/octet-stream", "*/*")) {
                val probe = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, t); `package` = pkg; addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                if (pm.queryIntentActivities(probe, 0).isNotEmpty()) return probe to true
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = t; `package` = pkg
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_TITLE, name)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                if (pm.queryIntentActivities(send, 0).isNotEmpty()) return send to true
            }
        }
        return shareIntent(uri, name) to false
    }

    fun shareIntent(uri: Uri, name: String): Intent {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mimeFor(name, null)
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TITLE, name)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return Intent.createChooser(send, "Anycubic Slicer / Dilimleyici / WhatsApp ile paylaş…")
    }

    /**
     * Uses Turkish formatting with a comma decimal: 1536 gives "2 KB" and 1572864 gives "1,5 MB".
     * Zero or negative sizes give an empty string.
     */
    fun human(bytes: Long): String = when {
        bytes <= 0 -> ""
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "%.0f KB".format(Locale("tr"), bytes / 1024.0)
        else -> "%.1f MB".format(Locale("tr"), bytes / 1048576.0)
    }
}
