package com.norvenia.photolab.db;

import android.database.Cursor;

import java.sql.Timestamp;

/**
 * One row of the "face" table. The cursor must select all columns in table order.
 */
public class FacesSource$FaceImage {
   public int id;
   public String path;
   public boolean detected;
   public int type;
   public long dateTaken;
   public long dateModified;

   public FacesSource$FaceImage(Cursor cursor) {
      this.id = cursor.getInt(0);
      this.path = cursor.getString(1);
      // Only a stored value of exactly 1 counts as detected.
      this.detected = cursor.getInt(2) == 1;
      this.type = cursor.getInt(3);
      this.dateTaken = cursor.getLong(4);
      this.dateModified = cursor.getLong(5);
   }

   @Override
   public String toString() {
      // dateTaken is treated as milliseconds.
      Timestamp dateTakenStamp = new Timestamp(this.dateTaken);
      // dateModified is stored in seconds
      Timestamp dateModifiedStamp = new Timestamp(this.dateModified * 1000L);
      return "FaceImage{id=" + this.id + ", pathUrl=\'" + this.path + '\'' + ", detected=" + this.detected + ", type=" + this.type + ", dateTaken=" + dateTakenStamp + ", dateModified=" + dateModifiedStamp + '}';
   }
}
