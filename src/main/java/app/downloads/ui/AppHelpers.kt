/*
 * Static helpers for the download notifications, a seven-day calendar home-screen widget, and
 * small general utilities: collections, ranges, clamping, sRGB color blending, Google Play
 * services Task waiting, lenient formatting and reflective WebView provider loading. The
 * notification builders call createNotificationChannels before building, so the channel ids they
 * name exist on Android O and later. They attach PendingIntents from downloadsIntent and
 * downloadActionIntent. updateCalendarWidgets loops over the placed widgets and hands each
 * RemoteViews to populateCalendarWeek, which draws day labels as bitmaps through setDayIcon. The
 * abstract instance members are separate from the companion, which never calls them.
 */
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
import app.utils.Formatters
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import notification.ChannelFactory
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

        @JvmField
        var currentRingtone: Ringtone? = null

        /**
         * The notification id is item.id.hashCode(), so posting again for the same item replaces
         * its earlier notification. Any exception, including a failed channel setup, is swallowed,
         * so the caller never sees a failure.
         */
        @JvmStatic
        fun showDownloadDone(ctx: Context, item: DownloadItem, title: String, text: String) {
            try {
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

        /**
         * Builds one ongoing notification that summarizes the whole list: a plain title when it is
         * empty, full detail with actions for a single item, and byte totals for several items.
         * setOnlyAlertOnce lets callers rebuild and repost it on every progress tick without
         * alerting again.
         */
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
                    if (d.extracting) {
                        // progress is treated as a 0..1 fraction, so 0.375 becomes 37. The bar
                        // goes indeterminate when extractTotal is unknown (zero or less).
                        val pct = (d.progress * 100).toInt()
                        b.setContentText(if (d.extractTotal > 0L) "Extracting… $pct%" else "Extracting…")
                        b.setProgress(100, pct, d.extractTotal <= 0L)
                        // While extracting, this extraction-specific Cancel is the only action,
                        // because the Pause/Cancel block below is skipped for extracting items.
                        b.addAction(
                            R.drawable.ic_cancel_extract,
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
                            // Remaining bytes divided by speed, in integer division: total
                            // 10_000_000, downloaded 4_000_000 and speed 500_000 give 12. When
                            // speed or total is not positive, -1 is passed to formatEta instead.
                            val eta = if (d.speed > 0L && d.total > 0L) (d.total - d.downloaded) / d.speed else -1L
                            b.setContentText(
                                if (d.total > 0L) "$pct% • ${Formatters.formatSpeed(d.speed)} • ${Formatters.formatEta(eta)} left"
                                else "${Formatters.formatSize(d.downloaded)} • ${Formatters.formatSpeed(d.speed)}"
                            )
                            // With an unknown total the bar is indeterminate, and the text shows
                            // the downloaded size instead of a percentage.
                            b.setProgress(100, pct, d.total <= 0L)
                        }
                    }
                    // Pause and Cancel are offered only when the item is neither moving nor
                    // extracting.
                    if (d.state != DownloadStatus.MOVING && !d.extracting) {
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
                    // Extracting items still count in the title's task count, but they are left
                    // out of the byte and speed sums.
                    val downloading = items.filter { !it.extracting }
                    // Unknown totals (negative) count as zero. For totals 100 and -1 with
                    // downloaded 50 and 30, gotB is 80 and totalB is 100, so the bar shows 80%.
                    val totalB = downloading.sumOf { maxOf(it.total, 0L) }
                    val gotB = downloading.sumOf { it.downloaded }
                    val speed = downloading.sumOf { it.speed }
                    b.setContentText("${Formatters.formatSpeed(speed)} • ${Formatters.formatSize(gotB)} of ${Formatters.formatSize(totalB)}")
                    // The multiplication by 100 happens on Long before the division, so small
                    // fractions are not truncated to zero first. A zero total gives an
                    // indeterminate bar at 0.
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
            // The bitmap side is 40dp in pixels; at density 2.75 that is 110 px. The text is drawn
            // into this bitmap and the color is applied afterwards as a color filter on the
            // ImageView.
            val size = (40 * density).toInt()
            val bmp = TextBitmapRenderer.renderEllipsized(ctx, text, style, sizeDp, size, 0f)
            rv.setImageViewBitmap(viewId, bmp)
            rv.setInt(viewId, "setColorFilter", color)
            // The view is made visible each time, so a cell hidden elsewhere reappears once it is
            // given an icon.
            rv.setViewVisibility(viewId, View.VISIBLE)
        }

        /**
         * Reads the whole file into memory as UTF-8. I/O errors propagate to the caller.
         */
        @JvmStatic
        fun readFileText(file: File): String {
            return file.readText(Charsets.UTF_8)
        }

        /**
         * Refreshes every placed calendar widget. partiallyUpdateAppWidget merges these
         * RemoteViews into each widget's current views rather than replacing its layout. Any
         * exception is swallowed.
         */
        @JvmStatic
        fun updateCalendarWidgets(context: Context) {
            try {
                val mgr = AppWidgetManager.getInstance(context)
                val ids =
                    mgr.getAppWidgetIds(ComponentName(context, CalendarWidgetProvider::class.java))
                // With no widgets placed, the method returns before the collection refresh.
                if (ids.isEmpty()) return
                for (widgetId in ids) {
                    val views = RemoteViews(context.packageName, R.layout.widget_calendar)
                    CalendarWidgetProvider.dayCellIds
                    populateCalendarWeek(context, views, widgetId)
                    mgr.partiallyUpdateAppWidget(widgetId, views)
                }
                // Tells each widget's collection view to reload its data, once for all ids after
                // the per-widget updates.
                mgr.notifyAppWidgetViewDataChanged(ids, R.id.widget_list)
            } catch (_: Exception) {
            }
        }

        @JvmStatic
        fun setOf(vararg elements: Any?): Set<*> {
            // No elements gives the empty set, and one gives a singleton. Otherwise duplicates collapse
            // and the first-seen order is kept.
            var result: Set<*> = emptySet<Any?>()
            if (elements.size > 0) {
                when (elements.size) {
                    0 -> {}
                    // The single-element case returns an immutable singleton set, while the
                    // general case returns a LinkedHashSet.
                    1 -> result = Collections.singleton(elements[0])
                    else -> {
                        val set = LinkedHashSet<Any?>(elements.size)
                        for (element in elements) {
                            set.add(element)
                        }
                        result = set
                    }
                }
            }
            return result
        }

        /**
         * Turns a half-open span into a closed IntRange: (2, 5) gives 2..4, and any start >= end
         * gives an empty range.
         */
        @JvmStatic
        fun exclusiveRange(start: Int, end: Int): IntRange {
            // When end is Int.MIN_VALUE, end - 1 would wrap to Int.MAX_VALUE, so that case returns
            // IntRange.EMPTY instead.
            return if (end > Int.MIN_VALUE) IntRange(start, end - 1) else IntRange.EMPTY
        }

        @JvmStatic
        fun writeFileBytes(file: File, data: ByteArray) {
            // Creates the file or replaces its whole contents. Errors propagate to the caller.
            file.writeBytes(data)
        }

        /**
         * Maps 0, 1 and 2 to 1, 2 and 3; any other value, negative ones included, gives 1. For
         * example, 2 gives 3 and 7 gives 1.
         */
        @JvmStatic
        fun getSkipCastCount(value: Int): Int {
            for (element in intArrayOf(1, 2, 3)) {
                if (element - 1 == value) return element
            }
            return 1
        }

        /**
         * Reads the task's state without waiting. A task still running is neither successful nor
         * canceled, so it also ends in ExecutionException, with a null cause.
         */
        @JvmStatic
        @Throws(ExecutionException::class)
        fun getTaskResult(task: Task<*>): Any? {
            // isSuccessful is checked first, and isCanceled only after it. Any other state becomes an
            // ExecutionException wrapping the task's exception.
            if (task.isSuccessful) {
                return task.result
            }
            if (task.isCanceled) {
                throw CancellationException("Task is already canceled")
            }
            throw ExecutionException(task.exception)
        }

        @JvmStatic
        fun srgbToLinear(v: Float): Float {
            return if (v <= 0.04045f) v / 12.92f
                else Math.pow(((v + 0.055f) / 1.055f).toDouble(), 2.4f.toDouble()).toFloat()
        }

        @JvmStatic
        fun linearToSrgb(v: Float): Float {
            // This is the sRGB encoding curve, the inverse of srgbToLinear, so 0.214 maps back to
            // about 0.5.
            return if (v <= 0.0031308f) v * 12.92f
                    else (Math.pow(v.toDouble(), (1 / 2.4f).toDouble()) * 1.055f - 0.055f).toFloat()
        }

        /**
         * The request code is the hash of action plus id, so each action and item pair gets its
         * own PendingIntent. FLAG_UPDATE_CURRENT refreshes the "id" extra on a reused one.
         */
        @JvmStatic
        fun downloadActionIntent(ctx: Context, action: String, id: String): PendingIntent =
            PendingIntent.getBroadcast(
                ctx, (action + id).hashCode(),
                Intent(ctx, DownloadActionReceiver::class.java).setAction(action).putExtra("id", id),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

        @JvmStatic
        fun addSuppressed(throwable: Throwable, exception: Throwable) {
            // Throwable.addSuppressed throws IllegalArgumentException when a throwable is asked to
            // suppress itself, so that case is skipped.
            if (throwable !== exception) {
                throwable.addSuppressed(exception)
            }
        }

        // Blocks the calling thread until the task completes
        @JvmStatic
        @Throws(InterruptedException::class, ExecutionException::class)
        fun executeSync(task: Task<*>): Any? {
            // Must not be called on the main thread, because the await below blocks until the task
            // finishes.
            // An already finished task returns at once, with no listener registered.
            return Tasks.await(task)
        }

        // Blocks the calling thread until the task completes or the timeout elapses
        @JvmStatic
        @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
        fun awaitWithTimeout(task: Task<*>, timeout: Long, unit: TimeUnit): Any? {
            // When the timeout passes first, the task keeps running, but the
            // caller gets TimeoutException.
            return Tasks.await(task, timeout, unit)
        }

        @JvmStatic
        fun runAsync(executor: Executor, callable: Callable<*>): Task<*> {
            // Runs the callable on the given executor. A thrown exception makes the returned task
            // fail instead of reaching the caller.
            return Tasks.call(executor, callable)
        }

        @JvmStatic
        fun coerceAtLeastLong(value: Long, minimum: Long): Long {
            // For example, (3, 5) gives 5 and (9, 5) gives 9.
            return if (value < minimum) minimum else value
        }

        @JvmStatic
        fun coerceIn01(value: Float): Float {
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
            // Inverted bounds are rejected before clamping. Otherwise (15, 0, 10) gives 10 and
            // (-3, 0, 10) gives 0.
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
        fun createNotificationChannels(ctx: Context) {
            // Notification channels exist only from API 26 on. Creating an existing channel again
            // keeps the user's settings for it, which allows this to run before every notification
            // build.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(ChannelFactory.progressChannel())
            nm.createNotificationChannel(ChannelFactory.doneChannel())
        }

        // Blends two ARGB colors, interpolating the color channels in linear space
        @JvmStatic
        fun interpolateColor(progress: Float, startColor: Int, endColor: Int): Int {
            // The endpoint shortcuts return the exact inputs and skip the rounding that the linear
            // round trip would add.
            if (startColor == endColor) return startColor
            if (progress <= 0f) return startColor
            if (progress >= 1f) return endColor

            // Alpha is blended directly. Only red, green and blue are converted to linear light
            // and back.
            val sa = ((startColor shr 24) and 0xFF) / 255f
            val sr = srgbToLinear(((startColor shr 16) and 0xFF) / 255f)
            val sg = srgbToLinear(((startColor shr 8) and 0xFF) / 255f)
            val sb = srgbToLinear((startColor and 0xFF) / 255f)

            val ea = ((endColor shr 24) and 0xFF) / 255f
            val er = srgbToLinear(((endColor shr 16) and 0xFF) / 255f)
            val eg = srgbToLinear(((endColor shr 8) and 0xFF) / 255f)
            val eb = srgbToLinear((endColor and 0xFF) / 255f)

            // Black to white at progress 0.5 gives linear 0.5 per channel, which encodes to about
            // 0.735 and rounds to 188, not the 128 that a plain sRGB blend would give.
            val a = (ea - sa) * progress + sa
            val r = (er - sr) * progress + sr
            val g = (eg - sg) * progress + sg
            val b = (eb - sb) * progress + sb

            // An alpha of 255 shifted left by 24 sets the sign bit, which is the normal Int form
            // of an opaque ARGB color.
            return (Math.round(a * 255f) shl 24) or
                    (Math.round(linearToSrgb(r) * 255f) shl 16) or
                    (Math.round(linearToSrgb(g) * 255f) shl 8) or
                    Math.round(linearToSrgb(b) * 255f)
        }

        /**
         * A negative minCapacity means the caller's size arithmetic has overflowed. Growth is 1.5x
         * plus one, for example 10 gives 16. If that is still short, minCapacity is rounded up to
         * a power of two, so old 10 with min 40 gives 64. A negative result caps at Int.MAX_VALUE.
         */
        @JvmStatic
        fun growCapacity(oldCapacity: Int, minCapacity: Int): Int {
            if (minCapacity < 0) {
                throw AssertionError("cannot store more than MAX_VALUE elements")
            }
            var newCapacity = oldCapacity + (oldCapacity shr 1) + 1
            if (newCapacity < minCapacity) {
                newCapacity = Integer.highestOneBit(minCapacity - 1) shl 1
            }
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
            // The factory comes from the class loader of the installed WebView provider. API 28
            // exposes that loader publicly, while older releases reach it by calling the hidden
            // static getFactory reflectively.
            val classLoader: ClassLoader?
            if (Build.VERSION.SDK_INT >= 28) {
                classLoader = WebView.getWebViewClassLoader()
            } else {
                try {
                    val method = WebView::class.java.getDeclaredMethod("getFactory")
                    method.isAccessible = true
                    classLoader = (method.invoke(null) as Any).javaClass.classLoader
                } catch (e: NoSuchMethodException) {
                    // On the pre-28 path, reflective failures are rethrown unchecked. The lookups
                    // after this point throw their declared checked exceptions instead.
                    throw RuntimeException(e)
                } catch (e: InvocationTargetException) {
                    throw RuntimeException(e)
                } catch (e: IllegalAccessException) {
                    throw RuntimeException(e)
                }
            }
            // The class is loaded from the provider's loader with initialize set to false, so its
            // static initializers do not run here. Its static factory method is then invoked with
            // a null receiver.
            val utilClass =
                Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, classLoader)
            val factoryMethod = utilClass.getDeclaredMethod("createWebViewProviderFactory")
            return factoryMethod.invoke(null) as InvocationHandler
        }

        /**
         * Counts events per day first, then fills seven cells starting from today. Each cell gets
         * a background, a day-name and a day-number bitmap, up to four dots, and a click
         * broadcast. The cell arrays in CalendarWidgetProvider must hold at least seven ids.
         */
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
                // startTime is in seconds and is converted to milliseconds. The event's day is
                // taken in the device's default time zone.
                checkCal.timeInMillis = event.startTime * 1000
                // Day of year is at most 366, so year * 1000 + day never collides; the 45th day of
                // year Y becomes Y * 1000 + 45.
                val key = checkCal.get(Calendar.YEAR) * 1000 + checkCal.get(Calendar.DAY_OF_YEAR)
                eventCounts[key] = (eventCounts[key] ?: 0) + 1
            }

            val cal = Calendar.getInstance()
            for (i in 0 until 7) {
                val isToday = (i == 0)
                val dayKey = cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR)
                // The dot count is capped at 4, so a day with 6 events shows four dots.
                val count = minOf(eventCounts[dayKey] ?: 0, 4)

                views.setInt(
                    CalendarWidgetProvider.dayCellIds[i],
                    "setBackgroundResource",
                    if (isToday) com.obsatra.app.R.drawable.widget_day_bg_today
                    else com.obsatra.app.R.drawable.widget_day_bg
                )
                // The English locale keeps day names fixed regardless of the device language, for
                // example "MON".
                val dayName = (cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH) ?: "")
                    .uppercase(Locale.ENGLISH)
                setDayIcon(
                    context,
                    views,
                    CalendarWidgetProvider.dayNameIds[i],
                    dayName,
                    com.obsatra.app.R.font.eina_semibold,
                    10f,
                    if (isToday) accentColor else mutedColor
                )

                val dayNum = cal.get(Calendar.DAY_OF_MONTH).toString()

                setDayIcon(
                    context,
                    views,
                    CalendarWidgetProvider.dayNumberIds[i],
                    dayNum,
                    com.obsatra.app.R.font.eina_bold,
                    21f,
                    if (isToday) accentColor else dimColor
                )

                views.setTextViewText(
                    CalendarWidgetProvider.dayDotIds[i],
                    if (count > 0) "● ".repeat(count).trim() else " "
                )
                views.setTextColor(
                    CalendarWidgetProvider.dayDotIds[i],
                    if (isToday) accentColor else textColor
                )

                // Click listener for each day number
                val dayClickIntent = Intent(context, CalendarWidgetProvider::class.java).apply {
                    action = "com.obsatra.app.CALENDAR_DAY"
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                    putExtra("day_offset", i)
                }
                views.setOnClickPendingIntent(
                    CalendarWidgetProvider.dayCellIds[i],
                    PendingIntent.getBroadcast(
                        context, widgetId * 10 + i, dayClickIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )

                // add, unlike roll, carries over month and year boundaries, so the week can cross
                // into the next year.
                cal.add(Calendar.DAY_OF_YEAR, 1)
            }
        }

        @JvmStatic
        fun forResult(result: Any?): Task<*> {
            // Returns a task that is already complete and successful with the given result.
            return Tasks.forResult(result)
        }

        // Replaces each "%s" in the template with the next argument; leftover arguments are appended in brackets
        @JvmStatic
        fun formatLenient(template: String, vararg args: Any?): String {
            // The argument array is overwritten in place with string forms. A toString that throws
            // is replaced by a marker naming the class, the identity hash and the exception, and
            // is logged at WARNING.
            @Suppress("UNCHECKED_CAST")
            val values = args as Array<Any?>
            for (i in values.indices) {
                val arg = values[i]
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
            while (argIndex < values.size) {
                // For example, ("%s + %s", 1) gives "1 + %s", and ("a %s", 1, 2) gives "a 1 [2]".
                val placeholderStart = template.indexOf("%s", templateStart)
                if (placeholderStart == -1) {
                    break
                }
                builder.append(template, templateStart, placeholderStart)
                builder.append(values[argIndex])
                // Skips the two characters of the placeholder just filled.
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
            // For example, ("abc", "xy") gives "axbyc", and ("ab", "ab") gives "aabb". Any other
            // length difference throws.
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
            val intent = Intent(ctx, MainActivity::class.java)
            intent.setAction("com.obsatra.app.OPEN_CALENDAR")
            intent.putExtra("open_url", "https://www.sample-app.example/calendar")
            // CLEAR_TOP with SINGLE_TOP hands the intent to an existing top MainActivity instead
            // of stacking a new one.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            var flags = PendingIntent.FLAG_UPDATE_CURRENT or 0
            // Below API 31, PendingIntents are mutable by default and FLAG_MUTABLE does not exist,
            // so a mutable request adds nothing there.
            flags = flags or (if (mutable) { if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0 } else PendingIntent.FLAG_IMMUTABLE)
            return PendingIntent.getActivity(ctx, reqCode, intent, flags)
        }

        /**
         * The fixed request code 1 means every notification shares this one PendingIntent.
         */
        @JvmStatic
        fun downloadsIntent(ctx: Context): PendingIntent = PendingIntent.getActivity(
            ctx,
            1,
            Intent(ctx, DownloadsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        /** Opens the Download/ObsaTra folder in the system file manager; a toast when none can. */
        @JvmStatic
        fun openDownloadsFolder(activity: android.app.Activity) {
            // Builds a document URI for a folder on primary shared storage through the external
            // storage documents provider. Starting the view intent fails with an exception when no
            // app handles it, which is caught below.
            val uri = android.provider.DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents", "primary:Download/ObsaTra")
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, android.provider.DocumentsContract.Document.MIME_TYPE_DIR)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            } catch (e: Exception) {
                android.widget.Toast.makeText(activity, "No file manager found on this phone", android.widget.Toast.LENGTH_LONG).show()
            }
        }

        /** Shows one download's details: state, size, dates, where it was saved and where it came from. */
        @JvmStatic
        fun showDetails(activity: android.app.Activity, id: String) {
            // An unknown id returns silently, without showing a dialog.
            val d = app.download.DownloadManager.findItem(id) ?: return
            // Times print in English with the device time zone. created and doneAt are treated as
            // epoch milliseconds, and a doneAt of zero or less omits the Finished line.
            val date = java.text.SimpleDateFormat("d MMM yyyy • HH:mm", Locale.ENGLISH)
            val lines = mutableListOf(
                "Status: " + d.state.name.lowercase(Locale.ROOT) + (if (d.error.isNotEmpty()) " (" + d.error + ")" else ""),
                "Size: " + app.utils.Formatters.formatSize(if (d.total > 0) d.total else d.downloaded),
                "Added: " + date.format(java.util.Date(d.created)))
            if (d.doneAt > 0) lines.add("Finished: " + date.format(java.util.Date(d.doneAt)))
            if (d.finalPath.isNotEmpty()) lines.add("Saved as: " + d.finalPath)
            if (d.extractedCount > 0) lines.add("Extracted: " + d.extractedCount + " file(s)")
            lines.add("From: " + d.url)
            androidx.appcompat.app.AlertDialog.Builder(activity)
                .setTitle(d.name)
                .setMessage(lines.joinToString("\n"))
                .setPositiveButton("Close", null)
                .show()
        }
    }

    /**
     * These abstract members are left for subclasses, and nothing in the companion calls them.
     */
    abstract fun setCancelable(enabled: Boolean)

    abstract fun setFocusable(enabled: Boolean)

    abstract fun onStop()

    abstract fun getTransformation(method: TransformationMethod?): TransformationMethod?

    abstract fun onDestroy()

    abstract fun setFilters(filters: Array<InputFilter>): Array<InputFilter>

    abstract fun onStart()

    abstract fun isActive(): Boolean

} // end class AppHelpers
