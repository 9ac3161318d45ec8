/*
 * Maps a pixel's brightness through a 256-entry table. The lower half blends from the shadow
 * colour to the mid colour. The upper half blends from the mid colour to the highlight colour. The
 * constructor fills the table once, and filterRGB only looks it up.
 */
package fr.velsara.mywonderland.utils.filters;

import com.jhlabs.image.ImageMath;
import com.jhlabs.image.PixelUtils;

import fr.velsara.commons.log.L;

/**
 * Maps the brightness of a pixel onto a shadow / mid / highlight color gradient.
 */
public class TritoneFilter {

    private static int shadowColor = 0xFF000000;
    private static int midColor = 0xFFB48413;
    private static int highColor = 0xFFFFFFFF;

    private int[] lut = new int[256];
    private static int callCount = 0;

    public TritoneFilter() {
        this(shadowColor, midColor, highColor);
    }

    public TritoneFilter(int shadowColor, int midColor, int highColor) {
        // build the lut
        int range = 128;
        for (int i = 0; i < range; ++i) {
            // At i = 127 the index reaches 1, so entry 127 holds the mid colour.
            float index = i / (float)(range - 1);
            lut[i] = ImageMath.mixColors(index, shadowColor, midColor);
        }
        for (int i = range; i < 256; ++i) {
            // At i = 128 the index is 1/128, and at i = 255 it is exactly 1, the highlight colour.
            float index = (i - (range - 1)) / (float)range;
            lut[i] = ImageMath.mixColors(index, midColor, highColor);
        }
    }


    public int filterRGB(int rgb) {
        // The counter is static, so every instance shares it. The brightness is logged on calls 0,
        // 100, 200 and so on.
        if(callCount++ % 100 == 0)
            L.main(PixelUtils.brightness(rgb));
        return lut[PixelUtils.brightness(rgb)];
    }
}
