/*
 * Describes an ad slot as width by height in dp, with negative sentinels allowed: width -1 and
 * height -2 mark a full-width smart banner, and width -3 and height -4 are also accepted.
 * Predefined constants cover common sizes, and INVALID (0x0) marks the absence of a size. The
 * pixel getters convert dp through ScreenUtils and map sentinels to -1 or to values taken from the
 * screen. resize rewrites a smart banner in place to concrete dp measured from the current
 * display.
 */
package com.dorrezo.space;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;

import com.dorrezo.space.code.ScreenUtils;
import com.dorrezo.space.code.StringBuilders;
import com.dorrezo.space.log.DevLog;
import com.dorrezo.space.utils.ContextUtils;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize FULL_BANNER = new AdSize(468, 60);
    public static final AdSize INVALID = new AdSize(0, 0);
    public static final AdSize LARGE_BANNER = new AdSize(320, 100);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
    /**
     * resize overwrites these sentinels with concrete dp, and because this is a shared constant,
     * every later user sees the changed size.
     */
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);
    public static final AdSize WIDE_SKYSCRAPER = new AdSize(160, 600);
    /**
     * These fields are not final because resize overwrites both of them.
     */
    private int height;
    private int width;

    /**
     * Negative values are rejected except the sentinels. For example, new AdSize(-2, 50) throws,
     * while new AdSize(-1, 50) is accepted. Zero passes, which is how INVALID is built.
     */
    public AdSize(int width, int height) {
        if (width < 0 && width != -1 && width != -3) {
            throw new IllegalArgumentException("Invalid width for AdSize: " + width);
        }
        if (height < 0 && height != -2 && height != -4) {
            throw new IllegalArgumentException("Invalid height for AdSize: " + height);
        }
        this.width = width;
        this.height = height;
    }

    /**
     * The comparison is by identity, so a separately built 0x0 AdSize still counts as valid; only
     * null and the INVALID constant fail.
     */
    public static boolean isValidAdSize(AdSize size) {
        return size != null && size != INVALID;
    }

    /**
     * Sentinels print as they are, so a smart banner that has not been resized formats as -1x-2.
     */
    public String format() {
        return this.width + "x" + this.height;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * -4 gives -1 and -2 asks ScreenUtils for a smart-banner height; any other value is treated as
     * dp and converted to pixels.
     */
    public int getHeightInPixels(Context context) {
        int height = this.height;
        if (height == -4) {
            return -1;
        }
        if (height == -3) {
            return -1;
        }
        if (height == -2) {
            return ScreenUtils.INSTANCE.getSmartBannerHeightInPixels(context);
        }
        return ScreenUtils.INSTANCE.dpToPx(context, height);
    }

    public int getWidth() {
        return this.width;
    }

    public int getWidthInPixels(Context context) {
        int width = this.width;
        if (width == -3) {
            return -1;
        }
        // -1 means the full screen width, read in pixels straight from the display metrics; a
        // 1080-pixel-wide screen returns 1080.
        if (width == -1) {
            return context.getResources()
                    .getDisplayMetrics().widthPixels;
        }
        return ScreenUtils.INSTANCE.dpToPx(context, width);
    }

    public void resize() {
        // Matches both the constant and any instance built with the same two sentinels.
        if (this == SMART_BANNER || (this.width == -1 && this.height == -2)) {
            try {
                Application app = ContextUtils.getApplication();
                DisplayMetrics dm = app.getResources()
                        .getDisplayMetrics();
                int screenWidth = dm.widthPixels;
                int screenHeight = ScreenUtils.INSTANCE.getSmartBannerHeightInPixels(app);

                // The fields change only when both readings are positive, so a failed measurement
                // leaves the sentinels in place.
                if (screenWidth > 0 && screenHeight > 0) {
                    // Dividing pixels by density gives dp: 1080 px at density 3.0 becomes 360.
                    this.width = Math.round(screenWidth / dm.density);
                    this.height = Math.round(screenHeight / dm.density);
                }
            } catch (Throwable th) {
                DevLog.logW(StringBuilders.newBuilder("AdSize resize failed: ")
                        .append(th.getMessage())
                        .toString());
            }
        }
    }

    @Override
    public String toString() {
        return format();
    }
}
