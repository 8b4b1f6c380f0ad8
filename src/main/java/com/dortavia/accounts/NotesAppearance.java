package com.dortavia.accounts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;

import java.util.Random;

/**
 * Each theme lists a label, seven colours in constructor order, then a drawable for artwork or 0
 * for none.
 */
enum NotesAppearance {
    Light(R.string.theme_light, -854529, -262913, -14469538,
            -11377530, -13217134, -2234886, -2695183, 0),
    Matrix(R.string.theme_matrix, -1576214, -787468, -15125206,
            -12165296, -15179716, -2955048, -3744307, 0),
    Island(R.string.theme_island, -1969685, -656393, -15520215,
            -12951721, -15442862, -3217183, -3284776,
            R.drawable.skin_island),
    Beach(R.string.theme_beach, -593951, -1295, -12832734,
            -10136001, -9549524, -990775, -1648449,
            R.drawable.skin_beach),
    Mint(R.string.theme_mint, -1576981, -591115, -15324378,
            -11902374, -15441329, -2692900, -3023146, 0),
    Sand(R.string.theme_sand, -330524, -781, -12438241,
            -9609924, -9481698, -990274, -1516616, 0),
    Peach(R.string.theme_peach, -201244, -1803, -12571869,
            -9414577, -7979217, -664367, -1321524, 0),
    Slate(R.string.theme_slate, -1511180, -525314, -14666431,
            -11705747, -13543567, -2627856, -3022873, 0),
    Night(R.string.appearance_dark, -15328220, -14537674, -1182728,
            -4996914, -6366264, -13548211, -12759718, 0);

    final int label;
    final int paper, surface, ink, muted, accent, tint, rule;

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
     * Both palettes have 40 entries, so one index picks matching light and dark colours. A
     * negative index throws because % keeps its sign.
     */
    static int noteColor(int index, boolean dark) {
        int[] colors = dark ? NOTE_COLORS_DARK : NOTE_COLORS;
        return colors[index % colors.length];
    }

    /**
     * Falls back to Mint when nothing is saved or the saved name matches no constant. Themes are
     * stored by name(), so renaming one resets everyone who chose it.
     */
    static NotesAppearance load(Context context) {
        String saved = context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .getString("skin", Mint.name());
        try {
            return NotesAppearance.valueOf(saved);
        } catch (IllegalArgumentException ignored) {
            return Mint;
        }
    }

    void save(Context context) {
        context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .edit().putString("skin", this.name()).apply();
    }

    /**
     * Returns null for themes without artwork. Photo themes are much fainter in light mode (0.22)
     * than in dark mode (0.85).
     */
    View artwork(Context context, boolean dark) {
        if (photo != 0) {
            ImageView view = new ImageView(context);
            view.setImageResource(photo);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setAlpha(dark ? 0.85F : 0.22F);
            return view;
        }
        if (this == Matrix) {
            // The alpha is out of 255.
            return new MatrixPattern(context, dark ? 70 : 23);
        }
        return null;
    }

    /**
     * Draws a grid of 0s and 1s whose spacing is given in dp and scaled by display density.
     */
    private static final class MatrixPattern extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Random random = new Random(17);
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
            // Reseeding on every draw repeats the same digits each redraw instead of changing
            // them.
            random.setSeed(17);
            for (float x = 8 * density; x < getWidth(); x += 19 * density)
                for (float y = 12 * density; y < getHeight(); y += 18 * density)
                    if (random.nextInt(4) != 0) canvas.drawText(
                            random.nextBoolean() ? "0" : "1", x, y, paint);
        }
    }

    private static final int[] NOTE_COLORS = {
            -2299169, -2299664, -1054502, -2496025, -1710099,
            -1120049, -2234412, -2628114, -988195, -2627358,
            -1906967, -1512743, -2299920, -1251883, -2693664,
            -1709352, -2694163, -1446930, -1055023, -2298903,
            -2496809, -1906190, -1184801, -2693399, -1710113,
            -2955554, -2169363, -922661, -2299434, -2824723,
            -1381933, -2890012, -1775376, -1514278, -1971495,
            -2825239, -1251366, -2561827, -1578004, -2299421,
    };
    private static final int[] NOTE_COLORS_DARK = {
            -14073546, -13942702, -12305106, -14467004, -13288635,
            -12238548, -13483473, -14205362, -12041674, -14335687,
            -13353660, -12893393, -13614765, -12305358, -13680325,
            -13089743, -14009523, -12828085, -12042453, -14007996,
            -13942734, -13351852, -12303561, -14270648, -13156809,
            -14467273, -13616311, -12041935, -13745619, -14140086,
            -12500180, -14335422, -13352368, -12698572, -13417680,
            -14139834, -12239052, -14008267, -13090232, -13745347,
    };
}
