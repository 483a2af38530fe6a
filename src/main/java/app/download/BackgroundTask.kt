/*
 * Fetches fresh series data for a list of ids from the site's JSON endpoint and writes it into the
 * store. run builds a cache-busted request and reads the whole body. It turns each numeric key of
 * the data object into a Series, then hands the map to store.applyUpdates before posting onDone
 * through mainHandler. Any failure, non-200 reply or empty result returns early without touching
 * the store or posting onDone.
 */
package app.download

import app.download.SeriesSyncHelper.mainHandler
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** The no-argument callback a sync ends with. */
typealias SyncCallback = () -> Unit

/**
 * Keeps [BookmarkStore] in step with the live site.
 */
internal class BackgroundTask(
    private val baseUrl: String,
    private val ids: List<Int>,
    private val store: BookmarkStore,
    private val onDone: SyncCallback,
) : Runnable {
    override fun run() = fetch(baseUrl, ids, store, onDone)

    private fun fetch(
        baseUrl: String,
        ids: List<Int>,
        store: BookmarkStore,
        onDone: SyncCallback,
    ) {
        val conn: HttpURLConnection = try {
            val idParam = ids.joinToString(",")
            // The timestamp makes each URL unique, so intermediate caches cannot serve a stale
            // reply.
            val ts = System.currentTimeMillis()
            val url = URL(
                "${baseUrl.trimEnd('/')}/index.php?option=com_ajax" +
                    "&plugin=fcmpush&group=content&format=json" +
                    "&ids=$idParam&t=$ts",
            )
            (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 15_000
                setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) ShowTracker")
                setRequestProperty("Cache-Control", "no-cache")
            }
        } catch (_: Exception) {
            // A malformed URL or failed openConnection yields null, and the elvis return then
            // skips the sync, so onDone is never posted.
            null
        } ?: return

        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return

            val body = conn.inputStream.bufferedReader().use(BufferedReader::readText)
            val root = JSONObject(body)
            // `data` is either an array whose first entry holds the map, or the map itself
            val data = root.optJSONArray("data")?.optJSONObject(0) ?: root.optJSONObject("data") ?: return

            val seriesMap = HashMap<Int, Series>()
            val keys = data.keys()
            while (keys.hasNext()) {
                val idStr = keys.next()
                // Non-numeric keys and non-object values are skipped rather than failing the whole
                // response; for example, key "abc" is ignored.
                val id = idStr.toIntOrNull() ?: continue
                val item = data.optJSONObject(idStr) ?: continue
                // optString and optLong return an empty string or 0 for absent fields, so a sparse
                // entry never throws.
                seriesMap[id] = Series(
                    id,
                    item.optString("title"),
                    "",
                    item.optString("image"),
                    item.optLong("next"),
                    item.optString("label"),
                    item.optString("date"),
                    item.optString("last"),
                    0,
                )
            }
            // An empty map means nothing usable arrived, so the store keeps its data.
            if (seriesMap.isEmpty()) return

            store.applyUpdates(seriesMap)
            mainHandler.post(CallbackRunner(onDone, 2))
        } catch (_: Exception) {
            /* leave the last known data untouched */
        } finally {
            // Runs on every path once the connection exists, including the early returns.
            conn.disconnect()
        }
    }
}
