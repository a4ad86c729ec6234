/*
 * Shows a list of comments as one group in a grouped list, each row with a round avatar, the
 * author-prefixed text and an action button that read-only rows hide. setComments replaces the
 * list and setSelectedComment highlights one comment by id; both refresh the group so that
 * onBindViewHolder redraws the rows. Stable ids come from comment ids. Holders send plain clicks
 * to the long-click listener's onItemClick and long clicks to its onItemLongClick. An optional
 * CommentChoiceController keeps one checked value, which the bind step compares with each comment
 * id.
 */
package com.norvenia.photolab.adapters;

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
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.controls.statedview.StatedFrameLayout;
import com.norvenia.photolab.utils.CircleTransform;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.hashtaghelper.HashTagHelper;

import java.util.List;

public class CommentsAdapter extends GroupAdapter {

    public static final String TAG = Utils.getTag(CommentsAdapter.class);

    @Override
    public final String getGroupTag() {
        return TAG;
    }

    private final Context context;
    private final LayoutInflater inflater;

    private final RequestManager glide;
    private final Transformation[] transformations;

    /**
     * May be null. getItemCount then reports 0 and the lookups return null.
     */
    private List<CompositionAPI.Comment> comments;

    public OnItemClickListener.OnItemLongClickListener onItemLongClickListener;
    public HashTagHelper.OnClickListener hashTagClickListener;

    private final CommentChoiceController choiceController;

    final boolean readOnly;

    /**
     * Id of the highlighted comment, or -1 for none.
     */
    private long selectedId = -1;

    public final void setComments(List<CompositionAPI.Comment> comments) {
        this.comments = comments;
        notifyGroupChanged();
    }

    public final void setSelectedComment(CompositionAPI.Comment comment) {
        // A null comment clears the highlight. An unchanged id returns early without a refresh.
        long id = comment != null ? comment.id : -1;
        if (id == selectedId) return;
        selectedId = id;
        notifyGroupChanged();
    }

    public final CompositionAPI.Comment getComment(int position) {
        if (Utils.isValidIndex(comments, position)) {
            return comments.get(position);
        }
        return null;
    }

    /**
     * Linear scan that returns the first comment with a matching id. It returns null for a null or
     * empty list or when nothing matches.
     */
    public final CompositionAPI.Comment findCommentById(long id) {
        if (Utils.isEmpty(comments)) {
            return null;
        }
        for (CompositionAPI.Comment comment : comments) {
            if (comment.id == id) {
                return comment;
            }
        }
        return null;
    }

    public CommentsAdapter(Context context, boolean readOnly, CommentChoiceController choiceController) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.glide = Glide.with(this.context);
        this.choiceController = choiceController;
        this.transformations = new Transformation[]{ new CenterCrop(), new CircleTransform()};

        this.readOnly = readOnly;

        // Stable ids require getItemId to return the same value for the same comment, which the
        // comment id provides.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return comments == null? 0 : comments.size();
    }

    @Override
    public long getItemId(int position) {
        CompositionAPI.Comment comment = getComment(position);
        // Falls back to the position whenever getComment returns null.
        return comment != null? comment.id : position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final CommentHolder viewHolder = (CommentHolder) holder;

        CompositionAPI.Comment comment = getComment(position);
        // A position without a comment is left unbound and keeps whatever the reused holder showed
        // before.
        if (comment == null) return;

        CompositionAPI.User replyTo = comment.parent != null? comment.parent.user : null;

        String text = comment.getTextWithAuthorName();

        // Holders are reused, so the helper is reset on every bind. Its tag is the comment id as
        // text and its owner is the author. scanStart is the length of the author's short print
        // name, for example 3 for "Ann", or 0 when there is no author or name.
        viewHolder.hashTagHelper.hashTag = Integer.toString(comment.id);
        viewHolder.hashTagHelper.owner = comment.user;
        viewHolder.hashTagHelper.scanStart = comment.user == null || comment.user.getShortPrintName() == null ? 0 :
                comment.user.getShortPrintName().length();
        viewHolder.hashTagHelper.setUser(replyTo);

        viewHolder.textView.setText(text);

        // The highlighted comment gets the anchor background and every other row gets the plain
        // selector, which also resets recycled rows.
        viewHolder.itemView.setBackgroundResource(selectedId == comment.id
                ? R.drawable.comment_anchor_selector : R.drawable.comment_selector);

        // The check state is set only when both a controller and a stated view exist. A row is
        // checked when the controller holds a value other than -1 that equals this comment's id.
        if (choiceController != null && viewHolder.statedView != null) {
            viewHolder.statedView.setChecked(choiceController.selectedPosition != -1
                    && choiceController.selectedPosition == comment.id);
        }

        boolean avatarVisible = comment.user != null && comment.user.isValid();
        // INVISIBLE rather than GONE keeps the avatar's space, so the row layout does not shift.
        viewHolder.avatar.setVisibility(avatarVisible? View.VISIBLE : View.INVISIBLE);

        if (avatarVisible) {
            Uri uri = Utils.parseUri(comment.user.profilePicture);

            // The picture is center-cropped and then made circular. DiskCacheStrategy.ALL caches
            // both the source and the transformed image, and the default userpic shows while the
            // load runs.
            glide.asBitmap()
                    .load(uri)
                    .placeholder(R.drawable.userpic_default_small)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(transformations)
                    .into(viewHolder.avatar);
        } else {
            // Clearing cancels any pending load into a recycled avatar, so an earlier user's
            // picture cannot appear in this row.
            glide.clear(viewHolder.avatar);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_comment, parent, false);
        return new CommentHolder(this, v);
    }

    @Override
    public final boolean isItemValid(int position) {
        return true;
    }

    @Override
    public final Object getItem(int position) {
        return getComment(position);
    }

    @Override
    public final char getItemSection(int position) {
        return 0;
    }

    public static class CommentHolder extends MultiChoiceController.MultiChoiceViewHolder {
        public final ImageView avatar;
        public final TextView textView;
        public final View actionButton;
        final CommentsAdapter adapter;
        HashTagHelper hashTagHelper;

        public CommentHolder(CommentsAdapter adapter, View itemView) {
            // The item view itself is cast to StatedFrameLayout, so the layout root must be one.
            super(itemView, null, (StatedFrameLayout) itemView);

            this.adapter = adapter;

            avatar = itemView.findViewById(android.R.id.icon);
            textView = itemView.findViewById(android.R.id.text1);
            actionButton = itemView.findViewById(android.R.id.button1);

            // The listener is passed as it stands when the holder is built. hashTagClickListener
            // must therefore be set before rows are created for those rows to use it.
            hashTagHelper = HashTagHelper.Creator.create(adapter.hashTagClickListener);
            hashTagHelper.handle(textView);

            avatar.setOnClickListener(this);
            textView.setOnClickListener(this);
            textView.setOnLongClickListener(this);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            // Read-only rows show the custom view and hide the action button, which then never
            // gets a click listener.
            if (adapter.readOnly) {
                itemView.findViewById(android.R.id.custom).setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.GONE);
            } else {
                actionButton.setOnClickListener(this);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (adapter.onItemLongClickListener != null) {
                return adapter.onItemLongClickListener.onItemLongClick(this, v);
            }
            return false;
        }

        @Override
        public void onClick(View v) {
            // Plain clicks also go through onItemLongClickListener, via its onItemClick. With no
            // listener set, clicks do nothing.
            if (adapter.onItemLongClickListener != null) {
                adapter.onItemLongClickListener.onItemClick(this, v);
            }
        }
    }

    public static class CommentChoiceController {
        /**
         * -1 means nothing is selected. The bind step compares this value with comment ids.
         */
        public int selectedPosition = -1;
        private final Callback callback;

        public CommentChoiceController(int selectedPosition, Callback callback) {
            this.selectedPosition = selectedPosition;
            this.callback = callback;
        }

        // Selecting the current value again clears the selection
        public final void toggle(int position) {
            long prev = selectedPosition;
            if (selectedPosition == position) {
                selectedPosition = -1;
            } else {
                selectedPosition = position;
            }
            // The callback fires only on a real change. For example, toggle(5) from -1 sets 5 and
            // notifies, a second toggle(5) sets -1 and notifies, and toggle(-1) while at -1 does
            // neither.
            if (callback != null && prev != selectedPosition) {
                callback.onSelectionChanged();
            }
        }

        public final boolean hasSelection() {
            return selectedPosition != -1;
        }

        public interface Callback {
            void onSelectionChanged();
        }
    }
}
