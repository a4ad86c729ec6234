/*
 * Graph API callback that finishes a Facebook login after the backend has accepted the token. It
 * reads email, id, name, gender and birthday from the response and maps the gender to
 * Profile.Gender. It saves gender and birthday through AnalyticsDeviceBasicInfo.saveProfile, logs
 * the login result, and preloads web banners only when saveProfile returns true. Token storage and
 * onLoginSuccess run in a finally block, so the login completes even if any profile step throws.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.services.WebBannerPreloaderService;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceBasicInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import org.json.JSONObject;

class CompositionLoginFragment$8$1 implements GraphRequest.GraphJSONObjectCallback {
    final CompositionAPI.AuthResult authResult;
    final CompositionLoginFragment$8 authCallback;

    CompositionLoginFragment$8$1(CompositionLoginFragment$8 compositionLoginFragment$8, CompositionAPI.AuthResult authResult) {
        this.authCallback = compositionLoginFragment$8;
        this.authResult = authResult;
    }

    @Override
    public final void onCompleted(JSONObject jSONObject, GraphResponse graphResponse) {
        if (!Utils.isFragmentDead(this.authCallback.fragment)) {
            Context context = this.authCallback.fragment.getContext();
            // Declared outside the try so that the finally block can pass whatever gender was
            // derived, or null if a step failed before it was set.
            Profile.Gender gender = null;
            try {
                String email = null;
                String id = null;
                String name = null;
                String genderName = null;
                String birthday = null;
                // Field reading is guarded on its own. If it fails, every value stays null and
                // both the callback's JSON object and the response are logged. The gender mapping
                // then yields null and the rest still runs.
                try {
                    JSONObject json = graphResponse.getJSONObject();
                    email = json.optString("email");
                    id = json.optString("id");
                    name = json.optString("name");
                    genderName = json.optString("gender");
                    birthday = json.optString("birthday");
                } catch (Throwable th) {
                    th.printStackTrace();
                    AnalyticsUtils.log("FB Login onCompleted: JSONObject = " + jSONObject);
                    AnalyticsUtils.log("FB Login onCompleted: GraphResponse = " + graphResponse);
                    AnalyticsUtils.logException(th, context);
                }

                // Only the exact lowercase strings "male" and "female" map to a gender; anything
                // else, including a missing field, gives null. For example, "female" yields
                // Profile.Gender.Female, while "Female" yields null.
                if ("male".equals(genderName)) {
                    gender = Profile.Gender.Male;
                } else if ("female".equals(genderName)) {
                    gender = Profile.Gender.Female;
                } else {
                    gender = null;
                }
                // The return value decides whether banners are preloaded. Here it is computed
                // before the event is logged, but it is used only afterwards.
                boolean saveProfile = AnalyticsDeviceBasicInfo.saveProfile(context, gender, birthday);
                AnalyticsEvent.logLoginResult(context, this.authCallback.fragment.from, this.authCallback.provider, email, id, name, Profile.Gender.toString(gender), birthday);
                if (saveProfile) {
                    WebBannerPreloaderService.preloadAll(context);
                }
            } finally {
                UserToken.setToken(context, this.authCallback.provider, this.authResult, gender);
                this.authCallback.fragment.onLoginSuccess(this.authCallback.provider);
            }
        }
    }
}
