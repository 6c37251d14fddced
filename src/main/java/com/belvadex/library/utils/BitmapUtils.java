package com.belvadex.library.utils;

import android.graphics.BitmapFactory;

public final class BitmapUtils {

    /**
     * The constructor is private for {@link BitmapUtils} class,
     * so the code will not be able to create any instances of it.
     */
    private BitmapUtils() {
    }

    /**
     * Picks a power-of-two inSampleSize for an image whose bounds were read into options. The
     * size doubles while the decoded image would have more than maxNumOfPixels pixels, or while
     * half of it would still have its shorter side at least minSideLength. For example, a
     * 3000x4000 image with 300 and 90000 gives 16 (187x250). A negative value leaves its limit out.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int width = options.outWidth;
        int height = options.outHeight;
        int sampleSize = 1;
        if (width <= 0 || height <= 0) {
            return sampleSize;
        }

        while (width / (sampleSize * 2) > 0 && height / (sampleSize * 2) > 0) {
            long pixels = (long) (width / sampleSize) * (height / sampleSize);
            int halfMinSide = Math.min(width, height) / (sampleSize * 2);
            boolean tooManyPixels = maxNumOfPixels >= 0 && pixels > maxNumOfPixels;
            boolean halfIsLargeEnough = minSideLength >= 0 && halfMinSide >= minSideLength;
            if (!tooManyPixels && !halfIsLargeEnough) {
                break;
            }
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
