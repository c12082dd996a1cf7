// Stand-in for the RenderScript Intrinsics Replacement Toolkit (com.google.android.renderscript), which is not served here: only the members this app calls.
package com.google.android.renderscript;

import android.graphics.Bitmap;

/** Image operations done in plain Java. */
public final class Toolkit {
    private Toolkit() {
    }

    /**
     * A new ARGB_8888 bitmap holding inputBitmap under a Gaussian blur of the given radius (1 to 25
     * pixels). Colours are blurred premultiplied by alpha, so transparent pixels lend no colour;
     * pixels beyond the edges repeat the edge pixel.
     */
    public static Bitmap blur(Bitmap inputBitmap, int radius) {
        if (radius < 1 || radius > 25) {
            throw new IllegalArgumentException("The radius should be between 1 and 25. " + radius + " provided.");
        }
        int width = inputBitmap.getWidth();
        int height = inputBitmap.getHeight();
        int[] pixels = new int[width * height];
        inputBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        float[] kernel = kernel(radius);
        int n = pixels.length;
        float[][] channels = new float[4][n];
        for (int i = 0; i < n; i++) {
            int p = pixels[i];
            float a = (p >>> 24) / 255f;
            channels[0][i] = p >>> 24;
            channels[1][i] = ((p >> 16) & 0xFF) * a;
            channels[2][i] = ((p >> 8) & 0xFF) * a;
            channels[3][i] = (p & 0xFF) * a;
        }
        float[] line = new float[n];
        for (float[] channel : channels) {
            pass(channel, line, width, height, kernel, true);
            pass(line, channel, width, height, kernel, false);
        }
        for (int i = 0; i < n; i++) {
            float alpha = channels[0][i];
            int a = clamp(alpha);
            float unpremultiply = alpha > 0f ? 255f / alpha : 0f;
            pixels[i] = (a << 24)
                    | (clamp(channels[1][i] * unpremultiply) << 16)
                    | (clamp(channels[2][i] * unpremultiply) << 8)
                    | clamp(channels[3][i] * unpremultiply);
        }
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }

    /** Normalised Gaussian weights for offsets -radius..radius. */
    private static float[] kernel(int radius) {
        float sigma = 0.4f * radius + 0.6f;
        float[] kernel = new float[2 * radius + 1];
        float sum = 0f;
        for (int i = -radius; i <= radius; i++) {
            float w = (float) Math.exp(-(i * i) / (2f * sigma * sigma));
            kernel[i + radius] = w;
            sum += w;
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        return kernel;
    }

    /** One 1-D convolution of src into dst, along rows (horizontal) or columns. */
    private static void pass(float[] src, float[] dst, int width, int height, float[] kernel, boolean horizontal) {
        int radius = kernel.length / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float sum = 0f;
                for (int k = -radius; k <= radius; k++) {
                    int sx = horizontal ? Math.min(width - 1, Math.max(0, x + k)) : x;
                    int sy = horizontal ? y : Math.min(height - 1, Math.max(0, y + k));
                    sum += src[sy * width + sx] * kernel[k + radius];
                }
                dst[y * width + x] = sum;
            }
        }
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
