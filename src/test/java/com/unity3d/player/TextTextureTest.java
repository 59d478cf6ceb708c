/*
 * Robolectric tests that call AndroidImpl's text-drawing entry points and inspect the texture
 * those calls leave in static fields: the pixel bytes, the power-of-two texture size, and the
 * smaller size the text really covers. The alpha byte of each 4-byte pixel tells drawn pixels from
 * empty ones. Most checks compare sizes or pixel positions across calls rather than exact glyph
 * pixels.
 */
package com.unity3d.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Text drawn into power-of-two ARGB textures, as the game's scripts ask for them. */
@RunWith(RobolectricTestRunner.class)
public class TextTextureTest {

    /**
     * The texture must be the smallest power of two that holds the text: w & (w - 1) is 0 only for
     * powers of two (128 & 127 = 0), and a text width of 100 must give 128, since it exceeds 64.
     */
    private static void assertPowerOfTwoTextureHoldsTheText() {
        int w = AndroidImpl.GenTextureWidth, h = AndroidImpl.GenTextureHeight;
        assertEquals(0, w & (w - 1));
        assertEquals(0, h & (h - 1));
        // Four bytes per pixel.
        assertEquals(w * h * 4, AndroidImpl.GenTexture.length);
        assertTrue(AndroidImpl.GenTextureRWidth <= w && AndroidImpl.GenTextureRWidth > w / 2);
        assertTrue(AndroidImpl.GenTextureRHeight <= h && AndroidImpl.GenTextureRHeight > h / 2);
    }

    /** The mean row of the drawn pixels. */
    private static double meanLitRow() {
        long sum = 0, count = 0;
        // The alpha byte is the fourth of each pixel, and the pixel index divided by the width
        // gives its row.
        for (int i = 3; i < AndroidImpl.GenTexture.length; i += 4)
            if (AndroidImpl.GenTexture[i] != 0) {
                sum += i / 4 / AndroidImpl.GenTextureWidth;
                count++;
            }
        assertTrue(count > 0);
        return (double) sum / count;
    }

    @Test
    public void textIsDrawnInTheColourUpsideDownAndInTheMappedFont() {
        // Colour 0, 1, 0 is pure green.
        AndroidImpl.GetTextTexture("Hello", "MarkerFelt-Wide", 0, 1, 0);
        assertPowerOfTwoTextureHoldsTheText();
        byte[] mapped = AndroidImpl.GenTexture;
        // Green stands in the middle whether the host orders the bytes RGBA or BGRA.
        int opaque = 0;
        for (int i = 0; i < mapped.length; i += 4)
            if (mapped[i + 3] == (byte) 255) {
                assertArrayEquals(new byte[] {0, (byte) 255, 0}, Arrays.copyOfRange(mapped, i, i + 3));
                opaque++;
            }
        assertTrue(opaque > 0);

        AndroidImpl.GetTextTexture("Hello", "NoSuchFont", 0, 1, 0);
        // An unknown font name falls back to another face, so its bytes differ from those of the
        // mapped font.
        assertFalse(Arrays.equals(mapped, AndroidImpl.GenTexture));

        // The texture's first rows hold the bottom of the text.
        AndroidImpl.GetTextTexture("_", "NoSuchFont", 1, 1, 1);
        // An underscore lies at the bottom of the line, so its pixels landing in the low rows
        // shows the flip, and the macron at the top must land in the high rows.
        assertTrue(meanLitRow() < AndroidImpl.GenTextureRHeight / 2.0);
        AndroidImpl.GetTextTexture("\u00AF", "NoSuchFont", 1, 1, 1);
        assertTrue(meanLitRow() > AndroidImpl.GenTextureRHeight / 2.0);
    }

    @Test
    public void twoPartTextStandsSideBySideUnlessANewlineStacksIt() {
        // In both strings the last argument, 6 here and 5 below, is the index where World starts.
        AndroidImpl.GetTextTexture2("Hello\nWorld", "Copperplate-Bold", 1, 1, 1, 1, 0, 0, 1, 6);
        assertPowerOfTwoTextureHoldsTheText();
        int stackedWidth = AndroidImpl.GenTextureRWidth, stackedHeight = AndroidImpl.GenTextureRHeight;

        AndroidImpl.GetTextTexture2("HelloWorld", "Copperplate-Bold", 1, 1, 1, 1, 0, 0, 1, 5);
        assertPowerOfTwoTextureHoldsTheText();
        // Side by side, the text is more than 1.5 times as wide as when stacked, and less tall.
        assertTrue(AndroidImpl.GenTextureRWidth > stackedWidth * 3 / 2);
        assertTrue(AndroidImpl.GenTextureRHeight < stackedHeight);
        int sideBySideHeight = AndroidImpl.GenTextureRHeight;

        // Only the second part is scaled.
        AndroidImpl.GetTextTexture2("HelloWorld", "Copperplate-Bold", 1, 1, 1, 1, 0, 0, 2, 5);
        assertTrue(AndroidImpl.GenTextureRHeight > sideBySideHeight * 3 / 2);
        // Nothing is drawn above the reported height.
        for (int i = AndroidImpl.GenTextureRHeight * AndroidImpl.GenTextureWidth * 4 + 3; i < AndroidImpl.GenTexture.length; i += 4)
            assertEquals(0, AndroidImpl.GenTexture[i]);
    }

    @Test
    public void boxTextWrapsAtTheGivenWidth() {
        AndroidImpl.GetTextTextureBox("Go", 1, 100, 0, "ArialRoundedMTBold", 1, 1, 1);
        int oneLine = AndroidImpl.GenTextureRHeight;
        // The second argument doubles the size here, so the height grows by more than half.
        AndroidImpl.GetTextTextureBox("Go", 2, 100, 0, "ArialRoundedMTBold", 1, 1, 1);
        assertTrue(AndroidImpl.GenTextureRHeight > oneLine * 3 / 2);
        AndroidImpl.GetTextTextureBox("Go further than ever", 1, 100, 0, "ArialRoundedMTBold", 1, 1, 1);
        // The long text wraps at 100 pixels, so the reported width is exactly 100, padded to a
        // texture of 128, and it is at least two lines high.
        assertEquals(100, AndroidImpl.GenTextureRWidth);
        assertEquals(128, AndroidImpl.GenTextureWidth);
        assertEquals(AndroidImpl.GenTextureWidth * AndroidImpl.GenTextureHeight * 4, AndroidImpl.GenTexture.length);
        assertTrue(AndroidImpl.GenTextureRHeight >= 2 * oneLine);
    }
}
