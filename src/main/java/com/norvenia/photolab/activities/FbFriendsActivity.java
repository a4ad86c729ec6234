/*
 * Shows a list of friend users fetched by FbFriendsLoader, with a title row visible only when the
 * list is not empty. onCreate combines the title LayoutAdapter and FbFriendsAdapter in a
 * GroupRecyclerViewAdapter and starts the loader under one fixed id. onSuccess fills the list.
 * onError destroys the loader, enables pull-to-refresh and shows a retry snackbar. While offline a
 * connectivity receiver is registered, and an OnConnectionEvent that finds the device online
 * unregisters it and reloads. onStop always unregisters the receiver.
 */
package com.norvenia.photolab.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.portrait.FbFriendsActivityPortrait;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.FbFriendsAdapter;
import com.norvenia.photolab.adapters.groups.LayoutAdapter;
import com.norvenia.photolab.broadcasts.ConnectivityReceiver;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.controls.EmptyRecyclerView;
import com.norvenia.photolab.events.OnConnectionEvent;
import com.norvenia.photolab.loaders.FbFriendsLoader;
import com.norvenia.photolab.loaders.RetrofitLoader;
import com.norvenia.photolab.loaders.RetrofitLoaderManager;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FbFriendsActivity extends ToolbarActivity implements RetrofitLoader.Callback<List<CompositionAPI.User>> {

    public static final String TAG = Utils.getTag(FbFriendsActivity.class);

    /**
     * Non-null only while registered. The register and unregister methods use this to avoid
     * registering twice or unregistering nothing.
     */
    private ConnectivityReceiver connectivityReceiver;
    private EmptyRecyclerView friendsList;
    private SwipeRefreshLayout swipeRefresh;
    FbFriendsAdapter friendsAdapter;
    GroupRecyclerViewAdapter groupAdapter2;
    private LayoutAdapter titleAdapter;

    @Override
    protected final int getBaseContentLayoutRes() {
        return R.layout.activity_fb_friends;
    }

    /**
     * Returns the portrait subclass when Utils says to hold portrait orientation.
     */
    public static Intent newIntent(Context context) {
        if(Utils.shouldHoldPortraitOrientation(context)) {
            return new Intent(context, FbFriendsActivityPortrait.class);
        }
        return new Intent(context, FbFriendsActivity.class);
    }

    @Override
    protected final void setupToolbar() {
        setTitleRes(R.string.facebook_friends_title);
        setNavigationIcon(R.drawable.ic_back);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentBackground(R.color.default_background);

        friendsList = findViewById(R.id.fb_friends_list);
        friendsList.setLayoutManager(new LinearLayoutManager(this));
        friendsList.setEmptyView(findViewById(R.id.empty));

        friendsAdapter = new FbFriendsAdapter(this, new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View v) {
                // Taps are dropped while wasResumedRecently is true; resumeTime is set below,
                // right after a profile is opened.
                if (Utils.isActivityDestroyed(FbFriendsActivity.this) || friendsAdapter == null || groupAdapter2 == null || wasResumedRecently()) {
                    return;
                }

                final int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // Turns the combined list position into an index within its group, which is what
                // getUser expects.
                GroupRecyclerViewAdapter.PositionInfo info = groupAdapter2.getPositionInfo(position);
                if (info == null) {
                    return;
                }

                final CompositionAPI.User user = friendsAdapter.getUser(info.positionInGroup);
                if (user == null) {
                    return;
                }
                startActivity(UserProfileActivity.createIntent(FbFriendsActivity.this, user, true));
                resumeTime = SystemClock.elapsedRealtime();
            }
        });

        titleAdapter = new LayoutAdapter(this, R.layout.fb_friends_list_title, null);
        // The title row stays hidden until onSuccess gets a non-empty list.
        titleAdapter.setVisible(false);
        groupAdapter2 = new GroupRecyclerViewAdapter(Arrays.asList(
                titleAdapter,
                friendsAdapter
        ));
        groupAdapter2.setHasStableIds(true);
        groupAdapter2.notifyGroupsChanged();

        swipeRefresh = findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.about_link);
        // Pull-to-refresh stays off while loading; only onError turns it on.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (Utils.isActivityDestroyed(FbFriendsActivity.this)) {
                    return;
                }
                reload();
            }
        });

        startFriendsLoader();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The loader is missing only after onError destroyed it. The activity then reloads, or
        // waits for connectivity when offline.
        Loader loader = LoaderManager.getInstance(this).getLoader(43285858);
        if (loader == null) {
            if (!Utils.isOnline(this)) {
                registerConnectivityReceiver();
            } else {
                reload();
            }
        }
    }

    @Override
    public void onStop() {
        unregisterConnectivityReceiver();
        super.onStop();
    }

    private void startFriendsLoader() {
        // Uses the same loader id that onStart, onError and reload look up.
        RetrofitLoaderManager.initLoader(LoaderManager.getInstance(this), 43285858, this);
        swipeRefresh.setRefreshing(true);
    }

    @Override
    public final RetrofitLoader<List<CompositionAPI.User>, CompositionAPI> createLoader() {
        return new FbFriendsLoader(this, RestClient.getClient(this));
    }

    @Override
    public final void onSuccess(List<CompositionAPI.User> users) {
        if (Utils.isActivityDestroyed((Activity) this)) {
            return;
        }
        titleAdapter.setVisible(!Utils.isEmptyList(users));
        friendsAdapter.users = users;
        friendsAdapter.notifyGroupChanged();
        // The recycler view gets its adapter only after a successful load.
        friendsList.setAdapter(groupAdapter2);
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setEnabled(false);
    }

    @Override
    public final void onError(Exception e) {
        if (Utils.isActivityDestroyed((Activity) this)) {
            return;
        }
        // When offline, the receiver lets a later OnConnectionEvent retry without a tap.
        if (!Utils.isOnline(this)) {
            registerConnectivityReceiver();
        }
        // Destroying the loader makes the next onStart or reload create a fresh one, through
        // startFriendsLoader.
        LoaderManager.getInstance(this).destroyLoader(43285858);
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setEnabled(true);
        ErrorHandler.showErrorSnackbar(this, e, friendsList, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isActivityDestroyed(FbFriendsActivity.this)) {
                    return;
                }
                // The receiver is dropped first so a connectivity change cannot start a second
                // reload.
                unregisterConnectivityReceiver();
                reload();
            }
        }, true);
    }

    /**
     * Reloads the existing FbFriendsLoader, or starts a new one through startFriendsLoader when the
     * loader found is not an FbFriendsLoader.
     */
    final void reload() {
        if (Utils.isActivityDestroyed(this)) {
            return;
        }
        // Clears any error snackbar left from a previous failure.
        ErrorHandler.hideSnackbars();
        Loader loader = LoaderManager.getInstance(this).getLoader(43285858);
        if (loader instanceof FbFriendsLoader) {
            ((FbFriendsLoader) loader).reload();
            swipeRefresh.setRefreshing(true);
            swipeRefresh.setEnabled(false);
        } else {
            startFriendsLoader();
        }
    }

    private void registerConnectivityReceiver() {
        if (Utils.isActivityDestroyed(FbFriendsActivity.this)) {
            return;
        }
        if (connectivityReceiver == null) {
            try {
                connectivityReceiver = new ConnectivityReceiver();
                registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            } catch (Throwable e) {
                AnalyticsUtils.logException(e, FbFriendsActivity.this);
                Log.e(TAG, "", e);
            }
        }
    }

    final void unregisterConnectivityReceiver() {
        if (connectivityReceiver == null) {
            return;
        }
        try {
            unregisterReceiver(connectivityReceiver);
            // Cleared only after a successful unregister; if it throws, the field keeps the
            // receiver.
            connectivityReceiver = null;
        } catch (Throwable e) {
            AnalyticsUtils.logException(e, FbFriendsActivity.this);
            Log.e(FbFriendsActivity.TAG, "", e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(OnConnectionEvent event) {
        if (Utils.isActivityDestroyed((Activity) this)) {
            return;
        }
        // Connectivity events while still offline are ignored, so the receiver stays registered.
        if (Utils.isOnline(this)) {
            unregisterConnectivityReceiver();
            reload();
        }
    }

}
