package fr.ralvitia.pdfboxhelpers;

import java.awt.image.BufferedImage;

public class ScaledJpeg {

    public static final float ASSUMED_IMAGE_DPI = 300f;
    /**
     * Factor applied to the image pixel dimensions when no size is given.
     */
    public static final float IMAGE_SCALE = 0.24000001f;
    private final BufferedImage bufferedImage;
    private final float width;
    private final float height;

    /**
     * Width and height fall back independently when zero or negative; a 1000 by 500 image with w
     * 200, h 0 gives 200 by 120.
     */
    private ScaledJpeg(BufferedImage bi, float w, float h) {
        if (w <= 0)
            w = bi.getWidth() * IMAGE_SCALE;
        if (h <= 0)
            h = bi.getHeight() * IMAGE_SCALE;
        this.bufferedImage = bi;
        this.width = w;
        this.height = h;
    }

    public static ScaledJpeg valueOf(BufferedImage bi, float w, float h) {
        return new ScaledJpeg(bi, w, h);
    }

    /**
     * @param bi
     *            the image data
     * @return ScaledJpeg using the image's dimensions scaled by IMAGE_SCALE
     */
    public static ScaledJpeg valueOf(BufferedImage bi) {
        // Both dimensions are zero, so both come from the pixel size times IMAGE_SCALE.
        return new ScaledJpeg(bi, 0, 0);
    }

    public BufferedImage bufferedImage() {
        return bufferedImage;
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

}
