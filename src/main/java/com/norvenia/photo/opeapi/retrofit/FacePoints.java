/*
 * Stores face points as flat (id, x, y) integer triples, parsed from text, passed in a Bundle
 * under EXTRA and looked up by id. getPoint builds an id-to-Point map on first use and drops
 * out-of-range coordinates; getPointChin asks it for id 8.
 */
package com.norvenia.photo.opeapi.retrofit;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;

public class FacePoints implements Parcelable {
    public static final String EXTRA = FacePoints.class.getSimpleName();
    private static final int POINT_CHIN = 8;

    /**
     * The list constructor keeps the length a positive multiple of three; index 3i holds an id and
     * 3i+1, 3i+2 its x and y.
     */
    private int[] mPointsData; // (id, x, y)
    private transient SparseArray<Point> mParsedPoints;

    public static FacePoints getFrom(Bundle mArgs) {
        FacePoints facePoints = null;
        if(mArgs != null && mArgs.containsKey(EXTRA)) {
            Parcelable parcelable = mArgs.getParcelable(EXTRA);
            if (parcelable instanceof FacePoints) {
                facePoints = (FacePoints) parcelable;
            }
        }
        return facePoints;
    }

    /**
     * Strips all parentheses, splits on ';' then ','; pieces without exactly three parts are
     * skipped, so "(8,120,340);(9,1)" yields [8, 120, 340].
     */
    public static FacePoints parse(String raw) {
        if (Utils.isTextEmpty(raw)) {
            return null;
        }

        ArrayList<Integer> points = new ArrayList<>();
        // Any parse failure, such as a space in "8, 120, 340" making parseInt throw, is caught and
        // the whole result is null.
        try {
            raw = raw.replaceAll("[()]", "");
            String allPointsStr[] = raw.split(";");
            for (int i = 0; i < allPointsStr.length; i++) {

                String pointStr[] = allPointsStr[i].split(",");
                if (pointStr.length == 3) { // point id, x, y
                    points.add(Integer.parseInt(pointStr[0]));
                    points.add(Integer.parseInt(pointStr[1]));
                    points.add(Integer.parseInt(pointStr[2]));
                }
            }

            // Null input, empty input or no valid triple also give null.
            if (Utils.isCollectionEmpty(points)) {
                return null;
            }

            return new FacePoints(points);

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    public FacePoints(ArrayList<Integer> pointsData) {
        // Rejects an empty list or one whose size is not divisible by three, e.g. five values.
        if (Utils.isCollectionEmpty(pointsData) || pointsData.size() % 3 != 0) {
            throw new IllegalArgumentException("Bad pointsData");
        }

        mPointsData = new int[pointsData.size()];
        for (int i = 0; i < mPointsData.length; i++) {
            mPointsData[i] = pointsData.get(i);
        }
    }

    public FacePoints(Parcel in, ClassLoader loader) {
        // Reads the count written first by writeToParcel, so the array is sized before
        // readIntArray fills it.
        mPointsData = new int[in.readInt()];
        in.readIntArray(mPointsData);
    }

    public static final ClassLoaderCreator<FacePoints> CREATOR = new ClassLoaderCreator<FacePoints>() {
        @Override
        public FacePoints createFromParcel(Parcel source, ClassLoader loader) {
            return new FacePoints(source, loader);
        }

        @Override
        public FacePoints createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public FacePoints[] newArray(int size) {
            return new FacePoints[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mPointsData.length);
        dest.writeIntArray(mPointsData);
    }

    /**
     * @return null if no point with such id
     */
    private Point getPoint(int pointId) {
        // The map is built once and cached; only points with both coordinates in 0..9999 are kept,
        // so a missing or out-of-range id returns null, and a repeated id keeps the later point.
        if (mParsedPoints == null) {
            mParsedPoints = new SparseArray<>(mPointsData.length / 3);
            for (int i = 0; i < mPointsData.length / 3; i++) {
                int point_start = i * 3;

                Point point = new Point(mPointsData[point_start + 1], mPointsData[point_start + 2]);
                if (point.x >= 0 && point.y >= 0 && point.x < 10000 && point.y < 10000) {
                    mParsedPoints.append(mPointsData[point_start], point);
                }
            }
        }

        return mParsedPoints.get(pointId);
    }

    public Point getPointChin() {
        return getPoint(POINT_CHIN);
    }
}
