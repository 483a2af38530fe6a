/*
 * Takes a CSS color string returned by a WebView script evaluation and, when it reads as an opaque
 * rgb() or rgba() value, paints the WebView's own background with it. Translucent or unmatched
 * colors leave the background as it was.
 */
package app.download;

import android.graphics.Color;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.obsatra.app.MainActivity;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class BackgroundColorCallback implements ValueCallback {
    public final WebView webView;

    public BackgroundColorCallback(WebView webView) {
        this.webView = webView;
    }

    @Override
    public final void onReceiveValue(Object value) {
        String color = (String) value;
        int i = MainActivity.NO_FLAGS;
        WebView webView = this.webView;
        Intrinsics.checkNotNullParameter(webView, "$view");
        // Groups 1 to 3 capture the red, green and blue digits and group 4 the optional alpha;
        // find scans the whole string, so quotes or text around the color do not stop a match.
        Regex regex = new Regex("rgba?\\(\\s*(\\d+),\\s*(\\d+),\\s*(\\d+)(?:,\\s*([\\d.]+))?");
        if (color != null) {
            MatchResult match = regex.find(color, 0);
            if (match != null) {
                List<String> groups = match.getGroupValues();
                String alphaGroup = (String) groups.get(4);
                // An rgb() value has no fourth group, which Kotlin reports as an empty string, so
                // it is read as alpha 1.
                String alphaText = alphaGroup.length() == 0 ? "1" : alphaGroup;
                Float alpha = null;
                try {
                    // An alpha that fails this pattern or the parse leaves alpha null, and that is
                    // also treated as opaque.
                    if (StringsKt.toFloatOrNull(alphaText) != null) {
                        alpha = Float.parseFloat(alphaText);
                    }
                } catch (NumberFormatException e) {
                }
                // translucent backgrounds are not copied to the WebView
                if ((alpha != null ? alpha.floatValue() : 1.0f) < 0.99f) {
                    return;
                }
                // Example: "rgba(18, 18, 18, 0.5)" stops at the alpha check, while "rgb(18, 18,
                // 18)" gets here and sets Color.rgb(18, 18, 18).
                webView.setBackgroundColor(Color.rgb(Integer.parseInt(match.getGroupValues().get(1)), Integer.parseInt(match.getGroupValues().get(2)), Integer.parseInt(match.getGroupValues().get(3))));
            }
        }
    }
}
