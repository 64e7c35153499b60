/*
 * Checks OpenCVManager's caption removal on a band that starts at row 30.5 and ends at row 90.2,
 * which runs past the bottom of a 60-row image.
 */
package com.jaldatra.snapcaptionremover.Managers;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenCVManagerTest {

    @Test
    public void captionInABandRunningPastTheBottomIsRemoved() {
        Bitmap image = Bitmap.createBitmap(30, 60, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.rgb(40, 40, 40));
        for (int x = 5; x < 25; x += 3) {
            image.setPixel(x, 50, Color.WHITE);
        }

        Bitmap result = OpenCVManager.getInstance().removeCaptionFromBitmap(image.copy(image.getConfig(), true), 30.5f, 90.2f);
        for (int x = 0; x < 30; x++) {
            // Row 20 lies above the band's top at 30.5, so it keeps its 40.
            assertEquals(40, Color.red(result.getPixel(x, 20)));
            // Row 50 holds the white dots; every pixel must come out near 100, within 12.
            assertEquals(100, Color.red(result.getPixel(x, 50)), 12);
        }
    }
}
