package fr.velsara.mywonderland.utils.filters;

import com.jhlabs.image.PixelUtils;

/**
 * Turns a pixel white when its brightness reaches the threshold, black otherwise; jhlabs'
 * ThresholdFilter without its java.awt base class, which Android lacks.
 */
public class ThresholdFilter {

    private int threshold;

    public ThresholdFilter(int threshold) {
        this.threshold = threshold;
    }

    public int filterRGB(int rgb) {
        return (rgb & 0xFF000000) | (PixelUtils.brightness(rgb) < threshold ? 0 : 0xFFFFFF);
    }
}
