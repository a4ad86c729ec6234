/*
 * Sends one share request on a worker thread. It POSTs the JSON params string to the share-link
 * API and parses the reply into ServerResponse. On success it posts a sticky HackathonShareEvent
 * with the url and uuid; on any failure it posts a sticky HackathonShareErrorEvent instead. Both
 * events carry the params, so a listener can tell which request they answer. The service's
 * lastParams, written by onStartCommand, decides whether this thread schedules stopping the
 * service on the main thread once it finishes.
 */
package com.norvenia.photolab.services;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.norvenia.photolab.events.HackathonShareErrorEvent;
import com.norvenia.photolab.events.HackathonShareEvent;
import com.norvenia.photolab.exceptions.ErrorServerResponse;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import java.io.Reader;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

class HackathonShareService$1 implements Runnable {
    final HackathonShareService service;
    /**
     * Request body, and also the request's identity: it is compared with service.lastParams to see
     * whether this is still the newest request.
     */
    final String params;

    HackathonShareService$1(HackathonShareService service, String params) {
        this.service = service;
        this.params = params;
    }

    @Override
    public void run() {
        Reader reader = null;
        ResponseBody body = null;
        Response response = null;

        try {
            Request request = (new Request.Builder()).
                    header("Content-Type", "application/json").url(Utils.getApiUrl(this.service, "http://getapplink.example/generate")).method
                    ("POST", RequestBody.create(MediaType.get("application/json; charset=utf-8"), this.params)).build();
            // execute() blocks this worker thread. A non-2xx status becomes an HttpException, so
            // the catch below handles it like any other failure.
            response = OkHttpUtils.getApiClient().newCall(request).execute();
            if (!response.isSuccessful()) {
                throw new HttpException(response.code(), response.message());
            }

            body = response.body();
            if (body == null) {
                throw new HttpException(response.code(), "Empty body");
            }

            reader = body.charStream();
            HackathonShareService.ServerResponse serverResponse =
                    (new Gson()).fromJson(reader, HackathonShareService.ServerResponse.class);
            // A null parse result or an empty url or uuid counts as a bad reply and goes through
            // the same error path.
            if (serverResponse != null && !Utils.isEmpty(serverResponse.url) && !Utils.isEmpty(serverResponse.uuid)) {
                EventBus.getDefault().postSticky(new HackathonShareEvent(serverResponse.url, serverResponse.uuid, this.params));
            } else {
                throw new ErrorServerResponse("Invalid response format");
            }
        } catch (Throwable t) {
            t.printStackTrace();
            AnalyticsUtils.logException(t, this.service);
            // The event is sticky, so a subscriber that registers after the request ends still
            // receives the last result or error.
            EventBus.getDefault().postSticky(new HackathonShareErrorEvent(t, this.params));
        } finally {
            // Resources are closed in reverse order of opening, on success and on failure alike.
            Utils.closeSilently(reader);
            Utils.closeSilently(body);
            Utils.closeSilently(response);
            // Only the thread whose params are still the newest schedules the stop. If a newer
            // request has replaced lastParams, that newer thread keeps the service alive. The
            // posted Runnable checks again on the main thread, because lastParams may change
            // before it runs.
            if (Utils.isEquals(this.service.lastParams, this.params)) {
                (new Handler(Looper.getMainLooper())).post(new HackathonShareService$1$1(this));
            }

        }

    }
}
