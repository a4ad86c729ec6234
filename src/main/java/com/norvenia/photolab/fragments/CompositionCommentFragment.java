/*
 * Shows the comments of one composition and lets the user post, reply to, edit, delete or report
 * them. A CommentsLoader registered under loader id 835456 pages the comment feed. Each page is
 * split across four group adapters joined in an EmbeddedRecyclerViewAdapter inside a reversed
 * list. Every successful change request notifies the composition's content URI and reloads the
 * feed. Long-press selection goes through a shared CommentChoiceController, whose callback fills
 * the @State selection fields and opens a toolbar action mode with an ownership-dependent menu.
 * Separately, a deep-link mode shows the composition's images or video above a single comment
 * until the user interacts, and offline failures register a connectivity receiver that leads to a
 * reload.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.CompositionCommentsActivity;
import com.norvenia.photolab.activities.CompositionEditActivity;
import com.norvenia.photolab.activities.CompositionLoginActivity;
import com.norvenia.photolab.activities.CompositionTagActivity;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.activities.UserProfileActivity;
import com.norvenia.photolab.adapters.AddDescriptionAdapter;
import com.norvenia.photolab.adapters.CommentsAdapter;
import com.norvenia.photolab.adapters.EmbeddedRecyclerViewAdapter;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.LoadMoreCommentsAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.broadcasts.ConnectivityReceiver;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.controls.CheckableImageView;
import com.norvenia.photolab.controls.EmptyRecyclerView;
import com.norvenia.photolab.controls.ToolbarActionMode;
import com.norvenia.photolab.events.DescriptionChangedEvent;
import com.norvenia.photolab.events.OnConnectionEvent;
import com.norvenia.photolab.events.ProfileChangedEvent;
import com.norvenia.photolab.loaders.CommentsLoader;
import com.norvenia.photolab.loaders.RetrofitLoader;
import com.norvenia.photolab.loaders.RetrofitLoaderManager;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.CircleTransform;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.TrimFilter;
import com.norvenia.photolab.utils.UltrafastActionBlocker;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.VideoPlayerFactory;
import com.norvenia.photolab.utils.VideoProxy;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.hashtaghelper.HashTagHelper;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.toast.ToastType;

import icepick.State;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.droidsonroids.gif.GifDrawable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the RetrofitLoader callback for the comment feed: createLoader supplies the
 * CommentsLoader, and onSuccess and onError receive its results.
 */
public class CompositionCommentFragment extends ToolbarFragment implements RetrofitLoader.Callback<CompositionAPI.CommentFeed> {

    public static final String TAG = Utils.getShortTag(CompositionCommentFragment.class);

    CompositionModel compositionModel;
    EditText commentInput;
    /**
     * Checked through isAllowed() before opening a tag or profile and before resolving a tapped
     * comment; onActivityResult turns its enabled flag off while the fragment is alive.
     */
    final UltrafastActionBlocker actionBlocker = new UltrafastActionBlocker();
    HashTagHelper hashTagHelper;

    SwipeRefreshLayout refreshLayout;
    private EmptyRecyclerView recyclerView;
    EmbeddedRecyclerViewAdapter embeddedAdapter;
    /**
     * Set only in deep-link mode, from whether the composition has a result video URL; it gates
     * both startVideo and setPreviewVisible.
     */
    private boolean hasVideo;
    private AddDescriptionAdapter addDescriptionAdapter;
    private LoadMoreCommentsAdapter loadMoreAdapter;
    /**
     * Receives either null or a one-item list holding the feed's commentOwner entry; a selection
     * resolved from this adapter is treated as the composition's description.
     */
    CommentsAdapter myCommentsAdapter;
    /**
     * Non-null only after registerConnectivityReceiver; that method uses it to avoid registering
     * twice, and onStop unregisters it.
     */
    private ConnectivityReceiver connectivityReceiver;

    /**
     * Caps the input at 1000 characters and applies TrimFilter; the character counter in the text
     * watcher also counts down from 1000, so the two limits must change together.
     */
    private final InputFilter[] inputFilters = new InputFilter[] {
            new InputFilter.LengthFilter(1000),
            new TrimFilter()
    };

    CoordinatorLayout coordinatorLayout;

    CommentsAdapter commentsAdapter;
    private ImageView userPicView;

    /**
     * Set when a load-more tap asks the loader for the next page and cleared by onSuccess or
     * onError; while it is set, further load-more taps are ignored.
     */
    boolean loadInProgress = false;
    private View emptyView;
    /**
     * Id of the selected comment, or -1 for none; it seeds the choice controller in onViewCreated,
     * so a restored selection reopens the action mode.
     */
    @State
    int mSelectedCommentId = -1;
    /**
     * Shared by both comment adapters; its selectedPosition holds a comment id, not a list
     * position, because selection is set through toggle(comment.id) and resolved through
     * findCommentById.
     */
    CommentsAdapter.CommentChoiceController choiceController;
    /**
     * Author uid of the selected comment, -1 when nothing is selected; the action mode compares it
     * with the signed-in uid to choose its menu.
     */
    @State
    int mSelectedCommentUserId = -1;
    // реально дефолт null
    @State
    String mSelectedCommentText;
    /**
     * True when the selected id was found in myCommentsAdapter rather than commentsAdapter; delete
     * then sends an empty description instead of a comment deletion.
     */
    @State
    boolean mIsSelectedDescription;
    /**
     * Shared by both comment adapters; each tap first tries to close an open action mode, and
     * navigates only when no mode was open.
     */
    private final HashTagHelper.OnClickListener hashTagClickListener = new HashTagHelper.OnClickListener() {
        @Override
        public void onHashTagClick(HashTagHelper hashTagHelper, String hashTag) {
            // finishActionMode returns true when it closed a mode, so a tap made during selection
            // only ends the selection.
            if (!finishActionMode() && !Utils.isFragmentDead(CompositionCommentFragment.this) && actionBlocker.isAllowed()) {
                FragmentActivity activity = getActivity();
                AnalyticsEvent.logHashTagClick(activity, hashTag, "comment", hashTagHelper.hashTag);
                Intent intent = CompositionTagActivity.createIntent(activity, hashTag);
                startActivity(intent);
            }
        }

        @Override
        public void onUserClick(CompositionAPI.User user) {
            // Null users and users failing isValid are ignored, so no profile screen opens for
            // them.
            if (!finishActionMode() && !Utils.isFragmentDead(CompositionCommentFragment.this) && actionBlocker.isAllowed() && user != null && user.isValid()) {
                Activity activity = getActivity();
                AnalyticsEvent.logProfileOpen(activity, false, user.uid, "other", null);
                activity.startActivity(UserProfileActivity.createIntent(activity, user, true));
            }
        }
    };
    /**
     * Handles taps and long presses in comment rows: a tap on the row or its text only clears a
     * selection, a tap on android.R.id.icon opens the author's profile, and a tap on button1
     * starts a reply.
     */
    final OnItemClickListener.OnItemLongClickListener itemLongClickListener = new OnItemClickListener.OnItemLongClickListener() {
        @Override
        public void onItemClick(RecyclerView.ViewHolder holder, View view) {
            if (Utils.isFragmentDead(CompositionCommentFragment.this)) return;
            Activity activity = getActivity();

            // The cast assumes every holder routed here is a CommentHolder, which holds because
            // only the two CommentsAdapter instances use this listener.
            if (view == holder.itemView || view == ((CommentsAdapter.CommentHolder) holder).textView) {
                if (choiceController != null && choiceController.hasSelection()) {
                    // toggle(-1) clears the selection; the controller callback then resets the
                    // @State fields and finishes the action mode.
                    choiceController.toggle(-1);
                }
                return;
            }

            // A tap that closed an action mode is consumed and triggers nothing else.
            if (finishActionMode()) return;

            CompositionAPI.Comment comment = findComment(holder);
            if (comment == null) return;

            if (view.getId() == android.R.id.icon) {
                if (comment.user == null || !comment.user.isValid()) return;
                // Open Profile
                AnalyticsEvent.logProfileOpen(activity, false, comment.user.uid, "other", null);
                activity.startActivity(UserProfileActivity.createIntent(activity, comment.user, true));
            }
            if (view.getId() == android.R.id.button1 && hashTagHelper != null) {
                // Reply
                resetDeepLinkView();
                // Starting a reply also collapses the deep-link header and stops its video.
                AnalyticsEvent.logCommentReply(activity, compositionModel.getAnalyticId(), comment.id,
                        AnalyticsEvent.CommentOwner.get(activity, comment.user != null ? comment.user.uid : -1,
                                compositionModel.userUid, false));

                // The reply target is kept as an id plus a visible "@name" prefix placed in the
                // input with the cursor after the trailing space. The send handler passes the
                // parent id only while the text still contains that prefix, and the text watcher
                // drops both when the prefix is erased.
                mParentCommentId = comment.id;
                hashTagHelper.setUser(comment.user);
                // has @login in edit
                mParentLink = "@" + comment.user.getShortPrintName();
                commentInput.setText(mParentLink + " ");
                commentInput.setSelection(commentInput.getText().length());
                if (!Utils.isFragmentDead(CompositionCommentFragment.this) && commentInput != null){
                    Utils.showKeyboard(getActivity(), commentInput);
                }
            }
        }

        @Override
        public boolean onItemLongClick(RecyclerView.ViewHolder holder, View view) {
            // Only long presses on the row itself or its text select; any other view returns
            // false, so the press is not consumed.
            if (view != holder.itemView && view != ((CommentsAdapter.CommentHolder) holder).textView) return false;

            if (choiceController != null) {
                CompositionAPI.Comment comment = findComment(holder);
                if (comment != null) {
                    // The change arrives in the controller callback set up in onViewCreated, which
                    // fills the selection fields and opens the action mode.
                    choiceController.toggle(comment.id);
                }
            }
            return true;
        }

        // Maps the holder's adapter position through the embedded adapter to its group. It returns
        // a comment only for rows of a CommentsAdapter with a non-negative in-group index and a
        // comment that has a user, so load-more and add-description rows yield null. A refusal
        // from actionBlocker also yields null.
        private CompositionAPI.Comment findComment(RecyclerView.ViewHolder holder) {
            if (Utils.isFragmentDead(CompositionCommentFragment.this) || embeddedAdapter == null) return null;
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION || !embeddedAdapter.isValidPosition(position) || !actionBlocker.isAllowed()) {
                return null;
            }

            GroupRecyclerViewAdapter.PositionInfo pi = embeddedAdapter.getPositionInfo(position);

            if (pi == null
                    || !(pi.adapter instanceof CommentsAdapter)
                    || pi.positionInGroup < 0) {
                return null;
            }

            int index = pi.positionInGroup;
            CompositionAPI.Comment comment = ((CommentsAdapter) pi.adapter).getComment(index);

            if (comment == null || comment.user == null) {
                return null;
            }
            return comment;
        }
    };
    //id родительского коммента или 0, если пошли вне реплая
    @State
    int mParentCommentId;
    // реально дефолт null
    @State
    String mParentLink;
    /**
     * While true, the list holds only the deep-linked comment with the composition's images above
     * it. A reply, the first input focus, a load-more tap, a post, a delete, an edit result or the
     * first feed result turns it off.
     */
    @State
    boolean mShowDeeplinkCommentOnly;
    /**
     * Set after a successful post so the next onSuccess scrolls to position 0, which the reversed
     * layout places at the bottom of the list; onSuccess then clears it.
     */
    boolean commentPosted;
    /**
     * Parsed from the "comment_json" argument and kept so that each feed result can append it when
     * the server page lacks it.
     */
    private CompositionAPI.Comment deepLinkComment;
    public View playerContentFrame;
    private LinearLayout imagesFrame;
    private ImageView originalPreview;
    private ImageView largePreview;
    SimpleExoPlayer player;
    public SimpleExoPlayerView playerView;
    /**
     * Non-null while the contextual toolbar is shown; onDestroyActionMode clears it, and
     * finishActionMode tests it.
     */
    ActionMode actionMode;
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            if (Utils.isFragmentDead(CompositionCommentFragment.this)) return false;

            if (Utils.isLollipopPlus()) {
                ((BaseActivity) getActivity()).setStatusBarColor(
                        ResourcesCompat.getColor(getResources(), R.color.colorContextModeStatus, null));
            }
            MenuInflater menuInflater = mode.getMenuInflater();
            menu.clear();

            Context context = getContext();
            final int myUserId = Profile.getUserId(context);

            // Three menus are possible: mix_description_contextual when the owner selected the
            // description; new_photochooser_contextual when signed in and either the comment's
            // author or the composition's owner; otherwise abuse_contextual. For example, a
            // signed-in owner selecting another user's comment gets new_photochooser_contextual,
            // because the owner check alone is enough.
            boolean descriptionMode = mIsSelectedDescription && compositionModel.userUid == myUserId;
            boolean isMyComment = UserToken.hasToken(context) && (mSelectedCommentUserId == myUserId || compositionModel.userUid == myUserId);

            menuInflater.inflate(descriptionMode ? R.menu.mix_description_contextual :
                    isMyComment ? R.menu.new_photochooser_contextual : R.menu.abuse_contextual, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false leaves the menu built in onCreateActionMode unchanged.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The selected id is copied into a final local before the asynchronous request is
            // built from it.
            final int index = mSelectedCommentId;
            int id = item.getItemId();
            final boolean isDelete = id == R.id.delete;

            // Only delete, abuse and edit are handled; any other item, an empty selection or a
            // dead fragment returns false.
            if (Utils.isFragmentDead(CompositionCommentFragment.this) || index == -1 || !(isDelete || id == R.id.abuse || id == R.id.edit)) {
                return false;
            }

            FragmentActivity activity = getActivity();

            if (id == R.id.edit) {
                AnalyticsEvent.logCommentEdit(activity, compositionModel.getAnalyticId());
                // The editor opens with the selected text under request code 45136;
                // onActivityResult closes the mode and reloads when that request returns OK.
                Intent intent = CompositionEditActivity.createIntent(activity, compositionModel, mSelectedCommentText);
                startActivityForResult(intent, 45136);
                return true;
            }

            AnalyticsEvent.CommentOwner commentOwner =
                    AnalyticsEvent.CommentOwner.get(activity, mSelectedCommentUserId, compositionModel.userUid, mIsSelectedDescription);

            if (isDelete) {
                // A description is logged under the composition id, a comment under its own id.
                AnalyticsEvent.logCommentDelete(activity, mIsSelectedDescription ? compositionModel.id : mSelectedCommentId, commentOwner);
            } else {
                AnalyticsEvent.logCommentAbuse(activity, mSelectedCommentId, commentOwner);
            }

            CompositionAPI client = RestClient.getClient(activity);
            Call<Void> request;
            // Whenever the selection is the description, the request sets an empty description in
            // JSON; otherwise the request deletes or reports the comment by the captured id.
            if (mIsSelectedDescription) {
                request = client.setDescription(compositionModel.id, RestClient.getGson().toJson(new CompositionAPI.DescriptionHolder("")));
            } else {
                request = isDelete ? client.deleteComment(compositionModel.id, index) : client.abuseComment(compositionModel.id, index);
            }
            request.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if (Utils.isFragmentDead(CompositionCommentFragment.this)) return;

                    Context context = getContext();

                    // Only when handleResponseError returns true are the comments refreshed or the
                    // toast shown and the mode closed; otherwise the mode stays open.
                    if (ErrorHandler.handleResponseError(context, response)) {
                        if (isDelete) {
                            // After a delete, observers of the composition's URI are notified,
                            // deep-link mode ends and the feed reloads with fetchDocCount set.
                            // When the description was removed, a sticky DescriptionChangedEvent
                            // with empty text is also posted.
                            notifyCommentsChanged();
                            mShowDeeplinkCommentOnly = false;
                            reloadComments(true);
                            if (mIsSelectedDescription) {
                                EventBus.getDefault().postSticky(new DescriptionChangedEvent(compositionModel.id, ""));
                            }
                        } else {
                            Utils.showToast(context, R.string.mixes_report_sent, ToastType.MESSAGE);
                        }

                        finishActionMode();
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    if (Utils.isFragmentDead(CompositionCommentFragment.this)) return;

                    Context context = getContext();
                    ErrorHandler.showErrorInView(context, t, coordinatorLayout);
                    // When offline, the connectivity receiver is registered;
                    // handle(OnConnectionEvent) later unregisters it and reloads once a connection
                    // exists.
                    if (!Utils.isNetworkConnected(context)) {
                        registerConnectivityReceiver();
                    }
                }
            });

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // actionMode is cleared before the dead-fragment check, so it never points at a
            // finished mode.
            actionMode = null;

            if (Utils.isFragmentDead(CompositionCommentFragment.this)) return;

            if (Utils.isLollipopPlus()) {
                ((BaseActivity) getActivity()).applyPrimaryStatusBarColor(getActivity());
            }

            // Clearing the selection runs onSelectionChanged, which resets the @State fields;
            // since actionMode is already null, its finishActionMode call there does nothing.
            if (choiceController != null) {
                choiceController.toggle(-1);
            }
        }
    };
    /**
     * Keeps largePreview visible while the player reports playing and gone otherwise, through
     * setPreviewVisible.
     */
    private VideoPlayerFactory.PlayerEventsListener playerEventsListener = new VideoPlayerFactory.SimplePlayerEventsListener() {
        @Override
        public void onPlayingChanged(boolean playing) {
            if (Utils.isFragmentDead(CompositionCommentFragment.this)) return;
            setPreviewVisible(playing);
        }
    };

    /**
     * Applies one feed result. The load-more row is set to loading unless the loader reports
     * allLoaded. Add-description is enabled only for the owner when the feed has no commentOwner.
     * commentOwner goes to myCommentsAdapter and the page's comments go to commentsAdapter.
     */
    @Override
    public final void onSuccess(CompositionAPI.CommentFeed data) {
        CompositionAPI.CommentFeed feed = data;
        if (Utils.isFragmentDead(this)) return;

        // The empty view is attached here, once a result arrives, rather than at view creation.
        recyclerView.setEmptyView(emptyView);

        if (feed != null) {
            LoaderManager manager = getLoaderManager();
            Loader<?> loader;
            //noinspection ConstantConditions
            boolean allLoaded = manager != null && (loader = manager.getLoader(835456)) instanceof CommentsLoader
                    && ((CommentsLoader) loader).allLoaded;

            // Any feed result ends deep-link mode and hides the images header.
            resetDeepLinkView();
            loadMoreAdapter.setLoading(!allLoaded);

            addDescriptionAdapter.setEnabled(compositionModel.meOwner && feed.commentOwner == null);

            myCommentsAdapter.setComments(feed.commentOwner == null ? null : Collections.singletonList(feed.commentOwner));

            final int currentCommentsCount = commentsAdapter.getItemCount();
            List<CompositionAPI.Comment> comments = feed.comments;
            boolean addDeepLinkComment = false;
            // The deep-linked comment is appended only when neither the page nor commentOwner has
            // its id; the list is copied first so the feed's own list is not changed. For example,
            // page ids 5 and 7 with deep link 9 become 5, 7, 9, while deep link 7 leaves 5, 7.
            if (deepLinkComment != null) {
                boolean add = true;
                for (CompositionAPI.Comment c : feed.comments) {
                    if (c != null && c.id == deepLinkComment.id) {
                        add = false;
                        break;
                    }
                }

                if (add && (feed.commentOwner == null || feed.commentOwner.id != deepLinkComment.id)) {
                    addDeepLinkComment = true;
                    comments = new ArrayList<>(comments);
                    comments.add(deepLinkComment);
                }
            }
            commentsAdapter.setComments(comments);

            // The list scrolls to position 0 after a post or when the adapter was empty and the
            // feed brings comments. In every other case it scrolls to the last item only if the
            // deep-link comment was appended. For example, a first load of 10 comments into an
            // empty adapter scrolls to 0.
            if (!commentPosted && !(currentCommentsCount == 0 && !Utils.isCollectionEmpty(feed.comments))) {
                if (addDeepLinkComment) {
                    // scroll to end
                    recyclerView.smoothScrollToPosition(embeddedAdapter.getItemCount() - 1);
                }
            } else {
                // scroll to start
                recyclerView.smoothScrollToPosition(0);
            }
            commentPosted = false;
        }

        loadInProgress = false;
        refreshLayout.setRefreshing(false);
    }

    /**
     * Does nothing unless there is a video and the deep-link views were bound.
     */
    private void setPreviewVisible(boolean visible) {
        if (hasVideo && playerView != null && largePreview != null) {
            largePreview.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Below Nougat the video follows resume and pause; on Nougat and up it follows start and
        // stop, and here it starts only if no player exists yet.
        if (mShowDeeplinkCommentOnly) {
            // play on resume
            if (!Utils.isNougatPlus() || player == null) {
                startVideo();
            }
        }
    }

    @Override
    public void onPause() {
        // The pre-Nougat counterpart of the release done in onStop.
        if (!Utils.isNougatPlus() && mShowDeeplinkCommentOnly) {
            stopVideo();
        }
        super.onPause();
    }

    /**
     * Shows the preview again, then releases and nulls the player; a null player makes the sound
     * button ignore taps and lets onResume create a new one.
     */
    private void stopVideo() {
        if (player != null) {
            setPreviewVisible(true);
            player.release();
            player = null;
        }
    }

    private void startVideo() {
        if (hasVideo && playerView != null && largePreview != null) {
            Context context = getContext();
            if (context != null) {
                setPreviewVisible(true);
                // Uses the proxy URL from VideoProxy and falls back to the raw preview video URL
                // when the proxy string is empty; nothing plays if the resulting URI is empty.
                String proxy = VideoProxy.getProxyUrl(context, compositionModel.resultPreviewVideoUrl);
                Uri videoUri = Utils.parseUri(Utils.isTextEmpty(proxy) ? compositionModel.resultPreviewVideoUrl : proxy);

                if (!Utils.isUriEmpty(videoUri)) {
                    playerView.setResizeMode(4);
                    playerView.requestFocus(0);
                    // The starting volume comes from NewPhotoChooserActivity's shared sound
                    // setting, which the sound button toggles.
                    player = VideoPlayerFactory.create(context, playerView, videoUri, NewPhotoChooserActivity.getVolume(), playerEventsListener);
                    player.setPlayWhenReady(true);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_comments, container, false);
    }

    /**
     * Binds views and wires every listener, loader group and back-press handler. It returns before
     * binding anything when the arguments or the composition are missing.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if (args == null) return;
        compositionModel = args.getParcelable(TemplateModel.EXTRA);
        if (compositionModel == null) return;

        try {
            String comment = args.getString("comment_json");
            if (!Utils.isTextEmpty(comment)) {
                deepLinkComment = RestClient.getGson().fromJson(comment, CompositionAPI.Comment.class);
                // Deep-link mode turns on for a fresh creation whenever a comment parses, but
                // after recreation only if the restored flag was still set. For example, once the
                // user has replied and the fragment is recreated, the restored false keeps it off.
                mShowDeeplinkCommentOnly = deepLinkComment != null && (mShowDeeplinkCommentOnly || savedInstanceState == null);
            }
        } catch (Throwable throwable) {
            // Bad JSON is logged and the fragment continues as a normal comment list.
            AnalyticsUtils.logException(throwable, getContext());
        }

        coordinatorLayout = view.findViewById(R.id.coordinator_layout);
        commentInput = view.findViewById(android.R.id.edit);
        userPicView = view.findViewById(R.id.current_userpic);
        imagesFrame = view.findViewById(R.id.images_frame);
        imagesFrame.setVisibility(mShowDeeplinkCommentOnly ? View.VISIBLE : View.GONE);

        // Only in deep-link mode are the sound button, previews, player and frame size set up;
        // elsewhere those fields stay null.
        if (mShowDeeplinkCommentOnly) {
            CheckableImageView soundControl = view.findViewById(R.id.btn_sound_control);
            if (compositionModel.hasSound) {
                soundControl.setVisibility(View.VISIBLE);
                soundControl.setChecked(NewPhotoChooserActivity.isSoundEnabled());
                soundControl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Utils.isFragmentDead(CompositionCommentFragment.this) || player == null) return;
                        boolean soundState = NewPhotoChooserActivity.toggleSound();
                        NewPhotoChooserActivity.applySoundVolume(player);
                        soundControl.setChecked(soundState);
                    }
                });
            }
            originalPreview = view.findViewById(R.id.preview_original);
            largePreview = view.findViewById(R.id.preview_large);
            playerView = view.findViewById(R.id.videoView);
            playerContentFrame = playerView.findViewById(R.id.exo_content_frame);
            Context context = getContext();
            Resources res = getResources();
            final int commentDividerSize = res.getDimensionPixelOffset(R.dimen.combo_comment_divider);
            DisplayMetrics metrics = res.getDisplayMetrics();
            final int maxAvailableWidth = metrics.widthPixels;
            // Screen height minus the space for the comment row icon with its margins, the
            // load-more row's margins, padding and text size, the bottom navigation, the status
            // bar and the toolbar.
            final int maxAvailableHeight = metrics.heightPixels -
                    (res.getDimensionPixelOffset(R.dimen.combo_comment_icon_size)
                            + 2 * res.getDimensionPixelOffset(R.dimen.combo_comment_icon_margin)) -
                    (res.getDimensionPixelOffset(R.dimen.combo_comment_loadmore_margin) * 2
                            + res.getDimensionPixelOffset(R.dimen.combo_comment_loadmore_padding) * 2 +
                            res.getDimensionPixelOffset(R.dimen.combo_comment_loadmore_textsize))
                    - res.getDimensionPixelOffset(R.dimen.combo_comment_bottom_navi_min_height)
                    - res.getDimensionPixelOffset(R.dimen.status_bar_height)
                    - res.getDimensionPixelOffset(R.dimen.toolbar_height);

            float result = Utils.validateScale(compositionModel.resultAspect);
            float original = Utils.validateScale(compositionModel.originalAspect);
            // Width per unit of aspect when both previews share the screen width less half the
            // divider. For example, width 1080, divider 20 and aspects 1.0 and 0.8 give (1080 -
            // 10) / 1.8 = 594.
            final int relWidth = (int) ((maxAvailableWidth - commentDividerSize / 2) / (result + original));
            final float imageSide = Math.min(relWidth, maxAvailableHeight);
            // With that example and an available height of 1500, imageSide is 594, 1080 / 594 ≈
            // 1.818 exceeds the result aspect of 1.0, and 1080 / 1.818 gives 594 again. A result
            // aspect above width / imageSide shrinks the value instead.
            final float frameWidthLimit = maxAvailableWidth / Math.max(result, maxAvailableWidth / imageSide);
            float frameWidth = frameWidthLimit;
            if (frameWidth > relWidth && frameWidth < relWidth) {
                frameWidth = relWidth;
            }

            ViewGroup.LayoutParams params = imagesFrame.getLayoutParams();
            // The computed value becomes the images frame's height.
            params.height = (int) frameWidth;
            imagesFrame.setLayoutParams(params);

            Glide.with(this).asBitmap().load(compositionModel.originalUrl).dontAnimate()
                    .dontTransform().diskCacheStrategy(Utils.getDiskCacheStrategy()).into(originalPreview);
            String resultUrl = compositionModel.resultUrl;
            Uri resultUri = Utils.parseUri(resultUrl);
            String extension = FileExtension.getExtensionFromUrl(resultUrl);
            // GIF results load as an animated GifDrawable; every other extension loads as a still
            // bitmap without animation.
            if (com.norvenia.stickers.utils.FileExtension.isGif(extension)) {
                Glide.with(this).as(GifDrawable.class).load(resultUri).dontTransform()
                        .diskCacheStrategy(Utils.getDiskCacheStrategy()).into(largePreview);
            } else {
                Glide.with(this).asBitmap().load(resultUri).dontAnimate()
                        .dontTransform().diskCacheStrategy(Utils.getDiskCacheStrategy()).into(largePreview);
            }

            if (!Utils.isTextEmpty(compositionModel.resultVideoUrl)) {
                hasVideo = true;
                playerView.setVisibility(View.VISIBLE);
            } else {
                hasVideo = false;
                playerView.setVisibility(View.GONE);
            }

            Utils.updateCompositionIcons(view, compositionModel, false);
        }

        // Sends the trimmed input. Without a token it opens login under request code 51735
        // instead, and an OK result from that request reloads the comments.
        final View sendButton = view.findViewById(android.R.id.button1);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFragmentDead(CompositionCommentFragment.this) || !sendButton.isEnabled()) return;
                if (finishActionMode()) return;

                final Context context = getContext();
                if (!UserToken.hasToken(context)) {
                    Intent intent = CompositionLoginActivity.createIntent(context, CompositionLoginActivity.From.Comment, compositionModel.id, false);
                    startActivityForResult(intent, 51735);
                    return;
                }

                String text = commentInput.getText().toString().trim();

                if (text.length() == 0) return;

                AnalyticsEvent.logCommentPost(context, compositionModel.getAnalyticId(),
                        compositionModel.meOwner, text.length(), mParentCommentId);

                // Input and button stay disabled until the response arrives, so a second tap
                // cannot send the same text again.
                commentInput.setEnabled(false);
                sendButton.setEnabled(false);

                CompositionAPI client = RestClient.getClient(context);
                // The parent id is sent only when mParentCommentId > 0 and the text still contains
                // the "@" link; if the user rewrote the link, the post goes out as a top-level
                // comment.
                Call<Void> request = mParentCommentId > 0 && text.contains(mParentLink) ?
                        client.comment(compositionModel.id, text, mParentCommentId) : client.comment(compositionModel.id, text);
                request.enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if (Utils.isFragmentDead(CompositionCommentFragment.this)) return;
                        Context context = getContext();

                        if (ErrorHandler.handleResponseError(context, response)) {
                            // A successful post clears the input and the reply target, ends
                            // deep-link mode, marks commentPosted for the scroll in onSuccess and
                            // reloads with fetchDocCount set.
                            notifyCommentsChanged();

                            commentInput.setText("");
                            commentPosted = true;
                            mParentCommentId = 0;
                            hashTagHelper.setUser((CompositionAPI.User) null);
                            mParentLink = null;
                            mShowDeeplinkCommentOnly = false;
                            reloadComments(true);
                        } else {
                            // On a server error only the button is re-enabled here; the input is
                            // re-enabled in both branches.
                            sendButton.setEnabled(true);
                        }
                        commentInput.setEnabled(true);
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        if (Utils.isFragmentDead(CompositionCommentFragment.this)) return;
                        Context context = getContext();
                        ErrorHandler.showErrorInView(context, t, coordinatorLayout);
                        commentInput.setEnabled(true);
                        sendButton.setEnabled(true);
                        if (!Utils.isNetworkConnected(context)) {
                            registerConnectivityReceiver();
                        }
                    }
                });
            }
        });

        final TextView counterView = view.findViewById(R.id.left_chars_counter);

        commentInput.setFilters(inputFilters);
        commentInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (Utils.isFragmentDead(CompositionCommentFragment.this)) return;

                String text = s.toString();
                // On a deletion (count 0) with a reply link set, the tail after the last '@' is
                // compared with the link length; if it is shorter, the link was cut. The reply
                // target is then dropped and the text truncated at that '@'. For example, link
                // "@name" (5 characters) and text "@nam" (tail 4) leave an empty input.
                if (!Utils.isTextEmpty(mParentLink) && count == 0
                        // user tap back in mParentLink
                        && text.lastIndexOf('@') != -1
                ) {
                    int index = text.lastIndexOf('@');
                    int wordSize = text.length() - index;
                    if (wordSize < mParentLink.length()) {
                        // no user link now
                        mParentCommentId = 0;
                        hashTagHelper.setUser((CompositionAPI.User) null);
                        mParentLink = null;
                        s = s.subSequence(0, index);
                        text = s.toString();
                        // setText re-enters this watcher, but mParentLink is already null, so this
                        // branch does not run again.
                        commentInput.setText(s);
                    }
                }

                int length;
                // The "@" link does not count toward the length, so input holding only "@name "
                // keeps send disabled.
                if (Utils.isTextEmpty(mParentLink)) {
                    length = text.trim().length();
                } else {
                    length = text.replace(mParentLink, "").trim().length();
                }
                sendButton.setEnabled(length > 0);
                //CHECKSTYLE-OFF MagicNumber
                int left = 1000 - length;
                //CHECKSTYLE-ON MagicNumber
                if (left < 500) {
                    counterView.setVisibility(View.VISIBLE);
                    counterView.setText(Integer.toString(left));
                } else {
                    counterView.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Every call closes an open action mode, but only the first click or focus leaves
        // deep-link mode and logs the focus event.
        final View.OnClickListener clickListener = new View.OnClickListener() {

            private boolean clicked;

            @Override
            public void onClick(View v) {

                if (Utils.isFragmentDead(CompositionCommentFragment.this)) return;

                finishActionMode();

                if(!clicked) {
                    clicked = true;
                    resetDeepLinkView();
                    AnalyticsEvent.logCommentFieldFocus(getContext(), compositionModel.getAnalyticId(),
                            compositionModel.meOwner);
                }
            }
        };

        commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (Utils.isFragmentDead(CompositionCommentFragment.this)) return;
                if (hasFocus) {
                    // While a reply is pending, focus only closes an action mode and skips the
                    // one-time work.
                    if (mParentCommentId == 0) {
                        clickListener.onClick(v);
                    } else {
                        finishActionMode();
                    }
                }
            }
        });

        commentInput.setOnClickListener(clickListener);

        refreshLayout = view.findViewById(android.R.id.widget_frame);
        refreshLayout.setColorSchemeResources(R.color.about_link);
        // Pull-to-refresh is disabled, so the layout only shows a spinner that the load methods
        // toggle.
        refreshLayout.setEnabled(false);
        recyclerView = view.findViewById(android.R.id.list);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        emptyView = view.findViewById(R.id.empty);

        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFragmentDead(CompositionCommentFragment.this)) return;
                if (!Utils.isFragmentDead(CompositionCommentFragment.this) && commentInput != null) {
                    Utils.showKeyboard(getActivity(), commentInput);
                }
            }
        });

        Context context = getContext();

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        // The reversed layout puts adapter position 0 at the bottom, so commentsAdapter, the first
        // group, sits lowest.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (Utils.isFragmentDead(CompositionCommentFragment.this)) return;

                // Dragging the list hides the keyboard, but only when the input holds focus.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideKeyboard();
                }
            }
        });

        // Resolves the selected id first in commentsAdapter, then in myCommentsAdapter, and a hit
        // in the latter marks the selection as the description. A resolved comment with a user
        // fills the @State fields and opens the action mode. Any other outcome resets them to -1,
        // -1, null and false and closes the mode.
        choiceController = new CommentsAdapter.CommentChoiceController(mSelectedCommentId, new CommentsAdapter.CommentChoiceController.Callback() {
            @Override
            public void onSelectionChanged() {
                if (Utils.isFragmentDead(CompositionCommentFragment.this)) return;

                if (embeddedAdapter != null) {
                    // All rows are rebound so both adapters redraw their selected state.
                    embeddedAdapter.notifyDataSetChanged();
                }
                CompositionAPI.Comment comment = null;
                if (choiceController != null && choiceController.hasSelection()) {
                    if (commentsAdapter != null) {
                        comment = commentsAdapter.findCommentById(choiceController.selectedPosition);
                        mIsSelectedDescription = comment == null;
                        if (mIsSelectedDescription) {
                            comment = myCommentsAdapter.findCommentById(choiceController.selectedPosition);
                            mIsSelectedDescription = comment != null;
                        }
                    }

                    if (comment != null && comment.user != null) {
                        mSelectedCommentId = choiceController.selectedPosition;
                        mSelectedCommentUserId = comment.user.uid;
                        mSelectedCommentText = comment.text;

                        //AnalyticsSupport
                        Context context = getContext();
                        AnalyticsEvent.logCommentSelected(context,
                                mIsSelectedDescription ? compositionModel.id : mSelectedCommentId,
                                AnalyticsEvent.CommentOwner.get(context, mSelectedCommentUserId,
                                        compositionModel.userUid, mIsSelectedDescription));

                        showCommentActionMode();
                        return;
                    }
                }

                mSelectedCommentId = -1;
                mSelectedCommentUserId = -1;
                mSelectedCommentText = null;
                mIsSelectedDescription = false;
                finishActionMode();
            }
        });

        // The add-description row opens the editor with no text under 45136, the same request code
        // used by edit.
        addDescriptionAdapter = new AddDescriptionAdapter(context, new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                if (Utils.isFragmentDead(CompositionCommentFragment.this) || finishActionMode()) return;

                Activity activity = getActivity();
                AnalyticsEvent.logAddDescription(activity, "add_description",
                        Long.toString(compositionModel.id), null, null);

                Context context = activity.getApplicationContext();
                Intent intent = CompositionEditActivity.createIntent(context, compositionModel, null);
                startActivityForResult(intent, 45136);
            }
        });

        myCommentsAdapter = new CommentsAdapter(context, true, choiceController);
        myCommentsAdapter.setHasStableIds(true);

        // A load-more tap leaves deep-link mode, then asks the existing CommentsLoader for its
        // next page when more remain. Without a CommentsLoader it starts one through loadComments.
        // Taps are ignored while a page is loading or isCommentsLoaderFinished returns true.
        loadMoreAdapter = new LoadMoreCommentsAdapter(context, new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                if (Utils.isFragmentDead(CompositionCommentFragment.this) || finishActionMode()) return;

                mShowDeeplinkCommentOnly = false;
                if (Utils.isFragmentDead(CompositionCommentFragment.this) || loadInProgress
                        || Utils.isFragmentDead(CompositionCommentFragment.this) || isCommentsLoaderFinished()) {
                    return;
                }

                LoaderManager loaderManager = getLoaderManager();
                if (loaderManager != null) {
                    Loader<?> loader = loaderManager.getLoader(835456);
                    if (loader instanceof CommentsLoader) {
                        CommentsLoader commentsLoader = (CommentsLoader) loader;
                        if (!commentsLoader.allLoaded) {
                            // more
                            commentsLoader.loadNextPage();
                            loadInProgress = true;
                            refreshLayout.setRefreshing(true);
                        }
                        return;
                    }
                }

                // more
                loadComments();
            }
        });

        // Taps on the owner comment row reuse the shared listener, but a long press selects only
        // when the viewer owns the composition.
        myCommentsAdapter.onItemLongClickListener = new OnItemClickListener.OnItemLongClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                itemLongClickListener.onItemClick(holder, view);
            }

            @Override
            public boolean onItemLongClick(RecyclerView.ViewHolder holder, View view) {
                if (compositionModel == null || !compositionModel.meOwner) return false;
                return itemLongClickListener.onItemLongClick(holder, view);
            }
        };

        myCommentsAdapter.hashTagClickListener = hashTagClickListener;
        myCommentsAdapter.setSelectedComment(deepLinkComment);
        commentsAdapter = new CommentsAdapter(context, false, choiceController);
        commentsAdapter.setHasStableIds(true);
        commentsAdapter.onItemLongClickListener = itemLongClickListener;
        commentsAdapter.hashTagClickListener = hashTagClickListener;
        commentsAdapter.setSelectedComment(deepLinkComment);

        // Group order: other comments, load-more row, owner comment, add-description row; with the
        // reversed layout they appear bottom-up in that order.
        List<GroupAdapter> adapters = new ArrayList<>(3);
        adapters.add(commentsAdapter);
        adapters.add(loadMoreAdapter);
        adapters.add(myCommentsAdapter);
        adapters.add(addDescriptionAdapter);

        embeddedAdapter = new EmbeddedRecyclerViewAdapter(adapters);
        embeddedAdapter.setHasStableIds(true);
        // Stable ids are enabled on the container and on both comment adapters, and
        // notifyGroupsChanged is called before the adapter is attached.
        embeddedAdapter.notifyGroupsChanged();

        recyclerView.setAdapter(embeddedAdapter);

        // The helper is attached to the input and also carries the reply user set through setUser.
        hashTagHelper = HashTagHelper.Creator.create(null);
        hashTagHelper.handle(commentInput);

        // A selection restored from saved state reopens the contextual toolbar.
        if (mSelectedCommentId != -1) {
            showCommentActionMode();
        }

        ((ToolbarActivity) getActivity()).setOnBackPressedListener(new BaseActivity.OnBackPressedListener() {
            @Override
            public boolean handleBackPressed(boolean isUp) {
                if (Utils.isFragmentDead(CompositionCommentFragment.this)) return false;

                if (finishActionMode()) return true;

                if (commentInput.getText().toString().trim().length() > 0) {
                    LeaveDialogFragment.showLeaveDialog(getActivity(), true, isUp);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Ends deep-link mode, hides the images header and releases any player; imagesFrame has no
     * null check, so onViewCreated must have bound it.
     */
    final void resetDeepLinkView() {
        mShowDeeplinkCommentOnly = false;
        imagesFrame.setVisibility(View.GONE);
        stopVideo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!Utils.isFragmentDead(this)) {
            actionBlocker.enabled = false;
        }
        // After a successful login the composition is marked as owned when the new user is its
        // author, then the feed reloads with fetchDocCount set.
        if (requestCode == 51735 && resultCode == Activity.RESULT_OK) {
            int userId = Profile.getUserId(getContext());
            if (userId == compositionModel.userUid) {
                compositionModel.meOwner = true;
            }
            notifyCommentsChanged();
            reloadComments(true);
        }
        // An OK result from the editor closes the action mode, leaves deep-link mode and reloads.
        if (requestCode == 45136
                && resultCode == Activity.RESULT_OK) {
            finishActionMode();
            notifyCommentsChanged();
            mShowDeeplinkCommentOnly = false;
            reloadComments(true);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registers for EventBus and refreshes the avatar. If no comments loader exists yet, it either
     * waits for connectivity or starts loading.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        updateUserPic();
        LoaderManager loaderManager = getLoaderManager();
        //noinspection ConstantConditions
        if (loaderManager != null && loaderManager.getLoader(835456) == null) {
            if (!Utils.isNetworkConnected(getContext())) {
                registerConnectivityReceiver();
            } else {
                ErrorHandler.hideSnackbars();
                reloadComments(false);
            }
        }
        if (Utils.isNougatPlus() && mShowDeeplinkCommentOnly) {
            // play on start
            startVideo();
        }
    }

    /**
     * The receiver and EventBus are released here to mirror onStart; on Nougat and up the video
     * stops too.
     */
    @Override
    public void onStop() {
        unregisterConnectivityReceiver();
        EventBus.getDefault().unregister(this);
        if (Utils.isNougatPlus()) {
            stopVideo();
        }
        super.onStop();
    }

    /**
     * In deep-link mode the list holds only the deep-link comment with the load-more row in its
     * loading state; otherwise the feed loader starts.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mShowDeeplinkCommentOnly) {
            loadMoreAdapter.setLoading(true);
            commentsAdapter.setComments(Collections.singletonList(deepLinkComment));
        } else {
            loadComments();
        }
    }

    public final void hideKeyboard() {
        if (!Utils.isFragmentDead(this) && commentInput != null
                && commentInput == getActivity().getCurrentFocus()) {
            Utils.hideKeyboard(getActivity(), commentInput);
        }
    }

    /**
     * Does nothing in deep-link mode; otherwise it shows the spinner and initializes loader 835456
     * with this fragment as callback.
     */
    final void loadComments() {
        if (mShowDeeplinkCommentOnly) {
            return;
        }

        LoaderManager loaderManager = getLoaderManager();

        refreshLayout.setRefreshing(true);
        RetrofitLoaderManager.initLoader(loaderManager, 835456, this);
    }

    /**
     * Reuses the existing CommentsLoader when there is one, setting fetchDocCount before reload
     * when asked. With no loader it falls back to loadComments, which does nothing in deep-link
     * mode.
     */
    final void reloadComments(boolean fetchDocCount) {
        if (Utils.isFragmentDead(this)) return;
        LoaderManager manager = getLoaderManager();
        Loader<?> loader = manager.getLoader(835456);

        if (loader instanceof CommentsLoader) {
            refreshLayout.setRefreshing(true);
            if (fetchDocCount) {
                ((CommentsLoader) loader).fetchDocCount = true;
            }
            ((CommentsLoader) loader).reload();
        } else {
            loadComments();
        }
    }

    /**
     * The loader receives the composition id and its amountComments value.
     */
    @Override
    public final RetrofitLoader<CompositionAPI.CommentFeed, CompositionAPI> createLoader() {
        Context context = getContext();
        return new CommentsLoader(context, RestClient.getClient(context), compositionModel.id, compositionModel.amountComments);
    }

    /**
     * Destroying loader 835456 makes the next reload go through loadComments and create a new
     * loader; the snackbar's retry action unregisters the receiver and reloads.
     */
    @Override
    public final void onError(Exception error) {
        if (Utils.isFragmentDead(this)) return;

        if (!Utils.isNetworkConnected(getContext())) {
            registerConnectivityReceiver();
        }

        getLoaderManager().destroyLoader(835456);

        ErrorHandler.showErrorSnackbar(getActivity(), error, recyclerView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFragmentDead(CompositionCommentFragment.this)) return;
                unregisterConnectivityReceiver();
                reloadComments(false);
            }
        }, true);

        refreshLayout.setRefreshing(false);
        loadInProgress = false;
    }

    /**
     * Runs on the main thread; it reloads only when the network is actually connected and
     * otherwise keeps the receiver registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(OnConnectionEvent event) {
        if (Utils.isFragmentDead(this)) return;
        if (Utils.isNetworkConnected(getContext())) {
            unregisterConnectivityReceiver();
            ErrorHandler.hideSnackbars();
            reloadComments(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(ProfileChangedEvent event) {
        if (Utils.isFragmentDead(this)) return;
        updateUserPic();
    }

    /**
     * Signed-in users get their profile picture in a circle, with the add-comment icon as
     * placeholder; without a token the view is cleared and shows that icon.
     */
    private void updateUserPic() {
        Context context = getContext();
        if (UserToken.hasToken(context)) {
            String uri = Profile.getProfilePicture(context);

            Glide.with(this).asBitmap().load(Utils.parseUri(uri))
                    .diskCacheStrategy(DiskCacheStrategy.ALL).transform(new CircleTransform()).placeholder(R.drawable.ic_add_comment).into(userPicView);
        } else {
            Glide.with(this).clear(userPicView);
            userPicView.setImageResource(R.drawable.ic_add_comment);
        }
    }

    /**
     * Notifies observers of the content URI built from "d/" plus the composition id, for example
     * "d/42" for id 42.
     */
    final void notifyCommentsChanged() {
        if (Utils.isFragmentDead(this)) return;
        Uri uri = Utils.toContentUri("d/" + compositionModel.id);
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns true only when some loader is running and loader 835456 exists and is started; the
     * load-more handler then ignores the tap.
     */
    private boolean isCommentsLoaderFinished() {
        if (Utils.isFragmentDead(this)) return false;
        LoaderManager loaderManager = getLoaderManager();
        return loaderManager.hasRunningLoaders() &&
                loaderManager.getLoader(835456) != null &&
                loaderManager.getLoader(835456).isStarted();
    }

    /**
     * If a mode is already open, it is finished and true is returned without opening a new one.
     * Otherwise a ToolbarActionMode is built on the activity's toolbar2, which requires the host
     * to be a CompositionCommentsActivity.
     */
    public final boolean showCommentActionMode() {
        if (Utils.isFragmentDead(this)) return false;

        if (finishActionMode()) return true;

        CompositionCommentsActivity activity = ((CompositionCommentsActivity) getActivity());
        actionMode = new ToolbarActionMode(activity, activity.toolbar2, actionModeCallback);

        return true;
    }

    /**
     * Returns whether a mode was open and finished; callers treat true as a consumed event.
     */
    public final boolean finishActionMode() {
        if (!Utils.isFragmentDead(this) && actionMode != null) {
            actionMode.finish();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Skips if the fragment is dead or a receiver already exists; registration errors are logged
     * rather than thrown.
     */
    final void registerConnectivityReceiver() {
        if (Utils.isFragmentDead(this) || connectivityReceiver != null) {
            return;
        }

        Context context = getContext();
        try {
            connectivityReceiver = new ConnectivityReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(connectivityReceiver, intentFilter);
        } catch (Throwable ex) {
            AnalyticsUtils.logException(ex, context);
            Log.e(TAG, "", ex);
        }
    }

    /**
     * The field is cleared only after the unregister call succeeds; errors are logged.
     */
    final void unregisterConnectivityReceiver() {
        if (connectivityReceiver == null) return;

        Context context = getContext();
        try {
            context.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        } catch (Throwable ex) {
            AnalyticsUtils.logException(ex, context);
            Log.e(TAG, "", ex);
        }
    }

}
