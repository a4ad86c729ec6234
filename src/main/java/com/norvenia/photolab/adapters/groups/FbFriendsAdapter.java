/*
 * Lists users from a public list, one row each, showing the name and a circular avatar loaded with
 * Glide. Every row lookup goes through getUser, which turns a null list or an out-of-range
 * position into null. Stable ids, binding and getItem all rely on that lookup. Assigning the list
 * refreshes nothing, so the owner must notify the parent afterwards. Clicks on a row go, with its
 * holder, to the listener given at construction.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.utils.CircleTransform;
import com.norvenia.photolab.utils.Utils;

import java.util.List;

public class FbFriendsAdapter extends GroupAdapter {

    public static final String TAG = Utils.getShortTag(FbFriendsAdapter.class);
    private final LayoutInflater inflater;
    private final OnItemClickListener listener;
    /**
     * Created from the given context, so Glide ties image loads to that context's lifecycle.
     */
    private final RequestManager requestManager;
    private final Transformation[] transformations;
    public List<CompositionAPI.User> users;

    public FbFriendsAdapter(Context context, OnItemClickListener listener) {
        inflater = LayoutInflater.from(context);
        requestManager = Glide.with(context);
        this.listener = listener;
        // Applied in order: the image is first center-cropped to the view size and then cut into a
        // circle, so a wide photo becomes a centered round avatar.
        transformations = new Transformation[]{new CenterCrop(), new CircleTransform()};
        // Ids come from each user's uid, so RecyclerView matches views to users rather than to
        // positions.
        setHasStableIds(true);
    }

    @Override
    public final String getGroupTag() {
        return TAG;
    }

    public final CompositionAPI.User getUser(int position) {
        return Utils.isValidIndex(users, position) ? users.get(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the group can exist before any users are loaded.
        return users == null ? 0 : users.size();
    }

    @Override
    public long getItemId(int position) {
        CompositionAPI.User user = getUser(position);
        // Falls back to the position when no user is there; for example, position 7 with 5 users
        // gives id 7.
        return user != null ? user.uid : position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.fb_friends_list_item, parent, false);
        return new FbFriendHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FbFriendHolder friendHolder = (FbFriendHolder) holder;
        // Clears any earlier load on the reused avatar view first, so an image requested for a
        // previous user cannot land on this row.
        requestManager.clear(friendHolder.avatar);

        CompositionAPI.User user = getUser(position);
        if (user == null) {
            // With no user, the recycled row keeps its old name text; only the avatar has been
            // cleared.
            return;
        }

        friendHolder.name.setText(user.name);

        // The profile picture string is parsed as a Uri and loaded as a bitmap. The default small
        // userpic shows while loading and also replaces a failed load, and DiskCacheStrategy.ALL
        // keeps both the source and the transformed image on disk.
        Uri uri = Uri.parse(user.profilePicture);
        requestManager.asBitmap().load(uri)
                .placeholder(R.drawable.userpic_default_small)
                .error(R.drawable.userpic_default_small)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transform(transformations)
                .into(friendHolder.avatar);
    }

    @Override
    public final boolean isItemValid(int position) {
        return true;
    }

    @Override
    public final Object getItem(int position) {
        return getUser(position);
    }

    @Override
    public final char getItemSection(int position) {
        return 0;
    }

    public static class FbFriendHolder extends RecyclerView.ViewHolder {

        public final ImageView avatar;
        public final TextView name;

        public FbFriendHolder(View itemView, final OnItemClickListener listener) {
            super(itemView);
            avatar = itemView.findViewById(android.R.id.icon);
            name = itemView.findViewById(android.R.id.text1);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is called without a null check, so it must be non-null.
                    listener.onItemClick(FbFriendHolder.this, v);
                }
            });
        }
    }
}
