/*
 * Defines the colour themes and their optional background artwork, and stores the chosen one in
 * the appearance preferences. Each constant carries a label string resource, seven ARGB colours
 * and a drawable resource ID, where 0 means none. artwork turns that into a cropped, faded image,
 * a drawn digit pattern for Matrix, or null. noteColor picks per-note background colours from
 * fixed light or dark palettes, cycling by index.
 */
package com.dortavia.accounts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;

import java.util.Random;

enum NotesAppearance {
    Light(R.string.theme_light, 0xFFF2F5FF, 0xFFFBFCFF, 0xFF23365E,
            0xFF526486, 0xFF365292, 0xFFDDE5FA, 0xFFD6DFF1, 0),
    Matrix(R.string.theme_matrix, 0xFFE7F2EA, 0xFFF3FBF4, 0xFF19352A,
            0xFF465F50, 0xFF18603C, 0xFFD2E8D8, 0xFFC6DDCD, 0),
    Island(R.string.theme_island, 0xFFE1F1EB, 0xFFF5FBF7, 0xFF132E29,
            0xFF3A5F57, 0xFF145C52, 0xFFCEE8E1, 0xFFCDE0D8,
            R.drawable.skin_island),
    Beach(R.string.theme_beach, 0xFFF6EFE1, 0xFFFFFAF1, 0xFF3C3022,
            0xFF65563F, 0xFF6E492C, 0xFFF0E1C9, 0xFFE6D8BF,
            R.drawable.skin_beach),
    Mint(R.string.theme_mint, 0xFFE7EFEB, 0xFFF6FAF5, 0xFF162B26,
            0xFF4A625A, 0xFF14624F, 0xFFD6E8DC, 0xFFD1DED6, 0),
    Sand(R.string.theme_sand, 0xFFFAF4E4, 0xFFFFFCF3, 0xFF42351F,
            0xFF6D5D3C, 0xFF6F521E, 0xFFF0E3BE, 0xFFE8DBB8, 0),
    Peach(R.string.theme_peach, 0xFFFCEDE4, 0xFFFFF8F5, 0xFF402B23,
            0xFF70584F, 0xFF863F2F, 0xFFF5DCD1, 0xFFEBD5CC, 0),
    Slate(R.string.theme_slate, 0xFFE8F0F4, 0xFFF7FBFE, 0xFF203541,
            0xFF4D626D, 0xFF315771, 0xFFD7E6F0, 0xFFD1DFE7, 0),
    Night(R.string.appearance_dark, 0xFF161C24, 0xFF222C36, 0xFFEDF3F8,
            0xFFB3C0CE, 0xFF9EDBC8, 0xFF31454D, 0xFF3D4D5A, 0);

    final int label;
    final int paper, surface, ink, muted, accent, tint, rule;

    /**
     * Drawable resource for background artwork, 0 when the theme has none.
     */
    private final int photo;

    NotesAppearance(int label, int paper, int surface, int ink, int muted,
            int accent, int tint, int rule, int photo) {
        this.label = label;
        this.paper = paper;
        this.surface = surface;
        this.ink = ink;
        this.muted = muted;
        this.accent = accent;
        this.tint = tint;
        this.rule = rule;
        this.photo = photo;
    }

    /**
     * Both palettes hold 40 colours, so index 41 matches index 1; the index must not be negative,
     * as % keeps the sign.
     */
    static int noteColor(int index, boolean dark) {
        int[] colors = dark ? NOTE_COLORS_DARK : NOTE_COLORS;
        return colors[index % colors.length];
    }

    /**
     * A saved name matching no constant falls back to Mint, like no saved value.
     */
    static NotesAppearance load(Context context) {
        String saved = context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .getString("skin", Mint.name());
        try {
            return valueOf(saved);
        } catch (IllegalArgumentException ignored) {
            return Mint;
        }
    }

    /**
     * apply writes to disk asynchronously but updates the in-memory preferences at once, so load
     * sees the new value immediately.
     */
    void save(Context context) {
        context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .edit().putString("skin", name()).apply();
    }

    View artwork(Context context, boolean dark) {
        if (photo != 0) {
            ImageView view = new ImageView(context);
            view.setImageResource(photo);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Opacity is 85% in dark mode against 22% in light mode.
            view.setAlpha(dark ? 0.85F : 0.22F);
            return view;
        }
        if (this == Matrix) {
            // Digit alpha out of 255: 70 dark, 23 light.
            return new MatrixPattern(context, dark ? 70 : 23);
        }
        return null;
    }

    private static final class MatrixPattern extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Random random = new Random(17);
        /**
         * Field initializers run after super(context), so getResources is usable here.
         */
        private final float density = getResources().getDisplayMetrics().density;

        MatrixPattern(Context context, int alpha) {
            super(context);
            paint.setTextSize(11 * density);
            paint.setTypeface(Typeface.MONOSPACE);
            paint.setColor(0xFF1C7242);
            paint.setAlpha(alpha);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Reseeding every draw keeps the same digits in the same cells, so redraws don't
            // flicker; about three cells in four, on a 19 by 18 dp grid, get a digit.
            random.setSeed(17);
            for (float x = 8 * density; x < getWidth(); x += 19 * density)
                for (float y = 12 * density; y < getHeight(); y += 18 * density)
                    if (random.nextInt(4) != 0) canvas.drawText(
                            random.nextBoolean() ? "0" : "1", x, y, paint);
        }
    }

    private static final int[] NOTE_COLORS = {
            0xFFDCEADF, 0xFFDCE8F0, 0xFFEFE8DA, 0xFFD9E9E7, 0xFFE5E7ED,
            0xFFEEE8CF, 0xFFDDE7D4, 0xFFD7E5EE, 0xFFF0EBDD, 0xFFD7E8E2,
            0xFFE2E6E9, 0xFFE8EAD9, 0xFFDCE7F0, 0xFFECE5D5, 0xFFD6E5E0,
            0xFFE5EAD8, 0xFFD6E3ED, 0xFFE9EBEE, 0xFFEFE6D1, 0xFFDCEBE9,
            0xFFD9E6D7, 0xFFE2E9F2, 0xFFEDEBDF, 0xFFD6E6E9, 0xFFE5E7DF,
            0xFFD2E6DE, 0xFFDEE5ED, 0xFFF1EBDB, 0xFFDCE9D6, 0xFFD4E5ED,
            0xFFEAE9D3, 0xFFD3E6E4, 0xFFE4E8F0, 0xFFE8E4DA, 0xFFE1EAD9,
            0xFFD4E3E9, 0xFFECE7DA, 0xFFD8E8DD, 0xFFE7EBEC, 0xFFDCE9E3,
    };
    private static final int[] NOTE_COLORS_DARK = {
            0xFF294136, 0xFF2B4052, 0xFF443D2E, 0xFF234044, 0xFF353B45,
            0xFF45412C, 0xFF32422F, 0xFF273E4E, 0xFF484236, 0xFF254139,
            0xFF343D44, 0xFF3B432F, 0xFF304153, 0xFF443C32, 0xFF2F413B,
            0xFF384431, 0xFF2A3B4D, 0xFF3C424B, 0xFF483F2B, 0xFF2A4144,
            0xFF2B4032, 0xFF344454, 0xFF444337, 0xFF263F48, 0xFF373E37,
            0xFF233F37, 0xFF303B49, 0xFF484131, 0xFF2E422D, 0xFF283D4A,
            0xFF41432C, 0xFF254242, 0xFF344250, 0xFF3E3C34, 0xFF334330,
            0xFF283E46, 0xFF453F34, 0xFF2A4035, 0xFF384248, 0xFF2E433D,
    };
}
