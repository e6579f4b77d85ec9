/*
 * Checks LocalStore's limits: which keys and value sizes put accepts, which data URLs saveDrawing
 * turns into a gallery file, which ids loadDrawing accepts, and how the number of files in the
 * gallery folder caps new saves. The store works in the Robolectric application's files folder.
 */
package br.com.garronix.kids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final LocalStore store = new LocalStore(context);

    /**
     * Builds an image data URL of the given size: up to four header bytes, as in
     * HomeActivityTest's PNG, then zeros.
     */
    private static String png(int size) {
        byte[] bytes = new byte[size];
        System.arraycopy(new byte[]{(byte) 137, 80, 78, 71}, 0, bytes, 0, Math.min(4, size));
        return "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    @Test
    public void keysFollowThePatternAndValuesAreCapped() {
        // Null, empty, capitalised, slashed and 65-character keys fail, while 64 characters pass.
        for (String key : new String[]{null, "", "Nome", "a/b", "x".repeat(65)})
            assertFalse(String.valueOf(key), store.put(key, "v"));
        assertTrue(store.put("x".repeat(64), "v"));
        char[] value = new char[LocalStore.MAX_VALUE_CHARS];
        Arrays.fill(value, 'a');
        // A value of exactly MAX_VALUE_CHARS is stored and one more character is refused; a null
        // value removes the key.
        assertTrue(store.put("texto", new String(value)));
        assertFalse(store.put("texto", new String(value) + "a"));
        assertEquals(LocalStore.MAX_VALUE_CHARS, store.get("texto").length());
        assertTrue(store.put("texto", null));
        assertNull(store.get("texto"));
    }

    @Test
    public void drawingsNeedPngBytesARoomyGalleryAndAWellFormedId() throws Exception {
        // A wrong type, 7 bytes, one byte over MAX_DRAWING_BYTES and twelve zero bytes all throw;
        // 8 bytes with the header pass.
        for (String bad : new String[]{"data:image/jpeg;base64,AAAA", png(7), png(LocalStore.MAX_DRAWING_BYTES + 1),
                "data:image/png;base64," + Base64.encodeToString(new byte[12], Base64.NO_WRAP)})
            assertThrows(IOException.class, () -> store.saveDrawing(bad));
        String id = store.saveDrawing(png(8));
        assertTrue(id.matches("d[0-9]+"));
        // A null id, a path, another prefix, sixteen digits and a well-formed id with no file all
        // throw.
        for (String bad : new String[]{null, "../d1", "x1", "d1234567890123456", "d1"})
            assertThrows(IOException.class, () -> store.loadDrawing(bad));
        File gallery = new File(context.getFilesDir(), "gallery");
        // Files of any name count: one drawing plus MAX_DRAWINGS - 1 other files fill the gallery,
        // so the next save throws.
        for (int i = 1; i < LocalStore.MAX_DRAWINGS; i++) assertTrue(new File(gallery, "outro" + i).createNewFile());
        assertThrows(IOException.class, () -> store.saveDrawing(png(8)));
    }
}
