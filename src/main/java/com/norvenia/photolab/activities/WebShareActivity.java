/*
 * Shows a processed result in WebShareFragment beside a list of share targets in
 * WebShareListFragment, with an optional download menu item. Targets rejected by
 * ShareHelper.isInstagramPackage get the link as plain text. Accepted targets need the file on the
 * device, so WebShareService fetches it while a cancellable ProgressDialogFragment shows, and the
 * main-thread WebShareEvent handler then resumes the share to the stored package and class. Saving
 * to the gallery starts DownloadToGallery, whose sticky DownloadDoneEvent is matched by sessionId
 * and shown as a toast that can outlive a short pause. Icepick keeps the downloaded file and the
 * chosen target across recreation.
 */
package com.norvenia.photolab.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.portrait.WebShareActivityPortrait;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.DownloadDoneEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.events.WebShareErrorEvent;
import com.norvenia.photolab.events.WebShareEvent;
import com.norvenia.photolab.fragments.ProgressDialogFragment;
import com.norvenia.photolab.fragments.ShareToInstagramDialogFragment;
import com.norvenia.photolab.fragments.WebShareFragment;
import com.norvenia.photolab.fragments.WebShareListFragment;
import com.norvenia.photolab.services.DownloadToGallery;
import com.norvenia.photolab.services.WebShareService;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.ShareHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.toast.ToastCompat;
import com.norvenia.stickers.utils.toast.ToastType;

import icepick.State;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WebShareActivity extends ToolbarActivity {

    public static final String TAG = Utils.getShortTag(WebShareActivity.class);

    @Override
    protected final void setupToolbar() {
        setTitleRes(R.string.save_share_title);
        setNavigationIcon(R.drawable.ic_back);
    }

    @Override
    protected final int getBaseContentLayoutRes() {
        return R.layout.share_activity;
    }

    /**
     * Extra keys written by createIntent and read back in onCreate, which accepts the intent only
     * when SESSION_ID is present.
     */
    static final String SHARE_URI = "share_uri";
    static final String REMOTE_SHARE_URI = "remote_share_uri";
    static final String PROVIDERS = "providers";

    public static final String SESSION_ID = "session_id";

    /**
     * The link sent as text to ordinary targets, while remoteShareUri is the file that
     * WebShareService and DownloadToGallery fetch and that the event handlers match against.
     */
    private Uri shareUri;
    Uri remoteShareUri;

    /**
     * The cached download and the chosen target are restored by WebShareActivity$$Icepick, so a
     * share in progress can finish after recreation.
     */
    @State
    protected File mDownloadedRemoteResultFile;
    @State
    protected String mSharePackageName;
    @State
    protected String mShareClassName;

    /**
     * Built once per matching download completion, and dropped in onPause unless the completion
     * was under 3 seconds earlier.
     */
    private ToastCompat toast;
    /**
     * True between onResume and onPause, and the toast is shown at once only while it holds.
     */
    private boolean resumed = false;
    ProcessingResultEvent.Kind resultKind;
    /**
     * Read from the SESSION_ID extra and compared by exact equality with
     * DownloadDoneEvent.sessionId.
     */
    private double sessionId;

    /**
     * Picks WebShareActivityPortrait when Utils.shouldHoldPortraitOrientation says so. A fresh
     * BaseEvent.newSessionId() for each intent ties later download events to this one screen.
     * providers may be null, and onCreate then shows no download menu.
     */
    public static Intent createIntent(@NonNull Context context,
                                      @NonNull Uri shareUri, @NonNull Uri remoteShareUri,
                                      @Nullable int[] providers) {
        Intent intent = new Intent(context, Utils.shouldHoldPortraitOrientation(context) ?
                WebShareActivityPortrait.class : WebShareActivity.class);
        intent.putExtra(SESSION_ID, BaseEvent.newSessionId());
        intent.putExtra(SHARE_URI, shareUri);
        intent.putExtra(REMOTE_SHARE_URI, remoteShareUri);
        intent.putExtra(PROVIDERS, providers);
        return intent;
    }

    /**
     * Sticky, so a completion posted while this screen was not registered still arrives on
     * registration; only the matching session removes it. Stamping pauseTimeMillis lets an onPause
     * within 3 seconds keep the toast. The text follows resultKind, with VIDEO and GIF getting
     * their own strings and every other kind the default.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(DownloadDoneEvent event) {
        if (Utils.isActivityDead(this)) return;
        if (event.sessionId != sessionId) return;
        EventBus.getDefault().removeStickyEvent(event);
        pauseTimeMillis = System.currentTimeMillis();
        if (toast == null) {
            toast = Utils.showToast(this,
                    resultKind == ProcessingResultEvent.Kind.VIDEO
                            ? R.string.downloaded_title_video
                            : resultKind == ProcessingResultEvent.Kind.GIF
                            ? R.string.downloaded_title_gif
                            : R.string.downloaded_title, ToastType.MESSAGE);
            toast.setDuration();
        }
        if (resumed) {
            toast.show();
        }
    }

    /**
     * Matches by URI, not by session. The file is always stored, but the share resumes only when
     * ProgressDialogFragment.dismiss returns true and shareToTarget has recorded both a package
     * and a class.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(WebShareEvent event) {
        if (Utils.isActivityDead(this)) return;
        if (!Utils.isSameUri(event.uri, remoteShareUri)) return;

        // Any sticky copy of this event type is cleared so it is not delivered again on a later
        // registration.
        EventBus.getDefault().removeStickyEvent(WebShareEvent.class);

        mDownloadedRemoteResultFile = event.file;

        if (ProgressDialogFragment.dismiss(getSupportFragmentManager())
                && !Utils.isTextEmpty(mSharePackageName)
                && !Utils.isTextEmpty(mShareClassName)) {
            shareToTarget(mSharePackageName, mShareClassName);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(WebShareErrorEvent event) {
        if (Utils.isActivityDead(this)) return;
        if (!Utils.isSameUri(event.uri, remoteShareUri)) return;

        EventBus.getDefault().removeStickyEvent(WebShareErrorEvent.class);

        // The error is shown only when dismissing the progress dialog returns true.
        if (ProgressDialogFragment.dismiss(getSupportFragmentManager())) {
            ErrorLocalization.showError(getApplicationContext(), TAG, event.error);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle extras;
        // The assignment inside the condition reads extras only for a non-null intent, and a
        // missing SESSION_ID is handled the same as having no extras.
        if (intent == null || Utils.isBundleEmpty((extras = intent.getExtras())) ||
                !extras.containsKey(SESSION_ID)) {
            Log.e(TAG, "Empty intent extras!");
            finish();
            return;
        }

        shareUri = extras.getParcelable(SHARE_URI);
        remoteShareUri = extras.getParcelable(REMOTE_SHARE_URI);
        int[] providers = extras.getIntArray(PROVIDERS);
        // The kind comes from the extension in the remote URI's string, and it selects the toast
        // text, the list contents and the MIME type of the file share.
        resultKind = ProcessingResultEvent.Kind.getKindByFileExtension(remoteShareUri.toString());
        sessionId = extras.getDouble(SESSION_ID);

        // Both fragments are replaced on every onCreate, including after recreation, and
        // commitAllowingStateLoss commits even if the state was already saved instead of throwing.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.share_content, WebShareFragment.newInstance(remoteShareUri), WebShareFragment.logTag)
                .replace(R.id.share_list, WebShareListFragment.newInstance(providers, resultKind), WebShareListFragment.TAG)
                .commitAllowingStateLoss();

        // The download item appears only when providers holds a zero entry: {0, 3} shows it, while
        // {3} or null does not.
        if (providers != null && Utils.containsZero(providers)) {
            inflateToolbarMenu(R.menu.share);
            setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (Utils.isActivityDead(WebShareActivity.this)) return false;
                    if (item != null && item.getItemId() == R.id.download) {
                        saveToDevice();
                        return true;
                    }
                    return false;
                }
            });
        }

        // cancelListener belongs to each activity instance, so a progress dialog brought back by
        // the fragment manager is given this instance's listener, which keeps cancelling able to
        // stop WebShareService.
        if (savedInstanceState != null) {
            Fragment restoredDialog = getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
            if (restoredDialog instanceof ProgressDialogFragment) {
                ((ProgressDialogFragment) restoredDialog).cancelListener = cancelListener;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Utils.isActivityDead(this)) return;

        // Shows a toast kept through onPause. Resetting pauseTimeMillis to 0 makes the next
        // onPause discard it, since the current time minus 0 is far above 3000.
        resumed = true;
        if (toast != null) {
            toast.show();
            pauseTimeMillis = 0;
        }
    }

    /**
     * Time the last matching download finished, or 0 once the toast has been shown on resume.
     */
    private long pauseTimeMillis;

    @Override
    public void onPause() {
        resumed = false;
        if (toast != null) {
            toast.dismiss();
            // Keep the toast only if the download finished within the last 3 seconds
            if (System.currentTimeMillis() - pauseTimeMillis > 3000) {
                toast = null;
            }
        }
        super.onPause();
    }

    /**
     * Without write permission this returns silently. onRequestPermissionsResult calls it again
     * after the PermissionHelper request is granted. The download carries sessionId so that its
     * DownloadDoneEvent matches this screen.
     */
    public final void saveToDevice() {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (!PermissionHelper.hasPermissions(this, new String[] {permission})) return;

        DownloadToGallery.start(this, sessionId, remoteShareUri, null, true);

        // The activity finishes right after starting the download and does not wait for
        // DownloadDoneEvent.
        setResult(RESULT_OK);
        ActivityCompat.finishAfterTransition(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Re-runs the download only for the PermissionHelper request when the write permission is
        // granted. Every other result goes to the superclass.
        if (!Utils.isActivityDead(this)
                && requestCode == PermissionHelper.REQUEST_CODE
                && permissions.length > 0
                && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveToDevice();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Cancelling the progress dialog asks WebShareService to stop its work for remoteShareUri.
     */
    private final ProgressDialogFragment.OnCancelListener cancelListener = new ProgressDialogFragment.OnCancelListener() {
        @Override
        public final void onCancelled() {
            WebShareService.cancel(WebShareActivity.this, remoteShareUri);
        }
    };


    /**
     * Ordinary packages get the link as text, sent to className when given and otherwise to any
     * matching activity in the package. Accepted packages need the file: the target is stored
     * first so handle(WebShareEvent) can resume, and then either a download starts or the cached
     * file is checked in the background.
     */
    @SuppressLint("StaticFieldLeak")
    public final void shareToTarget(final String packageName, final String className) {
        if (Utils.isActivityDead(this)) return;
        if (!ShareHelper.isInstagramPackage(packageName)) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            if (Utils.isTextEmpty(className)) {
                shareIntent.setPackage(packageName);
            } else {
                shareIntent.setClassName(packageName, className);
            }
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareUri.toString());
            startActivity(shareIntent);
            return;
        }

        mSharePackageName = packageName;
        mShareClassName = className;
        if (mDownloadedRemoteResultFile == null) {
            startWebShare();
            return;
        }

        // The existence check runs on Utils.SERIAL_EXECUTOR away from the main thread, and
        // onPostExecute runs on the main thread, where it checks again that the activity is alive.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return mDownloadedRemoteResultFile != null && mDownloadedRemoteResultFile.exists();
            }

            @Override
            protected void onPostExecute(Boolean fileExists) {
                if (Utils.isActivityDead(WebShareActivity.this)) return;
                // A missing file is dropped and downloaded again. handle(WebShareEvent) finishes
                // the share.
                if (fileExists == null || !fileExists) {
                    mDownloadedRemoteResultFile = null;
                    startWebShare();
                    return;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setClassName(packageName, className);
                shareIntent.setType(resultKind == ProcessingResultEvent.Kind.VIDEO ? "video/*" : "image/*");

                Context appContext = getApplicationContext();
                Uri fileUri = Utils.getFileUri(appContext, mDownloadedRemoteResultFile);
                // Utils.grantUriPermissions is applied to the intent for fileUri before the URI is
                // attached as EXTRA_STREAM.
                Utils.grantUriPermissions(appContext, shareIntent, fileUri);
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

                Resources resources = getResources();
                String text = resources.getString(R.string.share_server_caption);
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                shareIntent.putExtra(Intent.EXTRA_TITLE, text);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.email_subject));
                // If ShareToInstagramDialogFragment.show returns a fragment, the activity finishes
                // only when its onShared callback runs. If it returns null, the intent starts
                // directly and the activity finishes at once.
                ShareToInstagramDialogFragment instagramFragment = ShareToInstagramDialogFragment.show(WebShareActivity.this, shareIntent, "web_tab");
                if (instagramFragment != null) {
                    instagramFragment.callback = new ShareToInstagramDialogFragment.Callback() {
                        @Override
                        public void onShared() {
                            setResult(RESULT_OK);
                            ActivityCompat.finishAfterTransition(WebShareActivity.this);
                        }
                    };
                } else {
                    startActivity(shareIntent);
                    setResult(RESULT_OK);
                    ActivityCompat.finishAfterTransition(WebShareActivity.this);
                }
            }
        }.executeOnExecutor(Utils.SERIAL_EXECUTOR);
    }

    /**
     * The result comes back through handle(WebShareEvent) or handle(WebShareErrorEvent), and both
     * match on remoteShareUri.
     */
    private void startWebShare() {
        WebShareService.launch(this, remoteShareUri);
        attachCancelListener();
    }

    private void attachCancelListener() {
        // show may return null, and then no cancel listener is attached.
        ProgressDialogFragment dialog = ProgressDialogFragment.show(this, getSupportFragmentManager());
        if (dialog != null) {
            dialog.cancelListener = cancelListener;
        }
    }
}
