/*
 * Flies a snapshot of a view into a target view as a throwaway overlay. play captures the visible
 * part of the source, converts both centres to parent coordinates, adds the effect to the parent's
 * overlay and drives frame from 0 to 1 over 1110 ms, removing it at the end. onDraw moves the card
 * along a cubic curve while it shrinks, tilts and fades, then draws a flattened ripple oval at the
 * target centre.
 */
package com.dortavia.accounts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

final class NotesTrashEffect extends View {
    private final Bitmap card;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF bounds = new RectF();
    private final PathMeasure path;
    private final float[] point = new float[2];
    private final float density;
    private final float xBin;
    private final float yBin;
    /**
     * Animation progress 0..1, written by play's update listener.
     */
    private float frame;
    private int ripple;

    private NotesTrashEffect(FrameLayout parent, Bitmap card, float startX, float startY,
                             float trashX, float trashY) {
        super(parent.getContext());
        this.card = card;
        xBin = trashX;
        yBin = trashY;
        density = getResources().getDisplayMetrics().density;
        // Arc height, capped at 144 dp; e.g. density 1 with a 500 px vertical gap: 500·.35 + 38 =
        // 213, so 144 is used.
        float rise = Math.min(144 * density, Math.abs(startY - trashY) * .35f + 38 * density);
        // First control point swings left of the card, kept inside the parent's margins.
        float side = Math.max(16 * density,
                Math.min(parent.getWidth() - 16 * density, startX - .52f * rise));
        // Cubic from card centre to target centre; the second control point sits left of and below
        // the target, scaled by rise.
        Path travel = new Path();
        travel.moveTo(startX, startY);
        travel.cubicTo(side, startY + .33f * rise, trashX - 1.16f * rise,
                trashY + .72f * rise, trashX, trashY);
        // PathMeasure lets onDraw map eased progress to a point by arc length.
        path = new PathMeasure(travel, false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    static void play(FrameLayout parent, View source, View target, boolean danger) {
        // Skips the effect when animators are off system-wide, there is no target, or either view
        // is not shown.
        if (!ValueAnimator.areAnimatorsEnabled()
                || target == null || !target.isShown() || !source.isShown()) {
            return;
        }
        Rect clip = new Rect();
        // Only the visible part is captured; clip is in source coordinates, so translating by
        // −left/−top puts that part at the bitmap origin.
        if (!source.getLocalVisibleRect(clip) || clip.isEmpty()) {
            return;
        }
        Bitmap snapshot = Bitmap.createBitmap(
                clip.width(), clip.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(snapshot);
        canvas.translate(-clip.left, -clip.top);
        source.draw(canvas);

        int[] parentPosition = new int[2];
        int[] sourcePosition = new int[2];
        int[] bin = new int[2];
        parent.getLocationOnScreen(parentPosition);
        source.getLocationOnScreen(sourcePosition);
        target.getLocationOnScreen(bin);
        // Subtracting the parent's screen position turns screen coordinates into overlay
        // coordinates.
        float left = sourcePosition[0] - parentPosition[0];
        float top = sourcePosition[1] - parentPosition[1];
        NotesTrashEffect effect = new NotesTrashEffect(parent, snapshot,
                left + clip.exactCenterX(), top + clip.exactCenterY(),
                bin[0] - parentPosition[0] + .5f * target.getWidth(),
                bin[1] - parentPosition[1] + .5f * target.getHeight());
        // Overlay children are not laid out by the parent, so the effect is sized to cover it by
        // hand.
        effect.layout(0, 0, parent.getWidth(), parent.getHeight());
        parent.getOverlay().add(effect);

        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(1110);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(value -> {
            effect.frame = (float) value.getAnimatedValue();
            effect.invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator finished) {
                parent.getOverlay().remove(effect);
            }
        });
        effect.ripple = danger ? 0xff9fdccb : 0xff428b78;
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The card travels from frame .09 to .90; before that flight is 0 and it rests at the
        // start, afterwards it is no longer drawn.
        float flight = clamp((frame - .09f) / .81f);
        if (flight < 1) {
            // Smoothstep easing: flight .25 gives .15625, .5 gives .5.
            float eased = flight * flight * (3 - 2 * flight);
            path.getPosTan(path.getLength() * eased, point, null);
            paint.setStyle(Paint.Style.FILL);
            // Shrinks from full size at frame 0 to nothing at frame .9.
            float scale = (float) Math.pow(1 - clamp(frame / .9f), 1.15f);
            float halfWidth = .5f * card.getWidth() * scale;
            float halfHeight = .5f * card.getHeight() * scale;
            bounds.set(point[0] - halfWidth, point[1] - halfHeight,
                    point[0] + halfWidth, point[1] + halfHeight);
            int checkpoint = canvas.save();
            // Tilt in degrees: 0 at the start, −10 at eased .5, 12 on arrival.
            float angle = 12 * eased * eased - 13 * (float) Math.sin(Math.PI * eased);
            canvas.rotate(angle, point[0], point[1]);
            // A faint shadow, offset down by 5 dp scaled, drawn before the card.
            paint.setColor(0x18213332);
            canvas.drawRoundRect(bounds.left - scale, bounds.top + 5 * density * scale,
                    bounds.right + scale, bounds.bottom + 5 * density * scale,
                    17 * density * scale, 17 * density * scale, paint);
            // The card fades out between frame .79 and .92.
            paint.setAlpha(Math.round(255 * (1 - clamp((frame - .79f) / .13f))));
            canvas.drawBitmap(card, null, bounds, paint);
            canvas.restoreToCount(checkpoint);
        }
        // Ripple from frame .79 to 1: radius grows from 15 to 29 dp, alpha peaks at 125 midway,
        // the oval is 66% as tall as wide.
        if (frame > .79f) {
            float impact = clamp((frame - .79f) / .21f);
            float radius = (15 + 14 * impact) * density;
            paint.setColor(ripple);
            paint.setAlpha(Math.round(125 * (float) Math.sin(Math.PI * impact)));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f * density * (1 - .45f * impact));
            canvas.drawOval(xBin - radius, yBin - .66f * radius,
                    xBin + radius, yBin + .66f * radius, paint);
        }
    }

    private static float clamp(float value) {
        return Math.max(0, Math.min(1, value));
    }
}
