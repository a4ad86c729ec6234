/*
 * Clips a canvas with a path given as an SVG string, with rounded corners and an optional margin
 * that shrinks it. getOriginalPath parses the string lazily and also fills a PolygonSupport with
 * vertices for hit tests and the centroid; getPathWithMargin derives a shrunk copy, and doClip,
 * getPath and drawClip transform whichever applies into one shared path. setClipParams drops
 * cached bounds and paths when radius or margin change, and the extra string is parsed once on
 * first use.
 */
package com.norvenia.stickers.models;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.norvenia.stickers.path.RoundedCornersPath;
import com.norvenia.stickers.path.SVGPathParser;
import com.norvenia.stickers.utils.Utils;

public class PathClip extends Clip {

    public static final Parcelable.Creator<PathClip> CREATOR = new Parcelable.Creator<PathClip>() {
        public PathClip createFromParcel(Parcel p) {
            return (PathClip) Clip.createFromParcel(p);
        }

        public PathClip[] newArray(int size) {
            return new PathClip[size];
        }
    };

    private Matrix reusedMatrix = new Matrix();
    private RectF reusedRectF = new RectF();
    private Path marginPath;
    private RectF mBounds;
    private Path reusedPath = new Path();
    private Path originalPath;
    private String mData;
    /**
     * -1 marks the extras as not parsed yet; parseExtras replaces it with the parsed or default
     * factor.
     */
    private float mExtraMarginFactor = -1;
    private float[] mExtraCentroid = null;
    private PolygonSupport polygonSupport;
    private String mExtra;

    public PathClip(String data, String extra) {
        mData = data;
        mExtra = extra;
    }

    public PathClip(Parcel p) {
        mData = p.readString();
        mExtra = p.readString();
    }

    public Clip clone() {
        return new PathClip(mData, mExtra);
    }

    @Override
    public void writeToParcel(Parcel p, int f) {
        super.writeToParcel(p, f);
        p.writeString(mData);
        p.writeString(mExtra);
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public String serializeToString() {
        return mData;
    }

    @Override
    public void edit(RectF rect) {
    }

    @Override
    public void setClipParams(ClipParams p) {
        // Runs before super so the comparison uses the old params; resetting leaves marginPath
        // empty, which makes getPathWithMargin rebuild it.
        if (mClipParams.getMargin() != p.getMargin() && marginPath != null) {
            marginPath.reset();
        }

        // A radius change alters the rounded corners, so the parsed path, its bounds and the
        // margin path built from both are discarded.
        if (mClipParams.getRadius() != p.getRadius()) {
            mBounds = null;
            originalPath = null;
            if (marginPath != null) {
                marginPath.reset();
            }
        }

        super.setClipParams(p);
    }

    @Override
    public RectF getBounds() {
        if (mBounds == null) {
            mBounds = new RectF();
            getOriginalPath().computeBounds(mBounds, false);
        }
        return mBounds;
    }

    public boolean contains(float x, float y) {
        // getBounds builds the path when needed, which creates polygonSupport, so the cheap bounds
        // test runs before the even-odd polygon test.
        return getBounds().contains(x, y) && polygonSupport != null && polygonSupport.contains(x, y);
    }

    public void doClip(Canvas canvas, Matrix oM, Region.Op op) {
        getPathWithMargin().transform(oM, reusedPath);
        Utils.clipPathWithOp(canvas, reusedPath, op);
    }

    /**
     * Returns the shared reusedPath, which the next doClip, drawClip or getPath call overwrites,
     * so callers must use or copy it first.
     */
    Path getPath(Matrix oM) {
        getPathWithMargin().transform(oM, reusedPath);
        return reusedPath;
    }

    public void drawClip(Canvas canvas, Paint paint, PointF wh, Matrix tM) {
        getPathWithMargin().transform(tM, reusedPath);
        canvas.drawPath(reusedPath, paint);
    }

    public Path getOriginalPath() {
        if (originalPath == null) {
            // Only the first build creates and passes a PolygonSupport; a rebuild after a radius
            // change passes null, so the vertices collected first stay in use.
            PolygonSupport polygonSupport = null;
            if (this.polygonSupport == null) {
                this.polygonSupport = polygonSupport = new PolygonSupport();
            }
            RoundedCornersPath path = new RoundedCornersPath(polygonSupport);
            path.cornerRadius = mClipParams.getRadius() * 0.25f;
            SVGPathParser.parse(mData, path);
            originalPath = path;
        }
        return originalPath;
    }

    public Path getPathWithMargin() {
        getOriginalPath();

        // With zero margin the parsed path is used as is and marginPath is never built.
        if (mClipParams.getMargin() == 0.0f) {
            return originalPath;
        }

        if (marginPath == null) {
            marginPath = new Path();
        }

        if (marginPath.isEmpty()) {
            final float margin = mClipParams.getMargin() * 0.038f;
            final float extraMarginFactor = getExtraMarginFactor();
            final float realMargin = margin * extraMarginFactor;
            final RectF bounds = getBounds();

            reusedRectF.set(bounds);

            // The longer side's aspect ratio, squared and capped at 4, multiplies the inset:
            // bounds 100 by 50 with margin param 5 give margin 0.19 and, with factor 1, insets of
            // 0.76 horizontally and 0.19 vertically.
            float upScaleWidth = reusedRectF.width() > reusedRectF.height()
                    ? reusedRectF.width() / reusedRectF.height() : 1.0f;

            float upScaleHeight = reusedRectF.width() < reusedRectF.height()
                    ? reusedRectF.height() / reusedRectF.width() : 1.0f;

            //limit expand upto 4 times
            upScaleWidth = Math.min(upScaleWidth * upScaleWidth, 4.0f);
            upScaleHeight = Math.min(upScaleHeight * upScaleHeight, 4.0f);

            reusedRectF.inset(upScaleWidth * realMargin, upScaleHeight * realMargin);

            if (polygonSupport != null || getExtraCentroid() != null) {
                final float[] centroid = getExtraCentroid() != null ? getExtraCentroid() : polygonSupport.getCentroid();
                // The shrunk rect moves toward the centroid in proportion to its offset from the
                // bounds centre: realMargin 0.19 gives 3.04, so a centroid 2 units right of centre
                // shifts it 6.08 right.
                final float maxDiff = realMargin * 16f;
                final float cDiffX = (centroid[0] - bounds.centerX()) * maxDiff;
                final float cDiffY = (centroid[1] - bounds.centerY()) * maxDiff;
                reusedRectF.offset(cDiffX, cDiffY);
            }

            final float safeMargin = margin * 2.0f;

            // Keeps the rect safeMargin inside the larger of the bounds and the unit square; if
            // they do not overlap, RectF.intersect leaves the rect unchanged.
            reusedRectF.intersect(safeMargin + Math.min(0.0f, bounds.left), safeMargin + Math.min(0.0f, bounds.top), Math.max(1f, bounds.right) - safeMargin, Math.max(1f, bounds.bottom) - safeMargin);

            // FILL scales each axis separately, so the path is squeezed into the shrunk rect
            // without keeping its aspect ratio.
            reusedMatrix.setRectToRect(bounds, reusedRectF, Matrix.ScaleToFit.FILL);

            originalPath.transform(reusedMatrix, marginPath);
        }

        return marginPath;
    }

    private void parseExtras() {
        if (mExtraMarginFactor != -1) return;

        // The extra holds a margin factor and optionally centroid x and y separated by spaces:
        // "1.5 0.4 0.6" gives factor 1.5 and centroid (0.4, 0.6); with the split limit of 3, a
        // fourth number stays in the last part, fails to parse and falls back to factor 1 with no
        // centroid.
        if (TextUtils.isEmpty(mExtra)) {
            mExtraMarginFactor = 1.0f;
        } else {
            try {
                String[] extras = mExtra.split(" ", 3);
                mExtraMarginFactor = Float.parseFloat(extras[0]);
                if (extras.length == 3) {
                    mExtraCentroid = new float[2];
                    mExtraCentroid[0] = Float.parseFloat(extras[1]);
                    mExtraCentroid[1] = Float.parseFloat(extras[2]);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mExtraMarginFactor = 1.0f;
                mExtraCentroid = null;
            }
        }
    }

    private float getExtraMarginFactor() {
        parseExtras();
        return mExtraMarginFactor;
    }

    private float[] getExtraCentroid() {
        parseExtras();
        return mExtraCentroid;
    }

    public void drawPts(Canvas canvas) {
        if (polygonSupport != null) {
            polygonSupport.drawPts(canvas);
        }
    }

}
