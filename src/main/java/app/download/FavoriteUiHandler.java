/*
 * Handles three kinds of single-argument events from MainActivity, chosen by `kind`. Kind 0 takes
 * an `UpdateResult` and shows the update dialog only for `Available`. Kind 1 takes a letter, finds
 * the matching favorites section, shows its label in `favAlphaBubble` and jumps `favScroll` to it.
 * Every other kind takes a touch Boolean and shows or fades the bubble, keeping at most one
 * pending `alphaHideTask` on `handler`. All branches read and change state owned by the activity
 * and return `Unit.INSTANCE`.
 */
package app.download;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obsatra.app.MainActivity;

import java.util.Iterator;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class FavoriteUiHandler extends Lambda implements Function1 {
    /**
     * Picks the branch in `invoke`: 0 is the update result, 1 is the letter jump, and any other
     * value is the touch state.
     */
    public final int kind;
    public final MainActivity activity;

    public FavoriteUiHandler(int kind, MainActivity activity) {
        super(1);
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object value) {
        Object found;
        View opaqueBubble;
        int kind = this.kind;
        MainActivity mainActivity = this.activity;
        switch (kind) {
            case 0:
                // Update results that are not `Available` fall through and change no UI.
                UpdateResult updateResult = (UpdateResult) value;
                Intrinsics.checkNotNullParameter(updateResult, "result");
                if (updateResult instanceof Available) {
                    Available available = (Available) updateResult;
                    mainActivity.showUpdateDialog(available.info);
                }
                return Unit.INSTANCE;
            case 1:
                String letter = (String) value;
                Intrinsics.checkNotNullParameter(letter, "letter");
                // First pass looks for the section labelled "#". `favSectionViews` holds `Pair`s
                // of label and section View, and this match is kept as the first fallback.
                Iterator it = mainActivity.favSectionViews.iterator();
                while (true) {
                    if (it.hasNext()) {
                        found = it.next();
                        if (Intrinsics.areEqual((String) ((Pair) found).getFirst(), "#")) {
                            break;
                        }
                    } else {
                        found = null;
                        break;
                    }
                }
                Pair section = (Pair) found;
                if (!Intrinsics.areEqual(letter, "#")) {
                    // First lettered section at or after the chosen letter
                    Iterator letterIterator = mainActivity.favSectionViews.iterator();
                    while (true) {
                        if (!letterIterator.hasNext()) {
                            found = null;
                            break;
                        }
                        found = letterIterator.next();
                        Pair candidate = (Pair) found;
                        // Takes the first non-"#" section, in list order, whose label compares at
                        // or after the letter. For example, with sections "#", "A", "D", "F" and
                        // letter "C", "A" fails because "C" sorts after it, and "D" is chosen. For
                        // letter "G" nothing matches, so "#" is used, or the last section if there
                        // is no "#".
                        if (!Intrinsics.areEqual((String) candidate.getFirst(), "#") && letter.compareTo((String) candidate.getFirst()) <= 0) {
                            break;
                        }
                    }
                    Pair letterSection = (Pair) found;
                    // Fallback order: the first section at or after the letter, then "#", then
                    // the last section.
                    if (letterSection != null) {
                        section = letterSection;
                    } else if (section == null) {
                        section = (Pair) CollectionsKt.lastOrNull(mainActivity.favSectionViews);
                    }
                } else if (section == null) {
                    section = (Pair) CollectionsKt.lastOrNull(mainActivity.favSectionViews);
                }
                // An empty `favSectionViews` leaves `section` null, so neither the bubble nor the
                // scroll changes.
                if (section != null) {
                    TextView bubbleText = mainActivity.favAlphaBubble;
                    if (bubbleText == null) {
                        // `throwUninitializedPropertyAccessException` always throws, so the null
                        // assignment below it is never used.
                        Intrinsics.throwUninitializedPropertyAccessException("favAlphaBubble");
                        bubbleText = null;
                    }
                    bubbleText.setText((CharSequence) section.getFirst());
                    TextView bubbleView = mainActivity.favAlphaBubble;
                    if (bubbleView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("favAlphaBubble");
                        bubbleView = null;
                    }
                    // 0 is `View.VISIBLE`.
                    bubbleView.setVisibility(0);
                    ScrollView scrollView = mainActivity.favScroll;
                    if (scrollView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("favScroll");
                        scrollView = null;
                    }
                    // Scrolls so the section View's top, relative to its parent, sits at the top
                    // of `favScroll`.
                    scrollView.scrollTo(0, ((View) section.getSecond()).getTop());
                    return Unit.INSTANCE;
                }
                return Unit.INSTANCE;
            default:
                // True while the finger is down on the index and false when it lifts.
                boolean touching = ((Boolean) value).booleanValue();
                // Drops any pending hide first, so a hide posted by an earlier release cannot fire
                // during a new touch. The release branch posts exactly one new hide.
                mainActivity.handler.removeCallbacks(mainActivity.alphaHideTask);
                if (touching) {
                    View fadingBubble = mainActivity.favAlphaBubble;
                    if (fadingBubble == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("favAlphaBubble");
                        fadingBubble = null;
                    }
                    // Cancels a running fade, because otherwise it would keep lowering the alpha
                    // after it is set to 1.
                    fadingBubble.animate().cancel();
                    View bubbleView = mainActivity.favAlphaBubble;
                    if (bubbleView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("favAlphaBubble");
                        opaqueBubble = null;
                    } else {
                        opaqueBubble = bubbleView;
                    }
                    opaqueBubble.setAlpha(1.0f);
                } else {
                    View fadingBubble = mainActivity.favAlphaBubble;
                    if (fadingBubble == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("favAlphaBubble");
                        fadingBubble = null;
                    }
                    // Fades to transparent over 200 ms and runs `MainActivityTask` kind 7 when the
                    // fade ends. `alphaHideTask` is queued separately to run 1500 ms later.
                    fadingBubble.animate().alpha(0.0f).setDuration(200L).withEndAction(new MainActivityTask(7, mainActivity)).start();
                    mainActivity.handler.postDelayed(mainActivity.alphaHideTask, 1500L);
                }
                return Unit.INSTANCE;
        }
    }
}
