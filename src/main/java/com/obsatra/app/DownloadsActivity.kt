/*
 * Shows every download in two sections, unfinished then completed, and keeps the list current
 * while the screen is started. The change listener added in onStart reruns refreshDownloads on the
 * UI thread until onStop. refreshDownloads snapshots DownloadManager.items and sorts each group by
 * the comparator chosen from the "downloads_sort" preference. It rebuilds the list only when the
 * ordered id list changes; otherwise it just rewrites the views of each cached row. Rows live in
 * rowViews keyed by item id, and their click handlers act on that id through DownloadManager.
 */
package com.obsatra.app

import app.download.ProgressIndicator
import app.download.ActionDispatcher
import app.download.DeferredActionTask
import app.download.DownloadFileActionListener
import app.download.DownloadItem
import app.download.DownloadManager
import app.download.DownloadStatus
import app.download.SortComparator
import app.download.TieBreakComparator
import media.MediaSource
import app.utils.Formatters
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import app.downloads.ui.AppHelpers
import androidx.core.view.WindowCompat
import ui.ScreenUtils
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import java.text.SimpleDateFormat
import java.util.Comparator
import java.util.Date
import java.util.Locale

class DownloadsActivity : AppCompatActivity() {

    companion object {
        /**
         * Values stored under "downloads_sort"; they match the popup item ids 0, 1 and 2 set in
         * addSectionHeader.
         */
        private const val SORT_OFF = 0
        private const val SORT_PSIZE = 1
        private const val SORT_PSIZE_LEFT = 2
        const val DEFAULT_SORT = SORT_OFF

        @JvmStatic
        fun resolveMediaSource(d: DownloadItem): MediaSource? {
            return if (d.playUrl.isNotEmpty())
                MediaSource(d.playUrl, d.playMime.ifEmpty { "video/*" })
            else if ((d.mime.startsWith("video/") || d.extension in listOf("mkv", "mp4", "m4v", "avi", "mov", "webm", "ts")) && d.finalPath.isNotEmpty()) {
                val mime = when {
                    d.mime.startsWith("video/") -> d.mime
                    d.extension == "mkv" -> "video/x-matroska"
                    d.extension == "mp4" || d.extension == "m4v" -> "video/mp4"
                    d.extension == "avi" -> "video/x-msvideo"
                    d.extension == "webm" -> "video/webm"
                    d.extension == "mov" -> "video/quicktime"
                    d.extension == "ts" -> "video/mp2t"
                    else -> "video/*"
                }
                MediaSource(d.finalPath, mime)
            } else null
        }
    }

    private lateinit var list: LinearLayout
    private lateinit var empty: TextView

    /**
     * Row views cached by item id and reused across rebuilds; pruned to the current ids whenever
     * the list is rebuilt.
     */
    private val rowViews = hashMapOf<String, SwipeRowLayout>()
    /**
     * Last rendered order, including the "#active" and "#done" section markers, which
     * refreshDownloads compares to decide whether to rebuild.
     */
    @JvmField
    var lastKeys: List<String> = emptyList()

    /**
     * refreshDownloads touches views, so the callback is moved onto the UI thread.
     */
    private val changeListener = DownloadManager.ChangeListener {
        runOnUiThread { refreshDownloads() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialised before anything here reads DownloadManager.items.
        DownloadManager.init(this)

        WindowCompat.setDecorFitsSystemWindows(window, false)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply { layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES }
        }

        setContentView(R.layout.activity_downloads)

        val header = findViewById<View>(R.id.DownloadsHeader)
        ScreenUtils.applyInsets(this, header)

        val lottieView = findViewById<LottieAnimationView>(R.id.Downloading)
        ScreenUtils.bindAnimation(lottieView) { refreshDownloads() }

        list = findViewById(R.id.DownloadsListContainer)
        empty = findViewById(R.id.DownloadsEmptyView)

        findViewById<ImageButton>(R.id.DownloadsBackButton).setOnClickListener {
            exitToMain()
        }
        onBackPressedDispatcher.addCallback(this, ActionDispatcher(this, 0))

        findViewById<View>(R.id.BtnPauseAll).setOnClickListener {}

        // Widget toggle for an item id: DOWNLOADING or QUEUED pauses, PAUSED or FAILED resumes;
        // MOVING, COMPLETED and unknown ids are ignored.
        ReceiverRegistry.postWidgetForegroundAction(this) { action, itemId ->
            when (action) {
                ReceiverRegistry.ACTION_WIDGET_TOGGLE_PAUSE -> {
                    val item = DownloadManager.items.find { it.id == itemId }
                    if (item != null) {
                        if (item.state == DownloadStatus.DOWNLOADING || item.state == DownloadStatus.QUEUED) DownloadManager.pause(this, itemId)
                        else if (item.state == DownloadStatus.PAUSED || item.state == DownloadStatus.FAILED) DownloadManager.resume(this, itemId)
                    }
                }
            }
        }
    }

    fun exitToMain() {
        // When this is the task's root activity, MainActivity is started before finishing, so
        // leaving doesn't end the task.
        if (isTaskRoot) startActivity(android.content.Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop so updates only arrive while started; the immediate refresh picks up
        // changes made while stopped.
        DownloadManager.addListener(changeListener)
        refreshDownloads()
    }

    override fun onStop() {
        DownloadManager.removeListener(changeListener)
        super.onStop()
    }

    fun refreshDownloads() {
        // Copies under the manager's lock, so sorting and iteration work on a fixed list.
        val items = synchronized(DownloadManager.lock) {
            ArrayList(DownloadManager.items)
        }
        empty.isVisible = items.isEmpty()

        // Mode 1 uses SortComparator(0) and mode 2 wraps SortComparator(1) in TieBreakComparator.
        // Mode 0, or any unknown value, falls to SortComparator(2).
        val sortMode = applicationContext.getSharedPreferences("settings", 0).getInt("downloads_sort", SORT_OFF)
        val sorter: Comparator<in DownloadItem> = when (sortMode) {
            SORT_PSIZE -> SortComparator(0)
            SORT_PSIZE_LEFT -> TieBreakComparator(SortComparator(1))
            else -> SortComparator(2)
        }

        val activeGroup = items.filter { it.state != DownloadStatus.COMPLETED }.sortedWith(sorter)
        val doneGroup = items.filter { it.state == DownloadStatus.COMPLETED }.sortedWith(sorter)

        // Example: a downloading A and a completed B give ["#active", A, "#done", B]. When A
        // completes, the list becomes "#done" followed by A and B in sorter order, so it differs
        // and the rows are rebuilt.
        val keys = mutableListOf<String>()
        if (activeGroup.isNotEmpty()) {
            keys.add("#active")
            keys.addAll(activeGroup.map { it.id })
        }
        if (doneGroup.isNotEmpty()) {
            keys.add("#done")
            keys.addAll(doneGroup.map { it.id })
        }

        if (keys != lastKeys) {
            // Detaching all rows lets cached rows be added again; pruning drops the rows of items
            // no longer present.
            list.removeAllViews()
            val currentIds = items.map { it.id }.toSet()
            rowViews.keys.retainAll(currentIds)

            if (activeGroup.isNotEmpty()) {
                val activeTitle = getString(R.string.downloads_section_active)
                addSectionHeader(activeGroup.size, activeTitle, isDone = false)
                for (d in activeGroup) addDownloadRow(d)
            }
            if (doneGroup.isNotEmpty()) {
                val doneTitle = getString(R.string.downloads_section_done)
                addSectionHeader(doneGroup.size, doneTitle, isDone = true)
                for (d in doneGroup) addDownloadRow(d)
            }
            lastKeys = keys
        }

        for (d in items) {
            // Runs on every refresh, rebuilt or not; items without a cached row are skipped.
            val row = rowViews[d.id] ?: continue
            val fileTitle = row.findViewById<TextView>(R.id.DlRowTitle)
            val barPlaceholder = row.findViewById<View>(R.id.DlRowPlaceholderProgressBar)
            // Both casts are of the same view: the ProgressIndicator handle sets state and the
            // PulseProgressBar handle reads isIndeterminate back.
            val bar = barPlaceholder as ProgressIndicator
            val barImpl = bar as PulseProgressBar
            val statusText = row.findViewById<TextView>(R.id.DlRowStatus)
            val sizeText = row.findViewById<TextView>(R.id.DlRowFraction)
            val dateText = row.findViewById<TextView>(R.id.DlRowDate)
            val actionButton = row.findViewById<ImageButton>(R.id.DlRowActionButton)
            val trashButton = row.findViewById<ImageButton>(R.id.DlRowTrashButton)
            val trashCandidate = row.findViewById<View>(R.id.DlRowTrashCandidate)
            val folderSwipeButton = row.findViewById<View>(R.id.DlRowFolderSwipeButton)
            val folderSwipeIcon = row.findViewById<ImageView>(R.id.DlRowFolderSwipeIcon)
            val folderSwipeTextView = row.findViewById<TextView>(R.id.DlRowFolderSwipeText)
            val folderSwipeGap = row.findViewById<View>(R.id.DlRowFolderSwipeGap)

            val colorPrimary = ContextCompat.getColor(this, R.color.colorPrimary)
            val colorTeal200 = ContextCompat.getColor(this, R.color.teal_200)
            val colorError = ContextCompat.getColor(this, R.color.colorError)

            val isCompleted = d.state == DownloadStatus.COMPLETED

            fileTitle.text = d.name
            // Rows are reused, so attributes that depend on state are reset to defaults before the
            // state branches change them.
            statusText.setTextColor(colorPrimary)
            actionButton.visibility = View.VISIBLE
            actionButton.contentDescription = "Pause or resume"

            row.setSwipeEnabled(isCompleted && !d.extracting)

            // getProgress is used as a fraction: 0.425 gives pct 42 and a bar value of 425 on a
            // 0..1000 scale. The bar is indeterminate for queued items and for downloads with no
            // known total.
            val pct = (d.getProgress() * 100f).toInt()
            bar.isIndeterminate = d.state == DownloadStatus.QUEUED || (d.state == DownloadStatus.DOWNLOADING && d.total <= 0)
            if (!barImpl.isIndeterminate) bar.progress = (d.getProgress() * 1000).toInt()
            bar.setActive(d.state == DownloadStatus.QUEUED || d.state == DownloadStatus.DOWNLOADING || d.state == DownloadStatus.MOVING || d.extracting)

            when (d.state) {
                DownloadStatus.QUEUED -> {
                    statusText.text = "Waiting…"
                    actionButton.setImageResource(R.drawable.ic_note_pause_24)
                }
                DownloadStatus.DOWNLOADING -> {
                    // Remaining amount over speed, or -1 when either is unknown; for example total
                    // 100, downloaded 40 and speed 2 give 30.
                    val eta = if (d.speed > 0 && d.total > 0) (d.total - d.downloaded) / d.speed else -1L
                    val speedStr = Formatters.formatSpeed(d.speed)
                    val statusStr = if (d.total > 0) speedStr + " • " + Formatters.formatEta(eta) + " left" else speedStr
                    statusText.text = statusStr
                    actionButton.setImageResource(R.drawable.ic_note_pause_24)
                }
                DownloadStatus.PAUSED -> {
                    statusText.text = "Paused"
                    actionButton.setImageResource(R.drawable.ic_note_play_24)
                }
                DownloadStatus.MOVING -> {
                    statusText.text = "Saving to Downloads…"
                    actionButton.visibility = View.INVISIBLE
                }
                DownloadStatus.COMPLETED -> {
                    statusText.text = "Completed • Download/ObsaTra"
                    statusText.setTextColor(colorTeal200)
                }
                DownloadStatus.FAILED -> {
                    val reason = d.error.ifBlank { "Failed" }
                    statusText.text = reason
                    statusText.setTextColor(colorError)
                    actionButton.setImageResource(R.drawable.ic_note_play_24)
                }
            }

            // Completed rows show the total size; a known total shows percent plus downloaded of
            // total; otherwise only the downloaded amount.
            sizeText.text = when {
                isCompleted -> Formatters.formatSize(d.total)
                d.total > 0 -> "$pct% • ${Formatters.formatSize(d.downloaded)} of ${Formatters.formatSize(d.total)}"
                else -> Formatters.formatSize(d.downloaded)
            }

            // Uses the completion time when one is recorded, else the creation time; the date is
            // hidden when the chosen value isn't positive.
            val dateMs = if (isCompleted && d.doneAt > 0) d.doneAt else d.created
            if (dateMs > 0) {
                val sdf = SimpleDateFormat("d MMM yyyy • HH:mm", Locale.ENGLISH)
                dateText.text = sdf.format(Date(dateMs))
                dateText.isVisible = true
            } else dateText.isVisible = false

            if (d.archiveDeleted) trashButton.isGone = true else trashButton.isVisible = true
            trashButton.isEnabled = !d.extracting
            trashButton.alpha = if (d.extracting) 0.3f else 1f

            // Completed rows drop the pause/resume button and show the trash-candidate view
            // instead.
            trashCandidate.isVisible = isCompleted
            if (isCompleted) actionButton.isGone = true

            // The extract swipe action shows for completed archives that aren't deleted and have
            // either extracted nothing yet or are extracting, so a running extraction can still be
            // cancelled.
            val showFolder = isCompleted && d.isArchive() && !d.archiveDeleted && (d.extractedCount == 0 || d.extracting)
            folderSwipeButton.isVisible = showFolder
            folderSwipeGap.isVisible = showFolder

            val showShare = isCompleted && resolveMediaSource(d) != null
            row.findViewById<View>(R.id.DlRowActionShare).isVisible = showShare
            row.findViewById<View>(R.id.DlRowActionShareCandidate).isVisible = showShare

            // Runs after the state branch, so archive extraction status and sizes override the
            // generic completed text.
            if (isCompleted && d.isArchive()) {
                if (d.archiveDeleted) {
                    val msg = "Extracted ${d.extractedCount} file(s) • archive deleted"
                    statusText.text = msg
                } else if (d.extracting) {
                    // The bar switches to extraction progress: indeterminate until extractTotal is
                    // known, and otherwise still fed from getProgress.
                    bar.isIndeterminate = d.extractTotal <= 0L
                    if (!barImpl.isIndeterminate) bar.progress = (d.getProgress() * 1000).toInt()
                    // preparing shows "Waiting…"; otherwise a known extractTotal gives a
                    // percentage, else "Preparing…".
                    if (!d.preparing) {
                        statusText.text = if (d.extractTotal > 0) {
                            "Extracting… ${(d.getProgress() * 100f).toInt()}%"
                        } else "Preparing…"
                    } else statusText.text = "Waiting…"
                    sizeText.text = if (d.extractTotal > 0) {
                        "${Formatters.formatSize(d.extractDone)} of ${Formatters.formatSize(d.extractTotal)}"
                    } else Formatters.formatSize(d.total)
                } else if (d.extractError.isNotEmpty()) {
                    statusText.text = d.extractError
                    statusText.setTextColor(colorError)
                } else if (d.extractedCount > 0) {
                    val msg = "Extracted • Download/ObsaTra"
                    statusText.text = msg
                }
            }

            // While extracting, the swipe button serves as cancel; its click calls toggleExtract
            // in both cases.
            val folderSwipeLabel: Int
            if (d.extracting) {
                folderSwipeIcon.setImageResource(R.drawable.ic_stop_24)
                folderSwipeLabel = R.string.downloads_extract_cancel
            } else {
                folderSwipeIcon.setImageResource(R.drawable.ic_extract_24)
                folderSwipeLabel = R.string.downloads_extract
            }
            folderSwipeTextView.setText(folderSwipeLabel)
        }
    }

    /**
     * The active header is a plain counted title; the completed header adds the ellipsis sort
     * menu.
     */
    private fun addSectionHeader(count: Int, title: String, isDone: Boolean) {
        val view: View
        if (!isDone) {
            val tv = layoutInflater.inflate(R.layout.list_item_section, list, false) as TextView
            view = tv
            tv.text = "$title  ($count)"
        } else {
            val header = layoutInflater.inflate(R.layout.list_item_section_done, list, false)
            view = header
            header.findViewById<TextView>(R.id.DoneHeaderTitle).text = "$title  ($count)"
            // Sort choice is stored in the "downloads_sort" preference read by refreshDownloads
            header.findViewById<View>(R.id.DoneHeaderEllipsisButton).setOnClickListener { anchor ->
                val popup = PopupMenu(this, anchor)
                popup.menu.add(0, 0, 0, "Sort: OFF")
                popup.menu.add(0, 1, 1, "Sort: PSize")
                popup.menu.add(0, 2, 2, "Sort: PSize left")
                // The chosen item id is saved directly as the sort mode and applied at once by
                // refreshing.
                popup.setOnMenuItemClickListener { item ->
                    val editor = applicationContext.getSharedPreferences("settings", 0).edit()
                    editor.putInt("downloads_sort", item.itemId).apply()
                    refreshDownloads()
                    true
                }
                popup.show()
            }
        }
        list.addView(view)
    }

    private fun addDownloadRow(d: DownloadItem) {
        // Inflates and wires a row only the first time an id is seen; later rebuilds re-add the
        // cached view, so listeners are never attached twice. Handlers capture the id, not the
        // item, so each click acts on whatever state DownloadManager holds for that id.
        val row = rowViews.getOrPut(d.id) {
            val view = layoutInflater.inflate(R.layout.list_item_download, list, false) as SwipeRowLayout
            val id = d.id
            view.findViewById<ImageButton>(R.id.DlRowActionButton).setOnClickListener { v -> DownloadManager.togglePauseResume(v.context, id) }
            view.findViewById<View>(R.id.DlRowFolderSwipeButton).setOnClickListener { v -> DownloadManager.toggleExtract(v.context, id) }
            view.findViewById<View>(R.id.DlRowOpenFolder).setOnClickListener { AppHelpers.openDownloadsFolder(this) }
            view.findViewById<View>(R.id.DlRowActionShare).setOnClickListener {
                DownloadFileActionListener(id, this, 0).onClick(it)
            }
            view.findViewById<ImageButton>(R.id.DlRowTrashButton).setOnClickListener { DownloadManager.delete(this, id) }
            view.setOnClickListener { AppHelpers.showDetails(this, id) }
            view.setOnSwiped(DeferredActionTask(id, 0, view))

            view
        }
        list.addView(row)
    }
}
