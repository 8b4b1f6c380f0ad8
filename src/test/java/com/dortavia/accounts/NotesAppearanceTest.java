/*
 * Checks that NotesAppearance skins are saved and loaded through the "appearance" preferences and
 * that each skin yields the expected artwork, note colours and label. It also checks that
 * NotesVisualAssets resolves every font, wallpaper and preview from resources. Every test uses the
 * application context held in the field. The first test asserts the fallback before anything is
 * saved, so it relies on starting from empty preferences.
 */
package com.dortavia.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotesAppearanceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loadFallsBackToMintAndReadsWhatWasSaved() {
        // With nothing saved, load returns Mint, and an unrecognised stored name must give the
        // same fallback rather than an error.
        assertSame(NotesAppearance.Mint, NotesAppearance.load(context));
        // commit writes synchronously, so the load on the next line already sees the stored value.
        context.getSharedPreferences("appearance", Context.MODE_PRIVATE).edit()
                .putString("skin", "Verdwenen").commit();
        assertSame(NotesAppearance.Mint, NotesAppearance.load(context));
        NotesAppearance.Beach.save(context);
        assertSame(NotesAppearance.Beach, NotesAppearance.load(context));
    }

    @Test
    public void artworkIsTheThemePhotoTheMatrixPatternOrNothing() {
        // The test pairs the flag true with an alpha of 0.85 and false with 0.22, and each image
        // must show its skin's own drawable resource.
        ImageView island = (ImageView) NotesAppearance.Island.artwork(context, true);
        assertEquals(R.drawable.skin_island, shadowOf(island.getDrawable()).getCreatedFromResId());
        assertEquals(0.85f, island.getAlpha(), 0.001f);
        ImageView beach = (ImageView) NotesAppearance.Beach.artwork(context, false);
        assertEquals(R.drawable.skin_beach, shadowOf(beach.getDrawable()).getCreatedFromResId());
        assertEquals(0.22f, beach.getAlpha(), 0.001f);
        // Matrix is only required to return some view, not an ImageView with a photo.
        assertNotNull(NotesAppearance.Matrix.artwork(context, false));
        // These six colour-only skins must return null from artwork whatever the flag.
        for (NotesAppearance skin : new NotesAppearance[] {NotesAppearance.Light,
                NotesAppearance.Mint, NotesAppearance.Sand, NotesAppearance.Peach,
                NotesAppearance.Slate, NotesAppearance.Night})
            assertNull(skin.artwork(context, true));
        // Indices 3 and 43 must give the same colour, so the palette repeats with a period that
        // divides 40, while the boolean must change the colour.
        assertEquals(NotesAppearance.noteColor(3, false), NotesAppearance.noteColor(43, false));
        assertTrue(NotesAppearance.noteColor(3, true) != NotesAppearance.noteColor(3, false));
        for (NotesAppearance skin : NotesAppearance.values())
            assertTrue(context.getString(skin.label).length() > 0);
    }

    @Test
    public void fontsComeFromTheirResourcesWithTheSystemFontAsFallback() {
        Typeface system = Typeface.create("sans-serif", Typeface.NORMAL);
        assertEquals(system, NotesVisualAssets.font(context, 0));
        assertEquals(system, NotesVisualAssets.font(context, NotesVisualAssets.FONT_NAMES.length));
        // Files for indices 1 onward, so files[index - 1] pairs with FONT_NAMES[index]; a new font
        // name needs a matching entry here.
        String[] files = {"dm_sans", "atkinson", "instrument", "nunito", "quicksand", "playfair",
                "pt_serif", "plex_mono", "lexend"};
        for (int index = 1; index < NotesVisualAssets.FONT_NAMES.length; index++)
            assertEquals("res/font/" + files[index - 1] + ".ttf", shadowOf(NotesVisualAssets
                    .font(context, index)).getFontDescription().getFamilyName());
    }

    @Test
    public void everyWallpaperAndPreviewResolves() {
        // The wallpaper count is fixed at 50 with one preview each, and getDrawable throws for an
        // id that does not resolve.
        assertEquals(50, NotesVisualAssets.WALLPAPERS.length);
        assertEquals(NotesVisualAssets.WALLPAPERS.length, NotesVisualAssets.PREVIEWS.length);
        for (int index = 0; index < NotesVisualAssets.WALLPAPERS.length; index++) {
            assertNotNull(context.getDrawable(NotesVisualAssets.WALLPAPERS[index]));
            assertNotNull(context.getDrawable(NotesVisualAssets.PREVIEWS[index]));
        }
    }
}
