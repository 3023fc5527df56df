/*
 * Stacks PageViews in a FrameLayout, the last list entry on top. A push slides the new page in
 * from the right while the previous one shifts a quarter width left; a pop reverses this. The
 * animating flag refuses pops while an animation runs, and the activity is told through
 * onStackSelected after each push and pop.
 */
package app.ui;

import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.valrovio.es.MainActivity;

import java.util.ArrayList;
import java.util.List;

public final class PageStackView extends android.widget.FrameLayout {
    public final MainActivity activity;
    public final String page;
    public final java.util.ArrayList pages;
    public boolean animating;

    public final String getPage() {
        return this.page;
    }

    public final List<PageView> getPages() {
        return this.pages;
    }

    public final PageView getTopPage() {
        ArrayList pages = this.pages;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pages, "<this>");
        // Returns null for an empty stack instead of throwing.
        return (PageView)(pages.isEmpty() ? null : pages.get(pages.size() - 1));
    }

    public final boolean popPage(boolean animated) {
        // The root page is never popped, and a pop that arrives during an animation is refused and
        // returns false.
        if((this.pages.size() >= 2) && !this.animating) {
            int count = this.pages.size();
            View removed = ((PageView)this.pages.remove(count - 1));
            View top = (PageView)kotlin.collections.CollectionsKt.last(this.pages);
            // The page below becomes visible before the pop finishes.
            top.setVisibility(View.VISIBLE);
            this.activity.onStackSelected(this);
            DispatchTask finishPop = new DispatchTask(this, removed, ((PageView)top), 2);
            // Without animation, or before layout when the width is 0, the pop finishes at once;
            // otherwise finishPop runs from the animation's end action.
            if((!animated) || (this.getWidth() == 0)) {
                finishPop.invoke();
            }
            else {
                this.animating = true;
                // Example: on a 1080 px wide view the page below starts at -270 px and slides to 0
                // over 250 ms while the removed page slides to +1080.
                top.setTranslationX(((float)this.getWidth()) * -0.25f);
                top.animate().translationX(0f).setDuration(250).setInterpolator(new DecelerateInterpolator(2f)).start();
                removed.animate().translationX(((float)this.getWidth())).setDuration(250).setInterpolator(new DecelerateInterpolator(2f)).withEndAction(new MainThreadTask(14, this, finishPop)).start();
            }
            return true;
        }
        return false;
    }

    public final void popToRoot(boolean animated) {
        if(this.pages.size() < 2) {
            return;
        }
        // Removes the page just below the top each time, so root and top stay: [root, a, b, top]
        // drops b then a, and popPage then takes top away to leave [root]. Each removed page runs
        // app().leave() unless its view is destroyed.
        while(this.pages.size() > 2) {
            PageView target = (PageView)this.pages.remove(this.pages.size() - 2);
            ResponseCallback response = new ResponseCallback(1, this, target);
            BridgeWebView web = target.web;
            if(web.getDestroyed()) {
                response.invoke(null);
            }
            else {
                web.evaluateJavascript("app().leave()", new JsonValueCallback(response));
            }
        }
        this.popPage(animated);
    }

    public final void pushPage(PageView page, boolean animated) {
        // Read before the new page is added, so it is the page about to be covered.
        View previous = this.getTopPage();
        page.setStack(this);
        this.pages.add(page);
        this.addView(((View)page), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        page.setAppeared(true);
        page.buildBars();
        this.activity.updatePageInsets(page);
        this.activity.onStackSelected(this);
        // Without animation, the previous page is hidden at once; otherwise the end action takes
        // over.
        if((previous == null) || (!animated) || (this.getWidth() == 0)) {
            if(previous != null) {
                previous.setVisibility(View.INVISIBLE);
            }
        }
        else {
            this.animating = true;
            page.setTranslationX(((float)this.getWidth()));
            // The new page starts one width to the right and slides to 0 in 280 ms; the previous
            // page moves a quarter width left and is passed to the end action.
            page.animate().translationX(0f).setDuration(280).setInterpolator(new DecelerateInterpolator(2f)).withEndAction(new MainThreadTask(15, this, previous)).start();
            previous.animate().translationX(((float)this.getWidth()) * -0.25f).setDuration(280).setInterpolator(new DecelerateInterpolator(2f)).start();
        }
    }

    /**
     * The view's context is the first argument, while stack callbacks go to parent.
     */
    public PageStackView(MainActivity activity, MainActivity parent, String page) {
        super(activity);
        this.activity = parent;
        this.page = page;
        this.pages = new ArrayList();
    }
}
