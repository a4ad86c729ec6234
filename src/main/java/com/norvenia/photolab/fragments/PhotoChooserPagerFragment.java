/*
 * Gathers photos for a template from a tabbed pager of photo sources, the camera app and system
 * pickers, and hands them on as CropNRotateModel lists: multi templates pass them to a
 * PhotoMultiListFragment child, other templates to the client. The add methods record the pending
 * selection in saved state before their background work starts, so onViewCreated can replay it
 * after the fragment is recreated. Loader 84639 supplies a cursor and two flags that
 * applyRecentState uses to show or hide the recent tab and move the pager. Permission requests go
 * through ensurePermissions, whose pending flag is cleared in onRequestPermissionsResult. An
 * action mode on the client's toolbar stays open while any chooser page or the list holds a
 * selection.
 */
package com.norvenia.photolab.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.PhotoChooserPageAdapter;
import com.norvenia.photolab.controls.AlbumPicker;
import com.norvenia.photolab.controls.PhotoChooser;
import com.norvenia.photolab.controls.TabWithArrow;
import com.norvenia.photolab.controls.ToolbarActionMode;
import com.norvenia.photolab.exceptions.CameraAppNotFoundException;
import com.norvenia.photolab.exceptions.ExternalStorageAbsent;
import com.norvenia.photolab.loaders.EmailNotificationsLoader;
import com.norvenia.photolab.loaders.RecentSummaryLoader;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.services.CacheRecentCheckerService;
import com.norvenia.photolab.services.CacheService;
import com.norvenia.photolab.services.FaceFinderService;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.MediaFileScanner;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.UltrafastActionBlocker;
import com.norvenia.photolab.loaders.AlbumCursorLoader;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.models.Size;

import icepick.State;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PhotoChooserPagerFragment extends ToolbarFragment implements
        LoaderManager.LoaderCallbacks<Pair<Cursor, Pair<Boolean, Boolean>>>, MainTabsFragment.OnPageSelectedListener {
    public static final String TAG = Utils.getTag(PhotoChooserPagerFragment.class);

    /**
     * Bundle key under which onSaveInstanceState stores the adapter's current album name.
     */
    private static final String PREF_PHOTO_CHOOSER_ALBUM_NAME = "album_name";

    ViewPager viewPager;
    TabLayout tabLayout;
    TabWithArrow tabWithArrow;
    AlbumPicker albumPicker;

    PhotoChooserPageAdapter pageAdapter;
    /**
     * True when the view was built without saved state. applyRecentState moves the pager to its
     * computed tab only while this is set, then clears it, so the first loader result picks the
     * tab and later results do not override the user's choice.
     */
    boolean isInitialCreate;
    /**
     * When set, ensurePermissions returns false without asking, so neither storage-dependent work
     * nor camera capture can start.
     */
    private boolean isProComposition;
    /**
     * The page last told it was selected; dispatchPageSelected calls onPageDeselected on it when a
     * different page becomes selected.
     */
    MainTabsFragment.OnPageSelectedListener currentPageListener;

    /**
     * Not kept in the arguments or the saved state, so a fragment recreated by the system has a
     * null client until its host sets the field again; every use in this class checks it for null
     * first.
     */
    public PhotoChooserClient client;
    /**
     * Target file of the camera capture. It is saved state because the camera activity can outlive
     * this fragment instance, and onActivityResult for request 1001 must still find the file.
     */
    @State
    protected File mCameraFile;
    /**
     * Read from the arguments in onViewCreated, where it defaults to true if the key is missing.
     */
    boolean showCameraButton;

    /**
     * Enabled right after the camera activity is launched and disabled at the top of
     * onActivityResult; canCaptureImage asks it through isAllowed() before a new capture.
     */
    final UltrafastActionBlocker actionBlocker = new UltrafastActionBlocker();

    /**
     * Source tag of the tab to open first; it stays "web" unless selectInitialTab takes the
     * template's entry for the next slot, and it is handed to the adapter when the view is built.
     */
    @State
    String mTab = "web";
    @State
    @Nullable
    TemplateModel mTemplate;
    /**
     * The pending selection: filled by setPendingSelection before async work starts. If the
     * fragment is recreated while it is still set, onViewCreated replays it by source;
     * addCameraImage clears it once its images are delivered.
     */
    @State
    @Nullable
    ArrayList<Uri> mPendingSelectedUris;
    @State
    @Nullable
    String mPendingSelectedSource;
    /**
     * The iws value of a pending "web" selection, passed back to addWebImages when that selection
     * is replayed.
     */
    @State
    @Nullable
    String mPendingSelectedIws;

    /**
     * Read from Settings only when there is no saved state, so a recreated fragment keeps the same
     * set of tabs even if the setting changed meanwhile.
     */
    @State
    boolean mWebEnable;

    /**
     * Set by ensurePermissions whenever storage permission is missing; onResume then runs
     * onStoragePermissionGranted once the permission appears, for example after it was granted
     * outside the app.
     */
    @State
    boolean mNoStoragePermissions;

    /**
     * True while a permission dialog started by ensurePermissions is pending; while it is set,
     * ensurePermissions asks for nothing and returns false.
     */
    @State
    boolean mHasCurrentPermissionsRequest;

    // Restarts the face search when the media store changes
    private final ContentObserver mediaObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            // The observer can fire after the fragment is gone; the dead check keeps getContext()
            // from being used then.
            if (Utils.isDead(PhotoChooserPagerFragment.this)) return;

            Context context = getContext();
            // Face search is started only with storage permission, since it reads the device's
            // images.
            if (PermissionHelper.hasStoragePermission(context)) {
                FaceFinderService.start(context);
            }
        }
    };


    /**
     * Host callbacks. getScaleFactor supplies the value passed as upload progress to the caching
     * services, hideProgress is called once storage permission arrives, and getToolbar hosts the
     * selection action mode.
     */
    public interface PhotoChooserClient extends PhotoChooserListener {
        double getScaleFactor();

        void hideProgress();

        boolean isLoading();

        Toolbar getToolbar();
    }

    public PhotoChooserPagerFragment() {
    }

    /**
     * Clears the missing-permission flag, then notifies the external images URI with no observer
     * to skip, which reaches mediaObserver while the view exists, and starts face search directly
     * if the fragment is still alive.
     */
    private void onStoragePermissionGranted() {
        final Context context = getContext();

        mNoStoragePermissions = false;
        context.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        if (!Utils.isDead(this))
            FaceFinderService.start(context);

        if (client != null)
            client.hideProgress();
    }

    /**
     * The camera button flag is set to true here; template and uriPairs may be null. The client
     * goes into a plain field, so it is lost when the system recreates the fragment.
     */
    public static PhotoChooserPagerFragment newInstance(@Nullable TemplateModel template,
                                                        @Nullable CropNRotateModel[] uriPairs,
                                                        PhotoChooserClient client) {
        PhotoChooserPagerFragment fragment = new PhotoChooserPagerFragment();
        fragment.client = client;
        Bundle args = new Bundle();
        args.putBoolean("show_camera_btn",true);
        args.putParcelable(TemplateModel.EXTRA, template);
        args.putParcelableArray(CropNRotateModel.TAG, uriPairs);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_chooser_pager, container, false);
    }

    @Override
    public void onViewCreated(final View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);


        Bundle args = getArguments();
        // Without arguments there is no template, so no tabs or loaders are set up at all.
        if (args == null || Utils.isDead(this)) return;

        final Context context = getContext();

        showCameraButton = args.getBoolean("show_camera_btn",true);

        mTemplate = args.getParcelable(TemplateModel.EXTRA);
        // True only for a CompositionModel marked pro while a pro purchase is still needed; it
        // blocks every permission request later.
        isProComposition = mTemplate instanceof CompositionModel && mTemplate.isPro && Utils.needsProPurchase(context);

        isInitialCreate = savedInstanceState == null;

        // Reading the setting on first creation only keeps the tab set stable across recreation,
        // since the restored value is used afterwards.
        if (savedInstanceState == null)
            mWebEnable = Settings.photoChooserWebEnable(context);

        // Runs before the adapter is built so that mTab, which the adapter receives below, already
        // names the source for the template's next slot.
        selectInitialTab();

        tabLayout = rootView.findViewById(R.id.tab_layout);

        // With the web tab there is one more tab, so small screens switch the strip to scrolling
        // rather than squeezing every tab.
        if (mWebEnable && Utils.isSmallScreen(context)) {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }

        tabWithArrow = new TabWithArrow(tabLayout, false);
        viewPager = rootView.findViewById(R.id.tab_pager);

        // The adapter gets the saved state to restore its pages and mTab to choose the web tab's
        // content.
        pageAdapter = new PhotoChooserPageAdapter(context, getChildFragmentManager(), mWebEnable, savedInstanceState, mTab);

        viewPager.setAdapter(pageAdapter);
        // The two listeners link pager and tab strip both ways; setScrollPosition then moves the
        // indicator to the page the pager restored, without animation.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        tabLayout.setScrollPosition(viewPager.getCurrentItem(), 0f, true);

        tabWithArrow.updateTabs();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                dispatchPageSelected(tab.getPosition());
                updateActionMode();

                // The rest only concerns multi templates. The list's FAB is hidden on the recent
                // tab or when the template has no face detection, and shown on other tabs; this
                // runs after updateActionMode, which may have shown it.
                if (!isMultiTemplate()) return;

                int recentIndex = PhotoChooserPageAdapter.getRecentTabIndex(pageAdapter.hasFaceTab);
                PhotoMultiListFragment list = getMultiListFragment();
                if (tab.getPosition() == recentIndex || !hasFaceDetection()) {
                    if(list != null)  {
                        list.hideFab();
                    }
                } else if(list != null) {
                    list.showFab();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Leaving a tab closes its chooser so a selection made there does not stay active
                // on a hidden page.
                PhotoChooser chooser = getChooserAt(tab.getPosition());
                if (chooser != null) {
                    chooser.onChooserClosed();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // The album tab (the one with the arrow) opens the album list when tapped again.
                if (tab.getPosition() == 0) {
                    showAlbumPicker();
                }
            }
        });

        // Pages are created lazily. If the page for the current item is created after its
        // selection was dispatched, it is dispatched again so that page also receives
        // onPageSelected.
        pageAdapter.instantiateListener = new PhotoChooserPageAdapter.OnInstantiateListener() {
            @Override
            public void onInstantiate(Fragment fragment, int position) {
                if (viewPager != null && fragment == pageAdapter.getActiveFragment(viewPager.getCurrentItem())) {
                    dispatchPageSelected(viewPager.getCurrentItem());
                }
            }
        };

        // Picking an album filters the adapter to that bucket and rebuilds the tabs; choosing all
        // albums clears the filter, rebuilds the tabs and starts an external picker.
        albumPicker = new AlbumPicker(context, tabLayout, new AlbumPicker.Callback() {
            @Override
            public void onAlbumSelected(String bucket, int count) {
                pageAdapter.setAlbum(bucket);
                refreshTabs();
            }

            @Override
            public void onAllAlbumsSelected() {
                pageAdapter.setAlbum(null);
                refreshTabs();
                // The Google Photos row: its pick answers in onActivityResult (1003).
                startActivityForResult(AlbumCursorLoader.createGooglePhotosIntent(), 1003);
            }

            @Override
            public void onPickerVisibilityChanged(boolean visible) {
            }
        });
        // By default the album loader feeds the picker directly; the wrapper below replaces it
        // when the picker has to reopen.
        LoaderManager.LoaderCallbacks albumPickerCallback = albumPicker;


        if (savedInstanceState != null && savedInstanceState.getBoolean("album_showing")) {
            // The picker was open before the state was saved: reopen it once the albums are loaded
            albumPickerCallback = new LoaderManager.LoaderCallbacks() {
                @Override
                public Loader onCreateLoader(int id, Bundle args) {
                    // albumPicker is read at call time rather than captured, because onDestroy
                    // sets it to null and a late loader callback must see that.
                    LoaderManager.LoaderCallbacks pickerCallbacks = albumPicker;
                    return pickerCallbacks.onCreateLoader(id, args);
                }

                @Override
                public void onLoadFinished(Loader loader, Object data) {
                    LoaderManager.LoaderCallbacks pickerCallbacks = albumPicker;
                    if (pickerCallbacks == null) return;
                    pickerCallbacks.onLoadFinished(loader, data);
                    // Reopens the picker after every finished load; the albums are in place by
                    // then.
                    showAlbumPicker();
                }

                @Override
                public void onLoaderReset(Loader loader) {
                    LoaderManager.LoaderCallbacks pickerCallbacks = albumPicker;
                    if (pickerCallbacks != null) {
                        pickerCallbacks.onLoaderReset(loader);
                    }
                }
            };
        }

        // Replays a selection left pending when the fragment was recreated. For example, saved
        // source "camera" with one uri calls addCameraImage with that uri, which records it again
        // and delivers it; an unknown source is ignored.
        if (!Utils.isEmpty(mPendingSelectedUris) && !Utils.isEmpty(mPendingSelectedSource)) {
            if ("camera".equals(mPendingSelectedSource)) {
                addCameraImage(mPendingSelectedUris.get(0));
            } else if ("gallery".equals(mPendingSelectedSource)) {
                addGalleryImages(mPendingSelectedUris, null, 0);
            } else if ("web".equals(mPendingSelectedSource)) {
                addWebImages(mPendingSelectedUris, null, mPendingSelectedIws, 0, null);
            }
        }

        // The selection that started a wait dialog before recreation is gone, so its models are
        // not used: the caching work is cancelled when they arrive.
        WaitCacheNUploadDialogFragment.setCallback(getActivity(),
                new WaitCacheNUploadDialogFragment.Callback() {
                    @Override
                    public void onModelsReady(ArrayList<CropNRotateModel> models) {
                        CacheService.cancelAll(context);
                    }
                });

        // ensureStoragePermission(false) only checks and never shows a dialog, so face search
        // starts here only when storage is already granted while the client is still loading; it
        // also refreshes mNoStoragePermissions.
        if (client != null && client.isLoading() && ensureStoragePermission(false))
            FaceFinderService.start(context);

        // The observer runs on the main looper and is unregistered in onDestroyView.
        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);

        final FragmentManager manager = getChildFragmentManager();

        // Makes sure the multi list child exists and belongs to the current template. Its template
        // id comes from its field or else its arguments, and -1 if neither holds one. For example,
        // a restored list for template 7 while mTemplate.id is 9 is replaced by a new list built
        // from the CropNRotateModel array in this fragment's arguments.
        if (isMultiTemplate()) {
            Fragment fragment = manager.findFragmentByTag(PhotoMultiListFragment.logTag);
            if (fragment instanceof PhotoMultiListFragment) {
                PhotoMultiListFragment multiListFragment = ((PhotoMultiListFragment) fragment);
                long templateIds;
                if (multiListFragment.template != null) {
                    templateIds = multiListFragment.template.id;
                } else {
                    Bundle listArgs = multiListFragment.getArguments();
                    TemplateModel listTemplate = null;
                    if (listArgs != null) {
                        // The arguments bundle may have been restored from a parcel, so the class
                        // loader must be set before the TemplateModel can be read from it.
                        listArgs.setClassLoader(TemplateModel.class.getClassLoader());
                        listTemplate = listArgs.getParcelable(TemplateModel.EXTRA);
                    }
                    templateIds = listTemplate != null ? listTemplate.id : -1;
                }
                if (templateIds != mTemplate.id) {
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.replace(R.id.new_photo_chooser_multi_content,
                            PhotoMultiListFragment.newInstance(mTemplate, Utils.getParcelableArray(args, CropNRotateModel.TAG, CropNRotateModel[].class)), PhotoMultiListFragment.logTag)
                            .commit();
                }
            } else {
                // No list child yet, as on first creation, so one is added under its tag;
                // getMultiListFragment later finds it by that tag.
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.replace(R.id.new_photo_chooser_multi_content,
                        PhotoMultiListFragment.newInstance(mTemplate, Utils.getParcelableArray(args, CropNRotateModel.TAG, CropNRotateModel[].class)), PhotoMultiListFragment.logTag)
                        .commit();
            }
        }

        // Loader 84639 uses this fragment's callbacks and yields the recent-state cursor; loader
        // 48001 feeds the album picker, through the reopening wrapper when needed. initLoader
        // reuses a loader that already exists.
        getLoaderManager().initLoader(84639, null, this);
        getLoaderManager().initLoader(48001, null, albumPickerCallback);
    }

    /**
     * Picks the tab for the template's next image slot
     */
    public void selectInitialTab() {
        // Starts at slot 0. When there is no list yet, or the list still has a free slot, the tab
        // is taken from the template's entry for the next slot.
        int position = 0;
        final PhotoMultiListFragment fragment = getMultiListFragment();
        if (fragment == null || fragment.hasFreeSlots(false)) {
            if (mTemplate == null) {
                return;
            }

            // For a template with several entries the next slot index is the list's item count;
            // for example three entries and two images already added give position 2, the third
            // entry.
            if (!Utils.isEmpty(mTemplate.iws) && mTemplate.iws.length > 1 && fragment != null) {
                position = fragment.getAdapterCount();
            }

            mTab = mTemplate.getIWS(position);

            // A forced default tab moves the pager to the web tab, but not on first creation,
            // where applyRecentState picks the tab after the first load.
            if (shouldForceDefaultTab() && viewPager != null) {
                if (!isInitialCreate)
                    viewPager.setCurrentItem(PhotoChooserPageAdapter.getWebTabIndex());
            }

            // updateWebTab returns true when the web tab changed, and only then is the tab strip
            // rebuilt.
            if (pageAdapter != null && pageAdapter.updateWebTab(mTab)) {
                refreshTabs();
            }
        }
    }


    /**
     * Rebuilds the tab strip from the adapter. While hasPendingReload is set, the recent tab is
     * left out, so the strip has one tab fewer than the adapter, the count applyRecentState checks
     * for.
     */
    final void refreshTabs() {
        if (Utils.isDead(this)) return;

        tabLayout.removeAllTabs();

        if (pageAdapter != null) {
            boolean needRemoveRecent = pageAdapter.hasPendingReload;
            int count = pageAdapter.getCount();
            for (int i = 0; i < count; i++) {
                if (needRemoveRecent && i == PhotoChooserPageAdapter.getRecentTabIndex(pageAdapter.hasFaceTab)) {
                    continue;
                }

                // Tabs are added unselected so rebuilding does not fire selection callbacks for
                // each new tab; the matching tab is selected afterwards.
                tabLayout.addTab(tabLayout.newTab().setText(pageAdapter.getPageTitle(i)), false);
            }

            if (viewPager != null && count > 0) {
                int newCurrIndex = viewPager.getCurrentItem();
                // Selects the tab at the pager's current item only when it differs from the
                // selected tab and exists in the smaller strip.
                if (newCurrIndex != tabLayout.getSelectedTabPosition() && newCurrIndex < tabLayout.getTabCount()) {
                    TabLayout.Tab newCurrent = tabLayout.getTabAt(newCurrIndex);
                    if (newCurrent != null) {
                        newCurrent.select();
                    }
                }
            }
        }
    }

    public void captureImage() {
        if (Utils.isDead(this)) return;

        Context context = getContext();

        // Any open selection is closed before the camera starts, so it does not outlive the
        // capture.
        closeChoosers(null);

        // If the manifest declares CAMERA, both camera and storage are required; otherwise storage
        // alone. When a dialog is shown instead, onRequestPermissionsResult calls captureImage
        // again once both are granted.
        if (PermissionHelper.isInManifest(context, Manifest.permission.CAMERA)) {
            if (!ensurePermissions(true, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)) {
                Log.i(TAG, "captureImage() NO Permission");
                return;
            }
        } else {
            if (!ensureStoragePermission(true)) {
                Log.i(TAG, "captureImage() NO Permission");
                return;
            }
        }

        // Stops when the multi list has no free slot or the action blocker disallows a capture.
        if (!canCaptureImage())
            return;

        Log.i(TAG, "captureImage() OK");

        try {
            if (!Utils.isExternalStorageMounted()) {
                throw new ExternalStorageAbsent();
            }

            // Milliseconds modulo 1,000,000 give at most six digits, e.g. 1700000123456 gives
            // 123456 and the name photolab123456.jpg; the same name comes back every 1,000,000 ms.
            int timeStamp = (int) (System.currentTimeMillis() % 1000000);
            File isoDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            final File imageDir = new File(isoDir, "PhotoLab");
            // The second isDirectory check accepts a directory that appeared between the first
            // check and a failed mkdirs.
            if (!imageDir.isDirectory() && !imageDir.mkdirs() && !imageDir.isDirectory()) {
                throw new IOException("Photo file is not created.");
            }

            mCameraFile = new File(imageDir, File.separator + "photolab" + timeStamp + ".jpg");

            mCameraFile = new File(mCameraFile.getPath());

            if (mCameraFile == null) {
                throw new IOException("Photo file is not created.");
            }

            // A content Uri from Utils.getFileUri when Utils.useContentUris() is true, else a file
            // Uri; the read grant flag lets the camera app use the content Uri.
            Uri outputFileUri = Utils.useContentUris() ? Utils.getFileUri(context, mCameraFile)
                    : Uri.fromFile(mCameraFile);

            final Intent captureIntent =
                    new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

            captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

            // Request 1001 is handled in onActivityResult; the blocker is enabled only after the
            // activity started without throwing.
            startActivityForResult(captureIntent, 1001);
            actionBlocker.enabled = true;
        } catch (ActivityNotFoundException e) {
            ErrorLocalization.showError(context, TAG, new CameraAppNotFoundException());
        } catch (Throwable ex) {
            ErrorLocalization.showError(context, TAG, ex);
        }
    }

    public boolean hasFaceDetection() {
        return mTemplate != null && mTemplate.faceDetection;
    }

    public boolean isMultiTemplate() {
        return mTemplate != null && mTemplate.isMultiTemplate();
    }

    final boolean shouldForceDefaultTab() {
        return mWebEnable && !Utils.isDead(this) && Settings.isForcingDefaultTab(getContext(), mTab);
    }

    /**
     * The task ($8) caches the images that have no cached copy, waits for them and starts their
     * upload before delivering; it delivers nothing when the fragment is finishing by then.
     */
    public void addWebImages(@NonNull final List<Uri> urls, final ImageView tappedImage, final String iws, final int index, final String photoId) {
        if (Utils.isDead(this)) return;

        // The pending selection is recorded before the task starts, so a recreation during the
        // task replays these urls, and the iws below, from onViewCreated.
        setPendingSelection(urls, "web");

        mPendingSelectedIws = iws;

        new PhotoChooserPagerFragment$8(this, urls, getContext(), iws, tappedImage, index, photoId)
                .executeOnExecutor(Utils.BACKGROUND_EXECUTOR, new Void[0]);
    }

    /**
     * Starts two jobs in parallel: a loader over (uri, null) pairs whose callback passes on the
     * tapped view and index, and caching plus upload for each non-empty uri.
     */
    public void addGalleryImages(@NonNull final List<Uri> uris, final ImageView tappedImage, final int index) {
        if (Utils.isDead(this)) return;

        setPendingSelection(uris, "gallery");

        // Every uri goes into these pairs, including empty ones, while the upload list below skips
        // empty uris.
        final List<Pair<Uri, Uri>> filtered = new ArrayList<>(uris.size());
        for (Uri originalUri : uris) {
            filtered.add(Pair.create(originalUri, null));
        }

        final Context context = getContext();
        new EmailNotificationsLoader(context, filtered, new PhotoChooserPagerFragment$9(this, tappedImage, index))
                .executeOnExecutor(Utils.BACKGROUND_EXECUTOR, new Void[0]);

        ArrayList<ImageUriPair> uploadPairs = new ArrayList<>(uris.size());
        for (Uri uri : uris) {
            if (!Utils.isEmpty(uri)) {
                uploadPairs.add(new ImageUriPair(uri, null, null));
            }
        }

        // The client's scale factor, or -1 without a client, goes in as upload progress, together
        // with the multi-template flag and analytics data for the first background upload stage.
        CacheAndUpload.startAll(context, getUploadProgress(), uploadPairs, isMultiTemplate(),
                AnalyticsInfo.create(mTemplate, AnalyticsEvent.ProcessingType.getProcessingType(context, mTemplate)),
                AnalyticsEvent.ProcessingStage.UploadBg_1);
    }

    /**
     * Builds the single model at once; the background task only defers delivery to onPostExecute
     * on the main thread, while the upload of the same image pair starts right away.
     */
    private void addCameraImage(Uri uri) {
        if (Utils.isDead(this)) return;

        setPendingSelection(Collections.singletonList(uri), "camera");

        ImageUriPair imageUri = new ImageUriPair(uri, null, null);
        final CropNRotateModel cropModel = new CropNRotateModel(imageUri);

        final Context context = getContext();
        new AsyncTask<Void, Void, List<CropNRotateModel>>() {
            @Override
            protected List<CropNRotateModel> doInBackground(Void... params) {
                return Collections.singletonList(cropModel);
            }

            @Override
            protected void onPostExecute(List<CropNRotateModel> cropModels) {
                if (Utils.isDead(PhotoChooserPagerFragment.this)) {
                    return;
                }

                // Delivered once: a later recreation does not replay it.
                setPendingSelection(null, null);
                // Camera images are delivered with source "camera" and no tapped view, at index 0.
                deliverImages(cropModels, "camera", null, 0, null, null, null);
            }
        }.executeOnExecutor(Utils.BACKGROUND_EXECUTOR, new Void[0]);

        CacheAndUpload.start(context, getUploadProgress(), imageUri, isMultiTemplate(),
                AnalyticsInfo.create(mTemplate, AnalyticsEvent.ProcessingType.getProcessingType(context, mTemplate)),
                AnalyticsEvent.ProcessingStage.UploadBg_1);
    }

    /**
     * Wraps the remote url in one model and delivers it as "web" on the main thread; fileName goes
     * in the photoId position. No pending selection is recorded, so this pick is not replayed
     * after recreation.
     */
    public void loadRemoteImage(final String url, final Size reqSize, final String userName, final String fileName, final Size imgSize, final String userUrl, final ImageView tappedImage, final int index) {
        if (Utils.isDead(this)) return;

        new AsyncTask<Void, Void, List<CropNRotateModel>>() {
            @Override
            protected List<CropNRotateModel> doInBackground(Void... params) {
                ImageUriPair remotePair = new ImageUriPair(Uri.parse(url), null, null);
                return Collections.singletonList(new CropNRotateModel(remotePair));
            }

            @Override
            protected void onPostExecute(List<CropNRotateModel> cropModels) {
                if (Utils.isDead(PhotoChooserPagerFragment.this)) {
                    return;
                }

                deliverImages(cropModels, "web", tappedImage, index, fileName, userName, userUrl);
            }
        }.executeOnExecutor(Utils.BACKGROUND_EXECUTOR, new Void[0]);
    }

    protected void setPendingSelection(List<Uri> urls, String source) {
        // The list is copied, so later changes to the caller's list do not alter the saved
        // selection; null or empty urls store null, which the replay check in onViewCreated skips.
        mPendingSelectedUris = Utils.isEmpty(urls) ? null : new ArrayList<>(urls);
        mPendingSelectedSource = source;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Cleared for every result code, so ensurePermissions can ask again afterwards.
        mHasCurrentPermissionsRequest = false;

        Log.i(TAG, "onRequestPermissionsResult: code: " + requestCode + ", p: " + Arrays.toString(permissions) + ", r: " + Arrays.toString(grantResults));

        if (requestCode == PermissionHelper.CHOOSER_REQUEST_CODE && !Utils.isDead(this)) {

            List<String> list = Arrays.asList(permissions);

            // Storage is handled before camera, so that captureImage(), when it reruns, finds
            // storage already marked as granted.
            int index_write_external_storage = list.indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int index_camera = list.indexOf(Manifest.permission.CAMERA);

            // isValidIndex guards the -1 of a permission missing from this result. For example,
            // permissions [storage, camera] with results [granted, denied] run the storage handler
            // only. The empty arrays sent by ensurePermissions match neither.
            if (Utils.isValidIndex(grantResults, index_write_external_storage) && grantResults[index_write_external_storage] == PackageManager.PERMISSION_GRANTED) {
                onStoragePermissionGranted();
            }

            // Capture is retried only when camera was granted and storage is held now, whether
            // from this result or earlier.
            if (Utils.isValidIndex(grantResults, index_camera) && grantResults[index_camera] == PackageManager.PERMISSION_GRANTED
                    && PermissionHelper.hasStoragePermission(getContext())) {
                captureImage();
            }
        }
    }

    public boolean ensureStoragePermission(final boolean request) {
        return ensurePermissions(request, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * @param request if must show permission request; if false - return false
     * @param perms   permissions to request or ensure
     * @return true if permission granted
     */
    private boolean ensurePermissions(final boolean request, String... perms) {
        // Pro compositions never get permissions through here, granted or requested.
        if (isProComposition) {
            return false;
        }

        // A request still marked pending counts as answered with no grants: the empty result call
        // clears the flag and this call returns false, so the next call can ask again.
        if (mHasCurrentPermissionsRequest) {
            onRequestPermissionsResult(PermissionHelper.CHOOSER_REQUEST_CODE, new String[0], new int[0]);
            return false;
        }

        // With request false this only checks; the storage flag is refreshed whatever perms were
        // asked for.
        boolean granted = PermissionHelper.ensure(this, request, perms);
        mNoStoragePermissions = !PermissionHelper.hasStoragePermission(getContext());
        // The flag is set only when a request was made, and is cleared in
        // onRequestPermissionsResult.
        mHasCurrentPermissionsRequest = !granted && request;
        return granted;
    }

    public PhotoChooser getCurrentChooser() {
        if (viewPager == null) return null;
        return getChooserAt(viewPager.getCurrentItem());
    }

    /**
     * Null when there is no adapter or the adapter's fragment at that index is not a PhotoChooser.
     */
    private PhotoChooser getChooserAt(int index) {
        if (pageAdapter == null) {
            return null;
        }

        Fragment f = pageAdapter.getActiveFragment(index);
        return (f instanceof PhotoChooser) ? (PhotoChooser) f : null;
    }

    @Override
    public void onPageSelected() {
        if (Utils.isDead(this)) return;

    }

    @Override
    public void onPageDeselected() {

    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.w(TAG, "onActivityResult request:" + requestCode + " result:" + resultCode);
        // The blocker is reset first, so a cancelled or failed capture still allows the next one.
        actionBlocker.enabled = false;
        if (Utils.isDead(this)) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        ToolbarActivity activity = (ToolbarActivity) getActivity();

        switch (requestCode) {
            case 1001:

                // A cancelled capture returns without calling super.
                if (resultCode != Activity.RESULT_OK)
                    return;

                try {
                    // Null when no capture was set up in this fragment or its saved state.
                    if (mCameraFile == null) {
                        Log.e(TAG, "camera file is null");
                        return;
                    }

                    // A file Uri is used here even when the capture used a content Uri; the scan
                    // broadcast asks the media scanner to add the new file.
                    Uri uri = Uri.fromFile(mCameraFile);

                    addCameraImage(uri);
                    activity.sendBroadcast(
                            new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    new MediaFileScanner(activity, mCameraFile, null);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                return;
            case 1003:
            // Both picker requests share this path; only 1005 takes persistable read permission.
            case 1005: {

                if (resultCode != Activity.RESULT_OK)
                    return;

                final List<Uri> urls;
                final ClipData cd = data.getClipData();
                final int count = cd == null ? 0 : cd.getItemCount();

                // A single pick arrives as data.getData() instead of ClipData.
                if (cd == null || count <= 0) {
                    urls = new ArrayList<>(1);
                    Uri uri = data.getData();
                    if (Utils.isEmpty(uri)) {
                        Log.e(TAG, "selected uri is empty");
                        return;
                    }

                    // A failure to take persistable permission is only logged; the uri is still
                    // used.
                    if (requestCode == 1005 && Utils.canTakePersistablePermission()) {
                        try {
                            activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    urls.add(uri);
                } else {
                    // A larger pick shows the limit message and keeps the first non-empty uris up
                    // to the limit. For example, a limit of 2 with 5 items keeps items 1 and 2;
                    // empty uris are skipped and not counted.
                    int maxCount = getMaxSelectionCount();
                    if (count > maxCount) {
                        Utils.showMaxPhotosMessage(activity);
                    }

                    urls = new ArrayList<>(count);
                    // The resolver is null unless persistable permission applies, so the loop then
                    // skips taking it.
                    final ContentResolver contentResolver = requestCode == 1005 && Utils.canTakePersistablePermission()
                            ? activity.getContentResolver() : null;

                    for (int i = 0; i < count && urls.size() < maxCount; ++i) {
                        Uri uri = cd.getItemAt(i).getUri();
                        if (Utils.isEmpty(uri)) {
                            Log.e(TAG, "selected uri is empty");
                        } else {
                            if (contentResolver != null) {
                                try {
                                    contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } catch (Throwable e) {
                                    AnalyticsUtils.logException(e, activity);
                                    e.printStackTrace();
                                }
                            }

                            urls.add(uri);
                        }
                    }
                }

                // Nothing usable was picked, so the method returns without calling super.
                if (urls.size() <= 0)
                    return;

                final ImageView tappedImage = null;
                final int index = 0;

                addGalleryImages(urls, tappedImage, index);

                break;
            }
        }

        // Reached for other request codes and after a successful picker result; camera results
        // return earlier.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The flag makes onViewCreated wrap the album loader so that the picker reopens after the
        // albums load.
        if (albumPicker != null && albumPicker.isShowing()) {
            outState.putBoolean("album_showing", true);
        }

        if (pageAdapter != null && pageAdapter.albumName != null) {
            outState.putString(PREF_PHOTO_CHOOSER_ALBUM_NAME, pageAdapter.albumName);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        // The permission may have been granted while the fragment was paused, so the
        // missing-permission flag is checked again here; the recent checker starts on every resume
        // that has storage permission.
        if (PermissionHelper.hasStoragePermission(context)) {
            if (mNoStoragePermissions)
                onStoragePermissionGranted();

            CacheRecentCheckerService.start(context, getUploadProgress());
        }
    }

    @Override
    public void onLoaderReset(Loader<Pair<Cursor, Pair<Boolean, Boolean>>> loader) {

    }

    @Override
    public void onDestroy() {
        // The picker is dismissed, its cursor released and the field set to null, so loader
        // callbacks arriving later see null and do nothing.
        if (albumPicker != null) {
            albumPicker.dismiss();

            if (albumPicker.adapter != null) {
                albumPicker.adapter.swapCursor(null, true);
            }
            albumPicker = null;
        }

        FaceFinderService.stop(getContext());
        super.onDestroy();
    }

    public double getUploadProgress() {
        // -1 stands for no client.
        return client != null ? client.getScaleFactor() : -1;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The recent loader is destroyed with the view so onStart restarts it for the next view;
        // the observer registered in onViewCreated is removed here.
        getLoaderManager().destroyLoader(84639);
        getContext().getContentResolver().unregisterContentObserver(mediaObserver);
    }

    @Override
    public void onStart() {
        super.onStart();
        LoaderManager loaderManager = getLoaderManager();
        Loader loader = loaderManager.getLoader(84639);
        // Restarts the recent loader when it is missing, as after onDestroyView, or not started; a
        // failure is only printed.
        if (loader == null || !loader.isStarted()) {
            try {
                loaderManager.restartLoader(84639, null, this);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    @Override
    public Loader<Pair<Cursor, Pair<Boolean, Boolean>>> onCreateLoader(int id, Bundle args) {
        Context context = getContext();
        // The same loader type is returned for any id; onLoadFinished ignores results from other
        // ids.
        return new RecentSummaryLoader(context);
    }

    @Override
    public void onLoadFinished(Loader<Pair<Cursor, Pair<Boolean, Boolean>>> loader, Pair<Cursor, Pair<Boolean, Boolean>> data) {
        // Results without a fragment, loader, data, an open cursor or flags are ignored.
        if (Utils.isDead(this) || loader == null || data == null) return;

        Cursor cursor = data.first;
        if (cursor == null || cursor.isClosed()) return;

        final Pair<Boolean, Boolean> userAction = data.second;
        if (userAction == null) return;
        int id = loader.getId();
        if (84639 != id) return;

        try {
            // The tab change is posted to the pager's queue so it runs after this loader callback
            // returns. A null flag reads as false: first hides the recent tab, second prefers it.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    applyRecentState(Boolean.TRUE.equals(userAction.first), Boolean.TRUE.equals(userAction.second));
                }
            });

            // Fills in remote uris of the selected images from the recent list
            PhotoMultiListFragment fragment = getMultiListFragment();
            if (fragment != null) {
                fragment.markDone(cursor);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Null for templates that are not multi templates; otherwise the child found by its tag, if it
     * is a PhotoMultiListFragment.
     */
    public PhotoMultiListFragment getMultiListFragment() {
        if(!isMultiTemplate()) {
            return null;
        }

        Fragment fragment = getChildFragmentManager().findFragmentByTag(PhotoMultiListFragment.logTag);
        return fragment instanceof PhotoMultiListFragment ? (PhotoMultiListFragment) fragment : null;
    }

    /**
     * Returns true and closes the selection when a chooser page or the list has one, so back
     * clears a selection before it leaves the screen.
     */
    public boolean handleBackPress() {
        if (hasActiveChooser()) {
            closeChoosers(null);
            return true;
        }

        return false;
    }

    /**
     * When exceptClass is a PhotoChooser subclass, the pager's choosers stay open; otherwise every
     * live chooser page is closed. The list selection is cleared unless exceptClass is the list
     * itself. For example, a PhotoChooser page reporting a selection keeps the pager's choosers
     * and clears the list's selection.
     */
    private void closeChoosers(@Nullable Class<? extends Fragment> exceptClass) {
        if (exceptClass == null || !PhotoChooser.class.isAssignableFrom(exceptClass)) {
            if (pageAdapter == null)
                return;

            final SparseArray<Fragment> fragments = pageAdapter.activeFragments;
            if (fragments == null || fragments.size() == 0) return;
            for (int i = 0; i < fragments.size(); ++i) {
                Fragment fragment = fragments.get(fragments.keyAt(i));
                if (Utils.isDead(fragment)) continue;

                if (fragment instanceof PhotoChooser) {
                    PhotoChooser chooser = (PhotoChooser) fragment;
                    chooser.onChooserClosed();
                }
            }
        }

        if (exceptClass != PhotoMultiListFragment.class) {
            PhotoMultiListFragment fragment = getMultiListFragment();
            if (fragment != null) {
                fragment.clearSelection();
            }
        }

        updateActionMode();
    }

    /**
     * Active when the current page's chooser has a selection, or, for multi templates, when the
     * list has a pending selection.
     */
    private boolean hasActiveChooser() {
        PhotoChooser chooser = getCurrentChooser();

        if (chooser != null && chooser.hasSelection()) {
            return true;
        }

        if (isMultiTemplate()) {
            PhotoMultiListFragment fragment = getMultiListFragment();
            if (fragment != null && fragment.hasPendingSelection()) {
                return true;
            }
        }

        return false;
    }

    public void updateActionMode() {
        // A multi template whose list is not attached yet is skipped, so the FAB and action mode
        // are left as they are until the list exists.
        if(isMultiTemplate() && getMultiListFragment() == null) {
            return;
        }

        boolean hasActiveFragment = hasActiveChooser();

        if (hasActiveFragment) {
            startActionMode();
        } else {
            stopActionMode();
        }

        PhotoMultiListFragment fragment;
        // The list's FAB shows only while nothing is selected, so it never sits under the
        // selection action mode.
        if ((fragment = getMultiListFragment()) != null) {
            if(!hasActiveFragment) {
                fragment.showFab();
            } else {
                fragment.hideFab();
            }
        }
    }

    /**
     * Non-null while the selection action mode shows; cleared in onDestroyActionMode.
     */
    ActionMode actionMode;

    /**
     * Returns false when the fragment is dead, a mode is already running, or there is no client or
     * toolbar; otherwise builds a ToolbarActionMode on the client's toolbar.
     */
    private boolean startActionMode() {
        if (Utils.isDead(this) || actionMode != null || client == null) {
            return false;
        }

        Toolbar toolbar = client.getToolbar();
        if (toolbar == null) {
            return false;
        }

        actionMode = new ToolbarActionMode(getContext(), toolbar, actionModeCallback);

        return true;
    }

    private void stopActionMode() {
        if (actionMode != null) {
            // actionMode is cleared by the callback's onDestroyActionMode, not here.
            actionMode.finish();
        }
    }

    public void onChooserSelected(Fragment chooser) {
        closeChoosers(chooser.getClass());
        // startActionMode does nothing if a mode is already running; updateActionMode then matches
        // the mode and FAB to the real selection state.
        startActionMode();
        updateActionMode();
    }

    public void onChooserDeselected(Fragment chooser) {
        closeChoosers(chooser.getClass());
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field first means the stopActionMode reached through closeChoosers
            // finds no mode and does not finish it again.
            actionMode = null;
            closeChoosers(null);
            if (viewPager != null) {
                final PhotoChooser currentFragment = getCurrentChooser();
                if (currentFragment != null) {
                    currentFragment.onChooserClosed();
                }
            }
        }
    };

    public void updateSelectionCount(int selectionCount) {
        if (actionMode != null) {
            // The title shows the number of selected items.
            actionMode.setTitle(Integer.toString(selectionCount));
        }
    }

    public int getMaxSelectionCount() {
        // Multi templates with multi-selection support allow whatever getRemainingSlots returns;
        // all other cases allow 1 image.
        if (Utils.supportsMultiSelection() && isMultiTemplate()) {
            PhotoMultiListFragment fragment = getMultiListFragment();
            if (fragment != null) {
                return fragment.getRemainingSlots();
            }
        }

        return 1;
    }

    boolean canCaptureImage() {
        if (isMultiTemplate()) {
            PhotoMultiListFragment multiListFragment = getMultiListFragment();
            // A multi list with no free slot blocks capture; otherwise the action blocker decides.
            if (multiListFragment != null && !multiListFragment.hasFreeSlots(true)) {
                return false;
            }
        }

        return actionBlocker.isAllowed();
    }

    private boolean showAlbumPicker() {
        if (Utils.isDead(this)) {
            return false;
        }

        // Shows the picker only when both the picker and the pager exist; the result tells whether
        // it was shown.
        if (albumPicker != null && viewPager != null) {
            albumPicker.show();
            return true;
        }

        return false;
    }

    // Notifies the page at the position that it is selected and the previous one that it is not
    private void dispatchPageSelected(int position) {
        if (pageAdapter != null) {
            Fragment fragment = pageAdapter.getActiveFragment(position);
            if (fragment instanceof MainTabsFragment.OnPageSelectedListener) {
                // The previous page is told it lost selection only if it is a different page. A
                // fragment that does not implement the listener gets nothing and leaves
                // currentPageListener unchanged.
                if (currentPageListener != null && currentPageListener != fragment) {
                    currentPageListener.onPageDeselected();
                }

                MainTabsFragment.OnPageSelectedListener listener = (MainTabsFragment.OnPageSelectedListener) fragment;
                listener.onPageSelected();
                currentPageListener = listener;
            }
        }
    }

    // Multi templates hand the images to the list fragment, others to the client
    void deliverImages(List images, String iws, ImageView tappedImage, int index, String photoId,
                               String userName, String userUrl) {
        // For multi templates the list gets the images; without a list nothing is passed on, the
        // client included.
        if (isMultiTemplate()) {
            PhotoMultiListFragment fragment = getMultiListFragment();
            if (fragment != null) {
                fragment.addPhotos(images, iws, index, photoId, userName, userUrl);
            }
            return;
        }

        if (client != null) {
            // The iws argument is passed to the client as the source.
            client.onPhotosChosen(images, iws, tappedImage, index, photoId, userName, userUrl);
        }
    }

    // Shows or hides the recent tab and moves the pager to the fitting tab
    private void applyRecentState(boolean hideRecent, boolean preferRecent) {
        if (Utils.isDead(this)) {
            return;
        }

        PhotoChooserPageAdapter adapter = pageAdapter;
        int position = 1;
        // The adapter is refreshed only when the hidden state changes; updatingTabs is true just
        // for the duration of notifyDataSetChanged.
        if (adapter.hasPendingReload != hideRecent) {
            adapter.hasPendingReload = hideRecent;
            adapter.updatingTabs = true;
            adapter.notifyDataSetChanged();
            adapter.updatingTabs = false;
        }

        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getContext(), R.color.photo_chooser_tab_text_selected));

        // Matches refreshTabs, which drops the recent tab while it is hidden; for example 4 pages
        // with recent hidden expect 3 tabs, and any other count triggers a rebuild.
        int expectedTabCount = hideRecent ? pageAdapter.getCount() - 1 : pageAdapter.getCount();
        if (tabLayout.getTabCount() != expectedTabCount) {
            refreshTabs();
            tabWithArrow.updateTabs();
        }

        // Position defaults to 1. A forced default tab wins. The photo chooser template with face
        // detection keeps 1. Otherwise, a hidden recent tab moves to 0 without face detection, and
        // a shown one moves to the recent tab unless face detection is on and recent is not
        // preferred.
        if (shouldForceDefaultTab()) {
            position = PhotoChooserPageAdapter.getWebTabIndex();
        } else if (!(hasFaceDetection() && mTemplate.id == TemplateModel.PHOTO_CHOOSER_TEMPLATE_ID)) {
            if (hideRecent) {
                if (!hasFaceDetection()) {
                    position = 0;
                }
            } else if (!hasFaceDetection() || preferRecent) {
                position = PhotoChooserPageAdapter.getRecentTabIndex(pageAdapter.hasFaceTab);
            }
        }

        // On first load the pager jumps to the computed tab; later loads move it only off a recent
        // tab that has just been hidden.
        if (isInitialCreate && viewPager.getCurrentItem() != position) {
            viewPager.setCurrentItem(position, false);
        } else if (hideRecent && viewPager.getCurrentItem() == PhotoChooserPageAdapter.getRecentTabIndex(pageAdapter.hasFaceTab)) {
            viewPager.setCurrentItem(position, false);
        }

        // Selection is dispatched again after 100 ms; the dead and null checks cover a fragment
        // that is gone by then.
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!Utils.isDead(PhotoChooserPagerFragment.this) && viewPager != null) {
                    dispatchPageSelected(viewPager.getCurrentItem());
                }
            }
        }, 100L);
        // Later results no longer move the pager, except off a recent tab that gets hidden.
        isInitialCreate = false;
    }

    /**
     * Receives the chosen models; deliverImages calls onPhotosChosen for templates that are not
     * multi templates.
     */
    public interface PhotoChooserListener {
        void onPhotosChosen(List<CropNRotateModel> models, String source, ImageView imageView, int position, String transitionName, String sourceTag, String extra);

        void onPhotosChosenWithViews(List<CropNRotateModel> models, Pair<View, String>... pairs);
    }
}
