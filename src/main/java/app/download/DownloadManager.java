package app.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import app.downloads.ui.AppHelpers;
import app.tasks.TaskRunnable;

import androidx.core.content.ContextCompat;
import json.DownloadsJson;
import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import com.obsatra.app.DownloadService;
import com.obsatra.app.DownloadsActivity;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the list of downloads, stores it in downloads.json and starts queued downloads one at a time.
 */
public final class DownloadManager {

    public static boolean initialized;
    public static Context appContext;

    public static final Object lock = new Object();
    public static final Object fileLock = new Object();

    public static final ArrayList<DownloadItem> items = new ArrayList<>();
    public static final HashMap activeTasks = new HashMap();
    public static final HashMap<String, ArchiveExtractionTask> tasksById = new HashMap<>();
    public static int activeCount;

    public static final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static final ExecutorService downloadExecutor = Executors.newCachedThreadPool();
    public static final ExecutorService serialExecutor = Executors.newSingleThreadExecutor();
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public static final DownloadManager INSTANCE = new DownloadManager();

    public static void removeDownload(String id) {
        ArchiveExtractionTask task;
        synchronized (lock) {
            task = (ArchiveExtractionTask) tasksById.get(id);
        }

        if (task != null) {
            task.cancelled = true;
            try {
                ParcelFileDescriptor parcelFileDescriptor = task.pipeFd;
                if (parcelFileDescriptor != null) {
                    parcelFileDescriptor.close();
                }
            } catch (Exception unused) {
            }
        }

        DownloadItem item;
        Object downloader;
        synchronized (lock) {
            Iterator iterator = items.iterator();
            Object found;
            while (true) {
                if (!iterator.hasNext()) {
                    found = null;
                    break;
                }
                Object next = iterator.next();
                if (Objects.equals(((DownloadItem) next).id, id)) {
                    found = next;
                    break;
                }
            }

            item = (DownloadItem) found;
            if (item == null) {
                return;
            }
            items.remove(item);
            downloader = activeTasks.get(id);
        }
        if (downloader != null) {
            Downloader running = (Downloader) downloader;
            running.stopCode = 2;
            running.disconnectAll();
        } else {
            getPartFile(id).delete();
            deleteFiles(item);
        }
        saveState();
        notifyChanged();
    }

    public static void deleteFiles(DownloadItem downloadItem) {
        if (downloadItem.finalPath.length() == 0) {
            return;
        }
        try {
            if (StringsKt.startsWith(downloadItem.finalPath, "content://", false)) {
                Context app = appContext;
                app.getContentResolver().delete(Uri.parse(downloadItem.finalPath), null, null);
            } else {
                new File(downloadItem.finalPath).delete();
            }
        } catch (Exception unused) {
        }
    }

    public static void cancelTask(String id) {
        ArchiveExtractionTask task;
        synchronized (lock) {
            task = (ArchiveExtractionTask) tasksById.get(id);
        }

        if (task != null) {
            task.cancelled = true;
            try {
                ParcelFileDescriptor parcelFileDescriptor = task.pipeFd;
                if (parcelFileDescriptor != null) {
                    parcelFileDescriptor.close();
                }
            } catch (Exception unused) {
            }
        }
    }

    public static synchronized void init(Context context) {
        if (initialized) return;
        Context applicationContext = context.getApplicationContext();
        appContext = applicationContext;
        loadState();
        initialized = true;
        scheduler.scheduleWithFixedDelay(new TaskRunnable(1), 1L, 1L, TimeUnit.SECONDS);
    }

    public static String stripCopySuffix(String name) {
        String lowerCase = name.toLowerCase(Locale.ROOT);
        Pattern pattern = Pattern.compile("\\s\\(\\d+\\)(?=(\\.[^.\\s]+)?$)");
        String stripped = pattern.matcher(lowerCase).replaceAll("");
        return stripped;
    }

    public static String sanitizeFileName(String name) {
        Pattern pattern = Pattern.compile("[\\\\/:*?\"<>|\\u0000-\\u001f]");
        String replaced = pattern.matcher(name).replaceAll("_");
        String cleaned = StringsKt.trimEnd(StringsKt.trim(replaced).toString(), '.');
        if (cleaned.length() > 150) {
            String extension = StringsKt.substringAfterLast(cleaned, '.', "");
            int length = cleaned.length();
            String head = cleaned.substring(0, 140 <= length ? 140 : length);
            int extensionLength = extension.length();
            cleaned = head + ((1 <= extensionLength && extensionLength < 9) ? ".".concat(extension) : "");
        }
        return StringsKt.isBlank(cleaned) ? "download" : cleaned;
    }

    public static DownloadItem findItem(String id) {
        synchronized (lock) {
            Iterator it = items.iterator();
            while (it.hasNext()) {
                Object next = it.next();
                if (Objects.equals(((DownloadItem) next).id, id)) {
                    return (DownloadItem) next;
                }
            }
            return null;
        }
    }

    public static void loadState() {
        Context context = appContext;
        File file = new File(context.getFilesDir(), "downloads.json");
        if (!file.exists()) return;
        try {
            String text = AppHelpers.readFileText(file);
            JSONArray array = new JSONArray(text);
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject entry = array.getJSONObject(i);
                DownloadItem downloadItem = DownloadsJson.parseItem(entry);
                // Downloads that were running when the state was saved come back paused.
                if (downloadItem.isActive()) downloadItem.state = DownloadStatus.PAUSED;
                downloadItem.updateDownloaded();
                items.add(downloadItem);
            }
        } catch (Exception unused) {
        }
    }

    public static File getPartFile(String id) {
        Context context = appContext;
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir == null) {
            Context app = appContext;
            externalFilesDir = app.getFilesDir();
        }
        File file = new File(externalFilesDir, "downloads");
        file.mkdirs();
        String fileName = id.concat(".part");
        return new File(file, fileName);
    }

    public static void notifyChanged() {
        mainHandler.post(new TaskRunnable(2));
    }

    public static void pauseDownload(String id) {
        DownloadItem downloadItem = findItem(id);
        if (downloadItem == null) return;
        Downloader downloader;
        synchronized (lock) {
            downloader = (Downloader) activeTasks.get(id);
        }
        if (downloader != null) {
            downloader.stopCode = 1;
            downloader.disconnectAll();
        } else if (downloadItem.state == DownloadStatus.QUEUED) {
            downloadItem.state = DownloadStatus.PAUSED;
            saveState();
            notifyChanged();
        }
    }

    public static void resumeDownload(String id) {
        DownloadItem downloadItem = findItem(id);
        if (downloadItem == null) return;
        if (downloadItem.state == DownloadStatus.PAUSED || downloadItem.state == DownloadStatus.FAILED) {
            downloadItem.state = DownloadStatus.QUEUED;
            downloadItem.error = "";
            saveState();
            processQueue(true);
            notifyChanged();
        }
    }

    public static void saveState() {
        synchronized (fileLock) {
            try {
                JSONArray array = new JSONArray();
                synchronized (lock) {
                    for (DownloadItem downloadItem : (ArrayList<DownloadItem>) items) {
                        array.put(downloadItem.toJson());
                    }
                }
                Context context = appContext;
                // Written to a temporary file first, then renamed over downloads.json.
                File file = new File(context.getFilesDir(), "downloads.json.tmp");
                String json = array.toString();
                Charset charset = Charsets.UTF_8;
                byte[] bytes = json.getBytes(charset);
                AppHelpers.writeFileBytes(file, bytes);
                Context app = appContext;
                file.renameTo(new File(app.getFilesDir(), "downloads.json"));
            } catch (Exception unused) {
            }
        }
    }

    public static ArrayList<DownloadItem> getActiveItems() {
        ArrayList active;
        synchronized (lock) {
            Iterator it = items.iterator();
            active = new ArrayList();
            while (it.hasNext()) {
                Object next = it.next();
                if (((DownloadItem) next).isActive()) {
                    active.add(next);
                }
            }
        }
        return active;
    }

    public static void processQueue(boolean startService) {
        ArrayList toStart = new ArrayList();
        synchronized (lock) {
            int count = activeTasks.size();
            ArrayList list = items;
            List ordered;
            if (list.size() <= 1) {
                ordered = CollectionsKt.toList(list);
            } else {
                ordered = CollectionsKt.toMutableList((java.util.Collection) list);
                Collections.reverse(ordered);
            }
            for (DownloadItem downloadItem : (List<DownloadItem>) ordered) {
                // Only one download runs at a time.
                if (count >= 1) {
                    break;
                }
                if (downloadItem.state == DownloadStatus.QUEUED) {
                    if (!activeTasks.containsKey(downloadItem.id)) {
                        Context context = appContext;
                        Downloader downloader = new Downloader(context, downloadItem);
                        activeTasks.put(downloadItem.id, downloader);
                        toStart.add(downloader);
                        count++;
                    }
                }
            }
        }
        if (startService && !getActiveItems().isEmpty()) {
            try {
                Context context = appContext;
                Intent intent = new Intent(context, DownloadService.class);
                if (Build.VERSION.SDK_INT >= 26) {
                    ContextCompat.startForegroundService(context, intent);
                } else {
                    context.startService(intent);
                }
            } catch (Exception unused) {
            }
        }
        Iterator it2 = toStart.iterator();
        while (it2.hasNext()) {
            downloadExecutor.execute((Downloader) it2.next());
        }
    }

    /** Told on the main thread whenever the list or a download's progress changes. */
    public interface ChangeListener {
        void onChanged();
    }

    public static void addListener(ChangeListener listener) {
        listeners.addIfAbsent(listener);
    }

    public static void removeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    /** Adds a new download, newest first (processQueue starts the oldest), saves and starts the queue. */
    public static void addDownload(Context context, DownloadItem item) {
        init(context);
        synchronized (lock) {
            items.add(0, item);
        }
        saveState();
        processQueue(true);
        notifyChanged();
    }

    public static void pause(Context context, String id) {
        pauseDownload(id);
    }

    public static void resume(Context context, String id) {
        resumeDownload(id);
    }

    public static void togglePauseResume(Context context, String id) {
        new DownloadActionListener(0, id).onClick(null);
    }

    public static void toggleExtract(Context context, String id) {
        new DownloadActionListener(1, id).onClick(null);
    }

    /** Asks before deleting the file or cancelling the download, then removes it. */
    public static void delete(Context context, String id) {
        new DownloadFileActionListener((DownloadsActivity) context, id).onClick(null);
    }
}
