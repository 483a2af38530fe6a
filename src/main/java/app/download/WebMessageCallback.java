/*
 * Handles the string that a script evaluation in the main WebView returns about the series on the
 * page. The result is JSON-decoded twice, first as a string literal and then as an object, and it
 * only counts when its href matches the WebView's current URL. An accepted result sets
 * MainActivity.currentSeries, refreshes the matching stored favorite under BookmarkStore.LOCK and
 * calls refreshUi. A non-null callback then receives whether the result was handled.
 */
package app.download;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.obsatra.app.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class WebMessageCallback implements ValueCallback {
    public final MainActivity activity;
    public final WebView webView;
    public final Function1 callback;

    public WebMessageCallback(MainActivity activity, WebView webView, Function1 callback) {
        this.activity = activity;
        this.webView = webView;
        this.callback = callback;
    }

    @Override
    public final void onReceiveValue(Object value) {
        // handled stays false when the result is null, decodes to anything but a non-empty string,
        // names another page, or carries a state other than "none" or "ok"; in those cases
        // currentSeries and the UI are left alone.
        boolean handled = false;
        MainActivity mainActivity = this.activity;
        WebView webView = this.webView;
        Function1 callback = this.callback;
        String result = (String) value;
        Intrinsics.checkNotNullParameter(mainActivity, "this$0");
        Intrinsics.checkNotNullParameter(webView, "$view");
        Series parsed = null;
        try {
            String payload = null;
            if (result != null) {
                // A script result arrives as a JSON value, so quoted object text decodes first to
                // a String; a null literal or any other non-string value leaves payload null.
                Object nextValue = new JSONTokener(result).nextValue();
                if (nextValue instanceof String) {
                    payload = (String) nextValue;
                }
            }
            if (payload != null && payload.length() != 0) {
                JSONObject jsonObject = new JSONObject(payload);
                // optString returns an empty string for a missing key, so a missing field reaches
                // the checks below as "" rather than null.
                String href = jsonObject.optString("href");
                String url = webView.getUrl();
                // the result only counts for the page that is still shown
                if (href != null && url != null
                        && Intrinsics.areEqual(StringsKt.trimEnd(StringsKt.substringBefore(href, '#', href), '/'), StringsKt.trimEnd(StringsKt.substringBefore(url, '#', url), '/'))) {
                    String state = jsonObject.optString("state");
                    // State "none" counts as handled with parsed left null, which clears
                    // currentSeries below.
                    if (!Intrinsics.areEqual(state, "none")) {
                        if (Intrinsics.areEqual(state, "ok")) {
                            String idText = jsonObject.optString("id");
                            Intrinsics.checkNotNullExpressionValue(idText, "optString(...)");
                            Integer idOrNull = StringsKt.toIntOrNull(idText);
                            // An id that is missing, not a number or not positive still marks the
                            // result handled but gives no series.
                            if (idOrNull != null && idOrNull.intValue() > 0) {
                                int id = idOrNull.intValue();
                                String title = jsonObject.optString("title");
                                Intrinsics.checkNotNullExpressionValue(title, "optString(...)");
                                String pageUrl = webView.getUrl();
                                if (pageUrl == null) {
                                    pageUrl = mainActivity.homeUrl;
                                }
                                Intrinsics.checkNotNull(pageUrl);
                                String image = jsonObject.optString("image");
                                Intrinsics.checkNotNullExpressionValue(image, "optString(...)");
                                String next = jsonObject.optString("next");
                                Intrinsics.checkNotNullExpressionValue(next, "optString(...)");
                                Long nextOrNull = StringsKt.toLongOrNull(next);
                                // A missing or non-numeric next value becomes 0.
                                long nextTime = nextOrNull != null ? nextOrNull.longValue() : 0L;
                                String label = jsonObject.optString("label");
                                Intrinsics.checkNotNullExpressionValue(label, "optString(...)");
                                String date = jsonObject.optString("date");
                                Intrinsics.checkNotNullExpressionValue(date, "optString(...)");
                                String last = jsonObject.optString("last");
                                Intrinsics.checkNotNullExpressionValue(last, "optString(...)");
                                parsed = new Series(id, title, pageUrl, image, nextTime, label, date, last, 768);
                            }
                            handled = true;
                        }
                    } else {
                        handled = true;
                    }
                }
            }
        } catch (Exception e) {
            // Malformed JSON, including an empty result string, is treated as handled with no
            // series, so it also clears currentSeries.
            handled = true;
        }
        if (handled) {
            mainActivity.currentSeries = parsed;
            if (parsed != null) {
                BookmarkStore favorites = mainActivity.getFavorites();
                synchronized (BookmarkStore.LOCK) {
                    ArrayList<Series> list = favorites.getAll();
                    // only an existing favorite is refreshed
                    if (!list.isEmpty()) {
                        // The list is scanned for the id before any rebuild, so a series that is
                        // not a favorite leaves the store unsaved.
                        boolean found = false;
                        Iterator<Series> iterator = list.iterator();
                        while (iterator.hasNext()) {
                            if (iterator.next().id == parsed.id) {
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            // Only the entry with this id is replaced, and it keeps its list
                            // position. Its done time comes from resolveDoneTime over the stored
                            // and fresh entries.
                            ArrayList<Series> updated = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
                            for (Series item : list) {
                                Series series = item.id == parsed.id ? Series.copy(parsed, null, null, 0L, null, null, null, parsed.last, BookmarkStore.resolveDoneTime(item, parsed), 255) : item;
                                updated.add(series);
                            }
                            favorites.save(updated);
                        }
                    }
                }
            }
            mainActivity.refreshUi();
        }
        // The callback receives handled even when it is false; a null callback is skipped.
        if (callback != null) {
            callback.invoke(Boolean.valueOf(handled));
        }
    }
}
