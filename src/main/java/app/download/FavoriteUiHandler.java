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

/**
 * Kind 0 handles an update check result, kind 1 jumps the favorites list to a letter, and any
 * other kind shows or fades the letter bubble.
 */
public final class FavoriteUiHandler extends Lambda implements Function1 {
    public final int kind;
    public final MainActivity activity;

    public FavoriteUiHandler(int i, MainActivity mainActivity) {
        super(1);
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        Object obj2;
        View view;
        int i = this.kind;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                UpdateResult updateResult = (UpdateResult) obj;
                Intrinsics.checkNotNullParameter(updateResult, "result");
                // Results other than Available are ignored.
                if (updateResult instanceof Available) {
                    Available available = (Available) updateResult;
                    mainActivity.showUpdateDialog(available.info);
                }
                return Unit.INSTANCE;
            case 1:
                String str = (String) obj;
                Intrinsics.checkNotNullParameter(str, "letter");
                // The "#" section is found first so it can serve as a fallback.
                Iterator it = mainActivity.favSectionViews.iterator();
                while (true) {
                    if (it.hasNext()) {
                        obj2 = it.next();
                        if (Intrinsics.areEqual((String) ((Pair) obj2).getFirst(), "#")) {
                            break;
                        }
                    } else {
                        obj2 = null;
                        break;
                    }
                }
                Pair section = (Pair) obj2;
                if (!Intrinsics.areEqual(str, "#")) {
                    // First lettered section at or after the chosen letter
                    Iterator it2 = mainActivity.favSectionViews.iterator();
                    while (true) {
                        if (!it2.hasNext()) {
                            obj2 = null;
                            break;
                        }
                        obj2 = it2.next();
                        Pair section2 = (Pair) obj2;
                        // String.compareTo is case-sensitive, so the letter must match the case of
                        // the section keys. For example, "C" with sections "A" and "D" picks "D".
                        if (!Intrinsics.areEqual((String) section2.getFirst(), "#") && str.compareTo((String) section2.getFirst()) <= 0) {
                            break;
                        }
                    }
                    Pair section3 = (Pair) obj2;
                    // Fallback order: the first section at or after the letter, then "#", then
                    // the last section.
                    if (section3 != null) {
                        section = section3;
                    } else if (section == null) {
                        section = (Pair) CollectionsKt.lastOrNull(mainActivity.favSectionViews);
                    }
                } else if (section == null) {
                    section = (Pair) CollectionsKt.lastOrNull(mainActivity.favSectionViews);
                }
                // An empty favSectionViews gives no section, and nothing moves.
                if (section != null) {
                    TextView textView = mainActivity.favAlphaBubble;
                    if (textView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("favAlphaBubble");
                        textView = null;
                    }
                    textView.setText((CharSequence) section.getFirst());
                    TextView textView2 = mainActivity.favAlphaBubble;
                    if (textView2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("favAlphaBubble");
                        textView2 = null;
                    }
                    textView2.setVisibility(0);
                    ScrollView scrollView = mainActivity.favScroll;
                    if (scrollView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("favScroll");
                        scrollView = null;
                    }
                    // The second item of the pair is the section's view, and its top is the scroll
                    // target.
                    scrollView.scrollTo(0, ((View) section.getSecond()).getTop());
                    return Unit.INSTANCE;
                }
                return Unit.INSTANCE;
            default:
                boolean booleanValue = ((Boolean) obj).booleanValue();
                // Cancelling the pending hide first stops an earlier timer from firing during a
                // new touch.
                mainActivity.handler.removeCallbacks(mainActivity.alphaHideTask);
                // true shows the bubble at full opacity and stops any fade. false fades it over
                // 200 ms and runs alphaHideTask after 1500 ms.
                if (booleanValue) {
                    View view2 = mainActivity.favAlphaBubble;
                    if (view2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("favAlphaBubble");
                        view2 = null;
                    }
                    view2.animate().cancel();
                    View view3 = mainActivity.favAlphaBubble;
                    if (view3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("favAlphaBubble");
                        view = null;
                    } else {
                        view = view3;
                    }
                    view.setAlpha(1.0f);
                } else {
                    View view4 = mainActivity.favAlphaBubble;
                    if (view4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("favAlphaBubble");
                        view4 = null;
                    }
                    view4.animate().alpha(0.0f).setDuration(200L).withEndAction(new MainActivityTask(7, mainActivity)).start();
                    mainActivity.handler.postDelayed(mainActivity.alphaHideTask, 1500L);
                }
                return Unit.INSTANCE;
        }
    }
}
