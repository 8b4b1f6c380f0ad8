/*
 * Static tables for board visuals: 50 wallpaper drawables with 50 preview drawables at matching
 * indexes, and 10 font display names with matching font resources. font turns a stored font index
 * into a Typeface, falling back to the system sans-serif for index 0 and for any index outside the
 * table.
 */
package com.dortavia.accounts;

import android.content.Context;
import android.graphics.Typeface;

final class NotesVisualAssets {
    /**
     * Full-size wallpapers; index i here pairs with index i in PREVIEWS.
     */
    static final int[] WALLPAPERS = {
            R.drawable.board_wallpaper_01, R.drawable.board_wallpaper_02,
            R.drawable.board_wallpaper_03, R.drawable.board_wallpaper_04,
            R.drawable.board_wallpaper_05, R.drawable.board_wallpaper_06,
            R.drawable.board_wallpaper_07, R.drawable.board_wallpaper_08,
            R.drawable.board_wallpaper_09, R.drawable.board_wallpaper_10,
            R.drawable.board_wallpaper_11, R.drawable.board_wallpaper_12,
            R.drawable.board_wallpaper_13, R.drawable.board_wallpaper_14,
            R.drawable.board_wallpaper_15, R.drawable.board_wallpaper_16,
            R.drawable.board_wallpaper_17, R.drawable.board_wallpaper_18,
            R.drawable.board_wallpaper_19, R.drawable.board_wallpaper_20,
            R.drawable.board_wallpaper_21, R.drawable.board_wallpaper_22,
            R.drawable.board_wallpaper_23, R.drawable.board_wallpaper_24,
            R.drawable.board_wallpaper_25, R.drawable.board_wallpaper_26,
            R.drawable.board_wallpaper_27, R.drawable.board_wallpaper_28,
            R.drawable.board_wallpaper_29, R.drawable.board_wallpaper_30,
            R.drawable.board_wallpaper_31, R.drawable.board_wallpaper_32,
            R.drawable.board_wallpaper_33, R.drawable.board_wallpaper_34,
            R.drawable.board_wallpaper_35, R.drawable.board_wallpaper_36,
            R.drawable.board_wallpaper_37, R.drawable.board_wallpaper_38,
            R.drawable.board_wallpaper_39, R.drawable.board_wallpaper_40,
            R.drawable.board_wallpaper_41, R.drawable.board_wallpaper_42,
            R.drawable.board_wallpaper_43, R.drawable.board_wallpaper_44,
            R.drawable.board_wallpaper_45, R.drawable.board_wallpaper_46,
            R.drawable.board_wallpaper_47, R.drawable.board_wallpaper_48,
            R.drawable.board_wallpaper_49, R.drawable.board_wallpaper_50
    };

    /**
     * Smaller previews, same order and count as WALLPAPERS.
     */
    static final int[] PREVIEWS = {
            R.drawable.board_wallpaper_01_preview, R.drawable.board_wallpaper_02_preview,
            R.drawable.board_wallpaper_03_preview, R.drawable.board_wallpaper_04_preview,
            R.drawable.board_wallpaper_05_preview, R.drawable.board_wallpaper_06_preview,
            R.drawable.board_wallpaper_07_preview, R.drawable.board_wallpaper_08_preview,
            R.drawable.board_wallpaper_09_preview, R.drawable.board_wallpaper_10_preview,
            R.drawable.board_wallpaper_11_preview, R.drawable.board_wallpaper_12_preview,
            R.drawable.board_wallpaper_13_preview, R.drawable.board_wallpaper_14_preview,
            R.drawable.board_wallpaper_15_preview, R.drawable.board_wallpaper_16_preview,
            R.drawable.board_wallpaper_17_preview, R.drawable.board_wallpaper_18_preview,
            R.drawable.board_wallpaper_19_preview, R.drawable.board_wallpaper_20_preview,
            R.drawable.board_wallpaper_21_preview, R.drawable.board_wallpaper_22_preview,
            R.drawable.board_wallpaper_23_preview, R.drawable.board_wallpaper_24_preview,
            R.drawable.board_wallpaper_25_preview, R.drawable.board_wallpaper_26_preview,
            R.drawable.board_wallpaper_27_preview, R.drawable.board_wallpaper_28_preview,
            R.drawable.board_wallpaper_29_preview, R.drawable.board_wallpaper_30_preview,
            R.drawable.board_wallpaper_31_preview, R.drawable.board_wallpaper_32_preview,
            R.drawable.board_wallpaper_33_preview, R.drawable.board_wallpaper_34_preview,
            R.drawable.board_wallpaper_35_preview, R.drawable.board_wallpaper_36_preview,
            R.drawable.board_wallpaper_37_preview, R.drawable.board_wallpaper_38_preview,
            R.drawable.board_wallpaper_39_preview, R.drawable.board_wallpaper_40_preview,
            R.drawable.board_wallpaper_41_preview, R.drawable.board_wallpaper_42_preview,
            R.drawable.board_wallpaper_43_preview, R.drawable.board_wallpaper_44_preview,
            R.drawable.board_wallpaper_45_preview, R.drawable.board_wallpaper_46_preview,
            R.drawable.board_wallpaper_47_preview, R.drawable.board_wallpaper_48_preview,
            R.drawable.board_wallpaper_49_preview, R.drawable.board_wallpaper_50_preview
    };

    /**
     * Display names line up index by index with FONTS; entry 0 has no bundled font and is served
     * by the sans-serif fallback.
     */
    static final String[] FONT_NAMES = {
            "Roboto", "DM Sans", "Atkinson Hyperlegible Next", "Instrument Sans",
            "Nunito", "Quicksand", "Playfair Display", "PT Serif",
            "IBM Plex Mono", "Lexend"
    };
    /**
     * 0 is a placeholder for index 0 and is never loaded, because font returns early for that
     * index.
     */
    private static final int[] FONTS = {
            0, R.font.dm_sans, R.font.atkinson, R.font.instrument, R.font.nunito,
            R.font.quicksand, R.font.playfair, R.font.pt_serif, R.font.plex_mono,
            R.font.lexend
    };

    /**
     * E.g. index 3 loads R.font.instrument, while index 0, a negative index or index 10 returns
     * sans-serif.
     */
    static Typeface font(Context context, int index) {
        if (index <= 0 || index >= FONTS.length) {
            return Typeface.create("sans-serif", Typeface.NORMAL);
        }
        return context.getResources().getFont(FONTS[index]);
    }

    /**
     * A private constructor keeps this holder of constants from being instantiated.
     */
    private NotesVisualAssets() {
    }
}
