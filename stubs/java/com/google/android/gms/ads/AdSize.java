// Stand-in for Google Play services' ad size (com.google.android.gms.ads.AdSize).
package com.google.android.gms.ads;

/**
 * A banner size in dp. The short-named constants are the standard sizes the app requests.
 */
public final class AdSize {
    public static final AdSize d = new AdSize(320, 50);
    public static final AdSize f = new AdSize(320, 100);
    public static final AdSize h = new AdSize(300, 250);
    public static final AdSize j = new AdSize(468, 60);
    public static final AdSize k = new AdSize(728, 90);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
