/*
 * Turns each pixel into a grey level by comparing its brightness with the brightness of a mask
 * image tiled over the source. The alpha comes from the mask. The constructor reads the sizes and
 * copies the mask's pixels into an array. It also derives thresholds from density and softness.
 * filterRGB then uses only that copy and scaledSoftness. It takes a pixel's coordinates and colour
 * and returns its new colour.
 */
package fr.velsara.mywonderland.utils.filters;

import android.graphics.Bitmap;

import com.jhlabs.image.ImageMath;
import com.jhlabs.image.PixelUtils;

/**
 * Transform an image to black and white.
 */
public class HalftoneFilter {

    private boolean invert;

    private Bitmap src, mask;
    private int width, height, maskWidth, maskHeight;

    private float density = 0, softness = 0;

    private float adjustedDensity;
    private float lower, upper, scaledSoftness;
    private int[] maskPixels;

    public HalftoneFilter(Bitmap src, Bitmap mask) {
        this.src = src;
        this.mask = mask;

        width = src.getWidth();
        height = src.getHeight();
        maskWidth = this.mask.getWidth();
        maskHeight = this.mask.getHeight();

        adjustedDensity = density * (1 + softness);
        lower = (adjustedDensity - softness) * 255;
        upper = adjustedDensity * 255;
        scaledSoftness = softness * 255;
        // The copy lets filterRGB look up each pixel without calling into the mask Bitmap again.
        maskPixels = new int[maskWidth * maskHeight];
        mask.getPixels(maskPixels, 0, maskWidth, 0, 0, maskWidth, maskHeight);
    }

    public int filterRGB(final int x, final int y, final int rgb) {
        // The modulo repeats the mask across the image. With a 4×4 mask, pixel (9, 6) reads mask
        // pixel (1, 2).
        int maskX = x % maskWidth;
        int maskY = y % maskHeight;
        int maskRGB = maskPixels[maskWidth * maskY + maskX];
        int maskBrightness, pixelBrightness;
        pixelBrightness = PixelUtils.brightness(rgb);
        maskBrightness = PixelUtils.brightness(maskRGB);
        // With softness at zero both edges are equal, so any pixel at least as bright as its mask
        // pixel becomes white and any darker one becomes black.
        float factor = ImageMath.smoothStep(maskBrightness - scaledSoftness, maskBrightness + scaledSoftness, pixelBrightness);
        int alpha = (int) (255 * factor);
        if (invert)
            alpha = 255 - alpha;
        // The grey level goes into the red, green and blue bytes.
        return (maskRGB & 0xFF000000) | (alpha << 16) | (alpha << 8) | alpha;
    }

}
