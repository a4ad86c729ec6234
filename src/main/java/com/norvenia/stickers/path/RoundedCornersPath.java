package com.norvenia.stickers.path;

import android.graphics.Path;
import android.graphics.PointF;

import com.norvenia.stickers.models.PolygonSupport;

import java.util.ArrayList;

/**
 * A Path that rounds the corners between straight segments with cornerRadius, and reports every
 * point it is given to a PolygonSupport (when one is given) for hit tests.
 * Straight runs are kept until the next curve, move or close, then written out with their corners
 * rounded.
 */
public class RoundedCornersPath extends Path {
    public float cornerRadius = 0f;
    private final PolygonSupport polygonSupport;
    private final ArrayList<PointF> run = new ArrayList<>();
    private float startX;
    private float startY;

    public RoundedCornersPath(PolygonSupport polygonSupport) {
        this.polygonSupport = polygonSupport;
    }

    @Override
    public void moveTo(float x, float y) {
        flush(false);
        startX = x;
        startY = y;
        super.moveTo(x, y);
        run.add(new PointF(x, y));
        if (polygonSupport != null) {
            polygonSupport.addMoveTo(x, y);
        }
    }

    @Override
    public void lineTo(float x, float y) {
        if (run.isEmpty()) {
            run.add(new PointF(startX, startY));
        }
        run.add(new PointF(x, y));
        if (polygonSupport != null) {
            polygonSupport.addLineTo(x, y);
        }
    }

    @Override
    public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        PointF last = run.isEmpty() ? new PointF(startX, startY) : run.get(run.size() - 1);
        if (polygonSupport != null) {
            polygonSupport.addCubicTo(last.x, last.y, x1, y1, x2, y2, x3, y3);
        }
        flush(false);
        super.cubicTo(x1, y1, x2, y2, x3, y3);
        run.add(new PointF(x3, y3));
    }

    @Override
    public void close() {
        if (polygonSupport != null) {
            polygonSupport.addClose();
        }
        flush(true);
        super.close();
    }

    /**
     * Writes out the pending straight run. In a closed run the corner at the start point is
     * rounded too, so the contour then starts just after that corner.
     */
    private void flush(boolean closed) {
        if (run.isEmpty()) {
            return;
        }
        ArrayList<PointF> pts = new ArrayList<>(run);
        run.clear();
        if (closed && pts.size() > 1 && pts.get(0).equals(pts.get(pts.size() - 1).x, pts.get(pts.size() - 1).y)) {
            pts.remove(pts.size() - 1);
        }
        int n = pts.size();
        // The path is already at the run's first point.
        if (cornerRadius <= 0f || n < 3) {
            for (int i = 1; i < n; i++) {
                super.lineTo(pts.get(i).x, pts.get(i).y);
            }
            return;
        }
        if (closed && pts.get(0).equals(startX, startY)) {
            PointF first = cornerPoint(pts.get(0), pts.get(1));
            super.moveTo(first.x, first.y);
            for (int i = 1; i <= n; i++) {
                PointF corner = pts.get(i % n);
                PointF in = cornerPoint(corner, pts.get(i - 1));
                PointF out = cornerPoint(corner, pts.get((i + 1) % n));
                super.lineTo(in.x, in.y);
                super.quadTo(corner.x, corner.y, out.x, out.y);
            }
        } else {
            for (int i = 1; i < n - 1; i++) {
                PointF corner = pts.get(i);
                PointF in = cornerPoint(corner, pts.get(i - 1));
                PointF out = cornerPoint(corner, pts.get(i + 1));
                super.lineTo(in.x, in.y);
                super.quadTo(corner.x, corner.y, out.x, out.y);
            }
            super.lineTo(pts.get(n - 1).x, pts.get(n - 1).y);
        }
    }

    /**
     * The point on the segment from corner towards other at cornerRadius from the corner, at most
     * halfway.
     */
    private PointF cornerPoint(PointF corner, PointF other) {
        float dx = other.x - corner.x;
        float dy = other.y - corner.y;
        float length = (float) Math.hypot(dx, dy);
        if (length == 0f) {
            return new PointF(corner.x, corner.y);
        }
        float d = Math.min(cornerRadius, length / 2f) / length;
        return new PointF(corner.x + dx * d, corner.y + dy * d);
    }
}
