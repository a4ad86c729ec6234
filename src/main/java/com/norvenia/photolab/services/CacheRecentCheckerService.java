/*
 * Prunes rows of the recent-images table whose backing file no longer exists or whose uri column
 * is not a valid URL. start packs a session_id extra, and onStartCommand requires that key before
 * running a WorkerThread on Utils.EXECUTOR, replacing any running one. The worker lists the
 * internal and external cache source directories once, checks each row against those listings or
 * the file system, and deletes all stale rows in one batch before stopping the service. The worker
 * field is shared by onStartCommand, onDestroy and the task itself.
 */
package com.norvenia.photolab.services;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.webkit.URLUtil;

import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CacheRecentCheckerService extends BaseService {

    public static final String TAG = Utils.getTag(CacheRecentCheckerService.class);

    /**
     * Current background task; replaced on each valid start and cancelled in onDestroy if still
     * unfinished.
     */
    private WorkerThread worker;

    /**
     * onStartCommand only checks that session_id is present; its value is never read.
     */
    public static void start(final Context context, double sessionId) {
        final Intent intent = new Intent(context, CacheRecentCheckerService.class);
        intent.putExtra("session_id", sessionId);

        Utils.startService(context, intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (intent != null) {
            Bundle args = intent.getExtras();
            if (args != null
                    && args.containsKey("session_id")) {
                // A task still PENDING will run the scan anyway, so the request is absorbed; a
                // RUNNING one is cancelled and replaced so the scan restarts with current data; a
                // FINISHED one falls through to a fresh task.
                if (worker != null) {
                    try {
                        switch (worker.getStatus()) {
                            case PENDING:
                                return START_STICKY;
                            case RUNNING:
                                worker.cancel(true);
                                break;
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                worker = new WorkerThread(this);
                worker.executeOnExecutor(Utils.EXECUTOR);

                return START_STICKY;
            }
        }

        // Without a session_id there is nothing to run; the service stops here only when no task
        // is pending or running, otherwise that task stops it when it completes.
        Log.e(TAG, "Invalid input data: " + intent);
        if (worker == null || worker.getStatus() == AsyncTask.Status.FINISHED) {
            stopSelf();
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (worker != null && worker.getStatus() != AsyncTask.Status.FINISHED) {
            try {
                worker.cancel(true);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Static nested class with an explicit service reference, used for the database context, the
     * cache directories and stopSelf.
     */
    static class WorkerThread extends AsyncTask<Void, Void, Void> {

        final CacheRecentCheckerService service;

        WorkerThread(CacheRecentCheckerService service) {
            this.service = service;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isCancelled()) return null;

            Cursor cursor = null;
            try {
                final RecentImageSource recentSource = RecentImageSource.getInstance(service);
                final String[] projection = {
                        "file",
                        "uri",
                };

                cursor = recentSource.dbImpl.getReadableDatabase().query("recent",
                        projection,
                        null, null, null, null, null);

                if (cursor.isClosed()) return null;

                // An empty table ends the scan with no deletes; the count also sizes the deleted
                // list.
                final int count = cursor.getCount();
                if (count <= 0) {
                    return null;
                }
                if (!cursor.moveToFirst()) {
                    return null;
                }

                String recentCacheDir = service.getCacheDir().getAbsolutePath() + File.separator + CacheAndUpload.SOURCE_DIR;
                File dir = new File(recentCacheDir);
                String filesUri = Uri.fromFile(dir).toString();
                // Names are sorted so binarySearch can be used below; an empty listing becomes
                // null so rows under that prefix skip the listing lookup and get a direct File
                // check instead.
                String[] filesList = dir.list();
                if (filesList != null) {
                    if (filesList.length <= 0) {
                        filesList = null;
                    } else {
                        Arrays.sort(filesList);
                    }
                }

                String filesExternalUri = null;
                String[] extFilesList = null;
                // getExternalCacheDir can return null, for example when external storage is
                // unavailable; filesExternalUri and extFilesList then stay null and only the
                // internal listing or direct checks are used.
                dir = service.getExternalCacheDir();
                if (dir != null) {
                    recentCacheDir = dir.getAbsolutePath() + File.separator + CacheAndUpload.SOURCE_DIR;
                    dir = new File(recentCacheDir);
                    filesExternalUri = Uri.fromFile(dir).toString();
                    extFilesList = dir.list();
                    if (extFilesList != null) {
                        if (extFilesList.length <= 0) {
                            extFilesList = null;
                        } else {
                            Arrays.sort(extFilesList);
                        }
                    }
                }

                List<String> deleted = new ArrayList<>(count);
                // continue inside this do-while jumps to the moveToNext condition, so skipped rows
                // still advance the cursor.
                do {
                    String file = cursor.getString(0);

                    // Rows with an empty file path stay in the table: they are neither checked nor
                    // added to deleted.
                    if (Utils.isEmpty(file)) {
                        Log.e(TAG, "Hot fix #1827 (filePath = NULL)");
                        continue;
                    }
                    String uri = cursor.getString(1);

                    // A non-empty uri that fails URLUtil.isValidUrl marks the row stale whether or
                    // not its file exists.
                    if (!Utils.isEmpty(uri)
                            && !URLUtil.isValidUrl(uri)) {
                        deleted.add(file);
                        continue;
                    }

                    // The external prefix is tested first. Example: file = filesExternalUri +
                    // "/a.jpg" gives name "a.jpg"; if it is in extFilesList the row is kept,
                    // otherwise it falls out of the chain and is deleted with no File check.
                    if (extFilesList != null && file.startsWith(filesExternalUri)) {
                        String name = file.substring(file.lastIndexOf(File.separator) + 1);
                        if (Arrays.binarySearch(extFilesList, name) >= 0) {
                            continue;
                        }
                    } else if (filesList != null && file.startsWith(filesUri)) {
                        String name = file.substring(file.lastIndexOf(File.separator) + 1);
                        if (Arrays.binarySearch(filesList, name) >= 0) {
                            continue;
                        }
                    } else {
                        // Paths outside both cache listings are checked on disk through the uri's
                        // path component.
                        if (new File(Uri.parse(file).getPath()).isFile()) {
                            continue;
                        }
                    }

                    deleted.add(file);
                } while (cursor.moveToNext());

                // Deletion is skipped if cancellation arrived during the scan, since the replacing
                // task redoes it.
                if (deleted.size() > 0 && !isCancelled()) {
                    recentSource.deleteRecents(deleted);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            } finally {
                Utils.closeSilently(cursor);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // A cancelled task leaves stopping the service to the task that replaced it or to
            // onDestroy.
            if (!isCancelled()) {
                service.stopSelf();
            }
        }
    }
}
