package app.downloads.ui

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.Ringtone
import android.os.Build
import android.text.InputFilter
import android.text.method.TransformationMethod
import android.view.View
import android.webkit.WebView
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.download.CalendarRepository
import app.download.DownloadItem
import app.download.DownloadStatus
import app.download.TextBitmapRenderer
import com.obsatra.app.CalendarWidgetProvider
import com.obsatra.app.DownloadActionReceiver
import com.obsatra.app.DownloadsActivity
import com.obsatra.app.MainActivity
import com.obsatra.app.R
import app.downloads.ui.j_2
import math.Interpolation
import notification.ChannelFactory
import util.WidgetRefresher
import java.io.File
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.logging.Level
import java.util.logging.Logger

abstract class AppHelpers {

    companion object {

        // Head of the pool of free segments
        @JvmField
        var free: j_2? = null

        /**
         * Bytes currently held in the pool, counted at 8192 per segment. It stays between 0 and
         * 65536.
         */
        @JvmField
        var byteCount = 0L

        @JvmField
        var ringtone: Ringtone? = null

        @JvmStatic
        fun showDownloadDone(ctx: Context, item: DownloadItem, title: String, text: String) {
            try {
                // On O and above, a notification posted to a channel that does not exist is not
                // shown, so channels are created first.
                createNotificationChannels(ctx)
                val n = NotificationCompat.Builder(ctx, "downloads_done")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(ContextCompat.getColor(ctx, R.color.brand))
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setContentIntent(downloadsIntent(ctx))
                    .build()
                (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .notify(item.id.hashCode(), n)
            } catch (_: Exception) {}
        }

        @JvmStatic
        fun buildProgressNotification(ctx: Context, items: ArrayList<DownloadItem>): Notification {
            createNotificationChannels(ctx)
            val b = NotificationCompat.Builder(ctx, "downloads_progress")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(ctx, R.color.brand))
                .setOngoing(true).setOnlyAlertOnce(true)
                .setContentIntent(downloadsIntent(ctx))
            when {
                items.isEmpty() ->
                    b.setContentTitle("Downloads")
                items.size == 1 -> {
                    val d = items[0]
                    b.setContentTitle(d.name)
                    // An active item shows extraction. The bar is indeterminate while extractTotal
                    // is 0 or less.
                    if (d.active) {
                        // progress is a fraction that is truncated, not rounded: 0.375 gives 37.
                        val pct = (d.progress * 100).toInt()
                        b.setContentText(if (d.extractTotal > 0L) "Extracting… $pct%" else "Extracting…")
                        b.setProgress(100, pct, d.extractTotal <= 0L)
                        b.addAction(
                            2131165353,
                            "Cancel", downloadActionIntent(ctx, "com.obsatra.app.DL_CANCEL_EXTRACT", d.id)
                        )
                    } else when (d.state.ordinal) {
                        0 ->
                            b.setContentText("Waiting…").setProgress(0, 0, true)
                        3 -> {
                            val pct = (d.progress * 100).toInt()
                            b.setContentText("Saving to Downloads…").setProgress(100, pct, false)
                        }
                        else -> {
                            val pct = (d.progress * 100).toInt()
                            // Remaining size divided by speed. For example, 50,000,000 left at
                            // 5,000,000 per unit gives 10. It is -1 when either speed or size is
                            // unknown.
                            val eta = if (d.speed > 0L && d.total > 0L) (d.total - d.downloaded) / d.speed else -1L
                            b.setContentText(
                                if (d.total > 0L) "$pct% • ${WidgetRefresher.formatSpeed(d.speed)} • ${WidgetRefresher.formatEta(eta)} left"
                                else "${WidgetRefresher.formatSize(d.downloaded)} • ${WidgetRefresher.formatSpeed(d.speed)}"
                            )
                            b.setProgress(100, pct, d.total <= 0L)
                        }
                    }
                    // Pause and Cancel are offered only while the item is neither moving nor
                    // active.
                    if (d.state != DownloadStatus.MOVING && !d.active) {
                        b.addAction(
                            R.drawable.ic_pause,
                            "Pause", downloadActionIntent(ctx, "com.obsatra.app.DL_PAUSE", d.id)
                        )
                        b.addAction(
                            R.drawable.ic_cancel,
                            "Cancel", downloadActionIntent(ctx, "com.obsatra.app.DL_CANCEL", d.id)
                        )
                    }
                }
                else -> {
                    b.setContentTitle("${items.size} tasks in progress")
                    // Active items are left out of the totals. Only the rest contribute bytes and
                    // speed.
                    val downloading = items.filter { !it.active }
                    // A negative total means the size is unknown and counts as 0, so it cannot
                    // shrink the sum.
                    val totalB = downloading.sumOf { maxOf(it.total, 0L) }
                    val gotB = downloading.sumOf { it.downloaded }
                    val speed = downloading.sumOf { it.speed }
                    b.setContentText("${WidgetRefresher.formatSpeed(speed)} • ${WidgetRefresher.formatSize(gotB)} of ${WidgetRefresher.formatSize(totalB)}")
                    // The division is done in Long, for example 300 of 1200 bytes gives 25. With
                    // no known total, the bar is indeterminate at 0.
                    b.setProgress(100, if (totalB > 0L) (gotB * 100 / totalB).toInt() else 0, totalB <= 0L)
                }
            }
            return b.build()
        }

        @JvmStatic
        fun setDayIcon(
            ctx: Context, rv: RemoteViews, viewId: Int, text: String, style: Int,
            sizeDp: Float, color: Int
        ) {
            val dm = ctx.resources.displayMetrics
            val density = dm.density
            // The bitmap is 40 dp square in pixels. Density 2.75 gives 110.
            val size = (40 * density).toInt()
            val bmp = TextBitmapRenderer.renderEllipsized(ctx, text, style, sizeDp, size, 0f)
            rv.setImageViewBitmap(viewId, bmp)
            rv.setInt(viewId, "setColorFilter", color)
            rv.setViewVisibility(viewId, View.VISIBLE)
        }

        @JvmStatic
        fun readFileText(file: File): String {
            return file.readText(Charsets.UTF_8)
        }

        // Returns a segment to the shared pool unless the pool is already full
        @JvmStatic
        fun j_2.recycle() {
            // A segment whose f or g is still set is rejected. The pool uses f as its own next
            // link, so it has to be clear on entry.
            if (this.f != null || this.g != null) {
                throw IllegalArgumentException()
            }
            // When d is set, the segment is never pooled.
            if (this.d) return
            synchronized(AppHelpers::class.java) {
                val curByteCount = byteCount
                // The pool is capped at 65536 bytes, which is 8 segments of 8192; once full, a
                // returned segment is dropped instead of linked in.
                if (curByteCount + 8192L <= 65536L) {
                    byteCount = curByteCount + 8192L
                    // Pushes onto the head of the list. c and b are zeroed here, so callers of
                    // takeSegment get them reset.
                    this.f = free
                    this.c = 0
                    this.b = 0
                    free = this
                    return
                }
            }
        }

        @JvmStatic
        fun updateCalendarWidgets(context: Context) {
            try {
                val mgr = AppWidgetManager.getInstance(context)
                val ids =
                    mgr.getAppWidgetIds(ComponentName(context, CalendarWidgetProvider::class.java))
                if (ids.isEmpty()) return
                for (wid in ids) {
                    val views = RemoteViews(context.packageName, R.layout.widget_calendar)
                    CalendarWidgetProvider.dayNumberIds
                    populateCalendarWeek(context, views, wid)
                    // The partial update changes only the views set here and leaves the rest of
                    // the layout as it was.
                    mgr.partiallyUpdateAppWidget(wid, views)
                }
                mgr.notifyAppWidgetViewDataChanged(ids, R.id.widget_list)
            } catch (_: Exception) {
            }
        }

        @JvmStatic
        fun setOf(vararg elements: Any?): Set<*> {
            // No elements gives P1.q_2.i, and one gives a singleton. Otherwise duplicates collapse
            // and the first-seen order is kept.
            var result: Set<*> = P1.q_2.i
            if (elements.size > 0) {
                when (elements.size) {
                    0 -> {}
                    1 -> result = Collections.singleton(elements[0])
                    else -> {
                        val set = LinkedHashSet<Any?>(P1.r_2.R(elements.size))
                        for (element in elements) {
                            set.add(element)
                        }
                        result = set
                    }
                }
            }
            return result
        }

        // Takes a segment from the shared pool, or creates a new one if the pool is empty
        @JvmStatic
        fun takeSegment(): j_2 {
            synchronized(AppHelpers::class.java) {
                val segment = free
                if (segment != null) {
                    // Unlinks the head and clears its f so the caller's segment holds no reference
                    // into the pool chain.
                    free = segment.f
                    segment.f = null
                    byteCount -= 8192L
                    return segment
                }
            }
            // An empty pool falls through to a fresh segment, created outside the lock.
            return j_2()
        }

        @JvmStatic
        fun exclusiveRange(start: Int, end: Int): d2.f_2 {
            // When end is Int.MIN_VALUE, end - 1 would wrap to Int.MAX_VALUE, so that case returns
            // d2.f_2.l instead.
            return if (end > Int.MIN_VALUE) d2.f_2(start, end - 1, 1) else d2.f_2.l
        }

        @JvmStatic
        fun writeFileBytes(file: File, data: ByteArray) {
            // Replaces the whole file's contents.
            file.writeBytes(data)
        }

        @JvmStatic
        fun getSkipCastCount(value: Int): Int {
            // Maps 0 to 1, 1 to 2 and 2 to 3. Any other value gives 1.
            for (element in intArrayOf(1, 2, 3)) {
                if (element - 1 == value) return element
            }
            return 1
        }

        @JvmStatic
        @Throws(ExecutionException::class)
        fun getTaskResult(task: h1.n_2): Any? {
            // task.j() is checked first, and task.d only after it. Any other state becomes an
            // ExecutionException wrapping task.g().
            if (task.j()) {
                return task.h()
            }
            if (task.d) {
                throw CancellationException("Task is already canceled")
            }
            throw ExecutionException(task.g())
        }

        @JvmStatic
        fun srgbToLinear(v: Float): Float {
            // sRGB to linear. 0.5 maps to about 0.214. Inputs are channel values in 0..1.
            return if (v <= 0.04045f) v / 12.92f
                else Math.pow(((v + 0.055f) / 1.055f).toDouble(), 2.4f.toDouble()).toFloat()
        }

        @JvmStatic
        fun linearToSrgbLocal(v: Float): Float {
            return if (v <= 0.0031308f) v * 12.92f
                    else (Math.pow(v.toDouble(), (1 / 2.4f).toDouble()) * 1.055f - 0.055f).toFloat()
        }

        @JvmStatic
        fun downloadActionIntent(ctx: Context, action: String, id: String): PendingIntent =
            PendingIntent.getBroadcast(
                ctx, (action + id).hashCode(),
                Intent(ctx, DownloadActionReceiver::class.java).setAction(action).putExtra("id", id),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

        @JvmStatic
        fun throwOnFailure(throwable: Throwable, exception: Throwable) {
            // A throwable cannot suppress itself (addSuppressed throws IllegalArgumentException),
            // so the same instance is skipped.
            if (throwable !== exception) {
                val version = V1.a_2.a
                // Below 19 the call goes through U1.a_2.a instead of addSuppressed. If that is
                // null, the exception is not attached.
                if (version != null && version < 19) {
                    val method = U1.a_2.a
                    if (method != null) {
                        method.invoke(throwable, exception)
                    }
                } else {
                    throwable.addSuppressed(exception)
                }
            }
        }

        // Blocks the calling thread until the task completes
        @JvmStatic
        @Throws(InterruptedException::class, ExecutionException::class)
        fun executeSync(task: h1.n_2): Any? {
            // Must not be called on the main thread, because the await below blocks until the task
            // finishes.
            M0.A_2.g("Must not be called on the main application thread")
            M0.A_2.f()
            M0.A_2.i(task, "Task must not be null")
            // An already finished task returns at once, with no listener registered.
            if (task.i()) return getTaskResult(task)

            val listener = m0.c_2(19)
            val executor = h1.j_2.b
            // One listener is registered through three calls. The await returns once its latch
            // reaches zero.
            task.d(executor, listener)
            task.c(executor, listener)
            task.b_2.e(h1.l_2(executor, listener as h1.c_2))
            task.p()
            (listener.b_2 as CountDownLatch).await()
            return getTaskResult(task)
        }

        // Blocks the calling thread until the task completes or the timeout elapses
        @JvmStatic
        @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
        fun tryAcquire(task: h1.n_2, timeout: Long, unit: TimeUnit): Any? {
            M0.A_2.g("Must not be called on the main application thread")
            M0.A_2.f()
            M0.A_2.i(task, "Task must not be null")
            M0.A_2.i(unit, "TimeUnit must not be null")
            if (task.i()) return getTaskResult(task)

            val listener = m0.c_2(19)
            val executor = h1.j_2.b
            task.d(executor, listener)
            task.c(executor, listener)
            task.b_2.e(h1.l_2(executor, listener as h1.c_2))
            task.p()
            // await returns false when the timeout passes first. The task keeps running, but the
            // caller gets TimeoutException.
            if (!(listener.b_2 as CountDownLatch).await(timeout, unit)) {
                throw TimeoutException("Timed out waiting for Task")
            }
            return getTaskResult(task)
        }

        @JvmStatic
        fun runAsync(executor: Executor, callable: Callable<*>): h1.n_2 {
            M0.A_2.i(executor, "Executor must not be null")
            val task = h1.n_2()
            // The task is returned straight away, and the callable runs on the given executor.
            executor.execute(k1.a_2(task, 24, callable))
            return task
        }

        @JvmStatic
        fun coerceAtLeastLong(value: Long, minimum: Long): Long {
            return if (value < minimum) minimum else value
        }

        @JvmStatic
        fun clampUnit(value: Float): Float {
            // NaN fails both comparisons and is returned unchanged.
            if (value < 0f) {
                return 0f
            }
            if (value > 1f) {
                return 1f
            }
            return value
        }

        @JvmStatic
        fun coerceInRange(value: Int, minimum: Int, maximum: Int): Int {
            // An empty range throws. Otherwise coerceInRange(15, 0, 10) gives 10.
            if (minimum > maximum) {
                throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximum is less than minimum $minimum.")
            }
            return when {
                value < minimum -> minimum
                value > maximum -> maximum
                else -> value
            }
        }

        @JvmStatic
        fun createOutput(block: Z1.p_2, receiver: Any?, completion: R1.d_2): R1.d_2 {
            return (block as T1.e).f(completion)
        }

        @JvmStatic
        fun createNotificationChannels(ctx: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            ChannelFactory.prepare()
            nm.createNotificationChannel(ChannelFactory.progressChannel())
            ChannelFactory.prepare()
            nm.createNotificationChannel(ChannelFactory.doneChannel())
        }

        // Blends two ARGB colors, interpolating the color channels in linear space
        @JvmStatic
        fun interpolateColor(progress: Float, startColor: Int, endColor: Int): Int {
            // The endpoints return the input colors exactly, avoiding rounding drift through the
            // sRGB round trip.
            if (startColor == endColor) return startColor
            if (progress <= 0f) return startColor
            if (progress >= 1f) return endColor

            // Alpha is taken as is. Only the red, green and blue channels go through the linear
            // conversion.
            val sa = ((startColor shr 24) and 0xFF) / 255f
            val sr = srgbToLinear(((startColor shr 16) and 0xFF) / 255f)
            val sg = srgbToLinear(((startColor shr 8) and 0xFF) / 255f)
            val sb = srgbToLinear((startColor and 0xFF) / 255f)

            val ea = ((endColor shr 24) and 0xFF) / 255f
            val er = srgbToLinear(((endColor shr 16) and 0xFF) / 255f)
            val eg = srgbToLinear(((endColor shr 8) and 0xFF) / 255f)
            val eb = srgbToLinear((endColor and 0xFF) / 255f)

            val a = Interpolation.lerp(ea, sa, progress, sa)
            val r = Interpolation.lerp(er, sr, progress, sr)
            val g = Interpolation.lerp(eg, sg, progress, sg)
            val b = Interpolation.lerp(eb, sb, progress, sb)

            return (Math.round(a * 255f) shl 24) or
                    (Math.round(linearToSrgbLocal(r) * 255f) shl 16) or
                    (Math.round(linearToSrgbLocal(g) * 255f) shl 8) or
                    Math.round(linearToSrgbLocal(b) * 255f)
        }

        @JvmStatic
        fun growCapacity(oldCapacity: Int, minCapacity: Int): Int {
            // A negative minCapacity means the requested size already overflowed Int.
            if (minCapacity < 0) {
                throw AssertionError("cannot store more than MAX_VALUE elements")
            }
            // Grows by about 1.5x: 10 becomes 16. If that is still short, it jumps to the next
            // power of two at or above minCapacity, so 40 becomes 64.
            var newCapacity = oldCapacity + (oldCapacity shr 1) + 1
            if (newCapacity < minCapacity) {
                newCapacity = Integer.highestOneBit(minCapacity - 1) shl 1
            }
            // A negative result means the addition overflowed, so it is capped at Int.MAX_VALUE.
            return if (newCapacity < 0) Int.MAX_VALUE else newCapacity
        }

        @JvmStatic
        @Throws(
            ClassNotFoundException::class,
            IllegalAccessException::class,
            NoSuchMethodException::class,
            InvocationTargetException::class
        )
        fun loadWebViewProviderFactory(): InvocationHandler {
            val classLoader: ClassLoader?
            if (Build.VERSION.SDK_INT >= 28) {
                classLoader = c0.e.b()
            } else {
                try {
                    val method = WebView::class.java.getDeclaredMethod("getFactory")
                    method.isAccessible = true
                    // Below 28, the class loader comes from the object returned by the hidden
                    // WebView.getFactory. Reflection failures are rethrown as RuntimeException.
                    classLoader = (method.invoke(null) as Any).javaClass.classLoader
                } catch (e: NoSuchMethodException) {
                    throw RuntimeException(e)
                } catch (e: InvocationTargetException) {
                    throw RuntimeException(e)
                } catch (e: IllegalAccessException) {
                    throw RuntimeException(e)
                }
            }
            val aClass =
                Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, classLoader)
            val factoryMethod = aClass.getDeclaredMethod("createWebViewProviderFactory")
            return factoryMethod.invoke(null) as InvocationHandler
        }

        @JvmStatic
        fun populateCalendarWeek(context: Context, views: RemoteViews, widgetId: Int) {
            val textColor = ContextCompat.getColor(context, R.color.brand)
            val mutedColor = ContextCompat.getColor(context, R.color.on_surface_muted)
            val dimColor = ContextCompat.getColor(context, R.color.on_surface_dim)
            val accentColor = ContextCompat.getColor(context, R.color.spoiler)

            // Number of events per day, keyed by year * 1000 + day of year
            val eventCounts = HashMap<Int, Int>()
            val checkCal = Calendar.getInstance()
            for (event in CalendarRepository.loadEvents(context)) {
                checkCal.timeInMillis = event.startTime * 1000
                // Day of year is at most 366, so year * 1000 + day is unique per date. Year Y, day
                // 45 gives Y * 1000 + 45. startTime is in seconds, hence the * 1000.
                val key = checkCal.get(Calendar.YEAR) * 1000 + checkCal.get(Calendar.DAY_OF_YEAR)
                eventCounts[key] = (eventCounts[key] ?: 0) + 1
            }

            val cal = Calendar.getInstance()
            // Day 0 is today. cal moves forward one day at the end of each pass, and the id arrays
            // must hold at least 7 entries.
            for (i in 0 until 7) {
                val isToday = (i == 0)
                val dayKey = cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR)
                // At most 4 dots per day. With 3 events the text is "● ● ●", since trim drops the
                // trailing space.
                val count = minOf(eventCounts[dayKey] ?: 0, 4)

                views.setInt(
                    CalendarWidgetProvider.dayNumberIds[i],
                    "setBackgroundResource",
                    if (isToday) com.obsatra.app.R.drawable.widget_day_bg_today
                    else com.obsatra.app.R.drawable.widget_day_bg
                )
                // Day names are always English and upper case, whatever the device locale.
                val dayName = (cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH) ?: "")
                    .uppercase(Locale.ENGLISH)
                setDayIcon(
                    context,
                    views,
                    CalendarWidgetProvider.dayMarkerIds[i],
                    dayName,
                    com.obsatra.app.R.font.eina_semibold,
                    10f,
                    if (isToday) accentColor else mutedColor
                )

                val dayNum = cal.get(Calendar.DAY_OF_MONTH).toString()

                setDayIcon(
                    context,
                    views,
                    CalendarWidgetProvider.dayTitleIds[i],
                    dayNum,
                    com.obsatra.app.R.font.eina_bold,
                    21f,
                    if (isToday) accentColor else dimColor
                )

                views.setTextViewText(
                    CalendarWidgetProvider.dayContainerIds[i],
                    if (count > 0) "● ".repeat(count).trim() else " "
                )
                views.setTextColor(
                    CalendarWidgetProvider.dayContainerIds[i],
                    if (isToday) accentColor else textColor
                )

                // Click listener for each day number
                val dayClickIntent = Intent(context, CalendarWidgetProvider::class.java).apply {
                    action = "com.obsatra.app.CALENDAR_DAY"
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                    putExtra("day_offset", i)
                }
                views.setOnClickPendingIntent(
                    CalendarWidgetProvider.dayNumberIds[i],
                    PendingIntent.getBroadcast(
                        context, widgetId * 10 + i, dayClickIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )

                cal.add(Calendar.DAY_OF_YEAR, 1)
            }
        }

        @JvmStatic
        fun forResult(result: Any?): h1.n_2 {
            val task = h1.n_2()
            // The task is completed with result before the caller sees it.
            task.m(result)
            return task
        }

        @JvmStatic
        fun R1.d_2.intercepted(): R1.d_2 {
            // Anything that is not a T1.e is returned as it is.
            val continuation = this as? T1.e ?: return this
            var intercepted: R1.d_2? = continuation.k
            // The result is stored in continuation.k, so later calls return it without looking in
            // the context again.
            if (intercepted == null) {
                val context = continuation.j!!
                val element = context.b(R1.e.i) as R1.f_2?
                intercepted = if (element != null) {
                    j2.g_2(element as h2.o_2, continuation)
                } else {
                    continuation
                }
                continuation.k = intercepted
            }
            return intercepted
        }

        // Replaces each "%s" in the template with the next argument; leftover arguments are appended in brackets
        @JvmStatic
        fun formatLenient(template: String, vararg args: Any?): String {
            @Suppress("UNCHECKED_CAST")
            val values = args as Array<Any?>
            for (i in values.indices) {
                val arg = values[i]
                // A null argument prints as "null". If toString throws, a placeholder naming the
                // class and the exception is printed instead, and the failure is logged.
                values[i] = if (arg == null) {
                    "null"
                } else {
                    try {
                        arg.toString()
                    } catch (e: Exception) {
                        val objectToString = arg.javaClass.name + "@" + Integer.toHexString(System.identityHashCode(arg))
                        Logger.getLogger("com.google.common.base.Strings")
                            .log(Level.WARNING, "Exception during lenientFormat for $objectToString", e)
                        "<" + objectToString + " threw " + e.javaClass.name + ">"
                    }
                }
            }
            val builder = StringBuilder(template.length + values.size * 16)
            var templateStart = 0
            var argIndex = 0
            // Stops at whichever runs out first, the placeholders or the arguments.
            // formatLenient("%s of %s", 1, 2, 3) gives "1 of 2 [3]", and "%s and %s" with only "a"
            // gives "a and %s".
            while (argIndex < values.size) {
                val placeholderStart = template.indexOf("%s", templateStart)
                if (placeholderStart == -1) {
                    break
                }
                builder.append(template, templateStart, placeholderStart)
                builder.append(values[argIndex])
                templateStart = placeholderStart + 2
                argIndex++
            }
            builder.append(template, templateStart, template.length)
            if (argIndex < values.size) {
                builder.append(" [")
                builder.append(values[argIndex])
                for (j in argIndex + 1 until values.size) {
                    builder.append(", ")
                    builder.append(values[j])
                }
                builder.append(']')
            }
            return builder.toString()
        }

        // Alternates the characters of both strings; the first may be at most one character longer
        @JvmStatic
        fun interleave(first: String, second: String): String {
            // The first string must be equal in length to the second or one character longer.
            // "abc" and "de" give "adbec".
            val difference = first.length - second.length
            if (difference < 0 || difference > 1) {
                throw IllegalArgumentException("Invalid input received")
            }
            val builder = StringBuilder(first.length + second.length)
            for (i in first.indices) {
                builder.append(first[i])
                if (second.length > i) {
                    builder.append(second[i])
                }
            }
            return builder.toString()
        }

        @JvmStatic
        fun openCalendarIntent(ctx: Context, reqCode: Int, mutable: Boolean): PendingIntent {
            val fill = Intent(ctx, MainActivity::class.java)
            fill.setAction("com.obsatra.app.OPEN_CALENDAR")
            fill.putExtra("open_url", "https://www.sample-app.example/calendar")
            fill.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            var flags = PendingIntent.FLAG_UPDATE_CURRENT or 0
            // FLAG_MUTABLE exists only from API 31. Below that, leaving out FLAG_IMMUTABLE is what
            // makes it mutable.
            flags = flags or (if (mutable) { if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0 } else PendingIntent.FLAG_IMMUTABLE)
            return PendingIntent.getActivity(ctx, reqCode, fill, flags)
        }

        @JvmStatic
        fun downloadsIntent(ctx: Context): PendingIntent = PendingIntent.getActivity(
            ctx,
            1,
            Intent(ctx, DownloadsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    abstract fun setCancelable(enabled: Boolean)

    abstract fun setFocusable(enabled: Boolean)

    abstract fun onStop()

    abstract fun getTransformation(method: TransformationMethod?): TransformationMethod?

    abstract fun onDestroy()

    abstract fun setFilters(filters: Array<InputFilter>): Array<InputFilter>

    abstract fun onStart()

    abstract fun isActive(): Boolean

} // end class AppHelpers
