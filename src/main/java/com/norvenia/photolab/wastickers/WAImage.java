/*
 * Holds one sticker image's possible locations (source, cache and remote URI strings) along with
 * its combo id, face points, size, emojis and pro flag, and carries them across Android parcels.
 * It is built in one of three ways: from a cropped photo model, from a sticker config entry, or
 * from a config entry plus a processing result. getUri and isEmpty both work from the three URI
 * strings. Equality and hashing use only those three strings, so two images at the same locations
 * are equal even when their combo ids or emojis differ.
 */
package com.norvenia.photolab.wastickers;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photo.opeapi.retrofit.FacePoints;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.models.Size;

public class WAImage implements Parcelable {

    public int comboId;
    public String sourceUri;
    public String cacheUri; // cache file uri
    public String remoteUri;
    public FacePoints facePoints;
    public Size size;
    public String[] emojis;
    public boolean isPro;

    public WAImage(CropNRotateModel model) {
        sourceUri = model.uriPair.source.uri.toString();
        // An empty cache value is stored as null rather than as its string form, so later checks
        // treat it as absent.
        cacheUri = Utils.isEmpty(model.uriPair.cache) ? null : model.uriPair.cache.toString();
        // A missing remote pair leaves remoteUri null instead of failing on the nested uri access.
        remoteUri = model.uriPair.remote == null ? null : model.uriPair.remote.uri.toString();
    }

    public WAImage(Settings.WASticker sticker) {
        comboId = sticker.comboId;
        remoteUri = sticker.url;
        emojis = sticker.emojis;
        isPro = sticker.isPro();
    }

    public WAImage(Settings.WASticker sticker, ProcessingResultEvent result) {
        this(sticker);
        sourceUri = result.sourceUri.toString();
        cacheUri = result.resultUri.toString();
        // This replaces the sticker.url set by this(sticker), so the remote location ends up being
        // the result's source URI, the same string as sourceUri.
        remoteUri = result.sourceUri.toString();
        // Face points and size are read from the result's extras bundle, not from the sticker
        // config.
        facePoints = FacePoints.getFrom(result.extras);
        size = Size.getFrom(result.extras);
    }

    /**
     * True only when all three locations are empty; remote is tested after parsing, so a string
     * that parses to an empty Uri also counts as empty.
     */
    public final boolean isEmpty() {
        return Utils.isEmpty(sourceUri)
                && Utils.isEmpty(cacheUri)
                && Utils.isUriEmpty(Utils.parseUri(remoteUri));
    }

    public final Uri getUri() {
        String uri = !Utils.isEmpty(cacheUri) ? cacheUri : !Utils.isEmpty(sourceUri) ? sourceUri : remoteUri;
        return Utils.parseUri(uri);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WAImage)) return false;

        WAImage waImage = (WAImage) o;

        if (sourceUri != null ? !sourceUri.equals(waImage.sourceUri) : waImage.sourceUri != null)
            return false;
        if (cacheUri != null ? !cacheUri.equals(waImage.cacheUri) : waImage.cacheUri != null)
            return false;
        return remoteUri != null ? remoteUri.equals(waImage.remoteUri) : waImage.remoteUri == null;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals with the usual 31 multiplier, so equal images hash
        // alike.
        int result = sourceUri != null ? sourceUri.hashCode() : 0;
        result = 31 * result + (cacheUri != null ? cacheUri.hashCode() : 0);
        result = 31 * result + (remoteUri != null ? remoteUri.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "WAImage{" +
                "source='" + sourceUri + '\'' +
                ", cache='" + cacheUri + '\'' +
                ", remote='" + remoteUri + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel constructor reads fields back in exactly this order, so any new field must be
        // added at the same position in both places.
        dest.writeInt(this.comboId);
        dest.writeString(this.sourceUri);
        dest.writeString(this.cacheUri);
        dest.writeString(this.remoteUri);
        dest.writeParcelable(this.facePoints, flags);
        dest.writeParcelable(this.size, flags);
        dest.writeStringArray(this.emojis);
        // The boolean is written as one byte, and any non-zero byte reads back as true.
        dest.writeByte(this.isPro ? (byte) 1 : (byte) 0);
    }

    protected WAImage(Parcel in, ClassLoader classLoader) {
        this.comboId = in.readInt();
        this.sourceUri = in.readString();
        this.cacheUri = in.readString();
        this.remoteUri = in.readString();
        this.facePoints = in.readParcelable(classLoader);
        this.size = in.readParcelable(classLoader);
        this.emojis = in.createStringArray();
        this.isPro = in.readByte() != 0;
    }

    public static final ClassLoaderCreator<WAImage> CREATOR = new ClassLoaderCreator<WAImage>() {

        @Override
        public WAImage[] newArray(int size) {
            return new WAImage[size];
        }

        @Override
        public WAImage createFromParcel(Parcel parcel) {
            // Without an explicit loader, WAImage's own class loader is used for the nested face
            // points and size.
            return new WAImage(parcel, WAImage.class.getClassLoader());
        }

        @Override
        public WAImage createFromParcel(Parcel parcel, ClassLoader classLoader) {
            return new WAImage(parcel, classLoader);
        }
    };
}
