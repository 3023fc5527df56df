/*
 * Auto-scrolls a ListView while a touch sits near one of its edges. Each down or move turns the
 * touch position into per-axis scroll deltas stored in scrollState. If the list can still move
 * that way, an AutoScrollTask starts, at first after the tap timeout and later at once. Up and
 * cancel go through doScroll. Events are never consumed, and nothing happens until enabled is set.
 */
package ui.touch;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;

import android.widget.ListView;

public final class EdgeScrollListener implements View.OnTouchListener {
    public final int edgeType;
    public boolean enabled;

    public final ListView view;
    public final ListView listView;
    public AutoScrollTask scroller;
    public final float[] edgeRatio;
    public final float[] maxScroll;
    public final float[] velocityScale;
    public final float[] minVelocity;
    public final float[] maxVelocity;
    public final int delay;
    public static final int tapTimeout = ViewConfiguration.getTapTimeout();
    public final AccelerateInterpolator interpolator = new AccelerateInterpolator();
    public boolean pressed;
    public boolean scrolling;
    public boolean scrollPending;
    public boolean startedScroll;
    public final ScrollState scrollState = new ScrollState();

    /**
     * Returns anchor when val is below it and targ when val is above it, so anchor is the lower
     * bound and targ the upper bound.
     */
    public static float clamp(float val, float anchor, float targ) {
        return val > targ ? targ : val < anchor ? anchor : val;
    }

    public EdgeScrollListener(ListView view) {
        scrollState.startTime = Long.MIN_VALUE;
        scrollState.lastTime = -1L;
        scrollState.offset = 0L;
        edgeRatio = new float[] { 0.0f, 0.0f };
        maxScroll = new float[] { Float.MAX_VALUE, Float.MAX_VALUE };
        velocityScale = new float[] { 0.0f, 0.0f };
        minVelocity = new float[] { 0.0f, 0.0f };
        maxVelocity = new float[] { Float.MAX_VALUE, Float.MAX_VALUE };
        this.view = view;
        final float density = Resources.getSystem().getDisplayMetrics().density;
        // Velocities are in pixels per millisecond: at density 2 the max is (int) 3150.5 / 1000 =
        // 3.15 and the min is (int) 630.5 / 1000 = 0.63.
        final float constMax = 1575.0f * density + 0.5f;
        final float constMin = 315.0f * density + 0.5f;  // one-fifth the max
        maxVelocity[0] = (int) constMax / 1000.0f;
        maxVelocity[1] = (int) constMax / 1000.0f;
        minVelocity[0] = (int) constMin / 1000.0f;
        minVelocity[1] = (int) constMin / 1000.0f;
        edgeType = 1;
        maxScroll[0] = Float.MAX_VALUE;
        maxScroll[1] = Float.MAX_VALUE;
        edgeRatio[0] = 0.2f;
        edgeRatio[1] = 0.2f;
        velocityScale[0] = 0.001f;
        velocityScale[1] = 0.001f;
        delay = tapTimeout;
        scrollState.rampDuration = 500;
        scrollState.maxDuration = 500;
        listView = view;
    }

    /**
     * Subtracts the near-edge strength from the far-edge strength, squares it with the default
     * AccelerateInterpolator and scales it. On a 1000 px view with ratio 0.2 the edge zone is 200
     * px; a touch at 50 gives 0 - 0.75 = -0.75, interpolated to -0.5625; scaled by 0.001 * 1000
     * that is 0.5625, raised to the 0.63 minimum at density 2, so the result is -0.63, toward the
     * start.
     */
    public final float computeScrollDelta(int axis, float relativeX, float viewSize, float maxRange) {
        final float maxRangeInTermsOfRatio = edgeRatio[axis] * viewSize;
        final float edgeAdjustedRelative = clamp(maxRangeInTermsOfRatio, 0, maxScroll[axis]);
        float edgeValue = computeEdgeValue(relativeX, edgeAdjustedRelative);
        edgeValue = computeEdgeValue(viewSize - relativeX, edgeAdjustedRelative) - edgeValue;
        float interpolatedVal = 0.0f;
        if (edgeValue < 0) {
            interpolatedVal = interpolator.getInterpolation(-edgeValue);
            interpolatedVal = clamp(-interpolatedVal, -1, 1);
        } else if (edgeValue > 0) {
            interpolatedVal = interpolator.getInterpolation(edgeValue);
            interpolatedVal = clamp(interpolatedVal, -1, 1);
        }
        if (interpolatedVal == 0) {
            return 0.0f;
        }
        float scaleToPixels = velocityScale[axis] * maxRange;
        float minPixels = minVelocity[axis];
        float maxPixels = maxVelocity[axis];
        float val = interpolatedVal;
        return val > 0 ? clamp(val * scaleToPixels, minPixels, maxPixels)
                : -(clamp(-val * scaleToPixels, minPixels, maxPixels));
    }

    public final float computeEdgeValue(float pos, float relativeEdge) {
        float edgeValue = 0.0f;
        do {
            final int edge = edgeType;
            // A zero-width zone yields 0, which also keeps the division below from dividing by
            // zero.
            if (relativeEdge == 0)
                break;
            if (edge == 0 || edge == 1) {
                if (pos < relativeEdge) {
                    if (pos >= 0) {
                        edgeValue = 1.0f - pos / relativeEdge;
                    } else {
                        // With edge type 1, a touch outside the near side keeps full strength
                        // while a scroll is running.
                        if (scrolling && (edge == 1)) {
                            edgeValue = 1;
                        }
                    }
                }
            } else if (edge == 2) {
                if (pos < 0) {
                    // Edge type 2 grows past 1 the further the touch lies outside the view.
                    edgeValue = pos / -relativeEdge;
                }
            }
        } while (false);
        return edgeValue;
    }

    public final void doScroll() {
        if (scrollPending) {
            scrolling = false;
            return;
        }
        final long currentTime = AnimationUtils.currentAnimationTimeMillis();
        // Elapsed time is clamped to 0..maxDuration, which is 500 ms as constructed, before
        // computeVelocity runs.
        final int timeSinceStartMillis = (int) (currentTime - scrollState.startTime);
        scrollState.elapsed = timeSinceStartMillis > scrollState.maxDuration
                ? scrollState.maxDuration
                : (timeSinceStartMillis >= 0 ? timeSinceStartMillis : 0);
        scrollState.velocity = scrollState.computeVelocity(currentTime);
        scrollState.lastTime = currentTime;
    }

    public final boolean canScrollFurther() {
        // A zero deltaY gives 0/0 = NaN, which casts to int 0, so no scroll is reported; otherwise
        // this is the sign of deltaY.
        int directionY = (int) (scrollState.deltaY / Math.abs(scrollState.deltaY));
        boolean result = false;
        if (directionY != 0) {
            int itemCount = listView.getCount();
            if (itemCount != 0) {
                // This counts attached child views. Downward the list can move if items remain
                // after the last visible one or the last child is cut off at the bottom.
                int height = listView.getChildCount();
                int firstPosition = listView.getFirstVisiblePosition();
                if (directionY > 0) {
                    int lastPos = firstPosition + height;
                    if (lastPos < itemCount
                            || listView.getChildAt(height - 1).getBottom() > listView.getHeight()) {
                        result = true;
                    }
                } else if (directionY < 0
                        && (firstPosition > 0 || listView.getChildAt(0).getTop() < 0)) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (!enabled)
            return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL:
                doScroll();
                break;
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                startedScroll = false;
                // fall through
            case MotionEvent.ACTION_MOVE:
                float deltaX = computeScrollDelta(0, event.getX(), v.getWidth(),
                        view.getWidth());
                float deltaY = computeScrollDelta(1, event.getY(), v.getHeight(),
                        view.getHeight());
                scrollState.deltaX = deltaX;
                scrollState.deltaY = deltaY;
                // A scroll is started at most once while scrolling is set; later moves only update
                // the stored deltas.
                if (!scrolling && canScrollFurther()) {
                    if (scroller == null) {
                        scroller = new AutoScrollTask(this);
                    }
                    scrolling = true;
                    scrollPending = true;
                    // The first start in a gesture waits for the tap timeout, so a brief tap does
                    // not scroll; later starts in the same gesture run at once.
                    if (startedScroll || delay <= 0) {
                        scroller.run();
                    } else {
                        view.postOnAnimationDelayed(scroller, delay);
                    }
                    startedScroll = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                doScroll();
                break;
            default:
                break;
        }
        // Returning false leaves every event for the list to handle itself.
        return false;
    }
}
