/*
 * A ScrollView that fades its content out at the top and bottom, draws its own thin scroll thumb,
 * lets the content stretch past either end while dragging and springs it back on release, and
 * reports whether a scroll is in progress. setFades builds a gradient mask that dispatchDraw
 * applies to the edge bands; until it has run with a nonzero height, children draw normally. Touch
 * handling updates gestureActive and lastMotion for isScrolling, and pullOffset, which
 * onTouchEvent turns into a translation of the first child; settle animates that translation back
 * to zero.
 */
package com.dortavia.accounts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.LinearInterpolator;
import android.widget.ScrollView;

final class NotesBoardScroll extends ScrollView {
    private final Paint indicator = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fadeMask = new Paint();
    private final float density = getResources().getDisplayMetrics().density;
    /**
     * View height the mask was built for; 0 means no fades yet.
     */
    private int fadeHeight;
    /**
     * End of the top fade band, in view coordinates.
     */
    private int topEnd;
    /**
     * Start of the bottom fade band, in view coordinates.
     */
    private int bottomStart;
    private boolean gestureActive;
    /**
     * Uptime of the last release or scroll step; 0 until the first.
     */
    private long lastMotion;
    private float lastPullY;
    /**
     * Accumulated pull past an edge before damping, capped at 180dp either way.
     */
    private float pullOffset;
    private ValueAnimator rebound;

    NotesBoardScroll(Context context, int accent) {
        super(context);
        // Keeps the accent's RGB and forces alpha to 0x70.
        indicator.setColor(0x70000000 | (accent & 0x00ffffff));
        // DST_IN keeps drawn content scaled by the mask's alpha, so the gradient fades it.
        fadeMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        setFillViewport(true);
        setVerticalScrollBarEnabled(false);
        // Clipping to the view bounds hides the child where a pull translates it past the edge.
        setOutlineProvider(ViewOutlineProvider.BOUNDS);
        setClipToOutline(true);
        // The platform edge effect is off; the pull offset in onTouchEvent gives the edge
        // feedback.
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /**
     * Ignored until laid out. Footer is clamped between a third of the height and height - 1,
     * header between 0 and that footer. Example: height 900, header 120, footer 2000 gives bands
     * 0-120 and 899-900; the mask rises from transparent at 0 to opaque at 120/900 through partial
     * steps at 38% and 77% of the header. Unchanged values skip rebuilding the shader.
     */
    void setFades(int header, int footer) {
        int height = getHeight();
        if (height <= 0) return;
        int fadeFooter = Math.max(height / 3, Math.min(height - 1, footer));
        int fadeHeader = Math.max(0, Math.min(header, fadeFooter));
        if (height == fadeHeight && fadeHeader == topEnd && fadeFooter == bottomStart) return;
        fadeHeight = height;
        topEnd = fadeHeader;
        bottomStart = fadeFooter;
        fadeMask.setShader(new LinearGradient(0, 0, 0, height,
            new int[] {0x00000000, 0x1A000000, 0x69000000, 0xff000000,
                0xff000000, 0x00000000},
            new float[] {0, .38f * fadeHeader / height, .77f * fadeHeader / height,
                (float) fadeHeader / height, (float) fadeFooter / height, 1},
            Shader.TileMode.CLAMP));
        invalidate();
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        // Zero means setFades has not yet run with a laid-out height.
        if (fadeHeight == 0) {
            super.dispatchDraw(canvas);
            return;
        }
        // The canvas is already offset by the scroll position, so the strips are
        // placed relative to the current scroll.
        int scroll = getScrollY();
        drawStrip(canvas, scroll, 0, topEnd, true);
        // The middle band needs no layer, so only the edge bands pay for offscreen masking.
        drawStrip(canvas, scroll, topEnd, bottomStart, false);
        drawStrip(canvas, scroll, bottomStart, fadeHeight, true);
    }

    private void drawStrip(Canvas canvas, int scroll, int top, int bottom, boolean fade) {
        // Empty band, for example when header is 0.
        if (top >= bottom) return;
        int save = canvas.save();
        int translatedTop = scroll + top;
        int translatedBottom = scroll + bottom;
        // A false result means nothing of the band is visible, so its children are not drawn.
        if (!canvas.clipRect(0, translatedTop, getWidth(), translatedBottom)) {
            canvas.restoreToCount(save);
            return;
        }
        // The layer isolates the children so DST_IN masks only them, not what lies beneath the
        // view.
        int layer = fade ? canvas.saveLayer(0, translatedTop, getWidth(),
            translatedBottom, null) : -1;
        super.dispatchDraw(canvas);
        if (fade) {
            // Moves the origin back to view coordinates so the rectangle and the gradient built
            // for 0..height line up with the band.
            canvas.translate(0, scroll);
            canvas.drawRect(0, top, getWidth(), bottom, fadeMask);
            canvas.restoreToCount(layer);
        }
        canvas.restoreToCount(save);
    }

    boolean isScrolling() {
        // True while a finger is down and for 170 ms after the last release or scroll change,
        // which covers fling steps, since onScrollChanged updates lastMotion.
        return gestureActive || lastMotion != 0L && SystemClock.uptimeMillis() - lastMotion < 170L;
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Touches that start inside the top fade band are not handled here.
            if (event.getY() < topEnd) return false;
            gestureActive = true;
        }
        // A release starts the 170 ms window isScrolling uses.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            gestureActive = false;
            lastMotion = SystemClock.uptimeMillis();
        }
        boolean handled = super.dispatchTouchEvent(event);
        // A down that no one handled ends the gesture here, so gestureActive is not left set.
        if (action == MotionEvent.ACTION_DOWN && !handled) gestureActive = false;
        return handled;
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        // Resets the pull on each down here too, since a child can take the down and keep
        // onTouchEvent from seeing it.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) beginPull(event.getY());
        return super.onInterceptTouchEvent(event);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) beginPull(event.getY());
        int before = getScrollY();
        boolean handled = super.onTouchEvent(event);
        // Pull stretching runs only while system animations are enabled.
        if (action == MotionEvent.ACTION_MOVE && getChildCount() > 0 && ValueAnimator.areAnimatorsEnabled()) {
            float y = event.getY();
            float delta = y - lastPullY;
            lastPullY = y;
            // An end counts only when this move did not scroll and the finger heads toward an edge
            // that cannot scroll further: down at the top, up at the bottom.
            boolean atEnd = before == getScrollY()
                && (delta > 0 && !canScrollVertically(-1) || delta < 0 && !canScrollVertically(1));
            if (atEnd) {
                float limit = 180f * density;
                pullOffset = Math.max(-limit, Math.min(limit, pullOffset + delta));
            } else pullOffset = 0f;
            // Damping grows with the pull: at density 1, pullOffset 180 gives amount 180/85 + 1.8
            // ≈ 3.92 and a shift of about 46 px, while pullOffset 40 shifts about 18 px.
            float amount = Math.abs(pullOffset) / (85f * density) + 1.8f;
            offsetContent(pullOffset / amount);
            // Returning here keeps moves out of the release handling below.
            return handled;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            pullOffset = 0f;
            settle();
        }
        return handled;
    }

    private void beginPull(float y) {
        // A new touch stops any rebound and clears the translation at once.
        if (rebound != null) rebound.cancel();
        lastPullY = y;
        pullOffset = 0f;
        offsetContent(0f);
    }

    private void offsetContent(float value) {
        if (getChildCount() > 0) getChildAt(0).setTranslationY(value);
    }

    private void settle() {
        View child = getChildAt(0);
        // Nothing to animate when the child is at rest.
        if (child == null || child.getTranslationY() == 0f) return;
        float start = child.getTranslationY();
        if (rebound != null) rebound.cancel();
        rebound = ValueAnimator.ofFloat(0f, 1f);
        rebound.setDuration(450L);
        rebound.setInterpolator(new LinearInterpolator());
        rebound.addUpdateListener(animation -> {
            float progress = (float) animation.getAnimatedValue();
            // Damped cosine from the released translation: at progress 0.255, exp(-1.38) ≈ 0.25
            // and cos(3.14) ≈ -1, so the child overshoots to about -0.25 of start; the last frame
            // sets exactly 0.
            offsetContent(progress >= 1f ? 0f
                : start * (float) (Math.exp(-5.4 * progress) * Math.cos(12.3 * progress)));
        });
        rebound.start();
    }

    @Override public void onDrawForeground(Canvas canvas) {
        super.onDrawForeground(canvas);
        int extent = computeVerticalScrollExtent();
        int range = computeVerticalScrollRange();
        // No thumb when the content fits.
        if (extent <= 0 || range <= extent) return;
        // With fades set, the thumb stays inside the padding.
        float top = fadeHeight == 0 ? 0 : getPaddingTop();
        float bottom = fadeHeight == 0 ? 0 : getPaddingBottom();
        float track = getHeight() - 12f * density - top - bottom;
        if (track <= 0) return;
        // Length follows extent/range, at least 24dp and at most the track: height 1000 at density
        // 1 with no fades, extent 1000 and range 4000 give track 988 and length 247.
        float length = Math.min(track, Math.max(24f * density, track * extent / range));
        float progress = Math.max(0f, Math.min(1f,
            (float) computeVerticalScrollOffset() / (range - extent)));
        // getScrollY is added because the foreground draws in scrolled coordinates; in the same
        // example, offset 1500 gives progress 0.5 and y = scroll + 6 + 741 × 0.5 = scroll + 376.5.
        float y = getScrollY() + top + 6f * density + (track - length) * progress;
        canvas.drawRoundRect(getWidth() - 5f * density, y,
            getWidth() - 1.5f * density, y + length, 2f * density, 2f * density, indicator);
    }

    @Override protected void onScrollChanged(int left, int top, int previousLeft, int previousTop) {
        super.onScrollChanged(left, top, previousLeft, previousTop);
        // Vertical movement, fling steps included, restarts the isScrolling window; invalidate
        // redraws the fades and thumb, which depend on scroll.
        if (top != previousTop) lastMotion = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override protected void onDetachedFromWindow() {
        // Resetting here keeps a reattached view from showing up shifted or still marked
        // mid-gesture.
        if (rebound != null) rebound.cancel();
        gestureActive = false;
        offsetContent(0f);
        super.onDetachedFromWindow();
    }
}
