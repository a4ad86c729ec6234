package com.norvenia.photolab.client;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.annotations.SerializedName;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.models.StickerState;
import com.norvenia.stickers.models.TextStyle;
import com.norvenia.stickers.utils.AssetTypefaceManager;

import java.util.Arrays;

/**
 * Text step properties as exchanged with the server. getBundle rebuilds the sticker extras that
 * addTextSteps reads.
 */
public class CompositionAPI$Properties {
    public float[] rectangle;
    public double angle;
    public String color;
    @SerializedName("style_id")
    public int styleId;
    public String text;
    public String font;
    public String fixed;

    /**
     * Adds sticker defaults on top of the stored values: visible state, priority 0, last action
     * time 0 and a focus border.
     */
    public Bundle getBundle(Context context) {
        Bundle params = new Bundle();
        params.putParcelable("state", StickerState.Visible);
        params.putInt("priority", 0);
        params.putLong("last_action_time", 0);
        params.putBoolean("has_focus_border", true);
        params.putParcelable(StickerKind.EXTRA, StickerKind.Text);
        params.putParcelable("rectangle", Utils.validateRect(Utils.floatArrayToRect(rectangle)));
        params.putFloat("aspect_ratio", -1.0F);
        // The stored angle is in radians. Example: PI/2 becomes 90 degrees.
        params.putFloat("rotation", (float) Math.toDegrees(angle));
        params.putInt("text_color", Utils.parseColorSafe(color));
        params.putString("assets_typeface_id", AssetTypefaceManager.resolveTypefaceName(context, font));
        TextStyle style = TextStyle.getTextStyleById(styleId);
        params.putParcelable("text_style", style);
        params.putString("text", text);
        params.putInt("fixed_mask", ApiHelper.getFixedMask(fixed));
        return params;
    }

    @Override
    public String toString() {
        return toStringBuilder(new StringBuilder()).toString();
    }

    public StringBuilder toStringBuilder(StringBuilder sb) {
        // Object.toString comes first, so the output starts with the class name and identity hash.
        sb.append(super.toString());
        sb.append('{');
        sb.append("rectangle=");
        sb.append(Arrays.toString(rectangle));
        sb.append(", angle=");
        sb.append(angle);
        sb.append(", color=");
        sb.append(color);
        sb.append(", styleId=");
        sb.append(styleId);
        sb.append(", text=");
        sb.append(text);
        sb.append(", font=");
        sb.append(font);
        sb.append(", fixed=");
        sb.append(fixed);
        sb.append('}');
        return sb;
    }
}
