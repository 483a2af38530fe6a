/*
 * Builds an Android calendar screen that lists episodes under day headers, with three premiere/all
 * filter tabs, a text search, a marker for a selected show and a 30-day strip of day numbers.
 * reload() reads events from CalendarRepository, classifies premieres, sets the tab counts and
 * splits the events into per-day groups held in pendingGroups. addDayGroups() inflates those
 * groups a few at a time, from a main-thread Handler task or on scrolling near the bottom.
 * applyFilter() then sets the visibility of rows, day headers, strip colours and the empty message
 * from filterMode, selectedShow and searchQuery. refreshCount is bumped on each rebuild so that
 * queued work from an older rebuild stops.
 */
package app.download

import android.app.Activity
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import com.obsatra.app.R

// Calendar page: episodes grouped by day, filter tabs, search field and a 30-day strip.
internal class CalendarPage(
    @JvmField val activity: Activity,
    private val rootView: View,
) {
    private val posterView: ImageView = rootView.findViewById(POSTER_VIEW)
    private val contentView: View = rootView.findViewById(PAGE_CALENDAR)
    private val tabFirst: View = rootView.findViewById(FIRST_TAB)
    private val tabSecond: View = rootView.findViewById(SECOND_TAB)
    private val tabThird: View = rootView.findViewById(THIRD_TAB)
    private val dayStrip: LinearLayout = rootView.findViewById(DAY_STRIP)
    @JvmField val scrollView: ScrollView = rootView.findViewById(CONTENT_SCROLL_VIEW)
    private val listContainer: LinearLayout = rootView.findViewById(EVENT_LIST)
    private val emptyText: TextView = rootView.findViewById(EMPTY_TEXT)
    @JvmField val searchInput: EditText = rootView.findViewById(SEARCH_INPUT)
    @JvmField val clearButton: ImageView = rootView.findViewById(CLEAR_BUTTON)
    private val inflater = LayoutInflater.from(activity)
    @JvmField val handler = Handler(Looper.getMainLooper())

    /**
     * Holds one of the FILTER_* values; 0 (FILTER_ALL) means no premiere filter.
     */
    private var filterMode = 0
    @JvmField
    var ignoreScrollUntil = 0L
    @JvmField var searchQuery = ""
    /**
     * Filled by reload() only for episode-1 events, so an event missing here never matches either
     * premiere filter.
     */
    private val statusByEpisode = HashMap<CalendarEvent, Int>()
    /**
     * Matches codes such as "S02E01", giving groups "02" and "01"; lowercase "s02e01" or extra
     * text around the code does not match.
     */
    private val episodePattern = Regex("^S(\\d+)E(\\d+)$")

    /**
     * Tapping the active tab toggles back to FILTER_ALL: with filterMode 1, setFilterMode(1) gives
     * 0. The scroll resets to the top because the visible rows change.
     */
    fun setFilterMode(mode: Int) {
        filterMode = if (mode == filterMode) 0 else mode
        updateTabBackgrounds()
        applyFilter()
        scrollView.scrollTo(0, 0)
    }

    fun adjustPosterHeight() {
        (posterView.layoutParams as FrameLayout.LayoutParams).let { params ->
            params.height = activity.resources.displayMetrics.heightPixels
            posterView.layoutParams = params
        }
        // On wide screens the page is capped at 1100dp and centered.
        (contentView.layoutParams as? FrameLayout.LayoutParams)?.let { params ->
            val maxWidth = (1100 * contentView.resources.displayMetrics.density).toInt()
            // For example, at density 2 maxWidth is 2200px, so a 1080px-wide screen fills the
            // parent while a 2560px-wide one gets 2200px centred.
            params.width = if (contentView.resources.displayMetrics.widthPixels <= maxWidth) FrameLayout.LayoutParams.MATCH_PARENT else maxWidth
            params.gravity = Gravity.CENTER_HORIZONTAL
            contentView.layoutParams = params
        }
    }

    fun reload(forceSync: Boolean) {
        // Event startTime values are seconds, as the ×1000 conversions below show.
        val events = CalendarRepository.loadEvents(activity)
        // Rebuild the views only when the calendar data signature changes.
        val signature = "${events.size}|${events.firstOrNull()?.uid.orEmpty()}|${events.lastOrNull()?.startTime ?: 0L}|${Calendar.getInstance().dayKey()}"
        // Same signature: the built views stay, and only visibility is recomputed, for instance
        // after searchQuery or selectedShow changed.
        if (signature == lastSignature) {
            applyFilter()
            return
        }
        lastSignature = signature
        episodes = events
        // The latest episode of each show, when it airs at least 30 days before the last episode in the list.
        highlightedEpisodes = if (events.isEmpty()) emptySet() else {
            // Every event's time is compared against the list's latest start, not against the
            // current time.
            val lastAvailable = events.maxOf { it.startTime }
            val latestByShow = HashMap<String, Long>()
            events.forEach { event ->
                val show = event.showName.lowercase(Locale.ROOT)
                latestByShow[show] = maxOf(latestByShow[show] ?: 0L, event.startTime)
            }
            events.filter { event ->
                val show = event.showName.lowercase(Locale.ROOT)
                // 30 days is 2,592,000 seconds: if the last event starts at T, a show whose newest
                // episode starts at T − 2,592,000 is highlighted, one at T − 2,591,999 is not.
                event.startTime == latestByShow[show] && lastAvailable - event.startTime >= 30L * 24 * 60 * 60
            }.toSet()
        }
        statusByEpisode.clear()
        var seriesPremieres = 0
        var seasonPremieres = 0
        // Events whose trimmed code does not match the pattern are skipped and count towards
        // neither premiere tab.
        events.forEach { event ->
            val codeParts = episodePattern.find(event.episodeCode.trim())?.groupValues ?: return@forEach
            // Only episode 1 counts: season 1 goes to the first tab, later seasons to the second.
            if (Integer.parseInt(codeParts[2]) != 1) return@forEach
            // "S01E01" counts as a series premiere, "S03E01" as a season premiere, and "S03E02"
            // was already skipped.
            if (Integer.parseInt(codeParts[1]) == 1) {
                statusByEpisode[event] = FILTER_SERIES_PREMIERES
                seriesPremieres++
            } else {
                statusByEpisode[event] = FILTER_SEASON_PREMIERES
                seasonPremieres++
            }
        }
        tabFirst.countViewOf().text = seriesPremieres.toString()
        tabSecond.countViewOf().text = seasonPremieres.toString()
        // The third tab counts every loaded event, whether or not its code parsed.
        tabThird.countViewOf().text = events.size.toString()

        // Bumping the counter invalidates any DeferredTask or scroll callback queued by an earlier
        // rebuild, since they compare against it before adding groups.
        refreshCount++
        listContainer.removeAllViews()
        dayGroups.clear()
        episodeRows.clear()
        val groupCalendar = Calendar.getInstance()
        // groupBy keeps the order in which days first appear in events, and no group is ever
        // empty, which addDayGroups relies on when it calls first().
        pendingGroups = ArrayList(events.groupBy { event ->
            groupCalendar.timeInMillis = event.startTime * 1000
            groupCalendar.dayKey()
        }.values)

        val today = Calendar.getInstance().dayKey()
        // The 30-day strip is rebuilt only when the calendar day has changed since the last build,
        // and todayKey starts at -1 so the first reload builds it.
        if (todayKey != today) {
            todayKey = today
            dayStrip.removeAllViews()
            dayLabels.clear()
            dayKeys.clear()
            val stripCalendar = Calendar.getInstance()
            // Labels start at today and step one day each, so dayKeys[i] and dayLabels[i] stay
            // parallel and index 0 is today.
            repeat(30) {
                dayKeys.add(stripCalendar.dayKey())
                val label = TextView(activity)
                label.text = stripCalendar.get(Calendar.DAY_OF_MONTH).toString()
                label.gravity = Gravity.CENTER
                label.includeFontPadding = false
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                label.typeface = loadTypeface(R.font.rubik_regular)
                dayLabels.add(label)
                // Zero height with weight 1 gives the 30 labels equal shares of the strip's
                // height.
                dayStrip.addView(label, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
                stripCalendar.add(Calendar.DAY_OF_YEAR, 1)
            }
            selectedDayIndex = 0
        }

        // With forceSync no group is built synchronously and later scroll loads add one day at a
        // time; otherwise two days are built now and scroll loads add three.
        daysToShow = if (forceSync) 1 else 3
        addDayGroups(if (forceSync) 0 else 2)

        applyFilter()
        val currentRefresh = refreshCount
        if (pendingGroups.isNotEmpty()) {
            // Remaining groups are built two per main-loop turn, so the list appears before all
            // days are inflated.
            handler.post(DeferredTask(currentRefresh, this))
        }
    }

    /**
     * Takes up to count groups from the front of pendingGroups and appends a header plus one row
     * per event to listContainer; stops adding once the queue is empty.
     */
    fun addDayGroups(count: Int) {
        // now is in seconds so it compares directly with startTime for the past/upcoming
        // colouring.
        val now = System.currentTimeMillis() / 1000
        val today = Calendar.getInstance().apply { timeInMillis = now * 1000 }.dayKey()
        val timeFormat = SimpleDateFormat("HH:mm", Locale.ENGLISH)
        repeat(count) {
            if (pendingGroups.isEmpty()) return@repeat
            val episodes = pendingGroups.removeAt(0)
            val first = episodes.first()
            val calendar = Calendar.getInstance().apply { timeInMillis = first.startTime * 1000 }
            val dayKey = calendar.dayKey()
            val date = Date(first.startTime * 1000)
            val isToday = dayKey == today
            val dayView = inflater.inflate(R.layout.calendar_day_header, listContainer, false)
            val indicator = dayView.findViewById<View>(R.id.calendar_day_indicator)
            val weekday = dayView.findViewById<TextView>(R.id.calendar_day_weekday)
            val dayNumber = dayView.findViewById<TextView>(R.id.calendar_day_number)
            val dayTitle = dayView.findViewById<TextView>(R.id.calendar_day_title)
            val dayCount = dayView.findViewById<TextView>(R.id.calendar_day_count)
            indicator.setBackgroundResource(if (isToday) R.drawable.calendar_day_indicator_today else R.drawable.calendar_day_indicator)
            styleText(weekday, R.font.rubik_bold, 10f, if (isToday) colorToday else colorAccent)
            weekday.text = SimpleDateFormat("EEE", Locale.ENGLISH).format(date).uppercase(Locale.ENGLISH)
            styleText(dayNumber, R.font.rubik_medium, 26f, if (isToday) colorToday else colorPrimary)
            dayNumber.text = SimpleDateFormat("d", Locale.ENGLISH).format(date)
            styleText(dayTitle, R.font.rubik_medium, 21f, colorPrimary)
            // Today reads as the localized "today" string plus "d MMM"; other days use the full
            // weekday, day and short month.
            dayTitle.text = if (isToday) "${activity.getString(R.string.calendar_today)}, ${SimpleDateFormat("d MMM", Locale.ENGLISH).format(date)}" else SimpleDateFormat("EEEE, d MMM", Locale.ENGLISH).format(date)
            // The count text is left empty here and filled by applyFilter(), which knows how many
            // rows are visible.
            styleText(dayCount, R.font.rubik_regular, 13f, colorSecondary)
            listContainer.addView(dayView)
            val rows = ArrayList<Pair<CalendarEvent, View>>()
            episodes.forEach { row ->
                val isPast = !row.allDay && row.startTime < now
                val timestamp = row.startTime
                val rowView = inflater.inflate(R.layout.calendar_episode_row, listContainer, false)
                val time = rowView.findViewById<TextView>(R.id.calendar_episode_time)
                val showName = rowView.findViewById<TextView>(R.id.calendar_episode_show)
                val episodeLabel = rowView.findViewById<TextView>(R.id.calendar_episode_label)
                val network = rowView.findViewById<TextView>(R.id.calendar_episode_network)
                styleText(time, R.font.rubik_mono, 14f, if (isPast) colorSecondary else colorAccent)
                time.text = if (row.allDay) activity.getString(R.string.calendar_all_day) else timeFormat.format(Date(timestamp * 1000))
                styleText(showName, R.font.rubik_regular, 15f, if (isPast) colorSecondary else colorPrimary)
                showName.text = row.showName
                // A code "S02E01" and title "Pilot" become "S02E01 - Pilot"; if both are blank the
                // label is hidden.
                val episodeText = listOf(row.episodeCode, row.episodeTitle)
                    .filter { !it.isBlank() }
                    .joinToString(" - ")
                if (!episodeText.isBlank()) {
                    styleText(episodeLabel, R.font.rubik_medium, 12f, colorSecondary)
                    episodeLabel.text = episodeText
                } else episodeLabel.visibility = View.GONE

                rowView.findViewById<View>(R.id.calendar_episode_time_bar).setBackgroundColor(if (isPast) colorSecondary else colorAccent)
                if (!row.network.isBlank()) {
                    styleText(network, R.font.rubik_bold, 17f, colorSecondary)
                    network.text = row.network
                    // The network name is drawn as a faint, half-screen-wide mark behind the row.
                    network.alpha = 0.14901961f
                    network.letterSpacing = -0.03f
                    val maxWidth = activity.resources.displayMetrics.widthPixels
                    val halfWidth = (maxWidth * 0.5f).toInt()
                    network.maxWidth = halfWidth
                } else network.visibility = View.GONE
                val finaleIndicator = rowView.findViewById<View>(R.id.calendar_episode_finale)
                // Marks rows chosen by the highlightedEpisodes rule in reload().
                finaleIndicator.visibility = if (row in highlightedEpisodes) View.VISIBLE else View.GONE
                listContainer.addView(rowView)
                rows.add(Pair(row, rowView))
                val marker = rowView.findViewById<ImageView>(R.id.calendar_episode_show_marker)
                // The marker list serves selected-show highlighting, while rows in DayGroup serve
                // per-day filtering.
                episodeRows.add(Pair(row, marker))
                rowView.findViewById<View>(R.id.calendar_episode_card).setOnClickListener(app.download.ClickDispatcher(this, 0, row))
            }
            dayGroups.add(DayGroup(dayKey, dayView, dayCount, rows))
        }
    }

    /**
     * Keeps rebuilding in steps across main-loop turns; the token is the refreshCount when it was
     * posted.
     */
    private inner class DeferredTask(
        private val token: Int,
        private val owner: CalendarPage,
    ) : Runnable {
        override fun run() {
            // A later reload() changes refreshCount, so an outdated task quits without touching
            // the new list.
            if (owner.refreshCount != token || owner.pendingGroups.isEmpty()) return
            owner.addDayGroups(2)
            owner.applyFilter()
            // Re-posts itself rather than looping, so each batch of two days lets the UI thread
            // draw in between.
            if (owner.pendingGroups.isNotEmpty()) handler.post(this)
        }
    }

    /**
     * FILTER_ALL is 0, so the third tab appears selected whenever no premiere filter is active.
     */
    fun updateTabBackgrounds() {
        tabFirst.setBackgroundResource(if (filterMode == FILTER_SERIES_PREMIERES) R.drawable.calendar_tab_selected else R.drawable.calendar_tab)
        tabSecond.setBackgroundResource(if (filterMode == FILTER_SEASON_PREMIERES) R.drawable.calendar_tab_selected else R.drawable.calendar_tab)
        tabThird.setBackgroundResource(if (filterMode == FILTER_ALL) R.drawable.calendar_tab_selected else R.drawable.calendar_tab)
    }

    /**
     * Must run after any change to filterMode, selectedShow, searchQuery or the built rows; it
     * only toggles visibility and text, never inflates views.
     */
    fun applyFilter() {
        val selectedShow = selectedShow
        // With no selected show every marker gets the plain background and a fully transparent
        // image.
        episodeRows.forEach { (row, marker) ->
            val matches = selectedShow != null && row.showName.equals(selectedShow, ignoreCase = true)
            marker.setBackgroundResource(if (matches) R.drawable.calendar_show_marker_selected else R.drawable.calendar_show_marker)
            marker.imageAlpha = if (matches) 255 else 0
        }
        val query = searchQuery.trim().toString().lowercase(Locale.ENGLISH)
        // Only groups already built are counted here; unbuilt groups in pendingGroups are handled
        // by the loop over all episodes below.
        dayGroups.forEach { day ->
            var visible = 0
            day.rows.forEach { (row, card) ->
                val matches = matchesFilter(row, query)
                card.visibility = if (matches) View.VISIBLE else View.GONE
                if (matches) visible++
            }
            day.dayView.visibility = if (visible > 0) View.VISIBLE else View.GONE
            // Exactly one visible row uses the singular string; 0 or several use the plural string
            // formatted with the count.
            day.label.text = if (visible == 1) activity.getString(R.string.calendar_episode_singular) else activity.getString(R.string.calendar_episodes_plural, visible)
        }
        val filterCalendar = Calendar.getInstance()
        var remaining = 0
        val activeDays = HashSet<Int>()
        // Scans every loaded episode, not just built rows, so the strip and the empty state
        // reflect days not yet inflated.
        episodes.forEach { row ->
            if (!matchesFilter(row, query)) return@forEach
            remaining++
            filterCalendar.timeInMillis = row.startTime * 1000
            activeDays.add(filterCalendar.dayKey())
        }
        daysWithEpisodes = activeDays
        updateDayHighlights()
        // The empty text tells "no episodes at all" apart from "nothing matches the current
        // filters".
        scrollView.isVisible = if (remaining == 0) {
            emptyText.text = activity.getString(if (episodes.isEmpty()) R.string.calendar_empty else R.string.calendar_no_match)
            emptyText.visibility = View.VISIBLE
            false
        } else {
            emptyText.visibility = View.GONE
            true
        }
    }

    /**
     * Checks apply in order: the premiere tab first, then the selected show, which overrides the
     * text query, then the query.
     */
    fun matchesFilter(event: CalendarEvent, filter: String): Boolean {
        if (filterMode != FILTER_ALL && statusByEpisode[event] != filterMode) return false
        val selectedShow = selectedShow
        if (selectedShow != null) return event.showName.equals(selectedShow, ignoreCase = true)
        // filter must already be trimmed and lowercased, as applyFilter() passes it; the episode
        // code is not searched.
        if (filter.isEmpty()) return true
        return event.showName.lowercase(Locale.ENGLISH).contains(filter) ||
            event.episodeTitle.lowercase(Locale.ENGLISH).contains(filter) ||
            event.network.lowercase(Locale.ENGLISH).contains(filter)
    }

    /**
     * Uses the given view's window token, so the view must be attached to a window for the
     * keyboard to close.
     */
    fun hideKeyboard(view: View) {
        (activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Checks only rootView's own visibility flag, not whether its parents are shown.
     */
    fun isShown(): Boolean = rootView.visibility == View.VISIBLE

    fun styleText(view: TextView, font: Int, size: Float, color: Int) {
        view.typeface = loadTypeface(font)
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
        view.setTextColor(color)
    }

    /**
     * Styles a tab's count and label views found by the tab's id; the count shows "0" until
     * reload() sets real numbers.
     */
    fun styleStat(view: View, label: Int) {
        styleText(view.countViewOf(), R.font.rubik_bold, 22f, colorPrimary)
        val labelView = view.findViewById<TextView>(when (view.id) { FIRST_TAB -> R.id.calendar_tab_series_label; SECOND_TAB -> R.id.calendar_tab_season_label; else -> R.id.calendar_tab_all_label })
        styleText(labelView, R.font.rubik_medium, 12f, colorSecondary)
        labelView.text = activity.getString(label)
        view.countViewOf().text = "0"
    }

    /**
     * Types 0–2 pick a filter tab through setFilterMode(); type 3 clears the search.
     */
    private inner class ClickDispatcher(
        private val type: Int,
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            when (type) {
                0 -> setFilterMode(FILTER_SERIES_PREMIERES)
                1 -> setFilterMode(FILTER_SEASON_PREMIERES)
                2 -> setFilterMode(FILTER_ALL)
                // The query is reset directly as well as through the text clear, and applyFilter()
                // runs at once, so rows reappear without waiting on the text listener.
                3 -> { searchInput.text.clear(); searchQuery = ""; applyFilter(); hideKeyboard(searchInput) }
            }
        }
    }

    /**
     * Loads more days when the viewport nears the bottom of the list, checking twice: once on the
     * scroll and again inside the posted task.
     */
    private inner class ScrollChangeListener : View.OnScrollChangeListener {
        /**
         * Example: list height 5000px, scrollY 3200 and view height 1000 leave 800px below the
         * viewport, which is under one screen, so daysToShow more days are built.
         */
        override fun onScrollChange(v: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) { if (scrollView.scrollY > 0 && listContainer.height - (scrollView.scrollY + scrollView.height) < scrollView.height) { val count = refreshCount; if (pendingGroups.isEmpty()) return; handler.post { if (refreshCount == count && scrollView.scrollY > 0 && listContainer.height - (scrollView.scrollY + scrollView.height) < scrollView.height) { addDayGroups(daysToShow); applyFilter() } } } }
    }

    /**
     * On losing focus the keyboard is closed for the view that lost it.
     */
    private inner class FocusChangeListener : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            if (!hasFocus) hideKeyboard(v)
        }
    }

    /**
     * Day 45 gives a key ending in 045; since a day of the year is at most 366, keys of later
     * years are always larger, and equal keys mean the same calendar day.
     */
    companion object {
        // Day key: year * 1000 + day of year.
        @JvmStatic
        fun Calendar.dayKey() = get(Calendar.YEAR) * 1000 + get(Calendar.DAY_OF_YEAR)
        /**
         * Any view id other than the first two tabs maps to the all-episodes count view.
         */
        fun View.countViewOf() = findViewById<TextView>(when (id) { FIRST_TAB -> R.id.calendar_tab_series_count; SECOND_TAB -> R.id.calendar_tab_season_count; else -> R.id.calendar_tab_all_count })

        private const val POSTER_VIEW = R.id.calendar_poster
        private const val PAGE_CALENDAR = R.id.calendar_content
        private const val FIRST_TAB = R.id.calendar_tab_series
        private const val SECOND_TAB = R.id.calendar_tab_season
        private const val THIRD_TAB = R.id.calendar_tab_all
        private const val DAY_STRIP = R.id.calendar_day_strip
        private const val CONTENT_SCROLL_VIEW = R.id.calendar_scroll
        private const val EVENT_LIST = R.id.calendar_list
        private const val EMPTY_TEXT = R.id.calendar_empty_text
        private const val SEARCH_INPUT = R.id.calendar_search
        private const val CLEAR_BUTTON = R.id.calendar_search_clear

        private const val FILTER_SERIES_PREMIERES = 1
        private const val FILTER_SEASON_PREMIERES = 2
        private const val FILTER_ALL = 0
    }
    private val colorPrimary = ContextCompat.getColor(activity, R.color.colorTextPrimary)
    private val colorSecondary = ContextCompat.getColor(activity, R.color.colorTextSecondary)
    private val colorAccent = ContextCompat.getColor(activity, R.color.colorAccent)
    private val colorToday = ContextCompat.getColor(activity, R.color.colorTodayAccent)
    /**
     * One entry per built day header, in build order, each holding that day's rows for
     * applyFilter().
     */
    @JvmField val dayGroups = ArrayList<DayGroup>()
    private val episodeRows = ArrayList<Pair<CalendarEvent, ImageView>>()
    private var episodes: List<CalendarEvent> = emptyList()
    private var lastSignature = ""
    /**
     * Read by DeferredTask and the scroll callback to recognise work queued before the latest
     * rebuild.
     */
    @JvmField var refreshCount = 0
    /**
     * Day groups not yet inflated, consumed from the front by addDayGroups().
     */
    @JvmField var pendingGroups = ArrayList<List<CalendarEvent>>()
    private var highlightedEpisodes: Set<CalendarEvent> = emptySet()
    /**
     * When non-null, only this show's episodes match (case-insensitive) and the search text is
     * ignored.
     */
    @JvmField var selectedShow: String? = null
    @JvmField var daysToShow = 3
    @JvmField val dayLabels = ArrayList<TextView>()
    @JvmField val dayKeys = ArrayList<Int>()
    /**
     * Year*1000+day key of the day the strip was last built for; -1 until the first build.
     */
    private var todayKey = -1
    /**
     * Index into dayLabels; reload() resets it to 0 (today) when the strip is rebuilt.
     */
    @JvmField var selectedDayIndex = -1
    /**
     * Day keys having at least one episode that passes the current filters, set by applyFilter().
     */
    private var daysWithEpisodes = emptySet<Int>()

    /**
     * Any exception or null result from loading the font resource falls back to the default
     * typeface, so styling calls never throw.
     */
    fun loadTypeface(font: Int): Typeface {
        val typeface = try {
            ResourcesCompat.getFont(activity, font)
        } catch (e: Exception) {
            null
        }
        return typeface ?: Typeface.DEFAULT
    }

    /**
     * Must stay after the colour and list properties above: Kotlin runs initializers in textual
     * order, and styleStat() reads colorPrimary.
     */
    init {
        adjustPosterHeight()
        styleStat(tabFirst, R.string.calendar_tab_series_premieres)
        styleStat(tabSecond, R.string.calendar_tab_season_premieres)
        styleStat(tabThird, R.string.calendar_tab_all)
        tabFirst.setOnClickListener(ClickDispatcher(0))
        tabSecond.setOnClickListener(ClickDispatcher(1))
        tabThird.setOnClickListener(ClickDispatcher(2))
        updateTabBackgrounds()
        searchInput.addTextChangedListener(SearchTextWatcher(0, this))
        searchInput.setOnEditorActionListener(EditorActionListener(0, this))
        searchInput.onFocusChangeListener = app.download.FocusChangeListener(0, this)
        dayStrip.setOnTouchListener(ScrollBarTouchListener(this))
        scrollView.setOnScrollChangeListener(app.download.ScrollChangeListener(this))
        clearButton.setOnClickListener(SearchClickListener(3, this))
    }

    // Selected day in orange, today muted, days with matching episodes in the primary color, the rest faded.
    fun updateDayHighlights() {
        // Relies on dayKeys having an entry for each label index, which reload() builds in step.
        dayLabels.forEachIndexed { index, label ->
            val selected = index == selectedDayIndex
            val hasEpisodes = daysWithEpisodes.contains(dayKeys[index])
            // Priority is the selected day, then today at index 0, then days with matches, then
            // the rest; only the last case is dimmed to 0.45 alpha.
            label.setTextColor(if (selected) 0xFFFF7A00.toInt() else if (index == 0) colorAccent else if (hasEpisodes) colorPrimary else colorSecondary)
            label.alpha = if (selected || index == 0 || hasEpisodes) 1f else 0.45f
            label.typeface = loadTypeface(if (selected) R.font.rubik_bold else R.font.rubik_regular)
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (selected) 13f else 11f)
        }
    }

}
