package com.norvenia.photolab.models.config;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norvenia.photolab.utils.Utils;

import static com.norvenia.photolab.utils.Utils.isTextEmpty;

/**
 * Badge image url with a two-element dp size.
 */
public class Settings$Badge {
    public String url;
    public int[] size;

    /**
     * Each size must be 1 to 199, e.g. [24, 24] passes while [0, 24] and [200, 24] fail.
     */
    public boolean isValid() {
        //noinspection SimplifiableIfStatement
        if (isTextEmpty(url) || size == null || size.length != 2
                || size[0] <= 0 || size[1] <= 0 || size[0] >= 200 || size[1] >= 200) {
            return false;
        }
        return true;
    }

    /**
     * A valid badge is loaded at its dp size with the placeholder. Otherwise the placeholder
     * resource is set on the view directly.
     */
    public static void load(Context context, Settings$Badge badge, ImageView view, int placeholder) {
        if (badge != null && badge.isValid()) {
            Glide.with(context).d().b(true).load(badge.url)
                    .diskCacheStrategy(DiskCacheStrategy.a).c(Utils.dpToPx(badge.size[0]), Utils.dpToPx(badge.size[1]))
                    .b(placeholder).into(view);
        } else {
            Glide.with(context).a(view);
            view.setImageResource(placeholder);
        }
    }
}
