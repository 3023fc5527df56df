package androidx.fragment.app;

import android.view.animation.AnimationUtils;

import ui.touch.EdgeScrollListener;
import ui.touch.ScrollState;

/** un passo dello scorrimento automatico di EdgeScrollListener, ripetuto a ogni frame. */
public final class g_2 implements Runnable {
    public final int kind;
    public final EdgeScrollListener listener;

    public g_2(int kind, EdgeScrollListener listener) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public void run() {
        EdgeScrollListener l = listener;
        ScrollState state = l.scrollState;
        long now = AnimationUtils.currentAnimationTimeMillis();
        if (l.scrollPending) {
            l.scrollPending = false;
            state.startTime = now;
            state.lastTime = -1L;
            state.offset = now;
        }
        if (!l.scrolling || state.isFinished(now) || !l.canScrollFurther()) {
            l.scrolling = false;
            return;
        }
        long step = now - state.offset;
        state.offset = now;
        l.listView.scrollListBy((int) (state.computeVelocity(now) * state.deltaY * step));
        l.view.postOnAnimation(this);
    }
}
