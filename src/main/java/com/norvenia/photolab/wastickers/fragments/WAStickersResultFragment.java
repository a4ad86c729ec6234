/*
 * Shows the sticker tab's result list, built from a header, the user's stickers, a spacer
 * placeholder and promo stickers, combined by a GroupRecyclerViewAdapter, with overlay buttons for
 * creating, exporting, changing the photo and generating all. updateStickers rebuilds the adapters
 * and the scroll listener from WAStickersModel's cached/new split, once when the view is created
 * and again on each WAStickersChangedEvent delivered between onStart and onStop. The scroll
 * listener moves the overlay buttons to follow the list and sends one-time tab-view analytics. The
 * three @State flags keep auto-scroll and those analytics from repeating after recreation. Bind
 * callbacks feed static collectors, which are flushed through the send resolvers in onPause.
 */
package com.norvenia.photolab.wastickers.fragments;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.LayoutAdapter;
import com.norvenia.photolab.adapters.groups.PlaceholderAdapter;
import com.norvenia.photolab.controls.recycler.FullSpanGridLayoutManager;
import com.norvenia.photolab.controls.recycler.FullSpanGridSpacingItemDecoration;
import com.norvenia.photolab.controls.recycler.ListSpacingItemDecoration;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.ListCollector;
import com.norvenia.photolab.utils.analytics.UniqueListCollector;
import com.norvenia.photolab.wastickers.WAImage;
import com.norvenia.photolab.wastickers.WAStickerAdapter;
import com.norvenia.photolab.wastickers.WAStickersChangedEvent;
import com.norvenia.photolab.wastickers.WAStickersModel;
import com.norvenia.photolab.wastickers.provider.WAStickersAddStickerPackFragment;
import com.norvenia.photolab.wastickers.provider.WAWhitelistCheck;

import icepick.State;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WAStickersResultFragment extends WAStickersAddStickerPackFragment {

    public static final String LOG_TAG = Utils.getTag(WAStickersResultFragment.class);

    /**
     * Static, so the collected ids outlive any single fragment instance; onPause flushes each
     * collector through its matching resolver.
     */
    static UniqueListCollector userStickersCollector = new UniqueListCollector();
    static UniqueListCollector promoStickersCollector = new UniqueListCollector();

    /**
     * Set true on a fresh view, and cleared by the first real user scroll or when the delayed
     * auto-scroll runs; kept in saved state so a recreated fragment does not scroll again.
     */
    @State
    protected boolean mAutoScroll;

    /**
     * Each tracked flag lets its stickersTabView event fire at most once, across adapter rebuilds
     * and recreation.
     */
    @State
    protected boolean mTrackedUsersStickersTabViews;
    @State
    protected boolean mTrackedPromoStickersTabViews;

    private RecyclerView recyclerView;
    private RecyclerView.OnScrollListener scrollListener;
    private PlaceholderAdapter placeholderAdapter;

    /**
     * Either a FullSpanGridLayoutManager on tablets or a plain LinearLayoutManager; the adapter
     * holder sets and the full-span marking are chosen by testing it with instanceof
     * GridLayoutManager.
     */
    LinearLayoutManager layoutManager;

    View createStickersView;

    View overlayButtonContainer;

    private View exportView;

    private View changePhotoView;

    private View generateAllView;

    /**
     * Records each bound user sticker's comboId as a string; binds that arrive after the fragment
     * is dead are dropped.
     */
    private final WAStickerAdapter.OnBindedCallback userBindedCallback = new WAStickerAdapter.OnBindedCallback() {
        @Override
        public final void onBound(WAImage image) {
            if (Utils.isDead(WAStickersResultFragment.this)) return;
            userStickersCollector.add(userSendResolver, Integer.toString(image.comboId));
        }
    };
    private final WAStickerAdapter.OnBindedCallback promoBindedCallback = new WAStickerAdapter.OnBindedCallback() {
        @Override
        public final void onBound(WAImage image) {
            if (Utils.isDead(WAStickersResultFragment.this)) return;
            promoStickersCollector.add(promoSendResolver, Integer.toString(image.comboId));
        }
    };

    /**
     * Only the first builder of the flushed result is sent; the model is split again at send time
     * to report whether user and promo stickers are both present.
     */
    final ListCollector.SendResolver userSendResolver = new ListCollector.SendResolver() {
        @Override
        public final void onSend(StringBuilder[] result) {
            if (Utils.isDead(WAStickersResultFragment.this) || Utils.isEmptyArray(result))
                return;
            StringBuilder sb = result[0];
            if (sb == null) return;
            Context context = getContext();
            Pair<ArrayList<WAImage>, ArrayList<WAImage>> pair = WAStickersModel.getCurrent(context).splitCachedAndNew(context);
            ArrayList<WAImage> users = pair.first;
            ArrayList<WAImage> promos = pair.second;
            AnalyticsEvent.userStickersShown(context,
                    !Utils.isEmpty(users) && !Utils.isEmpty(promos),
                    sb.toString());
        }
    };

    /**
     * Same as the user resolver, but reports through promoStickersShown; the mixed flag is
     * computed the same way.
     */
    final ListCollector.SendResolver promoSendResolver = new ListCollector.SendResolver() {
        @Override
        public final void onSend(StringBuilder[] result) {
            if (Utils.isDead(WAStickersResultFragment.this) || Utils.isEmptyArray(result))
                return;
            StringBuilder sb = result[0];
            if (sb == null) return;
            Context context = getContext();
            Pair<ArrayList<WAImage>, ArrayList<WAImage>> pair = WAStickersModel.getCurrent(context).splitCachedAndNew(context);
            ArrayList<WAImage> users = pair.first;
            ArrayList<WAImage> promos = pair.second;
            AnalyticsEvent.promoStickersShown(context,
                    !Utils.isEmpty(users) && !Utils.isEmpty(promos),
                    sb.toString());
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wa_stickers_result, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A null bundle means a fresh view, so the flags start over; otherwise their current
        // values are kept.
        if (savedInstanceState == null) {
            mAutoScroll = true;
            mTrackedUsersStickersTabViews = false;
            mTrackedPromoStickersTabViews = false;
        }

        final Context context = getContext();
        final Resources res = context.getResources();

        recyclerView = view.findViewById(R.id.recyclerView);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Clears Glide requests on recycled sticker holders so a reused view does not show or
        // receive an earlier image, and blanks the holder's texts.
        recyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                if (holder instanceof WAStickerAdapter.WAStickerHolder) {
                    WAStickerAdapter.WAStickerHolder stickerHolder = (WAStickerAdapter.WAStickerHolder) holder;
                    RequestManager manager = Glide.with(WAStickersResultFragment.this);
                    for(ImageView imageView: stickerHolder.imageViews) {
                        if (imageView != null) manager.clear(imageView);
                    }
                    for(TextView textView : stickerHolder.textViews) {
                        textView.setText("");
                    }
                }
            }
        });

        RecyclerView.ItemDecoration decoration;

        // Tablets get at least four columns, so a grid_col_num of 3 still gives 4; position 0, the
        // header, spans the full width.
        if (res.getBoolean(R.bool.tablet)) {
            int col = Math.max(4, res.getInteger(R.integer.grid_col_num));
            FullSpanGridLayoutManager manager = new FullSpanGridLayoutManager(context, col);
            manager.markFullSpan(0);
            layoutManager = manager;
            int padding = res.getDimensionPixelSize(R.dimen.wa_sticker_grid_space_tablet);
            decoration = new FullSpanGridSpacingItemDecoration(col, padding, true, padding, true);
        } else {
            layoutManager = new LinearLayoutManager(context);
            decoration = new ListSpacingItemDecoration(0, 0, 0, 0, Utils.dpToPx(4));
        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(decoration);

        WAStickersTabFragment parentFragment = (WAStickersTabFragment) getParentFragment();

        createStickersView = view.findViewById(R.id.create_stickers);
        overlayButtonContainer = view.findViewById(R.id.overlay_button_container);
        exportView = view.findViewById(R.id.export);
        changePhotoView = view.findViewById(R.id.change_photo);
        generateAllView = view.findViewById(R.id.generate_all);

        // One listener serves all four buttons; handleClick tells them apart by view identity.
        View.OnClickListener click = v -> handleClick(parentFragment, context, v);

        createStickersView.setOnClickListener(click);
        exportView.setOnClickListener(click);
        changePhotoView.setOnClickListener(click);
        generateAllView.setOnClickListener(click);

        // Created after exportView is found, so the first height assumes three button rows unless
        // export is already GONE.
        placeholderAdapter = new PlaceholderAdapter(context, getPlaceholderHeight());
        updateStickers();
    }

    /**
     * Routes a button tap to its action and logs the action name; taps are dropped when either
     * fragment is dead or isClickBlocked returns true.
     */
    private void handleClick(WAStickersTabFragment parentFragment, Context context, View v) {

        if (Utils.isDead(WAStickersResultFragment.this)) return;

        if (Utils.isDead(parentFragment) || isClickBlocked()) return;

        // isWhiteListed is only set by the export branch; every other action logs it as null.
        Boolean isWhiteListed = null;
        String action = null;

        if (v == createStickersView) {
            action = "create_stickers";
            parentFragment.openPhotoChooser(false);
            lastClickTime = SystemClock.elapsedRealtime();
        } else if (v == changePhotoView) {
            action = "change_photo_ask";
            // Opens a confirmation dialog; the tap itself logs change_photo_ask, and only OK logs
            // change_photo and opens the chooser with true, while Cancel resets lastClickTime to
            // 0.
            new AlertDialog.Builder(context, R.style.Theme_Photo_Styled_Dialog)
                    .setTitle(R.string.wa_new_stickers_title)
                    .setMessage(R.string.wa_new_stickers_body)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        if (Utils.isDead(WAStickersResultFragment.this)) return;
                        AnalyticsEvent.stickersTabAction(context, "change_photo", null);
                        parentFragment.openPhotoChooser(true);
                    })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                        if (Utils.isDead(WAStickersResultFragment.this)) return;
                        lastClickTime = 0L;
                    })
                    .show();
            lastClickTime = SystemClock.elapsedRealtime();
        } else if (v == exportView) {
            action = "export_to_whatsapp";
            String stickersPackName = getString(R.string.app_name);
            if (!Utils.isDead(this)) {
                Context currentContext = getContext();
                PackageManager pm = currentContext.getPackageManager();
                try {
                    // Shows an error toast if neither checked package is enabled. If one of them
                    // already whitelists the pack id, the pack is added to the other one through
                    // addStickerPack, and if both do, an error toast is shown. If neither does, a
                    // chooser is launched with request code 200. Any exception is logged and shown
                    // as the same toast.
                    if (WAWhitelistCheck.isWhatsAppEnabled(pm) || WAWhitelistCheck.isBusinessEnabled(pm)) {
                        boolean whatsAppWhitelisted = WAWhitelistCheck.isWhatsAppWhitelisted(currentContext, "pl_sticker_tab_pack");
                        boolean businessWhitelisted = WAWhitelistCheck.isBusinessWhitelisted(currentContext, "pl_sticker_tab_pack");

                        if (whatsAppWhitelisted || businessWhitelisted) {
                            if (!whatsAppWhitelisted) {
                                super.addStickerPack("pl_sticker_tab_pack", stickersPackName, WAWhitelistCheck.whatsAppPackage);
                            } else if (!businessWhitelisted) {
                                super.addStickerPack("pl_sticker_tab_pack", stickersPackName, WAWhitelistCheck.businessPackage);
                            } else {
                                Toast.makeText(currentContext, R.string.kbd_whatsapp_error_adding_sticker_pack, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Intent createAddStickerPackIntent = WAStickersAddStickerPackFragment.createAddStickerPackIntent("pl_sticker_tab_pack", stickersPackName);
                            try {
                                startActivityForResult(Intent.createChooser(createAddStickerPackIntent, getString(R.string.wa_stickers_export)), 200);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(getContext(), R.string.kbd_whatsapp_error_adding_sticker_pack, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        Toast.makeText(currentContext, R.string.kbd_whatsapp_error_adding_sticker_pack, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "error adding sticker pack to WhatsApp", e);
                    Toast.makeText(currentContext, R.string.kbd_whatsapp_error_adding_sticker_pack, Toast.LENGTH_LONG).show();
                }
            }
            lastClickTime = SystemClock.elapsedRealtime();
            // Analytics flag: null with no user stickers, false when only user stickers exist or
            // any user sticker isPro, true when both lists are non-empty and none is pro; users
            // [a, b(pro)] with promos present gives false.
            Pair<ArrayList<WAImage>, ArrayList<WAImage>> pair = WAStickersModel.getCurrent(context).splitCachedAndNew(context);
            ArrayList<WAImage> users = pair.first;
            ArrayList<WAImage> promos = pair.second;

            if (!Utils.isEmpty(users)) {
                if (!Utils.isEmpty(promos)) {
                    isWhiteListed = true;
                    for (WAImage image : users) {
                        if (image != null && image.isPro) {
                            isWhiteListed = false;
                            break;
                        }
                    }
                } else {
                    isWhiteListed = false;
                }
            }
        } else if (v == generateAllView) {
            action = "generate_all";
            // Generating all is handed to the parent fragment and, unlike the other actions, does
            // not stamp lastClickTime.
            parentFragment.startProcessing();
        }

        if (action != null) {
            AnalyticsEvent.stickersTabAction(context, action, isWhiteListed);
        }
    }

    /**
     * Placeholder height is 28dp plus 52dp per button row: 3 rows give 184dp, or 2 rows give 132dp
     * when export is GONE; a null exportView counts as visible.
     */
    private int getPlaceholderHeight() {
        return Utils.dpToPx(28 + ((exportView != null && exportView.getVisibility() == View.GONE ? 2 : 3) * 52));
    }

    /**
     * Rebuilds the whole list each call; it does nothing until the views from onViewCreated are
     * bound.
     */
    private void updateStickers() {
        if (recyclerView == null || createStickersView == null || overlayButtonContainer == null)
            return;

        final Context context = getContext();

        Pair<ArrayList<WAImage>, ArrayList<WAImage>> pair = WAStickersModel.getCurrent(context).splitCachedAndNew(context);
        final ArrayList<WAImage> users = pair.first;
        final ArrayList<WAImage> promos = pair.second;

        final boolean hasUserStickers = !Utils.isEmpty(users);
        // Mixed means both lists are non-empty, and only then is generate all shown; with no user
        // stickers only the create button shows, and otherwise the overlay container shows.
        final boolean hasMixedStickers = hasUserStickers ? !Utils.isEmpty(promos) : false;

        createStickersView.setVisibility(hasUserStickers ? View.GONE : View.VISIBLE);
        overlayButtonContainer.setVisibility(hasUserStickers ? View.VISIBLE : View.GONE);
        generateAllView.setVisibility(hasMixedStickers ? View.VISIBLE : View.GONE);

        final WAStickerAdapter userAdapter;
        final WAStickerAdapter promoAdapter;

        // Only the user adapter in a mixed list uses HOLDER_2_SET. The promo adapter
        // below uses either the grid (HOLDER_1_SET) or the list (HOLDER_3_SET) set.
        final WAStickerAdapter.HolderTypeSet typeSet = layoutManager instanceof GridLayoutManager ? WAStickerAdapter.HOLDER_1_SET :
                (hasUserStickers && hasMixedStickers) ? WAStickerAdapter.HOLDER_2_SET
                        : WAStickerAdapter.HOLDER_3_SET;

        // The user adapter exists only when there are user stickers; the promo adapter exists when
        // there are none or when the list is mixed, so promos are left out when only user stickers
        // exist.
        if (hasUserStickers) {
            userAdapter = new WAStickerAdapter(context, typeSet);
            userAdapter.setImages(users);
            userAdapter.bindCallback = userBindedCallback;
        } else {
            userAdapter = null;
        }

        if (!hasUserStickers || hasMixedStickers) {
            promoAdapter = new WAStickerAdapter(context, layoutManager instanceof GridLayoutManager
                    ? WAStickerAdapter.HOLDER_1_SET : WAStickerAdapter.HOLDER_3_SET);
            promoAdapter.setImages(promos);
            promoAdapter.bindCallback = promoBindedCallback;
        } else {
            promoAdapter = null;
        }

        // Header layout per state: no user stickers, some ready (mixed), or all ready.
        @LayoutRes int headerRes = !hasUserStickers ? R.layout.wa_sticker_title_item
                : hasMixedStickers ? R.layout.wa_sticker_title_some_ready_item
                : R.layout.wa_sticker_title_all_ready_item;

        final LayoutAdapter headerAdapter = new LayoutAdapter(context, headerRes, (holder, v) -> {
            onTitleItemClick(holder, v);
        });
        // Only the drawer toggle inside the header triggers onTitleItemClick, which toggles the
        // activity's drawer.
        headerAdapter.clickableViewId = R.id.drawer_toggle_btn;

        // Order is header, user stickers, placeholder, promos; the placeholder is added only
        // between both sections, and on a grid its position is marked full span, e.g. header 1
        // plus 5 user items gives position 6.
        ArrayList<GroupAdapter> adapters = new ArrayList<>(4);
        adapters.add(headerAdapter);

        if (userAdapter != null) {
            adapters.add(userAdapter);
        }

        if (userAdapter != null && promoAdapter != null) {
            adapters.add(placeholderAdapter);

            if (layoutManager instanceof GridLayoutManager) {
                FullSpanGridLayoutManager manager = ((FullSpanGridLayoutManager) layoutManager);
                manager.markFullSpan(headerAdapter.getItemCount() + userAdapter.getItemCount());
            }
        }

        if (promoAdapter != null) {
            adapters.add(promoAdapter);
        }

        GroupRecyclerViewAdapter adapter = new GroupRecyclerViewAdapter(adapters);
        // Stable ids must be set before notifyGroupsChanged() and before the adapter is attached.
        adapter.setHasStableIds(true);
        adapter.notifyGroupsChanged();

        int bottomPadding = 0;
        // Only with user stickers and no promos: 28dp plus 52dp per row, 2 rows (132dp) or 1 row
        // (80dp) when export is GONE, leaving space below the list for the visible overlay
        // buttons.
        if (!hasMixedStickers && hasUserStickers) {
            bottomPadding = Utils.dpToPx(28 + ((exportView.getVisibility() == View.GONE ? 1 : 2) * 52));
        }

        recyclerView.setPadding(0, 0, 0, bottomPadding);
        recyclerView.setAdapter(adapter);

        // Each rebuild captures new adapters and flags, so the old listener is removed first;
        // otherwise it would keep moving views using stale item counts.
        if (scrollListener != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
        scrollListener = new RecyclerView.OnScrollListener() {

            final int bottomOffset = Utils.dpToPx(84);

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Any real scroll cancels a pending auto-scroll; the synthetic 0,0 scroll from
                // dispatchScroll does not.
                if (mAutoScroll && Math.abs(dy) > 1) {
                    mAutoScroll = false;
                }

                // The create button follows the header's bottom minus 84dp, floored at 0; e.g.
                // header bottom 300px with 84dp = 168px gives 132px, and once the header leaves
                // the screen the offset is 0.
                if (!hasUserStickers) {
                    int offset = 0;
                    if (layoutManager.findFirstVisibleItemPosition() == 0) {
                        View view = layoutManager.findViewByPosition(0);
                        if (view != null)
                            offset = Math.max(0, view.getBottom() - bottomOffset);
                    }
                    createStickersView.setTranslationY(offset);
                } else if (hasMixedStickers) {
                    int offset;
                    // promoPos is the placeholder position, since the header is at 0 and user
                    // stickers fill 1..n.
                    int promoPos = userAdapter.getItemCount() + 1;
                    int firstPos = layoutManager.findFirstVisibleItemPosition();
                    int lastPos = layoutManager.findLastVisibleItemPosition();
                    // Before the placeholder is visible, the buttons are pushed down by the full
                    // list height. While it is visible, they track its bottom minus the list
                    // height, never going below 76dp minus the height; e.g. height 1000 and 76dp =
                    // 152 give max(-848, 700-1000) = -300 for a bottom at 700. Past the
                    // placeholder, the offset is -848.
                    if (lastPos < promoPos) {
                        offset = recyclerView.getHeight(); //hide
                    } else if (firstPos <= promoPos) {
                        View view = layoutManager.findViewByPosition(promoPos);
                        if (view != null) {
                            int buttonHeight = Utils.dpToPx(76) - recyclerView.getHeight();
                            int promoTop = view.getBottom();
                            offset = Math.max(buttonHeight, promoTop - recyclerView.getHeight());
                        } else {
                            offset = Utils.dpToPx(76) - recyclerView.getHeight();
                        }
                    } else {
                        offset = Utils.dpToPx(76) - recyclerView.getHeight();
                    }

                    overlayButtonContainer.setTranslationY(offset);

                    // track promo views once the list is scrolled past the placeholder
                    m:
                    {
                        if (mTrackedPromoStickersTabViews) break m;
                        // The promo view counts only once the last visible item is past the
                        // placeholder. If that item is the first promo, the list must also be
                        // scrolled to its end, e.g. range 2000 with offset 1200 and extent 800.
                        if (lastPos <= promoPos) break m;

                        if (lastPos == promoPos + 1) {
                            int totalSize = recyclerView.computeVerticalScrollRange();
                            int currentPos = recyclerView.computeVerticalScrollOffset() + recyclerView.computeVerticalScrollExtent();
                            if (totalSize > currentPos) break m;
                        }

                        AnalyticsEvent.stickersTabView(context, false, hasMixedStickers);
                        mTrackedPromoStickersTabViews = true;
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        // Scrolls to the placeholder after 5 seconds, but scrollToStickers rechecks mAutoScroll,
        // so a user scroll in the meantime cancels it.
        if (mAutoScroll && hasMixedStickers) {
            recyclerView.postDelayed(() -> scrollToStickers(userAdapter), 5000);
        }

        m:
        {
            // The initial view event counts as a user-sticker view when user stickers exist,
            // otherwise as a promo view; in a mixed list the promo view is left to the scroll
            // listener.
            if (hasUserStickers) {
                if (mTrackedUsersStickersTabViews) break m;
            } else {
                if (mTrackedPromoStickersTabViews) break m;
            }
            AnalyticsEvent.stickersTabView(context, hasUserStickers, hasMixedStickers);
            if (hasUserStickers) {
                mTrackedUsersStickersTabViews = true;
            } else {
                mTrackedPromoStickersTabViews = true;
            }
        }
    }

    private void onTitleItemClick(RecyclerView.ViewHolder holder, View v) {
        if (Utils.isDead(this)) return;

        ((ToolbarActivity) getActivity()).toggleDrawer();
    }

    /**
     * The target is user count plus 1, the placeholder, the same position the scroll listener uses
     * for promoPos.
     */
    private void scrollToStickers(WAStickerAdapter userAdapter) {
        if (Utils.isDead(WAStickersResultFragment.this)) return;
        if (mAutoScroll) {
            recyclerView.smoothScrollToPosition(userAdapter.getItemCount() + 1);
            mAutoScroll = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        // Pending ids are sent before the fragment pauses; each resolver drops them if the
        // fragment is already dead.
        promoStickersCollector.flush(promoSendResolver);
        userStickersCollector.flush(userSendResolver);
        super.onPause();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Delivered on the main thread, so updateStickers can touch views directly; events arrive only
     * between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(WAStickersChangedEvent event) {
        if (Utils.isDead(this)) return;

        updateStickers();
    }

    @Override
    public final void onWhiteListUnavailable() {
        if (Utils.isDead(this)) return;

        Context context = getContext();
        ContentResolver resolver = context.getContentResolver();
        // No UI change here; it only calls DbHelper.notifyChanges with the context's
        // ContentResolver.
        DbHelper.notifyChanges(resolver);
    }

    @Override
    public final void setWhiteListed(Boolean isWhiteListed) {
        super.setWhiteListed(isWhiteListed);

        // A null whitelist result leaves the export button as it is; only a known value shows or
        // hides it.
        if (Utils.isDead(WAStickersResultFragment.this) || exportView == null || placeholderAdapter == null || isWhiteListed == null) return;

        exportView.setVisibility(isWhiteListed ? View.GONE : View.VISIBLE);

        // When setHeight returns true, a synthetic scroll 250ms later repositions the overlay
        // buttons against the new placeholder height.
        if (placeholderAdapter.setHeight(getPlaceholderHeight())) {
            if (recyclerView != null) {
                recyclerView.postDelayed(() -> dispatchScroll(), 250);
            }
        }
    }

    private void dispatchScroll() {
        if (Utils.isDead(WAStickersResultFragment.this)) return;
        if (scrollListener != null) {
            // Calls onScrolled with dy 0, which recomputes the offsets and tracking without
            // clearing mAutoScroll.
            scrollListener.onScrolled(recyclerView, 0, 0);
        }
    }
}
