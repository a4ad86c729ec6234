/*
 * Adds a single fixed "none" tile that shows the source image from uri instead of a template. It
 * reuses the parent's layout and holder but replaces the data side: template setters and getters
 * are disabled, the badge is set once at creation, and binding loads only the uri. Load failures
 * are reported to onException unless the context is gone.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;

import java.util.List;

public class PostprocessingNoEffectGroup extends PostprocessingEffectGroup {

    private static final String TAG = Utils.getTag(PostprocessingNoEffectGroup.class);

    final PostprocessingNoEffectGroup.OnException onException;
    private final String noneLabel;
    private final Uri uri;
    private final String signature;

    public PostprocessingNoEffectGroup(Context context, Uri uri, String signature, OnItemClickListener listener, OnException onException) {
        super(context, listener);

        this.noneLabel = context.getResources().getString(R.string.badge_none);
        this.uri = uri;
        this.signature = signature;
        this.onException = onException;
        setHasStableIds(true);
    }

    @Override
    @Deprecated
    public final void setTemplates(List<TemplateModel> templates) {
        // The tile has no template list, so replacing one is refused outright.
        throw new UnsupportedOperationException();
    }

    @Override
    public final String getGroupTag() {
        return TAG;
    }

    @Override
    @Deprecated
    public final TemplateModel getTemplateAt(int position) {
        // With no template here, the inherited getItemId yields -1 for the only tile, and the
        // holder's model stays null, so setChecked never shows the secondary icon or the edit
        // button.
        return null;
    }

    @Override
    public final boolean isItemValid(int position) {
        // Only the single tile at position 0 is valid.
        return position == 0;
    }

    @Override
    @Deprecated
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public final PostprocessingEffectGroup.ItemHolder createItemHolder(ViewGroup parent, int viewType) {
        PostprocessingEffectGroup.ItemHolder holder = super.createItemHolder(parent, viewType);

        // The badge never changes between binds, so it is set once when the holder is made.
        holder.badge.setText(noneLabel);
        holder.badge.setBackgroundResource(R.drawable.neuro_item_title_plate_bg);
        holder.badge.setVisibility(View.VISIBLE);

        return holder;
    }

    @Override
    public final void bindItemHolder(PostprocessingEffectGroup.ItemHolder holder, int position) {
        if (position != 0) {
            return;
        }

        requestManager
                .clear(holder.image);

        // A different signature string keeps an earlier cached image for the same uri from being
        // reused, and with disk caching off the image is read from source whenever memory misses.
        requestManager
                .asBitmap()
                .load(uri)
                .apply(Utils.getContextRequestOption(context))
                .override(itemSize, itemSize)
                .signature(new ObjectKey(signature))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .listener(new RequestListener() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                        // Returning true marks the failure as handled, so Glide does not pass it
                        // on to the target and onException is not called for a destroyed context.
                        if (Utils.isContextDestroyed(context)) {
                            return true;
                        }
                        onException.onException(e);
                        // Returning false lets Glide go on to its normal failure handling for the
                        // target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide set the loaded bitmap on the image view as
                        // usual.
                        return false;
                    }
                })
                .into(holder.image);
    }

    public interface OnException {
        void onException(Exception ex);
    }
}
