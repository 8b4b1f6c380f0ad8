/*
 * A CheckBox that paints its own box instead of the platform button: a 20 dp rounded square
 * centred in the view, filled with the accent and carrying a tick in the onAccent colour when
 * checked, an outline in the muted colour otherwise, drawn thicker while focused.
 */
package com.dortavia.accounts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.CheckBox;

final class NotesTaskCheck extends CheckBox {
    private final NotesAppearance skin;
    private final int onAccent;
    private final float density;
    private final Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tick = new Path();

    NotesTaskCheck(Context context, NotesAppearance skin, int onAccent) {
        super(context);
        this.skin = skin;
        this.onAccent = onAccent;
        // Used by onDraw to scale dp-sized drawing to pixels.
        density = getResources().getDisplayMetrics().density;
        setButtonDrawable(null);
        setPadding(0, 0, 0, 0);
        // Tick points are dp offsets from the centre, fitting inside the box that spans −10..10.
        tick.moveTo(-4, 0);
        tick.lineTo(-1, 3);
        tick.lineTo(5, -4);
        mark.setStrokeCap(Paint.Cap.ROUND);
        mark.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        // After translate and scale, all coordinates below are dp relative to the view centre.
        canvas.scale(density, density);
        mark.setColor(isChecked() ? skin.accent : skin.muted);
        mark.setStyle(isChecked() ? Paint.Style.FILL : Paint.Style.STROKE);
        mark.setStrokeWidth(isFocused() ? 2f : 1.25f);
        canvas.drawRoundRect(-10, -10, 10, 10, 6, 6, mark);
        if (isChecked()) {
            mark.setColor(onAccent);
            mark.setStyle(Paint.Style.STROKE);
            mark.setStrokeWidth(1.75f);
            canvas.drawPath(tick, mark);
        }
        canvas.restore();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The box is painted in onDraw rather than by a drawable, so check and focus changes need
        // an explicit repaint.
        invalidate();
    }
}
