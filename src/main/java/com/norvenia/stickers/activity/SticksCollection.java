/*
 * Sticker picker screen hosting StickersFragment, which returns the chosen sticker Uris as
 * EXTRA_STREAM in its result. Selection state lives in SimpleImageSelectorImpl. Tapping a sticker
 * from a group that is not loaded opens an AskDialogFrag, and its positive answer either opens the
 * group through RemoteResources or starts RemoteStickerCollectionLoader under id 1003. Download
 * progress arrives as a sticky StickLoadProgressEvent and drives a ProgressDialog. onLoadFinished
 * shows a toast for errors or selects the loaded Uri. Loader arguments, selection, progress and
 * the occupied count are saved to instance state, so a recreated activity reattaches the load and
 * restores its UI.
 */
package com.norvenia.stickers.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.norvenia.stickers.R;
import com.norvenia.stickers.data.RecentSticker;
import com.norvenia.stickers.data.StickerCollectionSource;
import com.norvenia.stickers.events.StickLoadProgressEvent;
import com.norvenia.stickers.fragments.AskDialogFrag;
import com.norvenia.stickers.fragments.AskDialogFrag.PositiveClickListener;
import com.norvenia.stickers.fragments.StickersFragment;
import com.norvenia.stickers.loaders.PrepareImageLoader.NoInternetException;
import com.norvenia.stickers.loaders.RemoteStickerCollectionLoader;
import com.norvenia.stickers.loaders.RemoteStickerCollectionLoader.Result;
import com.norvenia.stickers.models.ImageSelector;
import com.norvenia.stickers.models.SimpleImageSelectorImpl;
import com.norvenia.stickers.models.StickersGroup;
import com.norvenia.stickers.service.StickInstallReceiver;
import com.norvenia.stickers.sync.SyncStickerService;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.RemoteResources;
import com.norvenia.stickers.utils.StickSettings;
import com.norvenia.stickers.utils.Storage;
import com.norvenia.stickers.utils.Utils;
import com.norvenia.stickers.utils.toast.ToastType;

import java.io.FileNotFoundException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Контейнер для фрагмента со списком стикеров
 */
public class SticksCollection extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Result>, ImageSelector {

    /**
     * Every ImageSelector query here forwards to this object; only toggleImageUri adds group and
     * payment checks in front of it.
     */
    private SimpleImageSelectorImpl imageSelector;
    /**
     * Apply button: puts the selected Uris into the result under EXTRA_STREAM, finishes, then logs
     * each Uri; finish only schedules closing, so the loop still runs on a live activity.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ArrayList<Uri> uris = getSelectedImages();

            final Intent data = new Intent();
            data.putExtra(Intent.EXTRA_STREAM, uris);

            setResult(RESULT_OK, data);
            finish();

            for (Uri uri : uris) {
                AnalyticsHelper.logStickerAdded(SticksCollection.this, uri);
            }
        }
    };
    private TextView selectedCountView;
    private ContentObserver contentObserver;
    private Toolbar toolbar;
    /**
     * Taken from saved state or the EXTRA_OCCUPIED_COUNT extra, passed to the selector, and
     * written back unchanged in onSaveInstanceState so it survives recreation.
     */
    private int occupiedCount;
    /**
     * Receives the AskDialogFrag answer; the Bundle carries the Uri and whether it was the buy
     * variant. A positive answer routes to buyStickerGroup or installStickerGroup, and both
     * answers are logged with the group name.
     */
    private PositiveClickListener positiveClickListener = new PositiveClickListener() {
        @Override
        public void onPositive(Bundle data) {
            if (AskDialogFrag.isBuy(data))
                buyStickerGroup(AskDialogFrag.getUri(data));
            else {
                Uri uri = AskDialogFrag.getUri(data);
                if (stickersGroup == null) {
                    Log.wtf("SticksCollection", "loadStickerGroup NULL stickersGroup");
                } else {
                    installStickerGroup(stickersGroup, uri);
                    AnalyticsHelper.logGroupInstallClick(SticksCollection.this, stickersGroup.groupName);
                }
            }
            logDownloadPrompt(true);
        }

        @Override
        public void onNegative() {
            logDownloadPrompt(false);
        }

        private void logDownloadPrompt(boolean pressYes) {
            if (stickersGroup != null) {
                AnalyticsHelper.logGroupDownloadPrompt(SticksCollection.this, stickersGroup.groupName, pressYes);
            }

        }
    };

    /**
     * Загружаемая коллекция
     */
    public StickersGroup stickersGroup;

    /**
     * Arguments of the sticker load in progress (load_uris, selected_uri); non-null only while a
     * load is pending, cleared on finish, reset or Back-cancel, and saved so recreation re-inits
     * the loader with the same arguments.
     */
    Bundle loaderBundle;

    /**
     * Created lazily by updateProgress and nulled by dismissProgressDialog, so null means no
     * progress is on screen.
     */
    private ProgressDialog progressDialog;

    @Override
    public final Loader<Result> onCreateLoader(int id, Bundle args) {
        return new RemoteStickerCollectionLoader(this, args);
    }

    @Override
    public final void onLoadFinished(Loader<Result> loader, Result result) {
        // Results that arrive while finishing, or null results, change nothing.
        if (isFinishing() || (result == null)) {
            return;
        }
        dismissProgressDialog();
        // Clearing the arguments keeps onSaveInstanceState from saving a finished load, which
        // recreation would otherwise re-init.
        loaderBundle = null;

        if (result.error instanceof InterruptedException) {
            // do nothing
        } else if (result.error != null) {
            Log.e("SticksCollection", "onLoadFinished: Error. Show toast", result.error);

            // Only consulted for errors that are neither no-connection nor timeout: with 1500000
            // reported free the toast reads no_free_space, with 3000000 it reads error_no_image.
            boolean notEnoughSpace = (Storage.getAvailableSpace() < 2000000);

            int textRes;
            if (result.error instanceof NoInternetException) {
                textRes = R.string.no_connection;
            } else if (result.error instanceof FileNotFoundException || result.error instanceof SocketTimeoutException) {
                textRes = R.string.request_timeout;
            } else {
                textRes = notEnoughSpace ? R.string.no_free_space : R.string.error_no_image;
            }

            Utils.showToastRes(this, textRes, ToastType.ERROR);
        } else if (result.selectedUri != null) {
            // On success the sticker the user tapped is selected and recorded as a recent sticker.
            imageSelector.toggleImageUri(result.selectedUri);
            new RecentSticker(this).add(result.selectedUri);
        }
    }

    @Override
    public final void onLoaderReset(Loader<Result> loader) {
        // A reset loader leaves no dialog and no arguments to save.
        dismissProgressDialog();
        loaderBundle = null;
    }

    @Override
    public boolean toggleImageUri(Uri uri) {
        if ((stickersGroup == null) || (uri == null))
            return false;

        boolean res = false;
        if (stickersGroup.isLoaded()) {
            res = imageSelector.toggleImageUri(uri);
        } else {
            if (stickersGroup.isPaid(getApplicationContext()))
                handleImageSelection(uri, true);
            else
                confirmImageSelection(uri);
        }

        return res;
    }

    @Override
    public void onCaptureImage() {
        // do nothing
    }

    /**
     * isPaid true shows the dialog with true as the flag; false skips the dialog and goes straight
     * to buyStickerGroup.
     */
    public final void handleImageSelection(Uri uri, boolean isPaid) {
        if (isPaid) {
            AskDialogFrag.showAskDialog(this, true,
                    uri, positiveClickListener);
        } else {
            buyStickerGroup(uri);
        }
    }

    /**
     * Shows the dialog with false as the flag; the answer comes back through
     * positiveClickListener.
     */
    public final void confirmImageSelection(Uri uri) {
        AskDialogFrag.showAskDialog(this, false,
                uri, positiveClickListener);
    }

    @Override
    public ArrayList<Uri> getSelectedImages() {
        return imageSelector.getSelectedImages();
    }

    @Override
    public boolean isSelectedImage(Uri uri) {
        return imageSelector.isSelectedImage(uri);
    }

    @Override
    public boolean maxImageStickers() {
        return imageSelector.maxImageStickers();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stckr_stickers_screen);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.stckr_ic_back);
        toolbar.setTitle(R.string.stickers_title);
        toolbar.inflateMenu(R.menu.stckr_stickers);
        // The apply item uses a custom action view; both the click listener and the count TextView
        // (android.R.id.text1) live inside it.
        MenuItem menuItem = toolbar.getMenu().findItem(R.id.button_apply);
        if (menuItem != null) {
            View menuItemView = MenuItemCompat.getActionView(menuItem);
            menuItemView.setOnClickListener(onClickListener);
            selectedCountView = menuItemView.findViewById(android.R.id.text1);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final ProgressBar bar = toolbar.findViewById(R.id.toolbar_progress_bar);
        // Below API 21 the indeterminate drawable is tinted by hand with the progress colour.
        if (Build.VERSION.SDK_INT < 21) {
            Drawable indeterminateDrawable = DrawableCompat.wrap(bar.getIndeterminateDrawable());
            //noinspection deprecation
            DrawableCompat.setTint(indeterminateDrawable, getResources().getColor(R.color.stckr_indeterminate_progress));
            bar.setIndeterminateDrawable(indeterminateDrawable);
        }
        // The toolbar spinner mirrors the sync state now, and the observer updates it again after
        // each change notification.
        bar.setVisibility(SyncStickerService.isSyncing(getApplicationContext())
                ? View.VISIBLE
                : View.GONE);

        contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                bar.setVisibility(SyncStickerService.isSyncing(getApplicationContext())
                        ? View.VISIBLE
                        : View.GONE);
            }
        };
        // true also delivers changes to descendant Uris; the observer is unregistered in
        // onDestroy.
        getContentResolver().registerContentObserver(SyncStickerService.SYNC_STATE_CHANGED_URI, true, contentObserver);

        // Saved state takes precedence over the intent extra; with neither present the count is 0.
        int selectedCount = 0;
        if (savedInstanceState != null) {
            selectedCount = savedInstanceState.getInt("EXTRA_OCCUPIED_COUNT");
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                selectedCount = intent.getIntExtra("EXTRA_OCCUPIED_COUNT", 0);
            }
        }

        occupiedCount = selectedCount;

        // Each selection change refreshes the apply button and closes an open panel in
        // StickersFragment.
        imageSelector = new SimpleImageSelectorImpl(getApplicationContext(), selectedCount,
                Utils.getBitmapScaleNext(this), new SimpleImageSelectorImpl.Callback() {
            @Override
            public void onSelectedImagesChanged() {
                updateApplyButton();

                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (fragment instanceof StickersFragment) {
                    StickersFragment stickersFragment = (StickersFragment) fragment;
                    if (stickersFragment.panel != null) {
                        stickersFragment.panel.close();
                    }
                }
            }
        });

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the FragmentManager restores the fragment itself, so one is added only
        // when none exists.
        if (fm.findFragmentById(R.id.content_frame) == null) {
            // Pick Stickers
            StickersFragment fragment = new StickersFragment();
            fm.beginTransaction().add(R.id.content_frame, fragment, "StickerStripsFragment").commit();
        }

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("selectedImages")) {
                imageSelector.setSelectedImages(
                        savedInstanceState.getParcelableArrayList("selectedImages"));
            }

            if ((savedInstanceState != null) && savedInstanceState.containsKey("EXTRA_STICKER_LOADER_BUNDLE")) {
                loaderBundle = savedInstanceState.getBundle("EXTRA_STICKER_LOADER_BUNDLE");
                // The same id lets initLoader reconnect to a load still running across a
                // configuration change instead of starting another.
                LoaderManager.getInstance(this).initLoader(1003, loaderBundle, this);
            }

            if ((savedInstanceState != null) && savedInstanceState.containsKey("EXTRA_PROGRESS_CURRENT")) {
                // Rebuilds the dialog at its saved position; max defaults to 100 if it was not
                // saved.
                updateProgress(
                        savedInstanceState.getInt("EXTRA_PROGRESS_MAX", 100),
                        savedInstanceState.getInt("EXTRA_PROGRESS_CURRENT", 0)
                );
            }
        }

        updateApplyButton();

        // Reconnects the listener to a dialog restored by the fragment manager, so its answer
        // still reaches this instance.
        AskDialogFrag.findExisting(this, positiveClickListener);

        SyncStickerService.stopSync();

        // Only a fresh launch checks the intent for an installed group and enables the install
        // receiver; later intents come through onNewIntent, and finish disables the receiver.
        if (savedInstanceState == null) {
            Intent startIntent = getIntent();
            handleInstalledIntent(startIntent);
            setInstallReceiverEnabled(true);
        }
    }

    /**
     * Switches the StickInstallReceiver component on or off through PackageManager; DONT_KILL_APP
     * keeps the app process alive when the state changes.
     */
    private void setInstallReceiverEnabled(boolean enable) {
        ComponentName intentReceiver = new ComponentName(this, StickInstallReceiver.class);
        getPackageManager().setComponentEnabledSetting(
                intentReceiver,
                enable
                        ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleInstalledIntent(intent);
    }

    @Override
    public void finish() {
        super.finish();
        setInstallReceiverEnabled(false);
    }

    private void handleInstalledIntent(Intent intent) {
        // Ignored when the activity is dead or no intent is given.
        if (Utils.isActivityDead(this) || (intent == null)) {
            return;
        }

        String pkgName = intent.getStringExtra("installed_pkg");
        // Only packages with the group prefix count; stripping it yields the group id, e.g.
        // com.norvenia.stickers_group.cats becomes cats.
        if ((pkgName != null) && pkgName.startsWith("com.norvenia.stickers_group.")) {
            try {
                String group = pkgName.replace("com.norvenia.stickers_group.", "");
                ArrayList<String> titles = new StickerCollectionSource(this).getGroupTitles(group);
                // A group with no titles shows no dialog and logs nothing.
                if (titles.isEmpty()) {
                    return;
                }

                String message = TextUtils.join("\n", titles);

                new AlertDialog.Builder(this, R.style.Theme_Stckr_Dialog)
                        .setTitle(R.string.stickers_installed)
                        .setMessage(message)
                        .setPositiveButton(R.string.stickers_dialog_ok, null)
                        .show();

                AnalyticsHelper.logGroupInstalled(this, group);

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment instanceof StickersFragment) {
            StickersFragment stickersFragment = (StickersFragment) fragment;
            boolean selected = false;
            if (stickersFragment.panel != null && stickersFragment.panel.isOpen()) {
                stickersFragment.panel.close();
                selected = true;
            }

            if (selected) {
                return;
            }
        }

        super.onBackPressed();
    }

    /**
     * The apply item is visible only when at least one image is selected, and its badge shows the
     * count: three selections show 3, none hides the item.
     */
    public final void updateApplyButton() {
        if (toolbar != null) {
            Menu menu = toolbar.getMenu();
            if (menu != null) {
                MenuItem applyMenuItem = menu.findItem(R.id.button_apply);
                if (applyMenuItem != null) {
                    applyMenuItem.setVisible(getSelectedImages().size() > 0);
                    if (selectedCountView != null) {
                        selectedCountView.setText(Integer.toString(getSelectedImages().size()));
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (loaderBundle != null) {
            outState.putBundle("EXTRA_STICKER_LOADER_BUNDLE", loaderBundle);
        }
        if (imageSelector.getCount() > 0) {
            outState.putParcelableArrayList("selectedImages", imageSelector.getSelectedImages());
        }
        if (progressDialog != null) {
            outState.putInt("EXTRA_PROGRESS_MAX", progressDialog.getMax());
            outState.putInt("EXTRA_PROGRESS_CURRENT", progressDialog.getProgress());
        }
        outState.putInt("EXTRA_OCCUPIED_COUNT", occupiedCount);
    }

    @Override
    public void onDestroy() {
        dismissProgressDialog();

        if (contentObserver != null) {
            getContentResolver().unregisterContentObserver(contentObserver);
        }

        super.onDestroy();
    }

    /**
     * Same install path as the confirmation route, but logged as a buy click.
     */
    private void buyStickerGroup(Uri selectedUri) {
        if (stickersGroup == null) {
            Log.wtf("SticksCollection", "buyStickerGroup NULL stickersGroup");
            return;
        }
        if (stickersGroup == null) {
            Log.wtf("SticksCollection", "buyStickerGroup NULL stickersGroup");
            return;
        }
        installStickerGroup(stickersGroup, selectedUri);
        AnalyticsHelper.logGroupBuyClick(this, stickersGroup.groupName);
    }

    /**
     * If settings allow paid-up loading and the group is paid up, its Uris are downloaded through
     * the loader; otherwise the group is opened through RemoteResources, and a missing handler
     * activity becomes an error toast with the exception message.
     */
    private void installStickerGroup(StickersGroup stickersGroup, Uri selectedUri) {
        if (stickersGroup == null) {
            Log.wtf("SticksCollection", "installStickerGroup NULL stickersGroup");
            return;
        }
        if (StickSettings.canLoadPaidUp(getApplicationContext()) && stickersGroup.isPaidUp()) {
            startStickerLoader(stickersGroup.uris, selectedUri);
            AnalyticsHelper.logInstallPaidUpClick(this, stickersGroup.groupName);
        } else {
            // install paid group
            try {
                RemoteResources.openStickerGroup(this, stickersGroup);
            } catch (ActivityNotFoundException e) {
                Utils.showToastText(this, e.getMessage(), ToastType.ERROR);
            }
        }
    }

    /**
     * restartLoader drops any earlier load with id 1003 and starts a new one; the bundle is also
     * kept in loaderBundle so it can be saved.
     */
    private void startStickerLoader(ArrayList<Uri> uris, Uri selectedUri) {
        loaderBundle = new Bundle();
        loaderBundle.putParcelableArrayList("load_uris", uris);
        loaderBundle.putParcelable("selected_uri", selectedUri);
        LoaderManager.getInstance(this).restartLoader(1003, loaderBundle, this);
    }

    @Override
    public void onStart() {
        super.onStart();

        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(StickLoadProgressEvent event) {
        EventBus.getDefault().removeStickyEvent(StickLoadProgressEvent.class);

        if (Utils.isActivityDead(this)) {
            return;
        }
        updateProgress(event.max, event.progress);

    }

    @SuppressWarnings("deprecation")
    private void updateProgress(int max, int value) {
        if (this.progressDialog == null) {
            // Before Lollipop the dialog is themed through a wrapper context.
            Context context = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    ? this : new ContextThemeWrapper(this, R.style.Theme_Main_ProgressDialog);
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(max);
            // The dialog is not cancelable, so Back is handled here: the arguments are cleared, an
            // AsyncTaskLoader is cancelled, the loader is destroyed so no result is delivered, and
            // the dialog is closed.
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        Loader<Result> loader = LoaderManager.getInstance(SticksCollection.this)
                                .getLoader(1003);

                        if (loader instanceof AsyncTaskLoader<?>) {
                            loaderBundle = null;
                            ((AsyncTaskLoader<?>) loader).cancelLoad();
                        }
                        LoaderManager.getInstance(SticksCollection.this).destroyLoader(1003);
                        dismissProgressDialog();
                    }
                    return false;
                }
            });
        }

        if (value >= max) {
            dismissProgressDialog();
            return;
        }

        progressDialog.setProgress(value);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
            progressDialog.setProgress(value);
        }
    }

    /**
     * Nulling the field lets the next updateProgress build a fresh dialog.
     */
    final void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
