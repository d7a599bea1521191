/*
 * Stores a width-to-height ratio that of() reduces by the greatest common divisor. equals,
 * hashCode and toString therefore all work on reduced terms. The ratio travels through a Parcel as
 * two ints.
 */
package com.syrovik.androidsdk.widgets.cameraview;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * A width to height ratio, kept in lowest terms: 1920:1080 and 16:9 are the same ratio.
 */
public class AspectRatio implements Parcelable {
    public static final AspectRatio RATIO_1_1 = of(1, 1);
    public static final AspectRatio RATIO_4_3 = of(4, 3);
    public static final AspectRatio RATIO_16_9 = of(16, 9);
    private static final float APPROX_TOLERANCE = 0.01f;

    public static final Creator<AspectRatio> CREATOR = new Creator<AspectRatio>() {
        @Override
        public AspectRatio createFromParcel(Parcel source) {
            // Arguments evaluate left to right, so the first int read is x, matching the order in
            // writeToParcel.
            return of(source.readInt(), source.readInt());
        }

        @Override
        public AspectRatio[] newArray(int size) {
            return new AspectRatio[size];
        }
    };

    private final int x;
    private final int y;

    /**
     * Private, so every instance goes through of() and is reduced.
     */
    private AspectRatio(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @NonNull
    public static AspectRatio of(int x, int y) {
        // Example: gcd(1920, 1080) steps through 1080,840 then 840,240 then 240,120 then 120,0 and
        // returns 120. Dividing gives 16:9.
        int gcd = gcd(x, y);
        return new AspectRatio(x / gcd, y / gcd);
    }

    private static int gcd(int a, int b) {
        // Euclid's algorithm, recursing on the remainder until it reaches 0.
        return b == 0 ? a : gcd(b, a % b);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public float toFloat() {
        // The cast comes before the division; integer division would turn 16:9 into 1.
        return (float) x / y;
    }

    @NonNull
    public AspectRatio inverse() {
        return of(y, x);
    }

    /**
     * Whether the size has exactly this ratio.
     */
    public boolean matches(@NonNull Size size) {
        // Cross-multiplies in long so large sizes cannot overflow. 1920x1080 against 16:9 gives
        // 17280 on both sides.
        return (long) size.getWidth() * y == (long) size.getHeight() * x;
    }

    /**
     * Whether the two ratios differ by less than one percent, as 16:9 and 1920:1088 do.
     */
    public boolean approxEquals(@NonNull AspectRatio other) {
        // 16:9 (about 1.78) and 4:3 (about 1.33) differ by 0.44, far outside the tolerance.
        return Math.abs(toFloat() - other.toFloat()) < APPROX_TOLERANCE;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AspectRatio && ((AspectRatio) o).x == x && ((AspectRatio) o).y == y;
    }

    @Override
    public int hashCode() {
        // Built from the reduced terms, so equal ratios hash alike.
        return 31 * x + y;
    }

    @NonNull
    @Override
    public String toString() {
        return x + ":" + y;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(x);
        dest.writeInt(y);
    }
}
