/*
 * Keeps the screen's longer and shorter side in pixels and its diagonal in inches in public static
 * fields. These are seeded from the system display metrics when the class loads and refined once
 * from an Activity's display. updateDisplayDimensions stops early after one successful run, so
 * later calls do not query the window manager again.
 */
package com.norvenia.stickers.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import java.lang.reflect.Method;

public class DisplayDimension {

    public static int longerSide;
    public static int shorterSide;
    public static float diagonalInches;
    /**
     * Set after the first Activity-based measurement; together with positive sides it skips repeat
     * updates.
     */
    private static boolean dimensionsResolved;

    static {
        // Initial values from the system display metrics
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        longerSide = Math.max(screenWidth, screenHeight);
        shorterSide = Math.min(screenWidth, screenHeight);

        computeDiagonal(metrics, longerSide, shorterSide);
    }

    public static void updateDisplayDimensions(Activity activity) {
        if(dimensionsResolved && longerSide > 0 && shorterSide > 0)return;

        int screenWidth;
        int screenHeight;
        // Below API 13 the diagonal is not recomputed and keeps the value from class load.
        if (Build.VERSION.SDK_INT < 13) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = activity.getWindowManager().getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= 17) {
                // getRealMetrics reports the full display without subtracting system decorations,
                // so the sides here can exceed the widthPixels from getMetrics.
                display.getRealMetrics(metrics);
                screenWidth = metrics.widthPixels;
                screenHeight = metrics.heightPixels;
            } else {
                try {
                    Method mGetRawH = Display.class.getMethod("getRawHeight");
                    Method mGetRawW = Display.class.getMethod("getRawWidth");
                    screenWidth = (Integer) mGetRawW.invoke(display);
                    screenHeight = (Integer) mGetRawH.invoke(display);
                    // Metrics are still filled here because computeDiagonal needs xdpi and ydpi
                    // even when the raw sizes come from reflection.
                    display.getMetrics(metrics);
                } catch (Throwable e) {
                    e.printStackTrace();
                    display.getMetrics(metrics);
                    screenHeight = metrics.heightPixels;
                    screenWidth = metrics.widthPixels;
                }
            }
            computeDiagonal(metrics, screenWidth, screenHeight);
        }

        longerSide = Math.max(screenWidth, screenHeight);
        shorterSide = Math.min(screenWidth, screenHeight);


        dimensionsResolved = true;
    }

    /**
     * Divides each side by its own axis dpi and combines the results by Pythagoras. Example: 1080
     * x 1920 at 480 dpi gives 2.25 and 4 inches, a diagonal of about 4.59.
     */
    private static void computeDiagonal(DisplayMetrics metrics, int width, int height) {
        diagonalInches = (float) Math.sqrt(
                Math.pow(width / metrics.xdpi, 2) +
                        Math.pow(height / metrics.ydpi, 2));
    }
}
