package app.download

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * On-disk poster image cache. Files are keyed by SHA-1 of the URL and the target width, so each
 * requested size keeps its own file. Files older than 30 days are re-downloaded. Failures on disk
 * or network fall back to plain downloads or null. The directory is trimmed to [MAX_FILES] files.
 */
object PosterCache {
    private const val MAX_IMAGE_AGE_MS = 30L * 24 * 60 * 60 * 1000
    private const val MAX_FILES = 300

    @Volatile var cacheDir: File? = null
        private set

    // Shared in-memory bitmap cache, sized to a sixteenth of the maximum heap in kilobytes.
    @JvmField
    val memoryCache =
        BitmapCache((Runtime.getRuntime().maxMemory() / 1024 / 16).toInt(), 0)

    val downloadExecutor = java.util.concurrent.Executors.newFixedThreadPool(3)
    val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())

    private fun downloadBitmap(targetPx: Int, url: String): Bitmap? {
        val bytes = try {
            // Redirects are followed by hand (at most 5), each resolved against the previous URL.
            var current = URL(url)
            var hops = 0
            var result: ByteArray? = null
            // Allows the first request plus up to five redirects. If a sixth redirect arrives, the
            // loop ends with result null.
            while (hops <= 5) {
                val conn = (current.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000; readTimeout = 8000; instanceFollowRedirects = false
                    setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) ObsaTra")
                }
                val code = conn.responseCode
                if (code !in 300..399) {
                    // Any status other than 200 or 3xx leaves result null.
                    if (code == 200) result = conn.inputStream.use { it.readBytes() }
                    conn.disconnect()
                    break
                }
                val loc = conn.getHeaderField("Location")
                conn.disconnect()
                if (loc == null || loc.isBlank()) break
                // Resolving against current keeps relative Location values working.
                current = URL(current, loc)
                hops++
            }
            result
        } catch (e: Exception) { return null } ?: return null
        return try {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            var sample = 1
            // Halve while the next halving stays at least targetPx wide. For example, width 1000
            // and targetPx 200 give sample 4, so the bitmap is 250 wide. If the bounds decode
            // fails, outWidth is -1 and sample stays 1.
            while (opts.outWidth / (sample * 2) >= targetPx) sample *= 2
            BitmapFactory.decodeByteArray(
                bytes, 0, bytes.size,
                BitmapFactory.Options().apply { inSampleSize = sample }
            )
        } catch (e: Exception) { null }
    }

    private fun writeBitmap(file: File, bitmap: Bitmap) {
        // Write to a temporary file first, then rename it over the target.
        val tmp = File(file.parentFile, file.name + ".tmp")
        try {
            tmp.outputStream().use { out ->
                if (bitmap.hasAlpha()) bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                else bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
            }
            // If the rename fails, the target file is deleted and the rename is tried once more.
            if (!tmp.renameTo(file)) {
                file.delete(); tmp.renameTo(file)
            }
            trimDiskCache(file.parentFile)
        } catch (_: Exception) { /* best effort */ }
    }

    // When the cache dir holds more than MAX_FILES files, delete the oldest ones down to the cap.
    private fun trimDiskCache(dir: File?) {
        val files = dir?.listFiles() ?: return
        if (files.size <= MAX_FILES) return
        // Any leftover .tmp files also count toward the cap and are sorted with the images.
        files.sortedBy { it.lastModified() }
            .take(files.size - MAX_FILES)
            .forEach { it.delete() }
    }

    @JvmStatic
    fun initCacheDir(ctx: Context) {
        // If mkdirs fails, cacheDir stays null, so a later call can try again.
        if (cacheDir != null) return
        val dir = File(ctx.applicationContext.cacheDir, "posters")
        if (dir.exists() || dir.mkdirs()) cacheDir = dir
    }

    @JvmStatic
    fun loadBitmap(targetPx: Int, url: String): Bitmap? {
        val dir = cacheDir
        // Without a directory, bitmaps are downloaded on every call and never stored.
        val file = if (dir != null)
            File(dir, MessageDigest.getInstance("SHA-1")
                .digest("$url#$targetPx".toByteArray())
                .joinToString("") { "%02x".format(it) } + ".img")
        else null
        if (file != null && file.exists()) {
            // A file that cannot be decoded falls through to a download, which overwrites it.
            BitmapFactory.decodeFile(file.path)?.let { disk ->
                if (System.currentTimeMillis() - file.lastModified() < MAX_IMAGE_AGE_MS) return disk
                // expired: try a fresh download, falling back to the stale bitmap
                downloadBitmap(targetPx, url)?.let { fresh -> writeBitmap(file, fresh); return fresh }
                return disk
            }
        }
        val fresh = downloadBitmap(targetPx, url) ?: return null
        file?.let { writeBitmap(it, fresh) }
        return fresh
    }

}
