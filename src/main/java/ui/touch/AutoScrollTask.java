/*
 * Advances the edge auto-scroll by one frame and reposts itself until scrolling is switched off,
 * the ScrollState ramp-down ends or the list can move no further; a pending request first resets
 * the timing.
 */
package ui.touch;

import android.view.animation.AnimationUtils;

/** un passo dello scorrimento automatico di EdgeScrollListener, ripetuto a ogni frame. */
public final class AutoScrollTask implements Runnable {
    public final EdgeScrollListener listener;

    public AutoScrollTask(EdgeScrollListener listener) {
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
        // E.g. factor 0.5, deltaY 0.4 and 16 ms since the last step give 0.5*0.4*16 = 3.2,
        // truncated to a 3 px scroll.
        l.listView.scrollListBy((int) (state.computeVelocity(now) * state.deltaY * step));
        l.view.postOnAnimation(this);
    }
}
