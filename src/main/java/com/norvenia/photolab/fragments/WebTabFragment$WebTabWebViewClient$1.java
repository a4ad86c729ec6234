/*
 * Carries out native actions that a web page requests through callback URLs: the action name picks
 * a branch, and query parameters supply its arguments. Photo selection and Facebook permission
 * requests are handed to WebTabFragment static helpers. Sharing starts a separate activity whose
 * result comes back through onActivityResult. Analytics events are logged, and openblank opens the
 * URL in an external viewer. The method returns false for a dead fragment, missing required
 * parameters or an unknown action, and true otherwise.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;

import com.norvenia.photolab.activities.WebShareActivity;
import com.norvenia.photolab.models.StubModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.WebActionUriParser;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

class WebTabFragment$WebTabWebViewClient$1 implements WebActionUriParser.ActionProcessor {
    final WebTabFragment.WebTabWebViewClient client;

    WebTabFragment$WebTabWebViewClient$1(WebTabFragment.WebTabWebViewClient webTabWebViewClient) {
        client = webTabWebViewClient;
    }

    @Override
    public final boolean process(String action, Uri callback) {
        // Every branch needs the fragment, so a dead fragment refuses all actions.
        if (Utils.isDead(client.fragment)) return false;
        switch (action) {
            case "nativePhotoSelect":
                // func names the page's JavaScript function that receives the result; without it
                // there is nowhere to reply, so the request is rejected.
                String jsCallbackFunc = callback.getQueryParameter("func");
                if (Utils.isEmpty(jsCallbackFunc)) {
                    return false;
                }

                // numPhotos defaults to 1 and takes the parsed num_photos only when
                // Utils.isInRange(n, 10) accepts it; a non-numeric value such as num_photos=abc is
                // logged and leaves 1.
                int numPhotos = 1;
                String numPhotoStr = callback.getQueryParameter("num_photos");
                if (!Utils.isEmpty(numPhotoStr)) {
                    try {
                        int n = Integer.parseInt(numPhotoStr);
                        if (Utils.isInRange(n, 10)) {
                            numPhotos = n;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        AnalyticsUtils.logException(e, client.fragment.getContext());
                    }
                }

                // asp is parsed for numPhotos photos; an empty parse result falls back to the stub
                // default aspects.
                float[][] aspects = TemplateModel.paranoiсParseAspects(callback.getQueryParameter("asp"), numPhotos);
                if (Utils.isEmptyArray(aspects)) {
                    aspects = StubModel.DEFAULT_ASP;
                }

                String useCropStr = callback.getQueryParameter("use_crop");
                // Cropping is on when use_crop is absent, and otherwise only for the exact value
                // 1, so use_crop=0 or use_crop=true turns it off.
                boolean useCrop = Utils.isEmpty(useCropStr) ? true : "1".equals(useCropStr);

                String tabStr = callback.getQueryParameter("tab");
                // tab=faces in any letter case, such as Faces, selects faces; any other value, or
                // none, leaves it false.
                boolean selectFaces = "faces".equalsIgnoreCase(tabStr);

                ErrorHandler.hideSnackbars();

                // choosePhotos also stores func as mJsCallbackFunc, which onActivityResult later
                // uses to reply.
                WebTabFragment.choosePhotos(client.fragment, jsCallbackFunc, numPhotos, aspects, selectFaces, useCrop);

                return true;

            case "nativeShare":
                String jsCallbackMethod = callback.getQueryParameter("func");
                String url = callback.getQueryParameter("url");
                String imageUrl = callback.getQueryParameter("imageUrl");
                String providersJson = callback.getQueryParameter("providers");

                // All share parameters are required, and providers must be a bracketed list with
                // at least one character inside, such as [1].
                if (Utils.isEmpty(jsCallbackMethod) || Utils.isEmpty(url)
                        || Utils.isEmpty(imageUrl) || providersJson == null || providersJson.length() < 3
                        || !providersJson.startsWith("[") || !providersJson.endsWith("]")) {
                    return false;
                }

                // Stripping brackets and spaces turns [1, 2] into 1,2 before integer parsing.
                providersJson = providersJson.substring(1, providersJson.length() - 1);
                providersJson = providersJson.replace(" ", "");
                int[] providers = Utils.parseIntArray(providersJson);

                Uri uri;
                Uri image;
                try {
                    uri = Uri.parse(url);
                    image = Uri.parse(imageUrl);
                } catch (Throwable e) {
                    e.printStackTrace();
                    return false;
                }

                Context context = client.fragment.getContext();

                // Request code 12649 makes onActivityResult report the outcome through
                // sendBooleanResult.
                client.fragment.startActivityForResult(WebShareActivity.createIntent(context, uri, image, providers), 12649);

                return true;

            case "nativeFacebookPerms":
                String jsCallbackName = callback.getQueryParameter("func");
                if (Utils.isEmpty(jsCallbackName)) {
                    return false;
                }
                // perms is optional; when it is missing, the array stays null, which skips the
                // granted-permission check after a token refresh and sends a null permission list
                // to login.
                String facebookPerms = callback.getQueryParameter("perms");
                String[] perms = null;
                if (!Utils.isEmpty(facebookPerms)) {
                    try {
                        // Spaces are removed before splitting, so "a, b" yields the two names a
                        // and b.
                        facebookPerms = facebookPerms.replace(" ", "");
                        if (Utils.contains(facebookPerms, ',')) {
                            perms = facebookPerms.split(",");
                        } else {
                            perms = new String[]{
                                    facebookPerms
                            };
                        }
                    } catch (Throwable e) {
                        AnalyticsUtils.log("uri: " + callback);
                        AnalyticsUtils.logException(e, client.fragment.getContext());
                        return false;
                    }
                }

                ErrorHandler.hideSnackbars();

                WebTabFragment.requestFacebookPermissions(client.fragment, jsCallbackName, perms);

                return true;

            case "nativeAnalyticsEvent":

                // Each parameter is URL-decoded; only event is checked for emptiness, and the six
                // values are passed on as they come.
                String event = Utils.decodeUrl(callback.getQueryParameter("event"));
                if (Utils.isEmpty(event)) return false;
                String value1 = Utils.decodeUrl(callback.getQueryParameter("value1"));
                String value2 = Utils.decodeUrl(callback.getQueryParameter("value2"));
                String value3 = Utils.decodeUrl(callback.getQueryParameter("value3"));
                String value4 = Utils.decodeUrl(callback.getQueryParameter("value4"));
                String value5 = Utils.decodeUrl(callback.getQueryParameter("value5"));
                String value6 = Utils.decodeUrl(callback.getQueryParameter("value6"));

                // tabLegacyId tags the event with the tab that raised it.
                AnalyticsEvent.logWebEvent(client.fragment.getContext(), client.fragment.tabLegacyId, event, value1, value2, value3, value4, value5, value6);

                return true;

            case "openblank":
                url = callback.getQueryParameter("url");
                url = Utils.decodeUrl(url);

                // The attempt is logged before validation, so invalid URLs are recorded too.
                AnalyticsEvent.logOpenBlank(client.fragment.getContext(), url);

                // An invalid URL still returns true: the action is recognised and consumed, but
                // nothing is opened.
                if (Utils.isEmpty(url) || !URLUtil.isValidUrl(url)) {
                    Log.e(WebTabFragment.logTag, "Invalid url: \"" + url + "\"");
                    return true;
                }

                // A failure to start a viewer, such as no app handling the URL, is only printed.
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    client.fragment.startActivity(i);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                return true;

            default:
                return false;
        }
    }
}
