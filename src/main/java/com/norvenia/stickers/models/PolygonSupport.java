/*
 * Collects polygon vertices from path-building callbacks into a flat list of alternating x and y,
 * then answers point-in-polygon tests and the centroid from it. All subpaths share one vertex
 * list, and the x and y arrays are built once on the first contains or getCentroid call, so
 * vertices added after that are not seen.
 */
package com.norvenia.stickers.models;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.norvenia.stickers.utils.Utils;

import java.util.ArrayList;

public class PolygonSupport {

    private static final boolean DEBUG = false;

    private float[] pts;
    private ArrayList<Float> ptsList = new ArrayList<>();

    private PointF p1 = new PointF();
    private PointF p2 = new PointF();
    private PointF outP = new PointF();
    private float[] centroid;
    private Paint debugPaint;
    private float[] lines;
    private int polySides;
    private float[] polyX;
    private float[] polyY;

    private void fillArrays() {
        if (polyY != null && polyX != null) {
            return;
        }

        polySides = ptsList.size() / 2;
        polyX = new float[polySides];
        polyY = new float[polySides];

        for (int i = 0; i < polySides; i++) {
            polyX[i] = ptsList.get(i * 2);
            polyY[i] = ptsList.get(i * 2 + 1);
        }
    }

    public boolean contains(float x, float y) {
        fillArrays();

        int i;
        int j;
        boolean result = false;
        // Even-odd ray casting: each edge that straddles the horizontal line through y and crosses
        // it right of x flips the result. The straddle test makes polyY[j] differ from polyY[i],
        // so the division is never by zero; with no vertices the result is false.
        for (i = 0, j = polySides - 1; i < polySides; j = i++) {
            if ((polyY[i] > y) != (polyY[j] > y) &&
                    (x < (polyX[j] - polyX[i]) * (y - polyY[i]) / (polyY[j] - polyY[i]) + polyX[i])) {
                result = !result;
            }
        }
        return result;
    }

    public float[] getCentroid() {
        if (centroid == null) {
            fillArrays();
            centroid = centerOfMass(polyX, polyY);
        }
        return centroid;
    }

    /**
     * Shoelace formula giving a signed area whose sign follows vertex order; centerOfMass divides
     * by it, so the sign cancels. The square (0,0),(1,0),(1,1),(0,1) gives 1.
     */
    public static double area(float[] x, float[] y) {
        double area = 0f;         // area
        int nPts = x.length;  // number of polygon vertices
        int j = 0;             // the next vertex

        for (int i = 0; i < nPts; i++) {
            j++;
            j %= nPts;
            area += x[i] * y[j];
            area -= x[j] * y[i];
        }

        area /= 2.0;
        return (area);
    }

    /**
     * For that square both sums come to 3 and six times the area is 6, giving (0.5, 0.5).
     */
    public static float[] centerOfMass(float[] x, float[] y) {
        double cx = 0.0, cy = 0.0;
        double area = area(x, y);
        int i, j;
        double factor = 0;
        int nPts = x.length;  // number of polygon vertices
        for (i = 0; i < nPts; i++) {
            j = (i + 1) % nPts;
            factor = (x[i] * y[j] - x[j] * y[i]);
            cx += (x[i] + x[j]) * factor;
            cy += (y[i] + y[j]) * factor;
        }
        area *= 6.0d;
        factor = 1d / area;
        cx *= factor;
        cy *= factor;

        return new float[]{(float) cx, (float) cy};
    }

    /**
     * The start point is not added, as it is already the previous vertex; the curve is stood for
     * by points interpolated at 0.5 along each control-polygon leg, then the end point.
     */
    public void addCubicTo(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        p1.set(x1, y1);
        p2.set(x2, y2);
        Utils.interpolatePoint(p1, p2, 0.5f, outP);
        ptsList.add(outP.x);
        ptsList.add(outP.y);

        p1.set(x2, y2);
        p2.set(x3, y3);
        Utils.interpolatePoint(p1, p2, 0.5f, outP);
        ptsList.add(outP.x);
        ptsList.add(outP.y);

        p1.set(x3, y3);
        p2.set(x4, y4);
        Utils.interpolatePoint(p1, p2, 0.5f, outP);
        ptsList.add(outP.x);
        ptsList.add(outP.y);

        ptsList.add(x4);
        ptsList.add(y4);
    }

    public void drawPts(Canvas canvas) {
    }

    public void addLineTo(float x, float y) {
        ptsList.add(x);
        ptsList.add(y);
    }

    public void addMoveTo(float x, float y) {
        ptsList.add(x);
        ptsList.add(y);
    }

    /**
     * Repeats the first point ever added, not the start of the current subpath, and needs at least
     * one point in the list.
     */
    public void addClose() {
        ptsList.add(ptsList.get(0));
        ptsList.add(ptsList.get(1));
    }
}
