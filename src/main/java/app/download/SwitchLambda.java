/*
 * Packs several one-argument callbacks into one class: kind selects the behaviour and decides how
 * payload is cast. Kind 0 tests download items against an id, kind 1 switches rows in widget
 * RemoteViews, kind 2 formats bulleted JSON entries, and any other kind renders collection
 * elements as text. Checked exceptions thrown inside are rethrown unchecked through sneakyThrow.
 */
package app.download;

import android.widget.RemoteViews;

import kotlin.collections.AbstractCollection;
import com.obsatra.app.R;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.Objects;

import org.json.JSONArray;

public final class SwitchLambda extends Lambda implements Function1 {
    public final int kind;
    public final Object payload;

    public SwitchLambda(int kind, Object payload) {
        super(1);
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object invoke(Object p) {
        try {
            switch (kind) {
                case 0: {
                    DownloadItem it = (DownloadItem) p;
                    // True only for the item with the payload id that has finished downloading and
                    // is not being extracted.
                    return Objects.equals(it.id, (String) payload) && it.state == DownloadStatus.COMPLETED && !it.extracting;
                }
                case 1: {
                    boolean isHeader = (Boolean) p;
                    // 0 is View.VISIBLE and 8 is View.GONE, so the header row and the series row
                    // are never both shown.
                    int visibility = isHeader ? 0 : 8;
                    RemoteViews views = (RemoteViews) payload;
                    views.setViewVisibility(R.id.widget_series_header, visibility);
                    views.setViewVisibility(R.id.widget_series_content, !isHeader ? 0 : 8);
                    return Unit.INSTANCE;
                }
                case 2: {
                    int index = ((Number) p).intValue();
                    // For payload ["a", "b"] and p = 1 this gives "• b"; an out-of-range index
                    // throws JSONException.
                    return "• " + ((JSONArray) payload).getString(index);
                }
                default: {
                    Object it = p;
                    // Compared by identity, so a collection that contains itself prints the marker
                    // instead of recursing into its own toString.
                    return it == (AbstractCollection) payload ? "(this Collection)" : String.valueOf(it);
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
