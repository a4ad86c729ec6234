/*
 * Reads image orientation and GPS location from a file's EXIF tags with
 * android.media.ExifInterface, and can write them into another file's tags. read fills the public
 * orientation and latLong fields, plus nine raw GPS strings in gpsData. write uses the same index
 * order to put those strings back, and it only opens the target when there is something to write.
 */
package com.norvenia.stickers.models;

import android.media.ExifInterface;

import java.io.IOException;

public class ExifData
{
    /**
     * Holds the clockwise rotation in degrees: 0, 90, 180 or 270 after read.
     */
    public int orientation;

    /**
     * Holds latitude, then longitude, as filled by getLatLong, or null when the file has no
     * location.
     */
    public float[] latLong;
    /**
     * Holds nine raw tag strings, any of which may be null; read and write share their index
     * order.
     */
    String[] gpsData;

    public ExifData()
    {
    }

    public ExifData(String path)
    {
        read(path);
    }

    private static void setAttribute(ExifInterface exifInterface, String key, String val)
    {
        // Skips null values, so a GPS tag missing in the source is left as it is in the target.
        if (exifInterface == null || key == null || val == null)
        {
            return;
        }
        exifInterface.setAttribute(key, val);
    }

    public void read(String path)
    {
        // Orientation and location are reset before reading. Mirrored or transposed EXIF
        // orientations map to 0 like the normal one.
        this.orientation = 0;
        this.latLong = null;
        this.gpsData = null;
        // If the file cannot be opened, the trace is printed and the reset values stay.
        try
        {
            ExifInterface exif = new ExifInterface(path);

            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (exifOrientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    this.orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    this.orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    this.orientation = 270;
                    break;
            }

            float[] latLong = new float[2];
            boolean has = exif.getLatLong(latLong);
            if (has)
            {
                this.latLong = latLong;
                this.gpsData = new String[]{
                        exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE),
                        exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF),

                        exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE),
                        exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF),

                        exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE),
                        exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF),

                        exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP),
                        exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP),
                        exif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD)
                };
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }

    public void write(String path)
    {
        try
        {
            // With orientation 0 and no location, nothing is opened or saved; when orientation is
            // 0, an orientation tag already in the target is also kept.
            if ((this.orientation != 0) || (this.latLong != null))
            {
                ExifInterface exif = new ExifInterface(path);

                if (this.orientation != 0)
                {
                    // Values other than 90, 180 and 270 write no orientation tag.
                    switch (this.orientation)
                    {
                        case 90:
                            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
                            break;
                        case 180:
                            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_180));
                            break;
                        case 270:
                            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
                            break;
                    }
                }
                // GPS tags are written only when both the coordinates and the raw strings were
                // read.
                if ((this.latLong != null) && (this.gpsData != null))
                {
                    setAttribute(exif, ExifInterface.TAG_GPS_LATITUDE, this.gpsData[0]);
                    setAttribute(exif, ExifInterface.TAG_GPS_LATITUDE_REF, this.gpsData[1]);

                    setAttribute(exif, ExifInterface.TAG_GPS_LONGITUDE, this.gpsData[2]);
                    setAttribute(exif, ExifInterface.TAG_GPS_LONGITUDE_REF, this.gpsData[3]);

                    setAttribute(exif, ExifInterface.TAG_GPS_ALTITUDE, this.gpsData[4]);
                    setAttribute(exif, ExifInterface.TAG_GPS_ALTITUDE_REF, this.gpsData[5]);

                    setAttribute(exif, ExifInterface.TAG_GPS_DATESTAMP, this.gpsData[6]);
                    setAttribute(exif, ExifInterface.TAG_GPS_TIMESTAMP, this.gpsData[7]);

                    setAttribute(exif, ExifInterface.TAG_GPS_PROCESSING_METHOD, this.gpsData[8]);
                }
                // Rewrites the file with the changed tags; an IOException here is printed and not
                // rethrown.
                exif.saveAttributes();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
