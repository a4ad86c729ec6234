package com.norvenia.stickers.loaders;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.norvenia.stickers.data.StickerCollectionSource;
import com.norvenia.stickers.events.StickLoadProgressEvent;
import com.norvenia.stickers.utils.ETagHelper;
import com.norvenia.stickers.utils.UriHelper;
import com.norvenia.stickers.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Downloads each sticker uri into its local file, posting StickLoadProgressEvent with the total
 * and the index before and after each uri.
 */
public class RemoteStickerCollectionLoader extends AsyncTaskLoader<RemoteStickerCollectionLoader.Result> {
    private Uri selectedUri;
    private RemoteStickerCollectionLoader.Result result;
    private ArrayList<Uri> uris;
    private boolean canceled;
    final String logTag = "StickerGroupLoader";

    public RemoteStickerCollectionLoader(Context context, Bundle args) {
        super(context);
        this.canceled = false;
        if (args != null) {
            this.uris = args.getParcelableArrayList("load_uris");
            this.selectedUri = (Uri) args.getParcelable("selected_uri");
        }
    }

    private RemoteStickerCollectionLoader.Result fetchCollection() {
        RemoteStickerCollectionLoader.Result result = new RemoteStickerCollectionLoader.Result(this.uris, this.selectedUri);
        // Network is checked once here and again before each download, so losing the connection
        // mid-list ends the loop with NoInternetException.
        if (!Utils.isNetworkConnected(this.getContext())) {
            result.error = new PrepareImageLoader.NoInternetException();
            return result;
        }
        try {
            for (int i = 0; i < this.uris.size(); i++) {
                // canceled or k ends the loop before the next uri with InterruptedException; files
                // already written are kept.
                if (this.canceled || this.isReset()) {
                    result.error = new InterruptedException();
                    return result;
                }
                EventBus.getDefault().postSticky(new StickLoadProgressEvent(this.uris.size(), i));
                Uri uri = this.uris.get(i);
                File file = UriHelper.getStickerFile(this.getContext(), uri);
                // Uris that are not sticker uris are skipped without download but still counted in
                // the progress events.
                if (UriHelper.isStickerUri(uri)) {
                    if (!Utils.isNetworkConnected(this.getContext())) {
                        result.error = new PrepareImageLoader.NoInternetException();
                        return result;
                    }
                    Uri remoteUri = UriHelper.getRemoteUri(uri);
                    new StringBuilder("Next uri ").append(i + 1).append(" (").append(this.uris.size()).append(") :").append(remoteUri);
                    // Files of 1000 bytes or less are fetched again. PrepareImageLoader uses under
                    // 1000, so a 1000-byte file is re-downloaded here but kept there.
                    if (!file.exists() || file.length() <= 1000) {
                        Utils.copyStreamToFile(new BufferedInputStream(new URL(remoteUri.toString()).openConnection().getInputStream(), 8192), file);
                    } else {
                        String computeFileMd5 = ETagHelper.computeFileMd5(file);
                        if (computeFileMd5 != null) {
                            String fetchETag = ETagHelper.fetchETag(remoteUri.toString());
                            if (fetchETag != null && fetchETag.equalsIgnoreCase(computeFileMd5)) {
                                Log.i("StickerGroupLoader", "ETag equals md5 of local file, skipping: " + remoteUri);
                            }
                        }
                        // The existing local copy is kept; go on with the next uri
                        continue;
                    }
                }
                if (this.canceled || this.isReset()) {
                    result.error = new InterruptedException();
                    return result;
                }
                EventBus.getDefault().postSticky(new StickLoadProgressEvent(this.uris.size(), i + 1));
            }
        } catch (Throwable th) {
            Log.e("StickerGroupLoader", "Error: ", th);
            result.error = th;
        } finally {
            // Runs on every path that enters the try, including errors and cancellation; the early
            // no-network return skips it.
            new StickerCollectionSource(this.getContext()).updateLoadedState(true);
        }
        return result;
    }

    @Override
    public final void onCanceled(RemoteStickerCollectionLoader.Result data) {
        super.onCanceled(data);
        // Makes a running fetchCollection stop at its next cancel check.
        this.canceled = true;
    }

    @Override
    public final void onReset() {
        super.onReset();
        cancelLoad();
        if (this.result != null) {
            this.result = null;
        }
    }

    @Override
    public final void onStartLoading() {
        super.onStartLoading();
        RemoteStickerCollectionLoader.Result result = this.result;
        if (result != null) {
            setResult(result);
        }
        if (takeContentChanged() || this.result == null) {
            forceLoad();
        }
        // Cleared here so a cancel from an earlier load does not stop the next one.
        this.canceled = false;
    }

    @Override
    public final void onStopLoading() {
        cancelLoad();
    }

    @Override
    public final RemoteStickerCollectionLoader.Result loadInBackground() {
        return fetchCollection();
    }

    @Override
    public final void deliverResult(RemoteStickerCollectionLoader.Result result) {

        setResult(result);
    }

    private void setResult(RemoteStickerCollectionLoader.Result result) {
        this.result = result;
        if (this.isStarted()) {
            super.deliverResult(result);
        }
    }

    /**
     * Outcome of a collection load; error stays null when every uri was processed.
     */
    public static class Result {
        public final Uri selectedUri;
        public final ArrayList<Uri> uris;
        public Throwable error = null;

        Result(ArrayList<Uri> arrayList, Uri uri) {
            this.uris = arrayList;
            this.selectedUri = uri;
        }
    }
}
