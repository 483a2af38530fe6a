package app.download

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.download.DeferredTask
import app.tasks.TaskDispatcher
import com.obsatra.app.UpdateInstallReceiver
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Receives an update check's result, or an APK download's percentage, on the main thread. */
typealias UpdateResultCallback = (Any?) -> Unit

/** Receives the downloaded APK, or null and an error text. */
typealias DownloadResultCallback = (File?, String?) -> Unit

/**
 * Checks for and installs updates of this app.
 *
 * The app reads a small `version.json` manifest that points to the newest release; an
 * update counts only when its `versionCode` is higher than the installed one.
 */
internal object UpdateChecker {

    private const val VERSION_URL = "https://www.showtracker.example/app/version.json"

    @JvmField
    val executor = Executors.newSingleThreadExecutor()
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Runs an update check on the executor, unless the last check was less than
     * [intervalMillis] ago.
     */
    @JvmStatic
    fun scheduleCheck(ctx: Context, intervalMillis: Long, callback: UpdateResultCallback) {
        // throttle: don't hit the network more than once per interval
        val lastCheck = ctx.applicationContext
            .getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getLong("update_checked_at", 0L)
        if (System.currentTimeMillis() - lastCheck < intervalMillis) return
        executor.execute(
            TaskDispatcher(
                ctx.getApplicationContext(),
                8,
                callback,
            ),
        )
    }

    /** Returns the cached update if it is still newer than what is installed, or null. */
    @JvmStatic
    fun readCachedUpdate(ctx: Context): UpdateInfo? {
        val prefs = ctx.getApplicationContext()
            .getSharedPreferences("settings", Context.MODE_PRIVATE)
        val json = prefs.getString("update_json", "") ?: ""
        if (json.isBlank()) return null
        val update = try {
            parseUpdateInfo(json)
        } catch (_: Exception) {
            /* a corrupt cache counts as no update */
            return null
        }
        return if (update.versionCode > getVersionCode(ctx)) update else null
    }

    @JvmStatic
    @Throws(IOException::class)
    fun fetchVersionJson(): String {
        // cache-bust the manifest request and ask for no caching
        val ts = System.currentTimeMillis()
        val sep = if (VERSION_URL.contains('?')) "&" else "?"
        val conn = URL("$VERSION_URL${sep}t=$ts").openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        conn.setRequestProperty("Cache-Control", "no-cache")
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) ShowTracker")
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("Server replied HTTP ${conn.responseCode}")
            }
            return conn.inputStream.bufferedReader().use(BufferedReader::readText)
        } finally {
            conn.disconnect()
        }
    }

    /** Human-readable reason for a failed check / failed download. */
    @JvmStatic
    fun describeError(e: Throwable): String {
        return when (e) {
            is UnknownHostException -> "No internet connection"
            is SocketTimeoutException -> "Connection timed out"
            else -> e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
        }
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun parseUpdateInfo(json: String): UpdateInfo {
        val manifest = JSONObject(json)

        val notes = when (val raw = manifest.opt("notes")) {
            is JSONArray -> (0 until raw.length()).joinToString("\n") { SwitchLambda(2, raw).invoke(it) as String }
            is String -> raw
            else -> ""
        }

        val apkUrl = manifest.getString("apkUrl")
        // only ever fetch the APK over TLS
        require(apkUrl.startsWith("https://")) { "The update link must start with https://" }

        return UpdateInfo(
            manifest.getLong("versionCode"),
            manifest.optString("versionName", "?"),
            apkUrl,
            manifest.optString("sha256").trim().lowercase(Locale.ROOT),
            manifest.optLong("sizeBytes"),
            notes,
        )
    }

    @JvmStatic
    fun getVersionCode(ctx: Context): Long {
        return try {
            val packageInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
        } catch (_: Exception) {
            0L
        }
    }

    @JvmStatic
    fun getVersionName(ctx: Context): String {
        return try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "?"
        } catch (_: Exception) {
            "?"
        }
    }

    /**
     * Stages [apk] in a PackageInstaller session and commits it; the result is delivered
     * to [UpdateInstallReceiver].
     */
    @JvmStatic
    @Throws(IOException::class)
    fun installApk(ctx: Context, apk: File) {
        val installer = ctx.packageManager.packageInstaller
        val stagingId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setSize(apk.length())
            },
        )
        installer.openSession(stagingId).use { session ->
            apk.inputStream().use { input ->
                session.openWrite("update.apk", 0, apk.length()).use { output ->
                    input.copyTo(output)
                    session.fsync(output)
                }
            }
            val status = Intent(ctx, UpdateInstallReceiver::class.java)
                .setAction("com.obsatra.app.UPDATE_INSTALL_RESULT")
            session.commit(
                PendingIntent.getBroadcast(
                    ctx,
                    stagingId,
                    status,
                    PendingIntent.FLAG_UPDATE_CURRENT or
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
                ).intentSender,
            )
        }
    }
}

/**
 * Downloads the update APK into the cache, reporting progress and verifying the SHA-256
 * when the manifest gives one. Results are posted on the main thread.
 */
internal class ApkDownloadTask(
    private val context: Context,
    private val info: UpdateInfo,
    private val onProgress: UpdateResultCallback,
    private val onDone: DownloadResultCallback,
) : Runnable {
    override fun run() {
        val handler = UpdateChecker.mainHandler
        val error: Exception = try {
            val dir = File(context.cacheDir, "updates")
            dir.mkdirs()
            // only the newest APK is kept on the device
            dir.listFiles()?.forEach { it.delete() }
            val file = File(dir, "update-${info.versionCode}.apk")
            val conn = URL(info.apkUrl).openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) ShowTracker")
            try {
                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("Server replied HTTP ${conn.responseCode}")
                }
                // fall back to the manifest's size when the server sends no length
                val total = if (conn.contentLengthLong > 0L) conn.contentLengthLong else info.sizeBytes
                val digest = MessageDigest.getInstance("SHA-256")
                conn.inputStream.use { input ->
                    FileOutputStream(file).use { output ->
                        val buffer = ByteArray(65_536)
                        var lastPercent = -1
                        var done = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            done += read.toLong()
                            if (total > 0L) {
                                val percent = (100 * done / total).toInt().coerceIn(0, 100)
                                if (percent != lastPercent) {
                                    handler.post(DeferredTask(onProgress, percent, 2))
                                    lastPercent = percent
                                }
                            }
                        }
                    }
                }
                if (info.sha256.isNotEmpty()) {
                    val actual = digest.digest().joinToString("") { "%02x".format(it) }
                    if (actual != info.sha256) {
                        file.delete()
                        throw IOException("The downloaded file is damaged (checksum mismatch). Please try again.")
                    }
                }
            } finally {
                conn.disconnect()
            }
            handler.post(TaskDispatcher(onDone, 9, file))
            return
        } catch (e: Exception) {
            e
        }
        handler.post(TaskDispatcher(onDone, 10, error))
    }
}
