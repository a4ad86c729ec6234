/*
 * Returns a URL served through one shared caching proxy, so repeated plays of a video can come
 * from the local cache.
 */
package com.norvenia.photolab.utils;

import android.content.Context;

import com.danikula.videocache.HttpProxyCacheServer;

public class VideoProxy {
    private final static String TAG = Utils.getTag(VideoProxy.class);

    private static HttpProxyCacheServer proxy;

    private VideoProxy() {
    }

    public static String getProxyUrl(Context context, String url) {
        HttpProxyCacheServer proxy = VideoProxy.proxy;
        // Built on first use with that caller's context, capped at 20 * 1024 * 1024 = 20,971,520
        // bytes and at most 10 files.
        if (proxy == null) {
            VideoProxy.proxy = proxy = new HttpProxyCacheServer.Builder(context)
                    .maxCacheSize(20 * 1024 * 1024)
                    .maxCacheFilesCount(10).build();
        }
        return proxy.getProxyUrl(url);
    }

}
