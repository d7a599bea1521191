package com.syrovik.androidsdk.widgets.cameraview;

import androidx.annotation.NonNull;

/**
 * A width to height ratio, kept in lowest terms: 1920:1080 and 16:9 are the same ratio.
 */
public class AspectRatio {
    public static final AspectRatio RATIO_1_1 = of(1, 1);
    public static final AspectRatio RATIO_4_3 = of(4, 3);
    public static final AspectRatio RATIO_16_9 = of(16, 9);

    private final int x;
    private final int y;

    private AspectRatio(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @NonNull
    public static AspectRatio of(int x, int y) {
        int gcd = gcd(x, y);
        return new AspectRatio(x / gcd, y / gcd);
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AspectRatio && ((AspectRatio) o).x == x && ((AspectRatio) o).y == y;
    }

    @Override
    public int hashCode() {
        return 31 * x + y;
    }

    @NonNull
    @Override
    public String toString() {
        return x + ":" + y;
    }
}
