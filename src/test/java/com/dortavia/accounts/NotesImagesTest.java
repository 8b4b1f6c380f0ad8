/*
 * Tests NotesImages, which detects an image type at a given offset, limits attachment size, builds
 * thumbnails and prepares photos for sharing. It also tests the NotesStore methods that store,
 * copy, remove and receive photos and track whether each was sent. Native graphics mode is enabled
 * so Bitmap compression and decoding produce real image bytes.
 */
package com.dortavia.accounts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotesImagesTest {
    private NotesStore store;

    @Before
    public void openStore() throws Exception {
        store = NotesTesting.freshStore();
    }

    /**
     * An 800 by 600 image in one colour, or transparent, with a single red pixel, encoded in the
     * given format at quality 90.
     */
    static byte[] photo(Bitmap.CompressFormat format, boolean transparent) {
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(transparent ? Color.TRANSPARENT : Color.rgb(40, 120, 200));
        bitmap.setPixel(10, 10, Color.RED);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(format, 90, output);
        return output.toByteArray();
    }

    @Test
    public void photosAreSniffedScaledAndShared() throws Exception {
        byte[] png = photo(Bitmap.CompressFormat.PNG, false);
        byte[] jpeg = photo(Bitmap.CompressFormat.JPEG, false);
        assertEquals("image/png", NotesImages.mime(png, 0));
        assertEquals("image/jpeg", NotesImages.mime(jpeg, 0));
        // Starting at the end of the data leaves no bytes to inspect, so mime returns null.
        assertNull(NotesImages.mime(png, png.length));
        assertArrayEquals(png, NotesImages.readAttachment(new ByteArrayInputStream(png)));
        // One byte over PHOTO_LIMIT must be refused with IOException.
        assertThrows(IOException.class, () -> NotesImages.readAttachment(
                new ByteArrayInputStream(new byte[NotesImages.PHOTO_LIMIT + 1])));
        // An 800x600 photo gives a 300x225 thumbnail, keeping the 4:3 ratio. Decoding with a
        // larger limit does not enlarge it, so the 800-wide photo keeps its width under a 2560
        // limit.
        Bitmap thumbnail = NotesImages.decode(NotesImages.thumbnail(png), 1000);
        assertEquals(300, thumbnail.getWidth());
        assertEquals(225, thumbnail.getHeight());
        assertEquals(800, NotesImages.decode(png, 2560).getWidth());

        // A PNG is shared unchanged, with its own bytes and type, plus a thumbnail 240 pixels
        // wide.
        NotesImages.SharedPhoto same = NotesImages.share(png);
        assertArrayEquals(png, same.full);
        assertEquals("image/png", same.mime);
        assertEquals(240, NotesImages.decode(same.thumbnail, 1000).getWidth());
        // WEBP input is converted: with transparency it becomes PNG, which mime confirms on the
        // output bytes, and without transparency it becomes JPEG.
        NotesImages.SharedPhoto converted = NotesImages.share(
                photo(Bitmap.CompressFormat.WEBP, true));
        assertEquals("image/png", converted.mime);
        assertEquals("image/png", NotesImages.mime(converted.full, 0));
        assertEquals("image/jpeg", NotesImages.share(photo(Bitmap.CompressFormat.WEBP, false)).mime);
    }

    @Test
    public void storedPhotosAreCopiedReceivedAndRemoved() throws Exception {
        String id = UUID.randomUUID().toString(), copy = UUID.randomUUID().toString();
        byte[] png = photo(Bitmap.CompressFormat.PNG, false);
        // The clone keeps png intact for later comparisons, whatever writeImage does with the
        // array it receives.
        store.writeImage(id, png.clone(), NotesImages.thumbnail(png));
        assertArrayEquals(png, store.readImage(id, false));
        store.copyImage(id, copy);
        assertArrayEquals(png, store.readImage(copy, false));
        // A written photo starts unsent. markPhotoSent sets the flag, and removeImage clears both
        // the photo and the flag.
        assertFalse(store.photoSent(id));
        store.markPhotoSent(id);
        assertTrue(store.photoSent(id));
        store.removeImage(id);
        assertNull(store.readImage(id, false));
        assertFalse(store.photoSent(id));

        String received = UUID.randomUUID().toString();
        // receivePhoto stores the photo and counts it as sent straight away.
        store.receivePhoto(received, png.clone(), NotesImages.thumbnail(png));
        assertTrue(store.photoSent(received));
        assertArrayEquals(png, store.readImage(received, false));
        // A bare deletion takes the photo with it.
        store.delete(received, true);
        assertNull(store.readImage(received, false));
        // After that deletion, receiving the same id again stores nothing, so the photo does not
        // come back.
        store.receivePhoto(received, png.clone(), NotesImages.thumbnail(png));
        assertNull(store.readImage(received, false));
    }
}
