/*
 * Turns app activity (screens, ads, billing, pushes, config requests, deeplinks, image processing,
 * feeds, comments and stickers) into named analytics events. Each public method collects its
 * arguments into an EventParams builder, sometimes adjusting values first (removing the ad unit
 * prefix, replacing spaces in ids, shortening long text, dropping a result file suffix), and
 * passes the bundle to AnalyticsWrapper.get(context).trackEvent. Session tracking depends on call
 * order: trackAppEnterBackground stores the time the app left, and the next trackAppBecomeActive
 * compares it with the clock to decide whether to advance the stored session index and post a
 * NewSessionEvent on the default EventBus. The first deeplink source seen during the first session
 * is stored once and read back through getPushSrc and getSource. The later methods, under other
 * names, mostly hand over to the track methods, and nested enums supply the string values put into
 * events; several of these enums are parcelled by ordinal.
 */
package com.norvenia.photolab.utils.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.photolab.activities.CompositionLoginActivity;
import com.norvenia.photolab.adapters.TagChipAdapter;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.events.NewSessionEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.ProcessingAnalyticsInfo;
import com.norvenia.photolab.models.SocialProvider;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.utils.NotificationUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.IStickerAnalyticsTracker;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import android.os.Parcel;
import android.os.Parcelable;
import com.norvenia.photolab.models.config.Postprocessing.Kind;

/**
 * Static helpers that turn app actions into named analytics events. Each track method builds an
 * EventParams bundle and hands it to AnalyticsWrapper. Event names and keys are sent exactly as
 * written, so renaming one changes what is reported. The session counter and the first recorded
 * source are kept in the "VMNorveniaAnalyticProv" preferences file.
 */
public class AnalyticsEvent {
    /**
     * Log tag; in this class it is used only by trackTokenInfo when a null token arrives.
     */
    public static final String TAG = Utils.getTag(AnalyticsEvent.class);

    /**
     * Session index a device starts with. It is the default read from preferences, the value
     * handleDeeplinkSrc treats as the first session, and the upper bound for USER_TYPE_NEW in
     * getUserType. It is boxed so handleDeeplinkSrc can compare it with equals against the unboxed
     * stored value.
     */
    public static final Integer DEFAULT_SESSION_IDX = 1;

    /**
     * Returns null instead of the stored index when AnalyticsWrapper reports session indexes
     * disabled, so callers can leave the value out. Otherwise it gives the same value as
     * getSessionIdx and, like it, never advances the index.
     */
    static Integer getSessionIdxOrNull(Context context) {
        return AnalyticsWrapper.isSessionIdxDisabled() ? null : getSessionIdx(context);
    }

    /**
     * Reads the current session index without changing it. The value stays 1 until
     * updateSessionIdx has rolled over at least once.
     */
    public static int getSessionIdx(Context context) {
        return context.getSharedPreferences("VMNorveniaAnalyticProv", Context.MODE_PRIVATE)
            .getInt("prefs_session_idx", DEFAULT_SESSION_IDX);
    }

    /**
     * Advances the session index when more than 30 minutes have passed since the time
     * trackAppEnterBackground last stored, and returns the index now in effect. Example: stored
     * index 3 and last active 45 minutes ago gives a gap of 2,700,000 ms, which exceeds 1,800,000
     * ms, so 4 is written, posted and returned. This method never writes the time itself, so
     * repeated calls during one foreground period keep the same index.
     */
    private static int updateSessionIdx(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("VMNorveniaAnalyticProv", Context.MODE_PRIVATE);
        int sessionIdx = preferences.getInt("prefs_session_idx", DEFAULT_SESSION_IDX);
        // -1 means no background time has been stored yet, as on first launch. In that case no
        // rollover happens and the index stays at its stored value, 1 on a fresh install.
        long lastActiveTime = preferences.getLong("prefs_session_time", -1);
        boolean newSession = false;
        if (lastActiveTime != -1) {
            long inactiveTime = System.currentTimeMillis() - lastActiveTime;
            // The gap must be strictly greater than 30 minutes, so exactly 1,800,000 ms keeps the
            // session. A device clock set backwards gives a negative gap, which also keeps the
            // session.
            newSession = inactiveTime > 30 * 60 * 1000; // 30min
        }

        if (newSession) {
            // The incremented value is written before the event is posted. apply updates the
            // in-memory preferences at once, so a subscriber calling getSessionIdx already sees
            // the new index.
            preferences.edit()
                    .putInt("prefs_session_idx", ++sessionIdx)
                    .apply();

            // Posted only when a rollover happens, never for the first session, so code listening
            // for NewSessionEvent on the default EventBus is not notified on first launch.
            EventBus.getDefault().post(new NewSessionEvent(sessionIdx));
        }
        // Without a rollover, the index read from preferences is returned unchanged.
        return sessionIdx;
    }

    /**
     * Stores the current time as the moment the app went to the background. On the next
     * foreground, updateSessionIdx measures inactivity from this value, so without it no new
     * session would ever be detected.
     */
    private static void updateSessionTime(Context context) {
        context.getSharedPreferences("VMNorveniaAnalyticProv", Context.MODE_PRIVATE).edit()
                .putLong("prefs_session_time", System.currentTimeMillis())
                .apply();
    }

    /**
     * Returns the first deeplink source stored by handleDeeplinkSrc, or null before one has been
     * stored.
     */
    static String getPushSrc(Context context) {
        return context
                .getSharedPreferences("VMNorveniaAnalyticProv", Context.MODE_PRIVATE)
                .getString("push_src", null);
    }

    /**
     * Extracts the deeplink source, preferring the src query parameter and falling back to utm.
     * Example: a link with utm=x and no src returns "x". If reading the uri throws, as it does for
     * a null uri, the error is printed and logged, and the method returns without storing
     * anything. Which of the two parameters was read is not recorded.
     */
    private static String handleDeeplinkSrc(Context context, Uri uri) {
        String result = null;
        try {
            result = uri.getQueryParameter("src");
            if (result == null) {
                result = uri.getQueryParameter("utm");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.logException(e, context);
            return result;
        }
        // Both conditions must hold: the device is still in session 1 and no source has been
        // stored yet. So the first source wins, and later links, even within session 1, do not
        // overwrite it.
        if (DEFAULT_SESSION_IDX.equals(getSessionIdx(context))
                && Utils.isEmpty(getPushSrc(context))
        ) {
            // The user property is set together with the preference that getPushSrc and getSource
            // read, so both carry the same first source.
            AnalyticsWrapper.get(context).setUserProperty("src", result);
            context.getSharedPreferences("VMNorveniaAnalyticProv", Context.MODE_PRIVATE).edit()
                    .putString("push_src", result)
                    .apply();
        }

        return result;
    }

    /**
     * Reports the app coming to the foreground, with the screen name AnalyticsUtils derives from
     * the activity's full name.
     */
    public static void trackAppBecomeActive(@NonNull Context context, @NonNull String activityFullName) {
        String screenName = AnalyticsUtils.getScreenName(context, activityFullName);
        // Runs before the event is tracked, so the session_idx user property already carries a
        // newly advanced index when app_become_active is sent. The rollover check uses the time
        // stored by the previous trackAppEnterBackground.
        AnalyticsWrapper.get(context).setUserProperty("session_idx", Integer.valueOf(updateSessionIdx(context)));

        int playServicesVer = 0;
        try {
            // Version code of the package com.google.android.gms. When that package is missing,
            // getPackageInfo throws NameNotFoundException, the stack trace is printed and the
            // value stays 0.
            playServicesVer = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        EventParams params = EventParams.builder()
                .putString("screenName", screenName)
                .putInt("playServicesVer", playServicesVer)
                .build();
        AnalyticsWrapper.get(context).trackEvent("app_become_active", params);
    }

    /**
     * Background event with a null reason, sent with sync set to true.
     */
    static void trackAppEnterBackground(@NonNull Context context, @NonNull String activityFullName) {
        trackAppEnterBackground(context, activityFullName, null, true);
    }

    /**
     * Records when the app left the foreground, then sends app_enter_background. sync is passed
     * straight to trackEvent with a false fourth flag.
     */
    static void trackAppEnterBackground(@NonNull Context context, @NonNull String activityFullName, @Nullable String reason, boolean sync) {
        String screenName = AnalyticsUtils.getScreenName(context, activityFullName);
        // Stores the time before tracking. The next trackAppBecomeActive needs this value to
        // detect a session gap, so skipping the call would leave every later foreground in the
        // same session.
        updateSessionTime(context);
        EventParams params = EventParams.builder()
                .putString("screenName", screenName)
                .putString("reason", reason)
                .putString("activityFullName", activityFullName)
                .build();
        AnalyticsWrapper.get(context).trackEvent("app_enter_background", params, sync, false);
    }

    /**
     * Reports time spent on one screen before moving to the next. The duration is whole seconds,
     * because integer division drops the fraction: 5999 ms gives "5" and 999 ms gives "0".
     */
    static void trackActivity(@NonNull Context context, @NonNull String activityFullName, @NonNull String nextActivityFullName, long millis) {
        String screenName = AnalyticsUtils.getScreenName(context, activityFullName);
        String nextScreenName = AnalyticsUtils.getScreenName(context, nextActivityFullName);
        String durationString = Long.toString(millis / 1000);
        // Phones always report "phone". Other devices report "v" in portrait and "h" for any other
        // orientation value, including an undefined one.
        String orientation = Utils.isPhone(context) ? "phone" : context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "v" : "h";
        EventParams params = EventParams.builder()
                .putString("screenName", screenName)
                .putString("nextScreenName", nextScreenName)
                .putString("durationString", durationString)
                .putString("orientation", orientation)
                .build();
        AnalyticsWrapper.get(context).trackEvent("activity", params);
    }

    /**
     * The category name is normalized into groupName, and from contributes its value string, for
     * example "drawer" for DRAWER. from must be non-null, because its field is read directly.
     */
    public static void trackCategorySelected(@NonNull Context context, @Nullable String name, @NonNull AnalyticsEvent.CategorySelectedFrom from) {
        EventParams params = EventParams.builder()
                .putString("groupName", normalizeId(name))
                .putString("from", from.value)
                .build();
        AnalyticsWrapper.get(context).trackEvent("category_selected", params);
    }

    /**
     * legacy_id goes through normalizeId, while the tab name goes under from unchanged.
     */
    public static void trackTabSelected(@NonNull Context context, @Nullable String legacyId, @Nullable String name) {
        EventParams params = EventParams.builder()
                .putString("legacy_id", normalizeId(legacyId))
                .putString("from", name)
                .build();
        AnalyticsWrapper.get(context).trackEvent("tab_selected", params);
    }

    /**
     * groupName holds the normalized value of from, such as "category", not a group taken from the
     * template. A null sourceLegacyId passes through normalizeId as null.
     */
    public static void trackTemplateSelected(@NonNull Context context, @NonNull String legacyId, @NonNull AnalyticsEvent.TemplateSelectedFrom from, @Nullable String sourceLegacyId) {
        EventParams params = EventParams.builder()
                .putString("legacyId", normalizeId(legacyId))
                .putString("groupName", normalizeId(from.value))
                .putString("sourceLegacyId", normalizeId(sourceLegacyId))
                .build();
        AnalyticsWrapper.get(context).trackEvent("template_selected", params);
    }

    /**
     * The optional number is put under adProcessingNumber as an object, so a null number is passed
     * on without unboxing.
     */
    public static void trackTemplateBeforeApply(@NonNull Context context, @NonNull String legacyId, @Nullable Integer number) {
        EventParams params = EventParams.builder()
                .putString("legacyId", normalizeId(legacyId))
                .putObject("adProcessingNumber", number)
                .build();
        AnalyticsWrapper.get(context).trackEvent("template_before_apply", params);
    }

    /**
     * Removes a trailing "_result.jpeg", which is 12 characters, so only the part before it is
     * reported. Example: "abc_result.jpeg" (15 characters) becomes "abc". Null, and strings of 12
     * characters or fewer, are returned unchanged, so "_result.jpeg" on its own is kept.
     */
    private static String stripResultSuffix(String resultUrl) {
        if (resultUrl != null && resultUrl.length() > 12
                && resultUrl.substring(resultUrl.length() - 12).equals("_result.jpeg")) {
            resultUrl = resultUrl.substring(0, resultUrl.length() - 12);
        }
        return resultUrl;
    }

    /**
     * trackingInfo goes through stripResultSuffix first. Here the number is reported under
     * emotion_id, not under the adProcessingNumber key that trackTemplateBeforeApply uses.
     */
    public static void trackTemplateAfterApply(@NonNull Context context, @NonNull String legacyId, boolean success, @Nullable String trackingInfo, @Nullable Integer number) {
        trackingInfo = stripResultSuffix(trackingInfo);
        EventParams params = EventParams.builder()
                .putString("legacyId", normalizeId(legacyId))
                .putBoolean("success", success)
                .putString("trackingInfo", trackingInfo)
                .putObject("emotion_id", number)
                .build();
        AnalyticsWrapper.get(context).trackEvent("template_after_apply", params);
    }

    /**
     * Each size becomes "WIDTHxHEIGHT": 1024 by 768 gives "1024x768". A null size, or one with a
     * zero or negative side, gives "-1". A missing serverProcessingTime is sent as the string
     * "-1", while a present one stays a Long. Only the last path segment of the uploaded uri is
     * sent, or null when Utils.isEmpty reports the uri empty.
     */
    public static void trackImageProcessingParams(@NonNull Context context,
                                                  @NonNull String legacyId,
                                                  @Nullable Size originalImageSize,
                                                  @Nullable Size uploadedImageSize,
                                                  @Nullable Size resultImageSize,
                                                  @Nullable String cropOrType,
                                                  @Nullable Long serverProcessingTime,
                                                  @Nullable Uri uploadedUri) {
        EventParams params = EventParams.builder()
                .putString("legacyId", normalizeId(legacyId))
                .putString("originalImageSize", originalImageSize != null && originalImageSize.width > 0 && originalImageSize.height > 0
                        ? originalImageSize.width + "x" + originalImageSize.height
                        : "-1"
                )
                .putString("uploadedImageSize", uploadedImageSize != null && uploadedImageSize.width > 0 && uploadedImageSize.height > 0
                        ? uploadedImageSize.width + "x" + uploadedImageSize.height
                        : "-1"
                )
                .putString("resultImageSize", resultImageSize != null && resultImageSize.width > 0 && resultImageSize.height > 0
                        ? resultImageSize.width + "x" + resultImageSize.height
                        : "-1"
                )
                .putString("cropOrType", cropOrType)
                .putObject("serverProcessingTime", serverProcessingTime == null ? "-1" : serverProcessingTime)
                .putString("uploadedUrl", Utils.isEmpty(uploadedUri) ? null : uploadedUri.getLastPathSegment())
                .build();
        AnalyticsWrapper.get(context).trackEvent("image_processing_params", params);
    }

    /**
     * The template id may be null; normalizeId passes null through.
     */
    public static void trackResultScreenShown(@NonNull Context context, @Nullable String templateLegacyId) {
        EventParams params = EventParams.builder()
                .putString("templateLegacyId", normalizeId(templateLegacyId))
                .build();
        AnalyticsWrapper.get(context).trackEvent("result_screen_shown", params);
    }

    /**
     * Picks the failure event from the processing type. Constructor gives
     * construct_process_failed, PostprocessingGif and PostprocessingNeuro give
     * postprocessing_filter_process_failed, and every other type gives process_failed. info must
     * be a ProcessingAnalyticsInfo, because the cast below throws ClassCastException for any other
     * AnalyticsInfo.
     */
    public static void trackProcessFailed(@NonNull Context context, @NonNull AnalyticsInfo info,
                                    @NonNull AnalyticsEvent.ProcessingStage stage,
                                    @Nullable String statusCode,
                                    @Nullable String desc) {
        // The cast is needed because templateLegacyId, startTime and numberOfPhotos are read from
        // the subclass.
        ProcessingAnalyticsInfo pInfo = (ProcessingAnalyticsInfo) info;

        boolean isGif = info.processingType == AnalyticsEvent.ProcessingType.PostprocessingGif;
        boolean isNeuro = info.processingType == AnalyticsEvent.ProcessingType.PostprocessingNeuro;

        // Constructor is counted here only so that numPhotos is left out; the event name is chosen
        // separately below.
        final boolean isPostprocessing = isGif || isNeuro || info.processingType == AnalyticsEvent.ProcessingType.Constructor;

        String eventName = info.processingType == AnalyticsEvent.ProcessingType.Constructor
                ? "construct_process_failed"
                : isPostprocessing
                    ? "postprocessing_filter_process_failed"
                    : "process_failed";

        // duration is the number of milliseconds since pInfo.startTime. Example: a Template
        // failure that started 4200 ms ago reports 4200 along with its photo count. numPhotos is
        // null for the Gif, Neuro and Constructor types.
        EventParams params = EventParams.builder()
                .putString("templateLegacyId", normalizeId(pInfo.templateLegacyId))
                .putString("stage", stage.value)
                .putString("statusCode", statusCode)
                .putString("desc", desc)
                .putString("procType", info.processingType.value)
                .putLong("duration", System.currentTimeMillis() - pInfo.startTime)
                .putObject("numPhotos", isPostprocessing ? null : pInfo.numberOfPhotos)
                .build();
        AnalyticsWrapper.get(context).trackEvent(eventName, params);
    }

    /**
     * When isCompositionModelOrIws is null, the value falls back to
     * photoSelectedFor.compositionSupport, which is "composition" for Composition and null for
     * every other constant. selectedBeforeOrRecent becomes the literal "recent" whenever
     * selectedBeforeOrRecentString is non-null, whatever its content; otherwise the int is sent
     * boxed.
     */
    public static void trackPhotoSelected(@NonNull Context context,
                                          @Nullable String legacyId,
                                          @Nullable String from,
                                          @Nullable String localIdentifier,
                                          @NonNull AnalyticsEvent.PhotoSelectedFor photoSelectedFor,
                                          int selectedBeforeOrRecent,
                                          int imageNum,
                                          @Nullable String tag,
                                          @Nullable String isCompositionModelOrIws,
                                          String selectedBeforeOrRecentString) {
        EventParams params = EventParams.builder()
                .putString("legacyId", normalizeId(legacyId))
                .putString("from", from)
                .putString("localId", localIdentifier)
                .putString("isCompositionModelOrIws", isCompositionModelOrIws == null ? photoSelectedFor.compositionSupport : isCompositionModelOrIws)
                .putObject("selectedBeforeOrRecent", selectedBeforeOrRecentString == null ? (Object) selectedBeforeOrRecent : "recent")
                .putInt("imageNum", imageNum)
                .putString("tag", tag)
                .build();
        AnalyticsWrapper.get(context).trackEvent("photo_selected", params);
    }

    /**
     * The photo count is sent as a decimal string (12 gives "12"), not as a number.
     */
    public static void trackAlbumSelected(@NonNull Context context, @Nullable String legacyId, @NonNull String albumName, int numPhotos) {
        EventParams params = EventParams.builder()
                .putString("legacyId", normalizeId(legacyId))
                .putString("albumName", albumName)
                .putString("photosCount", Integer.toString(numPhotos))
                .build();
        AnalyticsWrapper.get(context).trackEvent("album_selected", params);
    }

    /**
     * resultUrl goes through stripResultSuffix. secondSaveToDevice becomes "second_save_to_device"
     * when true and null when false, and watermark carries the boolean as is.
     */
    public static void trackSaveAndShare(@NonNull Context context,
                                         @NonNull String legacyId,
                                         @NonNull String provider,
                                         boolean withWatermark,
                                         @Nullable String source,
                                         boolean secondSaveToDevice,
                                         @Nullable String resultUrl) {
        resultUrl = stripResultSuffix(resultUrl);
        EventParams params = EventParams.builder()
                .putString("legacyId", normalizeId(legacyId))
                .putString("provider", provider)
                .putBoolean("watermark", withWatermark)
                .putString("from", source)
                .putString("secondSaveToDevice", secondSaveToDevice ? "second_save_to_device" : null)
                .putString("resultUrl", resultUrl)
                .build();
        AnalyticsWrapper.get(context).trackEvent("save_and_share", params);
    }

    /**
     * These ids are sent without normalizeId. The parameter names differ from the keys:
     * postCompLegacyId goes under baseType, allEffectsLegacyId under lastLegacyId,
     * lastPostCompLegacyId under lastLegacyId2 and templateLegacyId under lastLegacyId3.
     */
    public static void trackPostprocessingSaveAndShare(@NonNull Context context,
                                                       @NonNull String preCompLegacyId,
                                                       @NonNull String provider,
                                                       @NonNull String postCompLegacyId,
                                                       @Nullable String allEffectsLegacyId,
                                                       @Nullable String lastPostCompLegacyId,
                                                       @Nullable String templateLegacyId) {
        EventParams params = EventParams.builder()
                .putString("legacyId", preCompLegacyId)
                .putString("provider", provider)
                .putString("baseType", postCompLegacyId)
                .putString("lastLegacyId", allEffectsLegacyId)
                .putString("lastLegacyId2", lastPostCompLegacyId)
                .putString("lastLegacyId3", templateLegacyId)
                .build();
        AnalyticsWrapper.get(context).trackEvent("postptocessing_save_and_share", params);
    }

    /**
     * legacyId goes under post_id and postId under team_id, and neither is normalized.
     */
    public static void trackHackatonSaveAndShare(@NonNull Context context,
                                                 @NonNull String legacyId,
                                                 @Nullable String provider,
                                                 @Nullable String postId) {
        EventParams params = EventParams.builder()
                .putString("post_id", legacyId)
                .putString("provider", provider)
                .putString("team_id", postId)
                .build();
        AnalyticsWrapper.get(context).trackEvent("hackaton_save_and_share", params);
    }

    /**
     * Uses the same post_id and team_id keys as hackaton_save_and_share, with the package name
     * under team_id.
     */
    public static void trackPleaseInstallFb(@NonNull Context context, @Nullable String legacyId, @Nullable String packageName) {
        EventParams params = EventParams.builder()
                .putString("post_id", legacyId)
                .putString("team_id", packageName)
                .build();
        AnalyticsWrapper.get(context).trackEvent("please_install_fb", params);
    }

    /**
     * stripAdPrefix removes the unit id's ca-app-pub- prefix before sending, and the optional
     * number goes under adProcessingNumber.
     */
    public static void trackFullscreenAdsShown(@NonNull Context context, @NonNull String activityName, @NonNull String unitId, @Nullable String from, @Nullable Integer number) {
        EventParams params = EventParams.builder()
                .putString("activityName", activityName)
                .putString("unitId", stripAdPrefix(unitId))
                .putString("from", from)
                .putObject("adProcessingNumber", number)
                .build();
        AnalyticsWrapper.get(context).trackEvent("fullscreen_ads_shown", params);
    }

    /**
     * Activity overload: the activity's screen name is sent as activityName, and
     * adProcessingNumber is null.
     */
    public static void trackAdsClick(@NonNull Activity activity, @NonNull String unitId, String from) {
        trackAdsClick(activity, AnalyticsUtils.getScreenName(activity), unitId, from, null);
    }

    /**
     * fullName is sent as activityName. A null unitId stays null through stripAdPrefix.
     */
    public static void trackAdsClick(@NonNull Context context, @NonNull String fullName, @Nullable String unitId, String from, @Nullable Integer number) {
        EventParams params = EventParams.builder()
                .putString("activityName", fullName)
                .putString("unitId", stripAdPrefix(unitId))
                .putString("from", from)
                .putObject("adProcessingNumber", number)
                .build();
        AnalyticsWrapper.get(context).trackEvent("ads_click", params);
    }

    /**
     * from is sent under the key type, not from.
     */
    public static void trackGoproBannerAccept(@NonNull Context context, @NonNull String legacyId, @NonNull String from) {
        EventParams params = EventParams.builder()
                .putString("legacyId", normalizeId(legacyId))
                .putString("type", from)
                .build();
        AnalyticsWrapper.get(context).trackEvent("gopro_banner_accept", params);
    }

    /**
     * Sends navbar_open with an empty parameter bundle; the builder is still built so trackEvent
     * always gets non-null params.
     */
    public static void trackNavbarOpen(@NonNull Context context) {
        EventParams params = EventParams.builder().build();
        AnalyticsWrapper.get(context).trackEvent("navbar_open", params);
    }

    public static void trackPleaseRate(@NonNull Context context, @Nullable String buttonName) {
        EventParams params = EventParams.builder()
                .putString("buttonName", buttonName)
                .build();
        AnalyticsWrapper.get(context).trackEvent("please_rate", params);
    }

    public static void trackGoStore(@NonNull Context context, @Nullable String from) {
        EventParams params = EventParams.builder()
                .putString("from", from)
                .build();
        AnalyticsWrapper.get(context).trackEvent("go_store", params);
    }

    /**
     * Sends token_info only for a non-null token. isNew true gives "created" and false gives
     * "updated". The notification status comes from getNotificationStatusJson, and both trackEvent
     * flags are false.
     */
    public static void trackTokenInfo(@NonNull Context context,
                                      @Nullable String token,
                                      boolean isNew,
                                      @NonNull AnalyticsEvent.FcmTokenFrom from) {

        // A null token is logged under TAG and nothing is tracked, so callers get no event at all
        // for that case.
        if (token == null) {
            Log.e(TAG, "FMC token == null!");
            return;
        }

        EventParams params = EventParams.builder()
                .putString("token", token)
                .putString("isUpdated", isNew ? "created" : "updated")
                .putString("from", from.value)
                .putString("notificationStatus", getNotificationStatusJson(context))
                .build();
        AnalyticsWrapper.get(context).trackEvent("token_info", params, false, false);
    }

    /**
     * photoIdentifier is sent unchanged as localIdentifier, next to the normalized legacy id.
     */
    public static void trackRecentRemoved(@NonNull Context context, @NonNull String legacyId, @NonNull String photoIdentifier) {
        EventParams params = EventParams.builder()
                .putString("legacyId", normalizeId(legacyId))
                .putString("localIdentifier", photoIdentifier)
                .build();
        AnalyticsWrapper.get(context).trackEvent("recent_removed", params);
    }

    /**
     * Keeps at most the first 40 characters. Example: a 55-character description keeps characters
     * 0 to 39. Null and shorter strings are returned as they are.
     */
    private static String truncate40(@Nullable String str) {
        if(str != null && str.length() > 40){
            str = str.substring(0, 40);
        }
        return str;
    }

    /**
     * Sends deeplink_received. The referrer goes under install_time, and param is cut to 40
     * characters under query_param_p.
     */
    public static void trackDeeplinkReceived(@NonNull Context context, @Nullable Uri uri, boolean received, @NonNull AnalyticsEvent.DeeplinkType type, @Nullable String referrer, @Nullable String param) {
        // This call also records the source as the user's first source when handleDeeplinkSrc's
        // conditions hold, so each deeplink event can write preferences and a user property as a
        // side effect.
        String deeplinkSrc = handleDeeplinkSrc(context, uri);
        EventParams.Builder builder = EventParams.builder()
                .putBoolean("received", received)
                .putString("deeplink_src", deeplinkSrc)
                .putObject("type", type)
                .putString("install_time", referrer)
                .putString("query_param_p", truncate40(param));

        // addDeeplinkParams adds path and query_id to the builder already filled above, then the
        // bundle is built.
        EventParams params = addDeeplinkParams(builder, uri).build();
        AnalyticsWrapper.get(context).trackEvent("deeplink_received", params);
    }

    private static EventParams.Builder addDeeplinkParams(@NonNull EventParams.Builder builder, @Nullable Uri uri) {
        // Nothing is added when Utils.isEmpty reports the uri empty.
        if (Utils.isEmpty(uri)) return builder;

        try {
            if ("aiportraits".equals(uri.getScheme())
                    && "navigate".equals(uri.getHost())) {
                builder.putString("path", uri.getLastPathSegment());
                builder.putInt("query_id", Integer.parseInt(uri.getQueryParameter("id")));
            } else {
                builder.putString("path", uri.getQueryParameter("navigate"));
                builder.putInt("query_id", Integer.parseInt(uri.getQueryParameter("id")));
            }
        } catch (Throwable e) {
            // Any Throwable from reading the uri is printed and ignored, so a malformed link still
            // produces its deeplink_received event.
            e.printStackTrace();
        }

        return builder;
    }

    /**
     * resultUrl loses its _result.jpeg suffix before sending, as in save_and_share.
     */
    public static void trackSaveAndShareButtonTapped(@NonNull Context context,
                                                     @NonNull String legacyId,
                                                     @Nullable String from,
                                                     @Nullable String resultUrl) {
        resultUrl = stripResultSuffix(resultUrl);
        EventParams params = EventParams.builder()
                .putString("legacyId", normalizeId(legacyId))
                .putString("from", from)
                .putString("resultUrl", resultUrl)
                .build();
        AnalyticsWrapper.get(context).trackEvent("save_and_share_button_tapped", params);
    }

    /**
     * Activity overload: uses the screen name AnalyticsUtils derives from the activity.
     */
    public static void trackBackButton(@NonNull Activity activity, boolean isUp) {
        trackBackButton(activity, isUp, AnalyticsUtils.getScreenName(activity));
    }

    /**
     * isUp true reports "up" and false reports "back" under from.
     */
    public static void trackBackButton(@NonNull Context context, boolean isUp, @NonNull String screenName) {
        EventParams params = EventParams.builder()
                .putString("screenName", screenName)
                .putString("from", isUp ? "up" : "back")
                .build();
        AnalyticsWrapper.get(context).trackEvent("back_button", params);
    }

    /**
     * isGoProAlert picks "gopro" or "rewarded" for the isGoProAlert key. Unlike save_and_share,
     * resultUrl is sent without stripResultSuffix.
     */
    public static void trackWatermarkPopupShown(@NonNull Context context,
                                                @NonNull String legacyId,
                                                boolean isGoProAlert,
                                                boolean rewardedIsLoaded,
                                                @Nullable String resultUrl) {
        EventParams params = EventParams.builder()
                .putString("legacyId", normalizeId(legacyId))
                .putString("isGoProAlert", isGoProAlert ? "gopro" : "rewarded")
                .putBoolean("isRewardedLoaded", rewardedIsLoaded)
                .putString("resultUrl", resultUrl)
                .build();
        AnalyticsWrapper.get(context).trackEvent("watermark_popup_shown", params);
    }

    /**
     * Sends back_button_dialog_shown with an empty bundle.
     */
    public static void trackBackButtonDialogShown(@NonNull Context context) {
        AnalyticsWrapper.get(context).trackEvent("back_button_dialog_shown", EventParams.builder().build());
    }

    /**
     * Same keys as watermark_popup_shown plus action, which is sent as given.
     */
    public static void trackWatermarkPopupDone(@NonNull Context context,
                                               @NonNull String legacyId,
                                               boolean isGoProAlert,
                                               @NonNull String action,
                                               boolean rewardedIsLoaded,
                                               @Nullable String resultUrl) {
        EventParams params = EventParams.builder()
                .putString("legacyId", normalizeId(legacyId))
                .putString("isGoProAlert", isGoProAlert ? "gopro" : "rewarded")
                .putString("action", action)
                .putBoolean("isRewardedLoaded", rewardedIsLoaded)
                .putString("resultUrl", resultUrl)
                .build();
        AnalyticsWrapper.get(context).trackEvent("watermark_popup_done", params);
    }

    /**
     * The unit id loses its ad prefix. The same legacyId, unitId and resultUrl keys appear again
     * in rewarded_done.
     */
    public static void trackRewardedStart(@NonNull Context context, @NonNull String legacyId, @NonNull String unitId, @Nullable String resultUrl) {
        EventParams params = EventParams.builder()
                .putString("legacyId", normalizeId(legacyId))
                .putString("unitId", stripAdPrefix(unitId))
                .putString("resultUrl", resultUrl)
                .build();
        AnalyticsWrapper.get(context).trackEvent("rewarded_start", params);
    }

    /**
     * reason is sent as given. logRewardedVideo also sends rewarded_done, but with from instead of
     * resultUrl.
     */
    public static void trackRewardedDone(@NonNull Context context, @NonNull String legacyId, @NonNull String unitId, @NonNull String reason, @Nullable String resultUrl) {
        EventParams params = EventParams.builder()
                .putString("legacyId", normalizeId(legacyId))
                .putString("unitId", stripAdPrefix(unitId))
                .putString("reason", reason)
                .putString("resultUrl", resultUrl)
                .build();
        AnalyticsWrapper.get(context).trackEvent("rewarded_done", params);
    }

    /**
     * Both ids are normalized, and counter is sent as an int.
     */
    public static void trackVoteShown(@NonNull Context context, @NonNull String leftLegacyId, @NonNull String rightLegacyId, int counter) {
        EventParams params = EventParams.builder()
                .putString("leftTemplateLegacyId", normalizeId(leftLegacyId))
                .putString("rightTemplateLegacyId", normalizeId(rightLegacyId))
                .putInt("counter", counter)
                .build();
        AnalyticsWrapper.get(context).trackEvent("vote_shown", params);
    }

    /**
     * legacyId is the chosen side of the pair and goes under selectedTemplateLegacyId; the pair
     * follows under the left and right keys.
     */
    public static void trackVoteDone(@NonNull Context context, @NonNull String legacyId, @NonNull String leftLegacyId, @NonNull String rightLegacyId, int counter) {
        EventParams params = EventParams.builder()
                .putString("selectedTemplateLegacyId", normalizeId(legacyId))
                .putString("leftTemplateLegacyId", normalizeId(leftLegacyId))
                .putString("rightTemplateLegacyId", normalizeId(rightLegacyId))
                .putInt("counter", counter)
                .build();
        AnalyticsWrapper.get(context).trackEvent("vote_done", params);
    }

    /**
     * requestCode 0 is reported as "accept" and any other value as "decline". Sent with the
     * trackEvent flags false and true, the same pair the push events use.
     */
    public static void trackNotificationRequest(@NonNull Context context, int requestCode) {
        EventParams params = EventParams.builder()
                .putString("accept", requestCode == 0 ? "accept" : "decline")
                .build();
        AnalyticsWrapper.get(context).trackEvent("notification_request", params, false, true);
    }

    /**
     * Builds the notification status JSON with NotificationUtils.NotificationStatus and replaces
     * any spaces with underscores through normalizeId.
     */
    private static String getNotificationStatusJson(@NonNull Context context) {
        NotificationUtils.NotificationStatus notificationStatus = new NotificationUtils.NotificationStatus(context);
        String json = notificationStatus.toJson();
        // A null or empty JSON skips the length check and is returned untouched.
        if (!Utils.isEmpty(json)) {
            json = normalizeId(json);
            // Longer than 40 characters is only reported: the exception is printed and passed to
            // AnalyticsUtils.logException but never thrown, so the full string is still returned
            // and sent.
            if (json.length() > 40) {
                RuntimeException e = new IllegalStateException("notification status json string has more than 40 characters: " + json);
                e.printStackTrace();
                AnalyticsUtils.logException(e, context);
            }
        }
        return json;
    }

    /**
     * valid, v1, v2 and action describe the received message, and the notification status is added
     * as in token_info and push_opened.
     */
    public static void trackPushextReceived(@NonNull Context context, boolean valid, @Nullable String v1, @Nullable String v2, @Nullable String action) {
        EventParams params = EventParams.builder()
                .putBoolean("valid", valid)
                .putString("v1", v1)
                .putString("v2", v2)
                .putString("action", action)
                .putString("notificationStatus", getNotificationStatusJson(context))
                .build();
        AnalyticsWrapper.get(context).trackEvent("pushext_received", params, false, true);
    }

    /**
     * Same v1, v2 and action keys as pushext_received, with the downloaded flag instead of valid
     * and no notification status.
     */
    public static void trackPushextDownloadDone(@NonNull Context context, boolean downloaded, @Nullable String v1, @Nullable String v2, @Nullable String action) {
        EventParams params = EventParams.builder()
                .putBoolean("downloaded", downloaded)
                .putString("v1", v1)
                .putString("v2", v2)
                .putString("action", action)
                .build();
        AnalyticsWrapper.get(context).trackEvent("pushext_download_done", params, false, true);
    }

    /**
     * isAppInForeground is sent as a boolean here, while trackPushError sends it as "1" or "0".
     */
    public static void trackPushReceived(@NonNull Context context, boolean isAppInForeground, @Nullable String v1, @Nullable String v2, @Nullable String action) {
        EventParams params = EventParams.builder()
                .putBoolean("isAppInForeground", isAppInForeground)
                .putString("v1", v1)
                .putString("v2", v2)
                .putString("action", action)
                .build();
        AnalyticsWrapper.get(context).trackEvent("push_received", params, false, true);
    }

    /**
     * isAppInForeground has three outcomes: null stays null, true becomes "1" and false becomes
     * "0". intentType is sent under linkType.
     */
    public static void trackPushError(@NonNull Context context, @Nullable Boolean isAppInForeground, @Nullable String v1, @Nullable String v2, @Nullable String action, @Nullable String error, @Nullable String intentType) {
        EventParams params = EventParams.builder()
                .putString("isAppInForeground", isAppInForeground == null ? null : isAppInForeground ? "1" : "0")
                .putString("v1", v1)
                .putString("v2", v2)
                .putString("action", action)
                .putString("error", error)
                .putString("linkType", intentType)
                .build();
        AnalyticsWrapper.get(context).trackEvent("push_error", params, false, true);
    }

    /**
     * Reports only the file name between the last '/' and the last '.' of the url. Example:
     * "a/b/abc123.jpg" gives "abc123". An empty url is sent as null.
     */
    public static void trackPhotoUploaded(@NonNull Context context, int httpStatusCode, @Nullable String url, @Nullable String photoIdentifier) {
        try {
            // If the url has no '.', or its last '.' comes before its last '/', substring throws.
            // The exception is ignored and the full url is sent unchanged, because the assignment
            // never completes.
            url = Utils.isEmpty(url) ? null : url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.'));
        } catch (Throwable ignored) {
        }

        EventParams params = EventParams.builder()
                .putInt("httpStatusCode", httpStatusCode)
                .putString("url", url)
                .putString("localIdentifier", photoIdentifier)
                .build();
        AnalyticsWrapper.get(context).trackEvent("photo_uploaded", params);
    }

    /**
     * isHead picks "head" or "get" for the isHead key.
     */
    public static void trackConfigRequest(@NonNull Context context, boolean isHead) {
        EventParams params = EventParams.builder()
                .putString("isHead", isHead ? "head" : "get")
                .build();
        AnalyticsWrapper.get(context).trackEvent("config_request", params);
    }

    /**
     * Same head or get mapping as config_request, plus the config id and the HTTP status code as
     * an int.
     */
    public static void trackConfigReceived(@NonNull Context context, boolean isHead, @Nullable String configId, int httpStatusCode) {
        EventParams params = EventParams.builder()
                .putString("isHead", isHead ? "head" : "get")
                .putString("configId", configId)
                .putInt("httpStatusCode", httpStatusCode)
                .build();
        AnalyticsWrapper.get(context).trackEvent("config_received", params);
    }

    /**
     * statusCode is nullable and put as an object. duration is sent as the given long.
     */
    public static void trackConfigReceiveFailed(@NonNull Context context, boolean isHead, long duration, @Nullable Integer statusCode, @Nullable String description) {
        EventParams params = EventParams.builder()
                .putString("isHead", isHead ? "head" : "get")
                .putLong("duration", duration)
                .putObject("statusCode", statusCode)
                .putString("description", description)
                .build();
        AnalyticsWrapper.get(context).trackEvent("config_receive_failed", params);
    }

    /**
     * The legacy id is sent without normalizeId, as in text_add_removed and text_add_done.
     */
    public static void trackTextAddStart(Context context, String legacyId) {
        EventParams params = EventParams.builder()
                .putString("templateLegacyId", legacyId)
                .build();
        AnalyticsWrapper.get(context).trackEvent("text_add_start", params);
    }

    public static void trackTextAddRemoved(Context context, String legacyId) {
        EventParams params = EventParams.builder()
                .putString("templateLegacyId", legacyId)
                .build();
        AnalyticsWrapper.get(context).trackEvent("text_add_removed", params);
    }

    /**
     * textLength is reported under result_text_length.
     */
    public static void trackTextAddDone(Context context, String legacyId, int textLength) {
        EventParams params = EventParams.builder()
                .putString("templateLegacyId", legacyId)
                .putInt("result_text_length", textLength)
                .build();
        AnalyticsWrapper.get(context).trackEvent("text_add_done", params);
    }

    /**
     * type contributes its value string, for example "combo" for COMBO, and type must be non-null.
     * Ids here are sent unnormalized, unlike in the other postprocessing_filter events.
     */
    public static void trackPostprocessingFilterButtonTapped(Context context, String legacyId, String from, String trackingInfo, AnalyticsEvent.PostprocessingSourceType type) {
        EventParams params = EventParams.builder()
                .putString("templateLegacyId", legacyId)
                .putString("from", from)
                .putString("trackingInfo", trackingInfo)
                .putString("type", type.value)
                .build();
        AnalyticsWrapper.get(context).trackEvent("postprocessing_filter_button_tapped", params);
    }

    /**
     * All three ids are normalized. idx goes under postprocessingIndex and the optional number
     * under adProcessingNumber.
     */
    public static void trackPostprocessingFilterEffectBeforeApply(Context context, String legacyId, String postId, int idx, String tabLegacyId, AnalyticsEvent.PostprocessingSourceType type, String trackingInfo, Integer number) {
        EventParams params = EventParams.builder()
                .putString("templateLegacyId", normalizeId(legacyId))
                .putString("postprocessingTemplateLegacyId", normalizeId(postId))
                .putInt("postprocessingIndex", idx)
                .putString("tabLegacyId", normalizeId(tabLegacyId))
                .putString("type", type.value)
                .putString("trackingInfo", trackingInfo)
                .putObject("adProcessingNumber", number)
                .build();
        AnalyticsWrapper.get(context).trackEvent("postprocessing_filter_effect_before_apply", params);
    }

    /**
     * Same keys as the before-apply event, with success in place of adProcessingNumber.
     */
    public static void trackPostprocessingFilterEffectApply(Context context, String legacyId, String postId, int idx, boolean success, String tabLegacyId, AnalyticsEvent.PostprocessingSourceType type, String trackingInfo) {
        EventParams params = EventParams.builder()
                .putString("templateLegacyId", normalizeId(legacyId))
                .putString("postprocessingTemplateLegacyId", normalizeId(postId))
                .putInt("postprocessingIndex", idx)
                .putBoolean("success", success)
                .putString("tabLegacyId", normalizeId(tabLegacyId))
                .putString("type", type.value)
                .putString("trackingInfo", trackingInfo)
                .build();
        AnalyticsWrapper.get(context).trackEvent("postprocessing_filter_effect_apply", params);
    }

    /**
     * processingTime is sent as the given long, next to the same ids, index, type and trackingInfo
     * keys as the apply events.
     */
    public static void trackPostprocessingFilterDone(Context context, String legacyId, String postId, int idx, long processingTime, String tabLegacyId, AnalyticsEvent.PostprocessingSourceType type, String trackingInfo) {
        EventParams params = EventParams.builder()
                .putString("templateLegacyId", normalizeId(legacyId))
                .putString("postprocessingTemplateLegacyId", normalizeId(postId))
                .putInt("postprocessingIndex", idx)
                .putLong("processingTime", processingTime)
                .putString("tabLegacyId", normalizeId(tabLegacyId))
                .putString("type", type.value)
                .putString("trackingInfo", trackingInfo)
                .build();
        AnalyticsWrapper.get(context).trackEvent("postprocessing_filter_done", params);
    }

    /**
     * The cancel event carries no index: only the ids, the type value and trackingInfo.
     */
    public static void trackPostprocessingFilterCancel(Context context, String legacyId, String postId, String tabLegacyId, AnalyticsEvent.PostprocessingSourceType type, String trackingInfo) {
        EventParams params = EventParams.builder()
                .putString("templateLegacyId", normalizeId(legacyId))
                .putString("postprocessingTemplateLegacyId", normalizeId(postId))
                .putString("tabLegacyId", normalizeId(tabLegacyId))
                .putString("type", type.value)
                .putString("trackingInfo", trackingInfo)
                .build();
        AnalyticsWrapper.get(context).trackEvent("postprocessing_filter_cancel", params);
    }

    /**
     * A CONSTRUCTOR kind sends construct_tab_selected with only the raw tabLegacyId and position.
     * Every other kind sends postprocessing_filter_tab_selected with normalized ids, the kind's
     * analytic name and the source type.
     */
    public static void trackPostprocessingFilterTabSelected(Context context, String legacyId, String tabLegacyId, int position, Postprocessing.Kind kind, AnalyticsEvent.PostprocessingSourceType type) {
        // The CONSTRUCTOR branch reads neither legacyId nor type, so type may be null there. A
        // null kind falls into the second branch, where getAnalyticName is called on it.
        if (kind == Postprocessing.Kind.CONSTRUCTOR) {
            //  Analytics - constructor tab selected
            EventParams params = EventParams.builder()
                    .putString("tabLegacyId", tabLegacyId)
                    .putInt("tabPosition", position)
                    .build();
            AnalyticsWrapper.get(context).trackEvent("construct_tab_selected", params);
        } else {
            // tabLegacyId is normalized in this branch only; the constructor branch above sends it
            // as given.
            EventParams params = EventParams.builder()
                    .putString("templateLegacyId", normalizeId(legacyId))
                    .putString("tabLegacyId", normalizeId(tabLegacyId))
                    .putInt("tabPosition", position)
                    .putString("postprocessingKind", kind.getAnalyticName())
                    .putString("type", type.value)
                    .build();
            AnalyticsWrapper.get(context).trackEvent("postprocessing_filter_tab_selected", params);
        }
    }

    /**
     * animated is reported as isEdit, 1 for true and 0 for false.
     */
    public static void trackPostprocessingPhotoChooserShown(Context context, String legacyId, String postId, boolean animated) {
        EventParams params = EventParams.builder()
                .putString("templateLegacyId", normalizeId(legacyId))
                .putString("postprocessingTemplateLegacyId", normalizeId(postId))
                .putInt("isEdit", animated ? 1 : 0)
                .build();
        AnalyticsWrapper.get(context).trackEvent("postprocessing_photo_chooser_shown", params);
    }

    /**
     * Postprocessing version of photo_selected, without the composition, recent and tag fields.
     */
    public static void trackPostprocessingPhotoSelected(@NonNull Context context,
                                                        @Nullable String legacyId,
                                                        @Nullable String from,
                                                        @Nullable String localIdentifier,
                                                        int imageNum) {
        EventParams params = EventParams.builder()
                .putString("legacyId", normalizeId(legacyId))
                .putString("from", from)
                .putString("localId", localIdentifier)
                .putInt("imageNum", imageNum)
                .build();
        AnalyticsWrapper.get(context).trackEvent("postprocessing_photo_selected", params);
    }

    /**
     * Reports moving a selected photo from selectedIdx to anchorIdx under from and to.
     * postprocessing chooses between the two event names, and the parameters are the same for
     * both.
     */
    public static void trackPhotoChooserReplace(@NonNull Context context,
                                                boolean postprocessing,
                                                @Nullable String legacyId,
                                                int selectedIdx, int anchorIdx) {
        EventParams params = EventParams.builder()
                .putString("legacyId", normalizeId(legacyId))
                .putInt("from", selectedIdx)
                .putInt("to", anchorIdx)
                .build();
        String eventId = postprocessing
                ? "postprocessing_photo_chooser_replace"
                : "photo_chooser_replace";
        AnalyticsWrapper.get(context).trackEvent(eventId, params);
    }

    /**
     * postprocessing chooses the event name, and position is the slot of the added photo.
     */
    public static void trackPhotoChooserAdded(Context context, boolean postprocessing, String legacyId, int position) {
        EventParams params = EventParams.builder()
                .putString("legacyId", normalizeId(legacyId))
                .putInt("position", position)
                .build();
        String eventId = postprocessing
                ? "postprocessing_photo_chooser_added"
                : "photo_chooser_added";
        AnalyticsWrapper.get(context).trackEvent(eventId, params);
    }

    /**
     * Same naming rule as trackPhotoChooserAdded, for a deleted photo.
     */
    public static void trackPhotoChooserDeleted(Context context, boolean postprocessing, String legacyId, int position) {
        EventParams params = EventParams.builder()
                .putString("legacyId", normalizeId(legacyId))
                .putInt("position", position)
                .build();
        String eventId = postprocessing
                ? "postprocessing_photo_chooser_deleted"
                : "photo_chooser_deleted";
        AnalyticsWrapper.get(context).trackEvent(eventId, params);
    }

    //== construct events

    public static void trackConstructBeforeApply(Context context, String legacyId, int idx, String tabLegacyId,
                                                 int stepsSize, ProcessingResultEvent resultInfo, Integer number) {
        // trackingInfo is taken from resultInfo only when the event has a resultUri; a null
        // resultInfo, or one without a uri, sends null. stepsSize goes under maxStepsIndex.
        String trackingInfo = resultInfo == null || resultInfo.resultUri == null ? null : resultInfo.trackingInfo;
        EventParams params = EventParams.builder()
                .putString("postprocessingTemplateLegacyId", normalizeId(legacyId))
                .putInt("stepIndex", idx)
                .putObject("adProcessingNumber", number)
                .putString("tabLegacyId", normalizeId(tabLegacyId))
                .putInt("maxStepsIndex", stepsSize)
                .putString("trackingInfo", trackingInfo)
                .build();
        AnalyticsWrapper.get(context).trackEvent("construct_before_apply", params);
    }

    public static void trackConstructEffectApply(Context context, String legacyId, int idx, String tabLegacyId,
                                           int stepsSize, ProcessingResultEvent resultInfo, Integer number, boolean success) {
        // Same trackingInfo rule as construct_before_apply, with success added at the end.
        String trackingInfo = resultInfo == null || resultInfo.resultUri == null ? null : resultInfo.trackingInfo;
        EventParams params = EventParams.builder()
                .putString("postprocessingTemplateLegacyId", normalizeId(legacyId))
                .putInt("stepIndex", idx)
                .putObject("adProcessingNumber", number)
                .putString("tabLegacyId", normalizeId(tabLegacyId))
                .putInt("maxStepsIndex", stepsSize)
                .putString("trackingInfo", trackingInfo)
                .putBoolean("success", success)
                .build();
        AnalyticsWrapper.get(context).trackEvent("construct_effect_apply", params);
    }

    /**
     * Here trackingInfo comes straight from the caller instead of a ProcessingResultEvent; the
     * other keys match construct_before_apply.
     */
    public static void trackConstructEffectDone(Context context, String legacyId, int idx, String tabLegacyId,
                                          int stepsSize, String trackingInfo, Integer number) {
        EventParams params = EventParams.builder()
                .putString("postprocessingTemplateLegacyId", normalizeId(legacyId))
                .putInt("stepIndex", idx)
                .putObject("adProcessingNumber", number)
                .putString("tabLegacyId", normalizeId(tabLegacyId))
                .putInt("maxStepsIndex", stepsSize)
                .putString("trackingInfo", trackingInfo)
                .build();
        AnalyticsWrapper.get(context).trackEvent("construct_effect_done", params);
    }

    /**
     * resultGroupSize goes under variantIndex and stepsSize under maxStepsIndex, next to the
     * normalized template id and step index.
     */
    public static void trackConstructResultShown(Context context, String legacyId, int idx,
                                           int resultGroupSize, int stepsSize) {
        EventParams params = EventParams.builder()
                .putString("templateLegacyId", normalizeId(legacyId))
                .putInt("stepIndex", idx)
                .putInt("variantIndex", resultGroupSize)
                .putInt("maxStepsIndex", stepsSize)
                .build();
        AnalyticsWrapper.get(context).trackEvent("construct_result_shown", params);
    }

    /**
     * Close event without any id: only variantIndex and maxStepsIndex.
     */
    public static void trackConstructClose(Context context, int resultGroupSize, int stepsSize) {
        EventParams params = EventParams.builder()
                .putInt("variantIndex", resultGroupSize)
                .putInt("maxStepsIndex", stepsSize)
                .build();
        AnalyticsWrapper.get(context).trackEvent("construct_close", params);
    }

    /**
     * Same keys as construct_result_shown, sent when a step is deleted.
     */
    public static void trackConstructEffectDelete(Context context, String legacyId, int idx,
                                                  int resultGroupSize, int stepsSize) {
        EventParams params = EventParams.builder()
                .putString("templateLegacyId", normalizeId(legacyId))
                .putInt("stepIndex", idx)
                .putInt("variantIndex", resultGroupSize)
                .putInt("maxStepsIndex", stepsSize)
                .build();
        AnalyticsWrapper.get(context).trackEvent("construct_effect_delete", params);
    }

    /**
     * Sends construct_save_and_share_button_tapped with an empty bundle.
     */
    public static void trackConstructSaveAndShareButtonTapped(Context context) {
        EventParams params = EventParams.builder().build();
        AnalyticsWrapper.get(context).trackEvent("construct_save_and_share_button_tapped", params);
    }

    /**
     * isPurchased true sends watermark 1 and false sends 0. saveToDevice picks target "to_device"
     * or "share". resultGroupSize goes under stepIndex here, not variantIndex as in the other
     * construct events.
     */
    public static void trackConstructSaveAndShare(Context context, String legacyId, String provider, boolean isPurchased,
                                                  boolean saveToDevice, int resultGroupSize, int stepsSize) {
        EventParams params = EventParams.builder()
                .putString("templateLegacyId", normalizeId(legacyId))
                .putString("provider", provider)
                .putInt("watermark", isPurchased ? 1 : 0)
                .putString("target", saveToDevice ? "to_device" : "share")
                .putInt("stepIndex", resultGroupSize)
                .putInt("maxStepsIndex", stepsSize)
                .build();
        AnalyticsWrapper.get(context).trackEvent("construct_save_and_share", params);
    }


    /**
     * Same keys as construct_close.
     */
    public static void trackConstructDeletePhoto(Context context, int resultGroupSize, int stepsSize) {
        EventParams params = EventParams.builder()
                .putInt("variantIndex", resultGroupSize)
                .putInt("maxStepsIndex", stepsSize)
                .build();
        AnalyticsWrapper.get(context).trackEvent("construct_delete_photo", params);
    }

    /**
     * A null from sends null, but owner must be non-null, because its value field is read
     * directly.
     */
    public static void trackCompositionLoginShown(Context context, @Nullable CompositionLoginActivity.From from, AnalyticsEvent.LoginScreenOwner owner) {
        EventParams params = EventParams.builder()
                .putString("from", from == null ? null : from.value)
                .putString("owner", owner.value)
                .build();
        AnalyticsWrapper.get(context).trackEvent("composition_login_shown", params);
    }

    /**
     * methodOfReturn gets the same null check as from; owner does not.
     */
    public static void trackCompositionLoginSkip(Context context, @Nullable CompositionLoginActivity.From from, AnalyticsEvent.MethodOfReturn methodOfReturn, AnalyticsEvent.LoginScreenOwner owner) {
        EventParams params = EventParams.builder()
                .putString("from", from == null ? null : from.value)
                .putString("methodOfReturn", methodOfReturn != null ? methodOfReturn.value : null)
                .putString("owner", owner.value)
                .build();
        AnalyticsWrapper.get(context).trackEvent("composition_login_skip", params);
    }

    /**
     * userId is sent as an int, and sign goes under name.
     */
    public static void trackCompositionLoginActive(Context context, int userId, String sign) {
        EventParams params = EventParams.builder()
                .putInt("userId", userId)
                .putString("name", sign)
                .build();
        AnalyticsWrapper.get(context).trackEvent("composition_login_active", params);
    }

    /**
     * socialProvider must be non-null; its getName() goes under provider. The remaining profile
     * fields are sent as given.
     */
    public static void trackCompositionLoginDone(Context context, @Nullable CompositionLoginActivity.From from,
                                                 SocialProvider socialProvider, String email, String userId,
                                                 String name, String gender, String age) {
        EventParams params = EventParams.builder()
                .putString("from", from == null ? null : from.value)
                .putString("provider", socialProvider.getName())
                .putString("email", email)
                .putString("userId", userId)
                .putString("name", name)
                .putString("gender", gender)
                .putString("age", age)
                .build();
        AnalyticsWrapper.get(context).trackEvent("composition_login_done", params);
    }

    /**
     * The composition id is normalized under compositionId, followed by position and the optional
     * number.
     */
    public static void trackCompositionBeforeApply(Context context, String legacyId, int position, Integer number) {
        EventParams params = EventParams.builder()
                .putString("compositionId", normalizeId(legacyId))
                .putInt("position", position)
                .putObject("adProcessingNumber", number)
                .build();
        AnalyticsWrapper.get(context).trackEvent("composition_before_apply", params);
    }

    /**
     * comboLegacyId, the step's template, goes under templateLegacyId and position under
     * stepIndex.
     */
    public static void trackCompositionProcessingStart(Context context, String legacyId, String comboLegacyId, int position) {
        EventParams params = EventParams.builder()
                .putString("compositionId", normalizeId(legacyId))
                .putString("templateLegacyId", normalizeId(comboLegacyId))
                .putInt("stepIndex", position)
                .build();
        AnalyticsWrapper.get(context).trackEvent("composition_processing_start", params);
    }

    /**
     * Same keys as composition_processing_start, plus time under processingTime.
     */
    public static void trackCompositionProcessingFinish(Context context, String legacyId, String comboLegacyId, int position, long time) {
        EventParams params = EventParams.builder()
                .putString("compositionId", normalizeId(legacyId))
                .putString("templateLegacyId", normalizeId(comboLegacyId))
                .putInt("stepIndex", position)
                .putLong("processingTime", time)
                .build();
        AnalyticsWrapper.get(context).trackEvent("composition_processing_finish", params);
    }

    /**
     * trackingInfo is sent under tag. tabLegacyId is lower-cased before normalizeId, so it must be
     * non-null.
     */
    public static void trackCompositionAfterApply(Context context, String legacyId, boolean success, String trackingInfo, String tabLegacyId, int position, Integer number) {
        EventParams params = EventParams.builder()
                .putString("compositionId", normalizeId(legacyId))
                .putBoolean("success", success)
                .putString("tag", trackingInfo)
                .putInt("position", position)
                .putString("tabLegacyId", normalizeId(tabLegacyId.toLowerCase()))
                .putObject("adProcessingNumber", number)
                .build();
        AnalyticsWrapper.get(context).trackEvent("composition_after_apply", params);
    }

    /**
     * Same ids and step index as the processing start event, plus the stage value, the status code
     * and the description. stage must be non-null.
     */
    public static void trackCompositionProcessFailed(Context context, String legacyId, String comboLegacyId,
                                                     int position, AnalyticsEvent.ProcessingStage stage, String statusCode, String description) {
        EventParams params = EventParams.builder()
                .putString("compositionId", normalizeId(legacyId))
                .putString("templateLegacyId", normalizeId(comboLegacyId))
                .putInt("stepIndex", position)
                .putString("stage", stage.value)
                .putString("statusCode", statusCode)
                .putString("description", description)
                .build();
        AnalyticsWrapper.get(context).trackEvent("composition_process_failed", params);
    }

    /**
     * size goes under layer.
     */
    public static void trackCompositionAddText(Context context, String legacyId, int size) {
        EventParams params = EventParams.builder()
                .putString("compositionId", normalizeId(legacyId))
                .putInt("layer", size)
                .build();
        AnalyticsWrapper.get(context).trackEvent("composition_add_text", params);
    }

    public static void trackCompositionSaveAndShareButtonTapped(@NonNull Context context, @NonNull String legacyId, String from) {
        EventParams params = EventParams.builder()
                .putString("compositionId", normalizeId(legacyId))
                .putString("from", from)
                .build();
        AnalyticsWrapper.get(context).trackEvent("composition_save_and_share_button_tapped", params);
    }

    /**
     * tag is lower-cased and normalized into tabLegacyId, while legacyId2 is sent under tag; tag
     * must be non-null. b is the watermark flag. trackCompositionShare passes its tabLegacyId as
     * tag and its tag as legacyId2, so each value ends up under its own key.
     */
    public static void trackCompositionSaveAndShare(@NonNull Context context, @NonNull String legacyId,
                                                    @NonNull String provider,
                                                    boolean b, String from, String tag, String legacyId2,
                                                    int position) {
        EventParams params = EventParams.builder()
                .putString("compositionId", normalizeId(legacyId))
                .putString("provider", provider)
                .putString("tabLegacyId", normalizeId(tag.toLowerCase()))
                .putBoolean("watermark", b)
                .putString("from", from)
                .putInt("position", position)
                .putString("tag", legacyId2)
                .build();
        AnalyticsWrapper.get(context).trackEvent("composition_save_and_share", params);
    }

    /**
     * feedType is sent through toString and must be non-null; iws goes under tag.
     */
    public static void trackCompositionList(Context context, FeedFragment.FeedType feedType, String iws) {
        EventParams params = EventParams.builder()
                .putString("feedType", feedType.toString())
                .putString("tag", iws)
                .build();
        AnalyticsWrapper.get(context).trackEvent("composition_list", params);
    }

    /**
     * Same parameters as composition_list, under composition_list_load.
     */
    public static void trackCompositionListLoad(Context context, FeedFragment.FeedType feedType, String iws) {
        EventParams params = EventParams.builder()
                .putString("feedType", feedType.toString())
                .putString("tag", iws)
                .build();
        AnalyticsWrapper.get(context).trackEvent("composition_list_load", params);
    }

    /**
     * tabLegacyId is normalized but not lower-cased here, unlike in composition_like and
     * composition_after_apply.
     */
    public static void trackCompositionTemplateSelected(Context context, String legacyId, int position, String tabLegacyId, String tag) {
        EventParams params = EventParams.builder()
                .putString("compositionId", normalizeId(legacyId))
                .putInt("position", position)
                .putString("tabLegacyId", normalizeId(tabLegacyId))
                .putString("tag", tag)
                .build();
        AnalyticsWrapper.get(context).trackEvent("composition_template_selected", params);
    }

    /**
     * tabLegacyId is lower-cased, so it must be non-null.
     */
    public static void trackCompositionLike(@NonNull Context context, @NonNull String legacyId, String tabLegacyId, String tag, int position) {
        EventParams params = EventParams.builder()
                .putString("compositionId", normalizeId(legacyId))
                .putInt("position", position)
                .putString("tabLegacyId", normalizeId(tabLegacyId.toLowerCase()))
                .putString("tag", tag)
                .build();
        AnalyticsWrapper.get(context).trackEvent("composition_like", params);
    }

    public static void trackCompositionUnlike(@NonNull Context context, @NonNull String legacyId) {
        EventParams params = EventParams.builder()
                .putString("compositionId", normalizeId(legacyId))
                .build();
        AnalyticsWrapper.get(context).trackEvent("composition_unlike", params);
    }

    /**
     * Like composition_unlike and composition_complaint, this event carries only the normalized
     * composition id.
     */
    public static void trackCompositionDelete(@NonNull Context context, String legacyId) {
        EventParams params = EventParams.builder()
                .putString("compositionId", normalizeId(legacyId))
                .build();
        AnalyticsWrapper.get(context).trackEvent("composition_delete", params);
    }

    public static void trackCompositionComplaint(@NonNull Context context, String legacyId) {
        EventParams params = EventParams.builder()
                .putString("compositionId", normalizeId(legacyId))
                .build();
        AnalyticsWrapper.get(context).trackEvent("composition_complaint", params);
    }

    /**
     * Success overload: success 1, with the uri put as an object.
     */
    public static void trackCompositionResultUploaded(@NonNull Context context, Uri uri) {
        EventParams params = EventParams.builder()
                .putInt("success", 1)
                .putObject("uri", uri)
                .build();
        AnalyticsWrapper.get(context).trackEvent("composition_result_uploaded", params);
    }

    /**
     * Failure overload of the same event: success 0, and the status code as a string under the uri
     * key, or null when code is null.
     */
    public static void trackCompositionResultUploaded(@NonNull Context context, @Nullable Integer code, @Nullable String description) {
        EventParams params = EventParams.builder()
                .putInt("success", 0)
                .putString("uri", code == null ? null : Integer.toString(code))
                .putString("description", description)
                .build();
        AnalyticsWrapper.get(context).trackEvent("composition_result_uploaded", params);
    }

    /**
     * Fills four slots with the first steps' legacy ids, then with a "-text&text-" marker for each
     * text model, until all four are used. Example: two steps and three text models give legacyId1
     * and legacyId2 from the steps and legacyId3 and legacyId4 as markers; the third text model
     * gets no slot. comboModels must be non-null.
     */
    public static void trackCompositionCreate(@NonNull Context context, TemplateModel model, String compositionId, ArrayList<CompositionStep> comboModels, int textModelsSize, int nameLength) {
        String[] legacies = new String[4];
        int i = 0;
        // Takes at most four steps, so with five steps the fifth is not reported and no text
        // marker fits.
        for (int j = 0, end = Math.min(4, comboModels.size()); j < end; j++) {
            legacies[i++] = comboModels.get(j).legacyId;
        }
        // i continues from where the step loop stopped, so markers fill only the slots after the
        // step ids. With zero text models this loop does not run.
        for (int end = Math.min(4, i + textModelsSize); i < end; i++) {
            legacies[i] = "-text&text-";
        }
        // Slots left unfilled stay null, and normalizeId passes null through.
        String legacyId1 = legacies[0];
        String legacyId2 = legacies[1];
        String legacyId3 = legacies[2];
        String legacyId4 = legacies[3];
        // legacyId5 is "construct" only for a ConstructorModel; any other model, including null,
        // gives null.
        String legacyId5 = model instanceof ConstructorModel ? "construct" : null;
        EventParams params = EventParams.builder()
                .putString("compositionId", normalizeId(compositionId))
                .putString("legacyId1", normalizeId(legacyId1))
                .putString("legacyId2", normalizeId(legacyId2))
                .putString("legacyId3", normalizeId(legacyId3))
                .putString("legacyId4", normalizeId(legacyId4))
                .putString("legacyId5", normalizeId(legacyId5))
                .putInt("descriptionLength", nameLength)
                .build();
        AnalyticsWrapper.get(context).trackEvent("composition_create", params);
    }

    /**
     * exception may be null, and then both code and description are sent as null. A present code
     * is turned into a string with String.valueOf.
     */
    public static void trackCompositionCreateFailed(@NonNull Context context, @Nullable HttpException exception, @Nullable String comboIds) {
        EventParams params = EventParams.builder()
                .putString("exceptionCode", exception == null || exception.code == null ? null : String.valueOf(exception.code))
                .putString("exceptionDescription", exception == null || exception.description == null ? null : exception.description)
                .putString("extra1", comboIds)
                .build();
        AnalyticsWrapper.get(context).trackEvent("composition_create_failed", params);
    }

    /**
     * The screen name comes from AnalyticsUtils for this activity, and the event is tracked
     * through the activity's context.
     */
    public static void trackSearchTapped(@NonNull Activity activity) {
        String screenName = AnalyticsUtils.getScreenName(activity);
        EventParams params = EventParams.builder()
                .putString("screenName", screenName)
                .build();
        AnalyticsWrapper.get(activity).trackEvent("search_tapped", params);
    }

    /**
     * commentId is sent under comment_id.
     */
    public static void trackTagSearchDone(@NonNull Context context, @NonNull String tag, @NonNull String from, @NonNull String commentId) {
        EventParams params = EventParams.builder()
                .putString("tag", tag)
                .putString("from", from)
                .putString("comment_id", commentId)
                .build();
        AnalyticsWrapper.get(context).trackEvent("tag_search_done", params);
    }

    /**
     * The placement id loses its ca-app-pub- prefix; null stays null.
     */
    public static void trackAdRequestSend(@NonNull Context context, @Nullable String placementId) {
        EventParams params = EventParams.builder()
                .putString("placement_id", stripAdPrefix(placementId))
                .build();
        AnalyticsWrapper.get(context).trackEvent("ad_request_send", params);
    }

    /**
     * Adds what Utils.isInternetAvailable reports at the time of the call, so a failure can be set
     * against connectivity.
     */
    public static void trackAdRequestDone(@NonNull Context context, @Nullable String placementId, int status, @Nullable String exceptionCode, @Nullable String exceptionDescription) {
        EventParams params = EventParams.builder()
                .putString("placement_id", stripAdPrefix(placementId))
                .putInt("status", status)
                .putString("exceptionCode", exceptionCode)
                .putString("exceptionDescription", exceptionDescription)
                .putBoolean("isInternetConnectionAvailable", Utils.isInternetAvailable(context))
                .build();
        AnalyticsWrapper.get(context).trackEvent("ad_request_done", params);
    }

    public static void trackWvBannerRequested(@NonNull Context context, @NonNull String requestMethod, @NonNull String placement) {
        EventParams params = EventParams.builder()
                .putString("requestMethod", requestMethod)
                .putString("placement", placement)
                .build();
        AnalyticsWrapper.get(context).trackEvent("wv_banner_requested", params);
    }

    /**
     * Empty or null bannerIds are reported as "-1". body is sent under body40characters as given;
     * it is not shortened here.
     */
    public static void trackWvBannerReceived(@NonNull Context context, int code, @NonNull String body, @NonNull String requestMethod, @NonNull String placement, @Nullable String bannerIds) {
        EventParams params = EventParams.builder()
                .putInt("httpStatusCode", code)
                .putString("body40characters", body)
                .putString("requestMethod", requestMethod)
                .putString("bannerId", Utils.isEmpty(bannerIds) ? "-1" : bannerIds)
                .putString("placement", placement)
                .build();
        AnalyticsWrapper.get(context).trackEvent("wv_banner_received", params);
    }

    /**
     * inLruCache has three outcomes: null stays null, true gives "1" and false gives "0".
     */
    public static void trackWvBannerHeaderReceived(@NonNull Context context, int code, @NonNull String body, @NonNull String requestMethod, @Nullable String bannerIds, @NonNull String placement, @Nullable Boolean inLruCache) {
        EventParams params = EventParams.builder()
                .putInt("httpStatusCode", code)
                .putString("body40characters", body)
                .putString("requestMethod", requestMethod)
                .putString("bannerId", Utils.isEmpty(bannerIds) ? "-1" : bannerIds)
                .putString("placement", placement)
                .putString("existsInCache", inLruCache == null ? null : inLruCache ? "1" : "0")
                .build();
        AnalyticsWrapper.get(context).trackEvent("wv_banner_header_received", params);
    }

    /**
     * number goes under adProcessingNumber and may be null.
     */
    public static void trackWvBannerShown(@NonNull Context context, @NonNull String bannerId, @NonNull String placement, @Nullable Integer number) {
        EventParams params = EventParams.builder()
                .putString("bannerId", bannerId)
                .putString("placement", placement)
                .putObject("adProcessingNumber", number)
                .build();
        AnalyticsWrapper.get(context).trackEvent("wv_banner_shown", params);
    }

    public static void trackWvClose(@NonNull Context context, @NonNull String bannerId, @NonNull String placement) {
        EventParams params = EventParams.builder()
                .putString("bannerId", bannerId)
                .putString("placement", placement)
                .build();
        AnalyticsWrapper.get(context).trackEvent("wv_close", params);
    }

    /**
     * productId may be null, for a tap that names no product.
     */
    public static void trackWvBannerButtonTapped(@NonNull Context context, @Nullable String productId, @NonNull String bannerId, @NonNull String placement, @Nullable Integer adProcessingNumber) {
        EventParams params = EventParams.builder()
                .putString("productId", productId)
                .putString("bannerId", bannerId)
                .putString("placement", placement)
                .putObject("adProcessingNumber", adProcessingNumber)
                .build();
        AnalyticsWrapper.get(context).trackEvent("wv_banner_button_tapped", params);
    }

    /**
     * token and orderId are passed unchanged under token and order_id.
     */
    public static void trackInappTokenInfo(@NonNull Context context, @NonNull String productId, @Nullable String token, @Nullable String orderId) {
        EventParams params = EventParams.builder()
                .putString("product_id", productId)
                .putString("token", token)
                .putString("order_id", orderId)
                .build();
        AnalyticsWrapper.get(context).trackEvent("inapp_token_info", params);
    }

    /**
     * bannerResId goes under banner_id, and purchaseTime is sent as a long.
     */
    public static void trackInappPurchased(@NonNull Context context, @NonNull String productId,
                                           long purchaseTime, @Nullable String bannerResId,
                                           @Nullable String placement) {
        EventParams params = EventParams.builder()
                .putString("product_id", productId)
                .putLong("purchaseTime", purchaseTime)
                .putString("banner_id", bannerResId)
                .putString("placement", placement)
                .build();
        AnalyticsWrapper.get(context).trackEvent("inapp_purchased", params);
    }

    public static void trackInappRestored(@NonNull Context context, @NonNull String productId, long purchaseTime) {
        EventParams params = EventParams.builder()
                .putString("product_id", productId)
                .putLong("purchaseTime", purchaseTime)
                .build();
        AnalyticsWrapper.get(context).trackEvent("inapp_restored", params);
    }

    public static void trackInappRequested(@NonNull Context context) {
        EventParams params = EventParams.builder()
                .build();
        AnalyticsWrapper.get(context).trackEvent("inapp_requested", params);
    }

    /**
     * purchased true reports state "active" and false reports "expired".
     */
    public static void trackInappReceived(@NonNull Context context, @NonNull String productId, boolean purchased, long purchaseTime) {
        EventParams params = EventParams.builder()
                .putString("product_id", productId)
                .putString("state", purchased ? "active" : "expired")
                .putLong("purchaseTime", purchaseTime)
                .build();
        AnalyticsWrapper.get(context).trackEvent("inapp_received", params);
    }

    /**
     * The description is cut to 40 characters, and the product id goes under sku.
     */
    public static void trackInappPurchasedFail(@NonNull Context context, @NonNull String description, @NonNull String productId) {
        description = truncate40(description);
        EventParams params = EventParams.builder()
                .putString("description", description)
                .putString("sku", productId)
                .build();
        AnalyticsWrapper.get(context).trackEvent("inapp_purchased_fail", params);
    }

    /**
     * Same keys as inapp_purchased_fail; here productId may be null.
     */
    public static void trackInappRequestedFail(@NonNull Context context, @NonNull String description, @Nullable String productId) {
        description = truncate40(description);
        EventParams params = EventParams.builder()
                .putString("description", description)
                .putString("sku", productId)
                .build();
        AnalyticsWrapper.get(context).trackEvent("inapp_requested_fail", params);
    }

    public static void trackLastSubscriptionFound(@NonNull Context context, @NonNull String productId, @Nullable String token) {
        EventParams params = EventParams.builder()
                .putString("product_id", productId)
                .putString("token", token)
                .build();
        AnalyticsWrapper.get(context).trackEvent("last_subscription_found", params);
    }

    /**
     * reason goes under cause.
     */
    public static void trackLastSubscriptionForgotten(@NonNull Context context, @NonNull String productId, @Nullable String token, @NonNull String reason) {
        EventParams params = EventParams.builder()
                .putString("product_id", productId)
                .putString("cause", reason)
                .putString("token", token)
                .build();
        AnalyticsWrapper.get(context).trackEvent("last_subscription_forgotten", params);
    }

    public static void trackLastSubscriptionRequested(@NonNull Context context, @NonNull String productId, @Nullable String token) {
        EventParams params = EventParams.builder()
                .putString("product_id", productId)
                .putString("token", token)
                .build();
        AnalyticsWrapper.get(context).trackEvent("last_subscription_requested", params);
    }

    /**
     * success is sent as 1 or 0, and state may be null.
     */
    public static void trackLastSubscriptionReceived(@NonNull Context context, @NonNull String productId, @Nullable String token,
                                                     boolean success, @Nullable String state) {
        EventParams params = EventParams.builder()
                .putString("product_id", productId)
                .putInt("success", success ? 1 : 0)
                .putString("state", state)
                .putString("token", token)
                .build();
        AnalyticsWrapper.get(context).trackEvent("last_subscription_received", params);
    }

    public static void trackCreateTemplateButtonTapped(@NonNull Context context) {
        EventParams params = EventParams.builder().build();
        AnalyticsWrapper.get(context).trackEvent("create_template_button_tapped", params);
    }

    /**
     * isMyList picks owner "my" or "user".
     */
    public static void trackTemplateListLoad(@NonNull Context context, boolean isMyList, int userId, int count) {
        EventParams params = EventParams.builder()
                .putString("owner", isMyList ? "my" : "user")
                .putInt("user_id", userId)
                .putInt("templates_count", count)
                .build();
        AnalyticsWrapper.get(context).trackEvent("template_list_load", params);
    }

    public static void trackAddDescriptionTapped(Context context) {
        EventParams params = EventParams.builder().build();
        AnalyticsWrapper.get(context).trackEvent("add_description_tapped", params);
    }

    /**
     * isMyModel picks owner "author" or "user".
     */
    public static void trackAddCommentTapped(Context context, String legacyId, boolean isMyModel) {
        EventParams params = EventParams.builder()
                .putString("compositionId", normalizeId(legacyId))
                .putString("owner", isMyModel ? "author" : "user")
                .build();
        AnalyticsWrapper.get(context).trackEvent("add_comment_tapped", params);
    }

    /**
     * length goes under commentLength and parentId under parentId, both as ints.
     */
    public static void trackCommentCreate(Context context, String legacyId, boolean isMyModel, int length, int parentId) {
        EventParams params = EventParams.builder()
                .putString("compositionId", normalizeId(legacyId))
                .putString("owner", isMyModel ? "author" : "user")
                .putInt("commentLength", length)
                .putInt("parentId", parentId)
                .build();
        AnalyticsWrapper.get(context).trackEvent("comment_create", params);
    }

    /**
     * commentId is a long here and in delete_comment, but an int in add_report and
     * reply_comment_tapped.
     */
    public static void trackCommentLongTap(Context context, long commentId, AnalyticsEvent.CommentOwner owner) {
        EventParams params = EventParams.builder()
                .putLong("commentId", commentId)
                .putString("owner", owner.value)
                .build();
        AnalyticsWrapper.get(context).trackEvent("comment_long_tap", params);
    }

    public static void trackDeleteComment(Context context, long commentId, AnalyticsEvent.CommentOwner owner) {
        EventParams params = EventParams.builder()
                .putLong("commentId", commentId)
                .putString("owner", owner.value)
                .build();
        AnalyticsWrapper.get(context).trackEvent("delete_comment", params);
    }

    public static void trackAddReport(Context context, int commentId, AnalyticsEvent.CommentOwner owner) {
        EventParams params = EventParams.builder()
                .putInt("commentId", commentId)
                .putString("owner", owner.value)
                .build();
        AnalyticsWrapper.get(context).trackEvent("add_report", params);
    }

    public static void trackCommentsTapped(Context context, String legacyId) {
        EventParams params = EventParams.builder()
                .putString("compositionId", normalizeId(legacyId))
                .build();
        AnalyticsWrapper.get(context).trackEvent("comments_tapped", params);
    }

    /**
     * The owner's value string is sent next to the normalized composition id and the int comment
     * id.
     */
    public static void trackReplyCommentTapped(Context context, String legacyId, int commentId, AnalyticsEvent.CommentOwner owner) {
        EventParams params = EventParams.builder()
                .putString("compositionId", normalizeId(legacyId))
                .putString("owner", owner.value)
                .putInt("commentId", commentId)
                .build();
        AnalyticsWrapper.get(context).trackEvent("reply_comment_tapped", params);
    }

    /**
     * owner is always CommentOwner.Description, put as an object, in this event and in
     * edit_comment.
     */
    public static void trackEditCommentTapped(Context context, String legacyId) {
        EventParams params = EventParams.builder()
                .putString("compositionId", normalizeId(legacyId))
                .putObject("owner", AnalyticsEvent.CommentOwner.Description)
                .build();
        AnalyticsWrapper.get(context).trackEvent("edit_comment_tapped", params);
    }

    public static void trackEditComment(Context context, String legacyId) {
        EventParams params = EventParams.builder()
                .putString("compositionId", normalizeId(legacyId))
                .putObject("owner", AnalyticsEvent.CommentOwner.Description)
                .build();
        AnalyticsWrapper.get(context).trackEvent("edit_comment", params);
    }

    public static void trackAddDescription(Context context, String legacyId) {
        EventParams params = EventParams.builder()
                .putString("compositionId", normalizeId(legacyId))
                .build();
        AnalyticsWrapper.get(context).trackEvent("add_description", params);
    }

    /**
     * Every button_tapped overload funnels into trackButtonTappedFull. This one uses the
     * activity's screen name and leaves all extras null.
     */
    public static void trackButtonTapped(@NonNull Activity activity, @NonNull String action) {
        trackButtonTappedOnScreen(activity, action, AnalyticsUtils.getScreenName(activity));
    }

    /**
     * Overload taking a Context and an explicit screen name; it hands over to
     * trackButtonTappedOnScreen.
     */
    public static void trackButtonTapped(@NonNull Context context, @NonNull String action, String screenName) {
        trackButtonTappedOnScreen(context, action, screenName);
    }

    public static void trackButtonTappedOnScreen(@NonNull Context context, @NonNull String action, String screenName) {
        trackButtonTappedFull(context, action, screenName, null, null, null, null, null);
    }

    /**
     * screenContent goes to extraV2, uid to extraV3 and extraV4 to extraV4; extraV5 and extraV6
     * stay null.
     */
    public static void trackButtonTapped(@NonNull Activity activity, @NonNull String action, String screenContent, String uid, String extraV4) {
        trackButtonTappedFull(activity, action, AnalyticsUtils.getScreenName(activity), screenContent, uid, extraV4, null, null);
    }

    /**
     * extraV2 to extraV6 pass straight through, with the activity's screen name.
     */
    public static void trackButtonTappedExtended(@NonNull Activity activity, @NonNull String action, String extraV2, String extraV3, String extraV4, String extraV5, String extraV6) {
        trackButtonTappedFull(activity, action, AnalyticsUtils.getScreenName(activity), extraV2, extraV3, extraV4, extraV5, extraV6);
    }

    /**
     * The single place where button_tapped is built. Extras left null by the overloads are handed
     * to the builder as null.
     */
    public static void trackButtonTappedFull(@NonNull Context context, @NonNull String action, String screenName,
                                             String extraV2, String extraV3, String extraV4, String extraV5, String extraV6) {
        EventParams params = EventParams.builder()
                .putString("action", action)
                .putString("screenName", screenName)
                .putString("extraV2", extraV2)
                .putString("extraV3", extraV3)
                .putString("extraV4", extraV4)
                .putString("extraV5", extraV5)
                .putString("extraV6", extraV6)
                .build();
        AnalyticsWrapper.get(context).trackEvent("button_tapped", params);
    }

    /**
     * Activity overload: the screen name comes from the activity, and uid is null.
     */
    public static void trackMenuItemTapped(@NonNull Activity activity, @NonNull String action, @Nullable String menuName, @Nullable String content) {
        trackMenuItemTapped(activity, action, menuName, AnalyticsUtils.getScreenName(activity), content, null);
    }

    public static void trackMenuItemTapped(@NonNull Context context, @NonNull String action,
                                           @Nullable String menuName, @Nullable String screenName,
                                           @Nullable String content, @Nullable String uid) {
        EventParams params = EventParams.builder()
                .putString("action", action)
                .putString("menuName", menuName)
                .putString("screenName", screenName)
                .putString("content", content)
                .putString("uid", uid)
                .build();
        AnalyticsWrapper.get(context).trackEvent("menu_item_tapped", params);
    }

    /**
     * added picks add_to_favourites or remove_from_favourites; the flag itself is not sent as a
     * parameter.
     */
    public static void trackFavouriteToggled(Context context, boolean added, long compositionId, int userId, String screenName) {
        EventParams params = EventParams.builder()
                .putLong("compositionId", compositionId)
                .putInt("user_id", userId)
                .putString("screenName", screenName)
                .build();
        AnalyticsWrapper.get(context).trackEvent(added ? "add_to_favourites" : "remove_from_favourites", params);
    }

    /**
     * on is sent as soundOn 1 or 0.
     */
    public static void trackSoundSwitch(Context context, String legacyId, boolean on, String from) {
        EventParams params = EventParams.builder()
                .putString("compositionId", normalizeId(legacyId))
                .putInt("soundOn", on ? 1 : 0)
                .putString("from", from)
                .build();
        AnalyticsWrapper.get(context).trackEvent("sound_switch", params);
    }

    /**
     * tag is compared by identity with TagChipAdapter.placeholderTag, which is reported as "more";
     * a null tag sends null, and any other tag sends its term. from and compositionId are the
     * fixed strings "list" and "feed", and position is sent as a string.
     */
    public static void trackTagTapped(Context context, @Nullable CompositionAPI.Tag tag, boolean isFeed, String compositionId, int position) {
        EventParams params = EventParams.builder()
                .putString("tag", tag == TagChipAdapter.placeholderTag ? "more" : tag == null ? null : tag.term)
                .putString("from", "list")
                .putString("compositionId", "feed")
                .putString("position", String.valueOf(position))
                .build();
        AnalyticsWrapper.get(context).trackEvent("tag_tapped", params);
    }

    public static void trackTagsRequested(Context context) {
        EventParams params = EventParams.builder()
                .putString("from", "feed")
                .build();
        AnalyticsWrapper.get(context).trackEvent("tags_requested", params);
    }

    public static void trackTagsReceived(Context context) {
        EventParams params = EventParams.builder()
                .putString("from", "feed")
                .build();
        AnalyticsWrapper.get(context).trackEvent("tags_received", params);
    }

    /**
     * code is sent as a decimal string under statusCode, description under desc.
     */
    public static void trackTagsReceivedFail(Context context, int code, @Nullable String description) {
        EventParams params = EventParams.builder()
                .putString("from", "feed")
                .putString("statusCode", String.valueOf(code))
                .putString("desc", description)
                .build();
        AnalyticsWrapper.get(context).trackEvent("tags_received_fail", params);
    }

    public static void trackSimilarPhotosRequested(Context context, String photoIdentifier) {
        EventParams params = EventParams.builder()
                .putString("localIdentifier", photoIdentifier)
                .build();
        AnalyticsWrapper.get(context).trackEvent("similar_photos_requested", params);
    }

    /**
     * success is sent as 1 or 0, statusCode as a string under httpStatusCode, and
     * detectedFacesCount under count.
     */
    public static void trackSimilarPhotosReceived(Context context, boolean success, int statusCode, @Nullable String description, String detectedFacesCount, String photoIdentifier) {
        EventParams params = EventParams.builder()
                .putInt("success", success ? 1 : 0)
                .putString("httpStatusCode", String.valueOf(statusCode))
                .putString("exceptionDescription", description)
                .putString("count", detectedFacesCount)
                .putString("localIdentifier", photoIdentifier)
                .build();
        AnalyticsWrapper.get(context).trackEvent("similar_photos_received", params);
    }

    public static void trackSimilarPhotosShown(Context context, String photoIdentifier) {
        EventParams params = EventParams.builder()
                .putString("localIdentifier", photoIdentifier)
                .build();
        AnalyticsWrapper.get(context).trackEvent("similar_photos_shown", params);
    }

    /**
     * The StringBuilder itself is put under idList as an object; feedType must be non-null.
     */
    public static void trackCompositionViews(@NonNull Context context, FeedFragment.FeedType feedType, String iws, StringBuilder idList) {
        EventParams params = EventParams.builder()
                .putString("feedType", feedType.toString())
                .putString("tag", iws)
                .putObject("idList", idList)
                .build();
        AnalyticsWrapper.get(context).trackEvent("composition_views", params);
    }

    /**
     * idList may be any CharSequence and is put as an object.
     */
    public static void trackEffectViews( @NonNull Context context, String from, String category, CharSequence idList) {
        EventParams params = EventParams.builder()
                .putString("from", from)
                .putString("category_id", category)
                .putObject("idList", idList)
                .build();
        AnalyticsWrapper.get(context).trackEvent("effect_views", params);
    }

    /**
     * follow picks user_follow or user_unfollow. authorUserId goes under targetUserId and
     * newUserId under user_id.
     */
    public static void trackUserFollow(@NonNull Activity activity, boolean follow, int newUserId, String proxyUserId, int authorUserId) {
        String screenName = AnalyticsUtils.getScreenName(activity);
        EventParams params = EventParams.builder()
                .putInt("targetUserId", authorUserId)
                .putString("screenName", screenName)
                .putString("proxyUserId", proxyUserId)
                .putInt("user_id", newUserId)
                .build();
        AnalyticsWrapper.get(activity).trackEvent(follow ? "user_follow" : "user_unfollow", params);
    }

    /**
     * tab and mode are put as enum objects, not as value strings.
     */
    public static void trackProfileTabSelected(@NonNull Context context, AnalyticsEvent.ProfileTab tab, boolean myProfile, int userId, int count, FeedFragment.FeedMode mode) {
        EventParams params = EventParams.builder()
                .putObject("tab", tab)
                .putString("owner", myProfile ? "my" : "user")
                .putInt("user_id", userId)
                .putInt("count", count)
                .putObject("mode", mode)
                .build();
        AnalyticsWrapper.get(context).trackEvent("profile_tab_selected", params);
    }

    public static void trackOpenProfile(@NonNull Context context, boolean myProfile, int userId, String from, String legacyId) {
        // The profile counts as the user's own when myProfile is set, or when a positive userId
        // equals Profile.getUserId. Example: userId 42 while logged in as 42 sends owner "my"; for
        // anyone else it sends "42". A userId of 0 or less never matches.
        boolean isMy = myProfile || (userId > 0 && Profile.getUserId(context) == userId);
        // hasToken is 1 when UserToken.hasToken reports a token, otherwise 0.
        EventParams params = EventParams.builder()
                .putString("owner", isMy ? "my" : Integer.toString(userId))
                .putInt("hasToken", UserToken.hasToken(context) ? 1 : 0)
                .putString("from", from)
                .putString("compositionId", normalizeId(legacyId))
                .build();
        AnalyticsWrapper.get(context).trackEvent("open_profile", params);
    }

    public static void trackWarningDialogShown(@NonNull Context context, @Nullable String type, @Nullable String id) {
        EventParams params = EventParams.builder()
                .putString("id", id)
                .putString("type", type)
                .build();
        AnalyticsWrapper.get(context).trackEvent("warning_dialog_shown", params);
    }

    public static void trackWarningDialogDone(@NonNull Context context, @Nullable String type, @Nullable String id, @NonNull String action) {
        EventParams params = EventParams.builder()
                .putString("id", id)
                .putString("type", type)
                .putString("action", action)
                .build();
        AnalyticsWrapper.get(context).trackEvent("warning_dialog_done", params);
    }

    /**
     * isChecked maps to state "on" or "off", and switch_name is always "dont_ask".
     */
    public static void trackWarningDialogSwitch(@NonNull Context context, @Nullable String type, @Nullable String id, boolean isChecked) {
        EventParams params = EventParams.builder()
                .putString("id", id)
                .putString("type", type)
                .putString("state", isChecked ? "on" : "off")
                .putString("switch_name", "dont_ask")
                .build();
        AnalyticsWrapper.get(context).trackEvent("warning_dialog_switch", params);
    }

    public static void trackPhotoChooserTabSelected(@NonNull Context context, @NonNull String legacyId) {
        EventParams params = EventParams.builder()
                .putString("legacyId", normalizeId(legacyId))
                .build();
        AnalyticsWrapper.get(context).trackEvent("photo_chooser_tab_selected", params);
    }

    public static void trackPhotoChooserTagsRequested(@NonNull Context context, @NonNull String iws) {
        EventParams params = EventParams.builder()
                .putString("iws", iws)
                .build();
        AnalyticsWrapper.get(context).trackEvent("photo_chooser_tags_requested", params);
    }

    public static void trackPhotoChooserTagsReceived(@NonNull Context context, @NonNull String iws) {
        EventParams params = EventParams.builder()
                .putString("iws", iws)
                .build();
        AnalyticsWrapper.get(context).trackEvent("photo_chooser_tags_received", params);
    }

    /**
     * errorCode goes under error_code as an int, message under error_message.
     */
    public static void trackPhotoChooserTagsReceivedFail(@NonNull Context context, int errorCode, @Nullable String message, @NonNull String iws) {
        EventParams params = EventParams.builder()
                .putInt("error_code", errorCode)
                .putString("error_message", message)
                .putString("iws", iws)
                .build();
        AnalyticsWrapper.get(context).trackEvent("photo_chooser_tags_received_fail", params);
    }

    public static void trackPhotoChooserTagSearchDone(@NonNull Context context, @NonNull String tag, @NonNull String from, @NonNull String iws) {
        EventParams params = EventParams.builder()
                .putString("tag_name", tag)
                .putString("from", from)
                .putString("iws", iws)
                .build();
        AnalyticsWrapper.get(context).trackEvent("photo_chooser_tag_search_done", params);
    }

    /**
     * tagList is put under tagList as a StringBuilder object.
     */
    public static void trackPhotoChooserTagsViews(@NonNull Context context, StringBuilder tagList, @NonNull String iws) {
        EventParams params = EventParams.builder()
                .putObject("tagList", tagList)
                .putString("iws", iws)
                .build();
        AnalyticsWrapper.get(context).trackEvent("photo_chooser_tags_views", params);
    }

    public static void trackPhotoChooserSearchTapped(@NonNull Context context, @NonNull String iws) {
        EventParams params = EventParams.builder()
                .putString("iws", iws)
                .build();
        AnalyticsWrapper.get(context).trackEvent("photo_chooser_search_tapped", params);
    }

    /**
     * pageNum goes under offset, and count under images_count.
     */
    public static void trackPhotoChooserTagSearchResults(@NonNull Context context, @NonNull String tag, @NonNull String from, int count, @NonNull String iws, int pageNum) {
        EventParams params = EventParams.builder()
                .putString("tag_name", tag)
                .putString("from", from)
                .putInt("images_count", count)
                .putString("iws", iws)
                .putInt("offset", pageNum)
                .build();
        AnalyticsWrapper.get(context).trackEvent("photo_chooser_tag_search_results", params);
    }

    /**
     * The composition id is a long here and is not normalized.
     */
    public static void trackShareDialogShown(@NonNull Context context, long legacyId, @NonNull String type) {
        EventParams params = EventParams.builder()
                .putLong("compositionId", legacyId)
                .putString("type", type)
                .build();
        AnalyticsWrapper.get(context).trackEvent("share_dialog_shown", params);
    }

    public static void trackShareDialogDone(@NonNull Context context, long legacyId, @NonNull String action, @NonNull String type) {
        EventParams params = EventParams.builder()
                .putLong("compositionId", legacyId)
                .putString("type", type)
                .putString("action", action)
                .build();
        AnalyticsWrapper.get(context).trackEvent("share_dialog_done", params);
    }

    /**
     * The result image url passes through normalizeId under templateLegacyId, so only its spaces
     * are changed.
     */
    public static void trackShareToInstagram(@NonNull Context context, @NonNull String resultImageUrl) {
        EventParams params = EventParams.builder()
                .putString("templateLegacyId", normalizeId(resultImageUrl))
                .build();
        AnalyticsWrapper.get(context).trackEvent("share_to_instagram", params);
    }

    /**
     * The event name is built from name: it is lower-cased, then spaces become underscores.
     * Example: "Open Tab" becomes web_event_open_tab. name must be non-null. ev and v1 to v6 go
     * under e_value and value1 to value6.
     */
    public static void trackWebEvent(@NonNull Context context, @NonNull String name,
                                     String ev, String v1, String v2, String v3, String v4, String v5, String v6) {
        EventParams params = EventParams.builder()
                .putString("e_value", ev)
                .putString("value1", v1)
                .putString("value2", v2)
                .putString("value3", v3)
                .putString("value4", v4)
                .putString("value5", v5)
                .putString("value6", v6)
                .build();
        AnalyticsWrapper.get(context).trackEvent("web_event_" + normalizeId(name.toLowerCase()), params);
    }

    /**
     * The uri string goes under url unchanged.
     */
    public static void trackWebTabOpenBlank(Context context, @NonNull String uri) {
        EventParams params = EventParams.builder()
                .putString("url", uri)
                .build();
        AnalyticsWrapper.get(context).trackEvent("web_tab_openblank", params);
    }

    /**
     * The screen name comes from the activity, and the legacy id is normalized.
     */
    public static void trackTutorialShown(@NonNull Activity activity, String name, @NonNull String legacyId) {
        EventParams params = EventParams.builder()
                .putString("tutorialName", name)
                .putString("screenName", AnalyticsUtils.getScreenName(activity))
                .putString("templateLegacyId", normalizeId(legacyId))
                .build();
        AnalyticsWrapper.get(activity).trackEvent("tutorial_shown", params);
    }

    /**
     * code may be null and is put as an object under statusCode; description goes under
     * errorDescription.
     */
    public static void trackTutorialError(@NonNull Activity activity, String name, @Nullable Integer code, String description, @NonNull String legacyId) {
        EventParams params = EventParams.builder()
                .putString("tutorialName", name)
                .putString("screenName", AnalyticsUtils.getScreenName(activity))
                .putObject("statusCode", code)
                .putString("errorDescription", description)
                .putString("templateLegacyId", normalizeId(legacyId))
                .build();
        AnalyticsWrapper.get(activity).trackEvent("tutorial_error", params);
    }

    /**
     * A null rotation counts as 0 in the rotationAndFlip string below.
     */
    public static void trackPhotoCrop(@NonNull Context context, int position, @Nullable String aspect, @Nullable RectF crop,
                                      @Nullable Integer rotation, int flip, @Nullable String cropMode, @Nullable String photoIdentifier) {
        // A null crop is reported as the full frame from 0,0 to 1,1, which prints as
        // "[0.0;0.0;1.0;1.0]".
        if (crop == null) {
            crop = new RectF(0f, 0f, 1f, 1f);
        } else {
            // A crop that is given passes through Utils.normalizeRect before its edges are read.
            Utils.normalizeRect(crop);
        }

        // Rotation is zero-padded to three digits, followed by the horizontal, then the vertical
        // flip bit.
        // Example: rotation 90 with flip 3 gives "090_1_1"; no rotation with flip 1 gives
        // "000_0_1". Locale.US keeps ASCII digits whatever the device locale.
        String rotationAndFlip = String.format(Locale.US,
                "%1$03d_%2$d_%3$d",
                rotation == null ? 0 : rotation,
                (flip & CropNRotateBase.FLIP_HORIZONTAL) != 0 ? 1 : 0,
                (flip & CropNRotateBase.FLIP_VERTICAL) != 0 ? 1 : 0);

        // crop is written as its four float edges in left, top, right, bottom order, inside
        // brackets and separated by semicolons.
        EventParams params = EventParams.builder()
                .putInt("position", position)
                .putString("aspect", aspect)
                .putString("crop", "[" + crop.left + ";" + crop.top + ";" + crop.right + ";" + crop.bottom + "]")
                .putString("rotationAndFlip", rotationAndFlip)
                .putString("cropMode", cropMode)
                .putString("localId", photoIdentifier)
                .build();
        AnalyticsWrapper.get(context).trackEvent("photo_crop", params);
    }

    /**
     * isStartup is reported as type 1 or 0 in all four consent events.
     */
    public static void trackConsentStatusRequested(Context context, boolean isStartup) {
        EventParams params = EventParams.builder()
                .putInt("type", isStartup ? 1 : 0)
                .build();
        AnalyticsWrapper.get(context).trackEvent("consent_status_requested", params);
    }

    /**
     * isEu is sent as is_eu 1 or 0, and msg under status.
     */
    public static void trackConsentStatusReceived(Context context, String msg, boolean isEu, boolean isStartup) {
        EventParams params = EventParams.builder()
                .putString("status", msg)
                .putInt("is_eu", isEu ? 1 : 0)
                .putInt("type", isStartup ? 1 : 0)
                .build();
        AnalyticsWrapper.get(context).trackEvent("consent_status_received", params);
    }

    public static void trackConsentDialogShown(Context context, boolean isStartup) {
        EventParams params = EventParams.builder()
                .putInt("type", isStartup ? 1 : 0)
                .build();
        AnalyticsWrapper.get(context).trackEvent("consent_dialog_shown", params);
    }

    public static void trackConsentDialogDone(Context context, String msg, boolean isStartup) {
        EventParams params = EventParams.builder()
                .putString("status", msg)
                .putInt("type", isStartup ? 1 : 0)
                .build();
        AnalyticsWrapper.get(context).trackEvent("consent_dialog_done", params);
    }

    // Stickers

    public static void trackStickersKbdEditorProcessFailed(Context context, String stickerSearchId, String legacyId,
                                                           String position, AnalyticsEvent.ProcessingStage stage, String statusCode,
                                                           String description, String stickerType) {
        // stickerSearchId goes under compositionId, and position, a string here, under stepIndex.
        // stage must be non-null.
        EventParams params = EventParams.builder()
                .putString("compositionId", normalizeId(stickerSearchId))
                .putString("templateLegacyId", normalizeId(legacyId))
                .putString("stepIndex", position)
                .putString("stage", stage.value)
                .putString("statusCode", statusCode)
                .putString("description", description)
                .putString("type", stickerType)
                .build();
        AnalyticsWrapper.get(context).trackEvent("stickers_kbd_editor_process_failed", params);
    }

    /**
     * isEnabled is sent as enabled 1 or 0.
     */
    public static void trackInstalledPlKeyboard(Context context, boolean isEnabled) {
        EventParams params = EventParams.builder()
                .putInt("enabled", isEnabled ? 1 : 0)
                .build();
        AnalyticsWrapper.get(context).trackEvent("installed_pl_keyboard", params);
    }

    public static void trackFeedbackTapped(Context context) {
        EventParams params = EventParams.builder().build();
        AnalyticsWrapper.get(context).trackEvent("feedback_tapped", params);
    }

    /**
     * apkCheckFailed true reports status "hacked" and false reports "legal"; msg goes under hash.
     */
    public static void trackCheckVersion(Context context, boolean apkCheckFailed, @NonNull String msg) {
        EventParams params = EventParams.builder()
                .putString("status", apkCheckFailed ? "hacked" : "legal")
                .putString("hash", msg)
                .build();
        AnalyticsWrapper.get(context).trackEvent("check_version", params);
    }

    /**
     * Replaces spaces with underscores, so an id keeps one token. Example: " my id " becomes
     * "my_id". Null and empty ids are returned as they are.
     */
    private static String normalizeId(@Nullable String id) {
        // The id is trimmed only when it contains a space, so outer spaces are dropped instead of
        // turning into underscores. An id with a tab but no space is left completely unchanged.
        if (!Utils.isEmpty(id) && id.indexOf(' ') != -1) {
            id = id.trim().replace(' ', '_');
        }

        return id;
    }

    /**
     * Removes a leading ca-app-pub- so only the rest of the ad unit id is sent. Example:
     * "ca-app-pub-X/Y" becomes "X/Y". Null, and ids without the prefix, are returned unchanged.
     */
    private static String stripAdPrefix(final String placementId) {
         return placementId != null && placementId.startsWith("ca-app-pub-") ? placementId.substring("ca-app-pub-".length()) : placementId;
    }

    //== events under the names their callers use; where an event above already covers the
    // action, the method hands over to it so each event is built in one place

    /**
     * The first source recorded from a deeplink; null until one is stored.
     */
    public static String getSource(Context context) {
        // Reads the same push_src preference that handleDeeplinkSrc writes at most once.
        return getPushSrc(context);
    }

    /**
     * User types; boxed like DEFAULT_SESSION_IDX so callers can compare with equals.
     */
    public static final Integer USER_TYPE_NEW = 0;
    public static final Integer USER_TYPE_RETURNING = 1;

    /**
     * USER_TYPE_NEW during the first session, USER_TYPE_RETURNING afterwards.
     */
    public static int getUserType(Context context) {
        // An index of 1 or less gives USER_TYPE_NEW. The first rollover in updateSessionIdx moves
        // the device to USER_TYPE_RETURNING from then on.
        return getSessionIdx(context) <= DEFAULT_SESSION_IDX ? USER_TYPE_NEW : USER_TYPE_RETURNING;
    }

    // ads

    public static void adRequested(Context context, String unitId) {
        // The prefix is removed here and again by trackAdRequestSend; an id that starts with it
        // once gives the same result either way.
        trackAdRequestSend(context, stripAdPrefix(unitId));
    }

    public static void adLoadResult(Context context, String unitId, int status, String exceptionCode, String exceptionDescription) {
        // Sends ad_request_done; logAdLoadResult below does exactly the same.
        trackAdRequestDone(context, stripAdPrefix(unitId), status, exceptionCode, exceptionDescription);
    }

    public static void logAdLoadResult(Context context, String unitId, int status, String exceptionCode, String exceptionDescription) {
        trackAdRequestDone(context, stripAdPrefix(unitId), status, exceptionCode, exceptionDescription);
    }

    public static void adOpened(Activity activity, String unitId, String from) {
        // Opening an ad is reported as ads_click, with the activity's screen name as activityName.
        trackAdsClick(activity, unitId, from);
    }


    /**
     * A fullscreen ad was shown; provider goes under "from".
     */
    public static void adShown(Context context, String provider, String unitId, String placement, int index) {
        // Sends ad_shown, a separate event from fullscreen_ads_shown. Here index is an int, not a
        // nullable number.
        EventParams params = EventParams.builder()
                .putString("from", provider)
                .putString("unitId", stripAdPrefix(unitId))
                .putString("placement", placement)
                .putInt("index", index)
                .build();
        AnalyticsWrapper.get(context).trackEvent("ad_shown", params);
    }

    /**
     * An ad slot event; value names what happened (e.g. "banner_house_ad").
     */
    public static void logAdEvent(Context context, String value, String unitId, String placement, int index) {
        // The unit id loses its ad prefix; placement and index are sent as given.
        EventParams params = EventParams.builder()
                .putString("value", value)
                .putString("unitId", stripAdPrefix(unitId))
                .putString("placement", placement)
                .putInt("index", index)
                .build();
        AnalyticsWrapper.get(context).trackEvent("ad_event", params);
    }

    public static void logAdEvent(Activity activity, String value) {
        // Activity overload: no unit id, the screen name as placement, and index -1.
        logAdEvent(activity, value, null, AnalyticsUtils.getScreenName(activity), -1);
    }

    /**
     * A tap on a house ad cell; action is the product or the action of the tapped button.
     */
    public static void adAction(Context context, String action, String adId, String placement, int index) {
        // adId is sent unstripped, unlike unitId in the other ad events.
        EventParams params = EventParams.builder()
                .putString("action", action)
                .putString("adId", adId)
                .putString("placement", placement)
                .putInt("index", index)
                .build();
        AnalyticsWrapper.get(context).trackEvent("ad_action", params);
    }

    public static void adWebRequest(Context context, String requestMethod, String placement) {
        // Web ad requests are reported as wv_banner_requested.
        trackWvBannerRequested(context, requestMethod, placement);
    }

    public static void adWebResponse(Context context, int code, String body, String requestMethod, String placement, String bannerIds) {
        trackWvBannerReceived(context, code, body, requestMethod, placement, bannerIds);
    }

    public static void webViewAdShown(Context context, String bannerId, String placement, int index) {
        // The int index is boxed into the Integer number parameter, so it arrives as
        // adProcessingNumber.
        trackWvBannerShown(context, bannerId, placement, index);
    }

    public static void webViewAdAction(Context context, String action, String placement) {
        // wv_banner_action carries only action and placement.
        EventParams params = EventParams.builder()
                .putString("action", action)
                .putString("placement", placement)
                .build();
        AnalyticsWrapper.get(context).trackEvent("wv_banner_action", params);
    }

    public static void webViewAdPurchase(Context context, String productId, String bannerId, String placement, int index) {
        // The int index is boxed and sent as adProcessingNumber of wv_banner_button_tapped.
        trackWvBannerButtonTapped(context, productId, bannerId, placement, index);
    }

    public static void webBannerShown(Context context, String bannerId, String placement, Integer number) {
        trackWvBannerShown(context, bannerId, placement, number);
    }

    public static void webBannerClosed(Context context, String bannerId, String placement) {
        trackWvClose(context, bannerId, placement);
    }

    public static void webBannerButtonTap(Context context, String productId, String bannerId, String placement, Integer number) {
        trackWvBannerButtonTapped(context, productId, bannerId, placement, number);
    }

    /**
     * A house banner was tapped.
     */
    public static void bannerClick(Context context, String from, String id, String placement, Integer number) {
        // id is sent unchanged under id, and number under adProcessingNumber.
        EventParams params = EventParams.builder()
                .putString("from", from)
                .putString("id", id)
                .putString("placement", placement)
                .putObject("adProcessingNumber", number)
                .build();
        AnalyticsWrapper.get(context).trackEvent("banner_click", params);
    }

    public static void promoAppClick(Context context, String from) {
        // Promo app taps are reported as go_store.
        trackGoStore(context, from);
    }

    /**
     * The pro banner was opened; from tells what opened it.
     */
    public static void proBannerOpen(Context context, String from) {
        // Sends gopro_banner_open, a separate event from gopro_banner_accept.
        EventParams params = EventParams.builder()
                .putString("from", from)
                .build();
        AnalyticsWrapper.get(context).trackEvent("gopro_banner_open", params);
    }

    public static void inAppAction(Context context, String action, String from) {
        // Sends inapp_action with action and from as given.
        EventParams params = EventParams.builder()
                .putString("action", action)
                .putString("from", from)
                .build();
        AnalyticsWrapper.get(context).trackEvent("inapp_action", params);
    }

    public static void rewardedVideoShow(Context context, String legacyId, String unitId, String resultUrl) {
        // rewardedVideoShow and trackRewardedVideoShow below both send rewarded_start.
        trackRewardedStart(context, legacyId, unitId, resultUrl);
    }

    public static void trackRewardedVideoShow(Context context, String legacyId, String unitId, String resultUrl) {
        trackRewardedStart(context, legacyId, unitId, resultUrl);
    }

    public static void rewardedVideoClosed(Context context, String legacyId, String unitId, String reason, String resultUrl) {
        // Sends rewarded_done with resultUrl, through trackRewardedDone.
        trackRewardedDone(context, legacyId, unitId, reason, resultUrl);
    }

    /**
     * The rewarded video of a pro combo was closed; reason is "end_close" or "force_close".
     */
    public static void logRewardedVideo(Context context, String legacyId, String unitId, String reason, String from) {
        // Same event name as trackRewardedDone, but with from in place of resultUrl, so
        // rewarded_done arrives with either key depending on the caller.
        EventParams params = EventParams.builder()
                .putString("legacyId", normalizeId(legacyId))
                .putString("unitId", stripAdPrefix(unitId))
                .putString("reason", reason)
                .putString("from", from)
                .build();
        AnalyticsWrapper.get(context).trackEvent("rewarded_done", params);
    }

    public static void watermarkDialogShown(Context context, String legacyId, boolean isGoProAlert, boolean rewardedIsLoaded, String resultUrl) {
        // Sends watermark_popup_shown.
        trackWatermarkPopupShown(context, legacyId, isGoProAlert, rewardedIsLoaded, resultUrl);
    }

    public static void watermarkDialogClosed(Context context, String legacyId, boolean isGoProAlert, String action, boolean rewardedIsLoaded, String resultUrl) {
        // Sends watermark_popup_done.
        trackWatermarkPopupDone(context, legacyId, isGoProAlert, action, rewardedIsLoaded, resultUrl);
    }

    // navigation and screens

    public static void backPressed(Activity activity, boolean isUp) {
        // This back press and the three close and edit-panel methods below all report back_button.
        trackBackButton(activity, isUp);
    }

    public static void closeButtonClicked(Context context, boolean isUp, String screenName) {
        trackBackButton(context, isUp, screenName);
    }

    public static void logCloseButtonClick(Context context, boolean isUp, String screenName) {
        trackBackButton(context, isUp, screenName);
    }

    public static void editPanelEvent(Context context, boolean isUp, String screenName) {
        trackBackButton(context, isUp, screenName);
    }

    public static void confirmExitShown(Context context) {
        // The exit confirmation is reported as back_button_dialog_shown.
        trackBackButtonDialogShown(context);
    }

    public static void drawerOpened(Context context) {
        // Opening the drawer is reported as navbar_open.
        trackNavbarOpen(context);
    }

    public static void searchClicked(Activity activity) {
        // Sends search_tapped with the activity's screen name.
        trackSearchTapped(activity);
    }

    public static void buttonTap(Context context, String action, String screenName) {
        // Context overload with an explicit screen name, leaving the extras null.
        trackButtonTapped(context, action, screenName);
    }

    public static void photoChooserAction(Activity activity, String action) {
        // Uses the activity's screen name, with no extras.
        trackButtonTapped(activity, action);
    }

    public static void logDesignersClick(Context context) {
        // Reported as create_template_button_tapped.
        trackCreateTemplateButtonTapped(context);
    }

    public static void postDescriptionClicked(Context context) {
        // Reported as add_description_tapped.
        trackAddDescriptionTapped(context);
    }

    public static void categorySelected(Context context, String name, AnalyticsEvent.CategorySelectedFrom from) {
        // The three CategorySelectedFrom overloads send category_selected, while the two String
        // overloads below send tab_selected. Which one runs depends on the static type of the
        // third argument, so a null literal there does not compile as ambiguous.
        trackCategorySelected(context, name, from);
    }

    public static void categorySelectedFrom(Context context, String name, AnalyticsEvent.CategorySelectedFrom from) {
        trackCategorySelected(context, name, from);
    }

    public static void sendCategorySelected(Context context, String name, AnalyticsEvent.CategorySelectedFrom from) {
        trackCategorySelected(context, name, from);
    }

    public static void categorySelected(Context context, String legacyId, String from) {
        // from is sent as the tab name under from.
        trackTabSelected(context, legacyId, from);
    }

    public static void categorySelectedByName(Context context, String legacyId, String from) {
        trackTabSelected(context, legacyId, from);
    }

    public static void tabSelected(Context context, String legacyId, String name) {
        trackTabSelected(context, legacyId, name);
    }

    public static void sendTemplateSelected(Context context, String legacyId, AnalyticsEvent.TemplateSelectedFrom from, String sourceLegacyId) {
        // Both template-selected methods send template_selected.
        trackTemplateSelected(context, legacyId, from, sourceLegacyId);
    }

    public static void logTemplateSelected(Context context, String legacyId, AnalyticsEvent.TemplateSelectedFrom from, String sourceLegacyId) {
        trackTemplateSelected(context, legacyId, from, sourceLegacyId);
    }

    public static void logResultScreenShown(Context context, String templateLegacyId) {
        // Sends result_screen_shown.
        trackResultScreenShown(context, templateLegacyId);
    }

    public static void contentLinkClicked(Context context, String id, String type) {
        // content_link_clicked carries id and type as given.
        EventParams params = EventParams.builder()
                .putString("id", id)
                .putString("type", type)
                .build();
        AnalyticsWrapper.get(context).trackEvent("content_link_clicked", params);
    }

    public static void logWebEvent(Context context, String name, String ev, String v1, String v2, String v3, String v4, String v5, String v6) {
        // The event name is derived from name, as in trackWebEvent.
        trackWebEvent(context, name, ev, v1, v2, v3, v4, v5, v6);
    }

    public static void logOpenBlank(Context context, String uri) {
        // Sends web_tab_openblank.
        trackWebTabOpenBlank(context, uri);
    }

    public static void logHintShown(Activity activity, String name, String legacyId) {
        // Hints are reported as tutorial_shown.
        trackTutorialShown(activity, name, legacyId);
    }

    public static void logWebError(Activity activity, String name, Integer code, String description, String legacyId) {
        // Web errors are reported as tutorial_error.
        trackTutorialError(activity, name, code, description, legacyId);
    }

    /**
     * dontShowAgain is "1" or "0"; action is "got_it" or "back".
     */
    public static void logHintResult(Context context, String name, String legacyId, String dontShowAgain, String action) {
        // Sends tutorial_done; only legacyId is normalized.
        EventParams params = EventParams.builder()
                .putString("name", name)
                .putString("legacyId", normalizeId(legacyId))
                .putString("dontShowAgain", dontShowAgain)
                .putString("action", action)
                .build();
        AnalyticsWrapper.get(context).trackEvent("tutorial_done", params);
    }

    public static void dialogShown(Context context, String type, String id) {
        // Sends warning_dialog_shown.
        trackWarningDialogShown(context, type, id);
    }

    public static void dialogButtonClicked(Context context, String type, String id, String action) {
        // Sends warning_dialog_done.
        trackWarningDialogDone(context, type, id, action);
    }

    public static void dialogDontShowChecked(Context context, String type, String id, boolean isChecked) {
        // Sends warning_dialog_switch.
        trackWarningDialogSwitch(context, type, id, isChecked);
    }

    public static void rateUsDialogAction(Context context, String buttonName) {
        // Sends please_rate.
        trackPleaseRate(context, buttonName);
    }

    public static void shareMenuAction(Context context, String action, String menuName, String screenName, String content, String uid) {
        // Share menu actions are reported as menu_item_tapped.
        trackMenuItemTapped(context, action, menuName, screenName, content, uid);
    }

    public static void logEvent(Activity activity, String action, String menuName, String content) {
        // Activity overload of menu_item_tapped, with a null uid.
        trackMenuItemTapped(activity, action, menuName, content);
    }

    public static void logEvent(Context context, String action, String screenName, String extraV2, String extraV3, String extraV4, String extraV5) {
        // Overload with four extras; button_tapped is sent with extraV6 null.
        trackButtonTappedFull(context, action, screenName, extraV2, extraV3, extraV4, extraV5, null);
    }

    public static void trackAction(Context context, String action, String menuName, String screenName, String content, String uid) {
        // Sends menu_item_tapped.
        trackMenuItemTapped(context, action, menuName, screenName, content, uid);
    }

    public static void trackEvent(Context context, String action, String screenName, String extraV2, String extraV3, String extraV4, String extraV5, String extraV6) {
        // Sends button_tapped with all five extras.
        trackButtonTappedFull(context, action, screenName, extraV2, extraV3, extraV4, extraV5, extraV6);
    }

    public static void constructorAction(Context context, String action, String extraV2, String extraV3, String extraV4, String extraV5, String extraV6) {
        // The screen name is always the fixed string "ConstructorActivity".
        trackButtonTappedFull(context, action, "ConstructorActivity", extraV2, extraV3, extraV4, extraV5, extraV6);
    }

    public static void profileCounterClicked(Context context, String category, String label, String value, String badge) {
        // category becomes action, label extraV2, value extraV3 and badge extraV4, with screen
        // name "ProfileHeaderFragment".
        trackButtonTappedFull(context, category, "ProfileHeaderFragment", label, value, badge, null, null);
    }

    public static void notificationOpened(Context context, boolean isAppInForeground, String v1, String v2, String action) {
        // Sends push_opened, with isAppInForeground as state "1" or "0" plus the notification
        // status. The trackEvent flags are false and true, as for the other push events.
        EventParams params = EventParams.builder()
                .putString("state", isAppInForeground ? "1" : "0")
                .putString("v1", v1)
                .putString("v2", v2)
                .putString("action", action)
                .putString("notificationStatus", getNotificationStatusJson(context))
                .build();
        AnalyticsWrapper.get(context).trackEvent("push_opened", params, false, true);
    }

    public static void pushPermissionResult(Context context, int requestCode) {
        // Sends notification_request.
        trackNotificationRequest(context, requestCode);
    }

    public static void fcmMessageReceived(Context context, boolean isAppInForeground, String v1, String v2, String action) {
        // Sends push_received.
        trackPushReceived(context, isAppInForeground, v1, v2, action);
    }

    public static void fcmAttachmentLoaded(Context context, boolean downloaded, String v1, String v2, String action) {
        // Sends pushext_download_done.
        trackPushextDownloadDone(context, downloaded, v1, v2, action);
    }

    public static void pushEvent(Context context, Boolean isAppInForeground, String v1, String v2, String action, String error, String intentType) {
        // Sends push_error.
        trackPushError(context, isAppInForeground, v1, v2, action, error, intentType);
    }

    public static void deeplinkEvent(Context context, Uri uri, boolean received, AnalyticsEvent.DeeplinkType type, String referrer, String param) {
        // deeplinkEvent and deeplinkOpened both send deeplink_received through handleDeeplinkSrc,
        // so either one can record the first source.
        trackDeeplinkReceived(context, uri, received, type, referrer, param);
    }

    public static void deeplinkOpened(Context context, Uri uri, boolean received, AnalyticsEvent.DeeplinkType type, String referrer, String param) {
        trackDeeplinkReceived(context, uri, received, type, referrer, param);
    }

    // config and consent

    public static void configCheckStarted(Context context, boolean isHead) {
        // configCheckStarted and configRequestStart both send config_request.
        trackConfigRequest(context, isHead);
    }

    public static void configRequestStart(Context context, boolean isHead) {
        trackConfigRequest(context, isHead);
    }

    public static void configCheckFinished(Context context, boolean isHead, String configId, int httpStatusCode) {
        // Both success methods send config_received.
        trackConfigReceived(context, isHead, configId, httpStatusCode);
    }

    public static void configRequestSuccess(Context context, boolean isHead, String configId, int httpStatusCode) {
        trackConfigReceived(context, isHead, configId, httpStatusCode);
    }

    public static void configRequestFailed(Context context, boolean isHead, long duration, Integer statusCode, String description) {
        // Sends config_receive_failed.
        trackConfigReceiveFailed(context, isHead, duration, statusCode, description);
    }

    public static void gdprCheckStarted(Context context, boolean isStartup) {
        // Sends consent_status_requested.
        trackConsentStatusRequested(context, isStartup);
    }

    public static void gdprConsentInfoUpdated(Context context, String msg, boolean isEu, boolean isStartup) {
        // Sends consent_status_received.
        trackConsentStatusReceived(context, msg, isEu, isStartup);
    }

    public static void gdprFormShown(Context context, boolean isStartup) {
        // Sends consent_dialog_shown.
        trackConsentDialogShown(context, isStartup);
    }

    public static void gdprFormClosed(Context context, String msg, boolean isStartup) {
        // gdprFormClosed and gdprConsentStatus both send consent_dialog_done.
        trackConsentDialogDone(context, msg, isStartup);
    }

    public static void gdprConsentStatus(Context context, String msg, boolean isStartup) {
        trackConsentDialogDone(context, msg, isStartup);
    }

    // billing

    public static void restoreStarted(Context context) {
        // The start of a restore is reported as inapp_requested, with no parameters.
        trackInappRequested(context);
    }

    public static void inventoryState(Context context, String productId, boolean purchased, long purchaseTime) {
        // Sends inapp_received.
        trackInappReceived(context, productId, purchased, purchaseTime);
    }

    public static void proRestored(Context context, String productId, long purchaseTime) {
        // Sends inapp_restored.
        trackInappRestored(context, productId, purchaseTime);
    }

    public static void purchaseSuccess(Context context, String productId, long purchaseTime, String bannerResId, String placement) {
        // Sends inapp_purchased.
        trackInappPurchased(context, productId, purchaseTime, bannerResId, placement);
    }

    public static void purchaseDetails(Context context, String productId, String token, String orderId) {
        // Sends inapp_token_info.
        trackInappTokenInfo(context, productId, token, orderId);
    }

    public static void purchaseError(Context context, String description, String productId) {
        // The description is cut to 40 characters inside trackInappPurchasedFail.
        trackInappPurchasedFail(context, description, productId);
    }

    public static void billingError(Context context, String description, String productId) {
        // Sends inapp_requested_fail, with the description cut to 40 characters.
        trackInappRequestedFail(context, description, productId);
    }

    public static void subscriptionCheck(Context context, String productId, String token) {
        // Sends last_subscription_requested.
        trackLastSubscriptionRequested(context, productId, token);
    }

    public static void subscriptionInfo(Context context, String productId, String token) {
        // Sends last_subscription_found.
        trackLastSubscriptionFound(context, productId, token);
    }

    public static void subscriptionLost(Context context, String productId, String token, String reason) {
        // Sends last_subscription_forgotten.
        trackLastSubscriptionForgotten(context, productId, token, reason);
    }

    public static void subscriptionCheckResult(Context context, String productId, String token, boolean success, String state) {
        // Sends last_subscription_received.
        trackLastSubscriptionReceived(context, productId, token, success, state);
    }

    public static void subscriptionAction(Context context, String productId, String token, String action) {
        // Keyed productId, while the other last_subscription events use product_id.
        EventParams params = EventParams.builder()
                .putString("productId", productId)
                .putString("token", token)
                .putString("action", action)
                .build();
        AnalyticsWrapper.get(context).trackEvent("last_subscription_action", params);
    }

    // processing

    public static void processingStart(Context context, String legacyId, Integer number) {
        // Of the two processingStart overloads, this one without a position sends
        // template_before_apply; the one with an int position sends composition_before_apply.
        trackTemplateBeforeApply(context, legacyId, number);
    }

    public static void processingStart(Context context, String legacyId, int position, Integer number) {
        trackCompositionBeforeApply(context, legacyId, position, number);
    }

    public static void processingResult(Context context, String legacyId, boolean success, String trackingInfo, Integer number) {
        // Template overload: trackingInfo loses its _result.jpeg suffix.
        trackTemplateAfterApply(context, legacyId, success, trackingInfo, number);
    }

    public static void processingResult(Context context, String legacyId, boolean success, String tag, String source, int position, Integer number) {
        // Composition overload: tag goes under tag, and source is lower-cased under tabLegacyId,
        // so source must be non-null.
        trackCompositionAfterApply(context, legacyId, success, tag, source, position, number);
    }

    public static void processingSizes(Context context, String legacyId, Size originalImageSize, Size uploadedImageSize, Size resultImageSize, String cropOrType, Long serverProcessingTime, Uri uploadedUri) {
        // Sends image_processing_params.
        trackImageProcessingParams(context, legacyId, originalImageSize, uploadedImageSize, resultImageSize, cropOrType, serverProcessingTime, uploadedUri);
    }

    public static void processingFailed(Context context, AnalyticsInfo info, AnalyticsEvent.ProcessingStage stage, String statusCode, String desc) {
        // info must be a ProcessingAnalyticsInfo, because trackProcessFailed casts it.
        trackProcessFailed(context, info, stage, statusCode, desc);
    }

    public static void processingError(Context context, String stickerSearchId, String legacyId, String position, AnalyticsEvent.ProcessingStage stage, String statusCode, String description, String stickerType) {
        // Sticker keyboard processing errors are reported as stickers_kbd_editor_process_failed.
        trackStickersKbdEditorProcessFailed(context, stickerSearchId, legacyId, position, stage, statusCode, description, stickerType);
    }

    public static void logProcessingError(Context context, String legacyId, String comboLegacyId, int position, AnalyticsEvent.ProcessingStage stage, String statusCode, String description) {
        // Sends composition_process_failed.
        trackCompositionProcessFailed(context, legacyId, comboLegacyId, position, stage, statusCode, description);
    }

    public static void compositionStepStart(Context context, String legacyId, String comboLegacyId, int position) {
        // Sends composition_processing_start.
        trackCompositionProcessingStart(context, legacyId, comboLegacyId, position);
    }

    public static void compositionStepDuration(Context context, String legacyId, String comboLegacyId, int position, long time) {
        // time goes under processingTime.
        trackCompositionProcessingFinish(context, legacyId, comboLegacyId, position, time);
    }

    public static void compositionStepError(Context context, String legacyId, String comboLegacyId, int position, AnalyticsEvent.ProcessingStage stage, String statusCode, String description) {
        // Same event as logProcessingError.
        trackCompositionProcessFailed(context, legacyId, comboLegacyId, position, stage, statusCode, description);
    }

    /**
     * A composition step failed on its source images; type is "emotion" or "composition".
     */
    public static void compositionStepSourceError(Context context, String legacyId, String comboLegacyId, String position, AnalyticsEvent.ProcessingStage stage, String statusCode, String description, String type) {
        // Sends composition_source_failed. description goes under desc, not description as in
        // composition_process_failed, and position is a string.
        EventParams params = EventParams.builder()
                .putString("compositionId", normalizeId(legacyId))
                .putString("templateLegacyId", normalizeId(comboLegacyId))
                .putString("stepIndex", position)
                .putString("stage", stage.value)
                .putString("statusCode", statusCode)
                .putString("desc", description)
                .putString("type", type)
                .build();
        AnalyticsWrapper.get(context).trackEvent("composition_source_failed", params);
    }

    public static void imageUploaded(Context context, int httpStatusCode, String url, String photoIdentifier) {
        // Only the file name of the url is sent.
        trackPhotoUploaded(context, httpStatusCode, url, photoIdentifier);
    }

    public static void recentImageHidden(Context context, String legacyId, String photoIdentifier) {
        // Sends recent_removed.
        trackRecentRemoved(context, legacyId, photoIdentifier);
    }

    public static void similarSearchStart(Context context, String photoIdentifier) {
        // Sends similar_photos_requested.
        trackSimilarPhotosRequested(context, photoIdentifier);
    }

    public static void similarSearchResult(Context context, boolean success, int statusCode, String description, String detectedFacesCount, String photoIdentifier) {
        // Sends similar_photos_received.
        trackSimilarPhotosReceived(context, success, statusCode, description, detectedFacesCount, photoIdentifier);
    }

    public static void similarShown(Context context, String photoIdentifier) {
        // Sends similar_photos_shown.
        trackSimilarPhotosShown(context, photoIdentifier);
    }

    public static void ratePairShown(Context context, String leftLegacyId, String rightLegacyId, int counter) {
        // Sends vote_shown.
        trackVoteShown(context, leftLegacyId, rightLegacyId, counter);
    }

    public static void ratePairVoted(Context context, String legacyId, String leftLegacyId, String rightLegacyId, int counter) {
        // Sends vote_done.
        trackVoteDone(context, legacyId, leftLegacyId, rightLegacyId, counter);
    }

    public static void templateResultAction(Context context, String legacyId, String action, String trackingInfo) {
        // Sends result_action; trackingInfo loses its _result.jpeg suffix.
        EventParams params = EventParams.builder()
                .putString("legacyId", normalizeId(legacyId))
                .putString("action", action)
                .putString("trackingInfo", stripResultSuffix(trackingInfo))
                .build();
        AnalyticsWrapper.get(context).trackEvent("result_action", params);
    }

    public static void compositionResultAction(Context context, String legacyId, String action) {
        // Sends composition_result_action.
        EventParams params = EventParams.builder()
                .putString("legacyId", normalizeId(legacyId))
                .putString("action", action)
                .build();
        AnalyticsWrapper.get(context).trackEvent("composition_result_action", params);
    }

    // photo chooser

    public static void photoSelected(Context context, String legacyId, String from, String localIdentifier, AnalyticsEvent.PhotoSelectedFor photoSelectedFor, int selectedBeforeOrRecent, int imageNum, String tag, String isCompositionModelOrIws, String selectedBeforeOrRecentString) {
        // Sends photo_selected.
        trackPhotoSelected(context, legacyId, from, localIdentifier, photoSelectedFor, selectedBeforeOrRecent, imageNum, tag, isCompositionModelOrIws, selectedBeforeOrRecentString);
    }

    public static void postprocessingPhotoSelected(Context context, String legacyId, String from, String localIdentifier, int imageNum) {
        // Sends postprocessing_photo_selected.
        trackPostprocessingPhotoSelected(context, legacyId, from, localIdentifier, imageNum);
    }

    public static void postprocessingPhotoChooserOpened(Context context, String legacyId, String postId, boolean animated) {
        // Sends postprocessing_photo_chooser_shown.
        trackPostprocessingPhotoChooserShown(context, legacyId, postId, animated);
    }

    public static void selectedPhotoAdded(Context context, boolean postprocessing, String legacyId, int position) {
        // Sends the added event matching the postprocessing flag.
        trackPhotoChooserAdded(context, postprocessing, legacyId, position);
    }

    public static void selectedPhotoMoved(Context context, boolean postprocessing, String legacyId, int selectedIdx, int anchorIdx) {
        // Sends the replace event matching the postprocessing flag.
        trackPhotoChooserReplace(context, postprocessing, legacyId, selectedIdx, anchorIdx);
    }

    public static void selectedPhotoRemoved(Context context, boolean postprocessing, String legacyId, int position) {
        // Sends the deleted event matching the postprocessing flag.
        trackPhotoChooserDeleted(context, postprocessing, legacyId, position);
    }

    public static void logPhotoCrop(Context context, int position, String aspect, RectF crop, Integer rotation, int flip, String cropMode, String photoIdentifier) {
        // Sends photo_crop.
        trackPhotoCrop(context, position, aspect, crop, rotation, flip, cropMode, photoIdentifier);
    }

    public static void logSearchFocus(Context context, String iws) {
        // Search focus is reported as photo_chooser_search_tapped.
        trackPhotoChooserSearchTapped(context, iws);
    }

    public static void logSearch(Context context, String tag, String from, String iws) {
        // Sends photo_chooser_tag_search_done.
        trackPhotoChooserTagSearchDone(context, tag, from, iws);
    }

    public static void logSearchResults(Context context, String tag, String from, int count, String iws, int pageNum) {
        // Sends photo_chooser_tag_search_results.
        trackPhotoChooserTagSearchResults(context, tag, from, count, iws, pageNum);
    }

    public static void logTagsLoaded(Context context, String iws) {
        // logTagsLoaded sends photo_chooser_tags_received, and logTagsRefresh below sends
        // photo_chooser_tags_requested.
        trackPhotoChooserTagsReceived(context, iws);
    }

    public static void logTagsRefresh(Context context, String iws) {
        trackPhotoChooserTagsRequested(context, iws);
    }

    public static void webTabChanged(Context context, String legacyId) {
        // A web tab change is reported as photo_chooser_tab_selected.
        trackPhotoChooserTabSelected(context, legacyId);
    }

    public static void addContentViews(Context context, StringBuilder tagList, String iws) {
        // Sends photo_chooser_tags_views.
        trackPhotoChooserTagsViews(context, tagList, iws);
    }

    public static void logTagsRequest(Context context) {
        // These three send the feed tag events, each with from "feed".
        trackTagsRequested(context);
    }

    public static void logTagsSuccess(Context context) {
        trackTagsReceived(context);
    }

    public static void logTagsError(Context context, int code, String description) {
        // code is sent as a string under statusCode.
        trackTagsReceivedFail(context, code, description);
    }

    /**
     * Loading the images of a tag failed.
     */
    public static void logError(Context context, int code, String description, String tag) {
        // Sends tag_images_received_fail; code stays an int here.
        EventParams params = EventParams.builder()
                .putInt("code", code)
                .putString("description", description)
                .putString("tag", tag)
                .build();
        AnalyticsWrapper.get(context).trackEvent("tag_images_received_fail", params);
    }

    // content feeds

    public static void appendFeedParams(Context context, FeedFragment.FeedType feedType, String iws, StringBuilder idList) {
        // Sends composition_views.
        trackCompositionViews(context, feedType, iws, idList);
    }

    public static void appendSourceParams(Context context, String from, String category, StringBuilder idList) {
        // appendSourceParams and postprocessingContentViews both send effect_views, with the
        // StringBuilder as idList.
        trackEffectViews(context, from, category, idList);
    }

    public static void postprocessingContentViews(Context context, String from, String category, StringBuilder idList) {
        trackEffectViews(context, from, category, idList);
    }

    public static void feedOpened(Context context, FeedFragment.FeedType feedType, String iws) {
        // Sends composition_list.
        trackCompositionList(context, feedType, iws);
    }

    public static void logFeedOpened(Context context, FeedFragment.FeedType feedType, String iws) {
        // Sends composition_list_load.
        trackCompositionListLoad(context, feedType, iws);
    }

    public static void feedItemTapped(Context context, String legacyId, int position, String tabLegacyId, String tag) {
        // feedItemTapped and the four methods after it all send composition_template_selected.
        trackCompositionTemplateSelected(context, legacyId, position, tabLegacyId, tag);
    }

    public static void compositionTapped(Context context, String legacyId, int position, String tabLegacyId, String tag) {
        trackCompositionTemplateSelected(context, legacyId, position, tabLegacyId, tag);
    }

    public static void trackCompositionTap(Context context, String legacyId, int position, String tabLegacyId, String tag) {
        trackCompositionTemplateSelected(context, legacyId, position, tabLegacyId, tag);
    }

    public static void comboTemplateOpened(Context context, String legacyId, int position, String tabLegacyId, String tag) {
        trackCompositionTemplateSelected(context, legacyId, position, tabLegacyId, tag);
    }

    public static void sendOpenEvent(Context context, String legacyId, int position, String tabLegacyId, String tag) {
        trackCompositionTemplateSelected(context, legacyId, position, tabLegacyId, tag);
    }

    /**
     * A pro combo was tapped; from tells how it is offered (e.g. "demo").
     */
    public static void trackProCompositionTap(Context context, String legacyId, String from) {
        // Sends pro_composition_tapped with the normalized id.
        EventParams params = EventParams.builder()
                .putString("legacyId", normalizeId(legacyId))
                .putString("from", from)
                .build();
        AnalyticsWrapper.get(context).trackEvent("pro_composition_tapped", params);
    }

    public static void logTagClicked(Context context, CompositionAPI.Tag tag, boolean isFeed, String compositionId, int position) {
        // Sends tag_tapped.
        trackTagTapped(context, tag, isFeed, compositionId, position);
    }

    public static void logTagClick(Context context, String tag, String from, String commentId) {
        // logTagClick and logHashTagClick both send tag_search_done.
        trackTagSearchDone(context, tag, from, commentId);
    }

    public static void logHashTagClick(Context context, String tag, String from, String commentId) {
        trackTagSearchDone(context, tag, from, commentId);
    }

    public static void logUserEffectsLoaded(Context context, boolean isMyList, int userId, int count) {
        // Sends template_list_load.
        trackTemplateListLoad(context, isMyList, userId, count);
    }

    // composition actions

    public static void logLike(Context context, String legacyId, String tabLegacyId, String tag, int position) {
        // tabLegacyId must be non-null, because it is lower-cased.
        trackCompositionLike(context, legacyId, tabLegacyId, tag, position);
    }

    public static void logUnlike(Context context, String legacyId) {
        // Sends composition_unlike.
        trackCompositionUnlike(context, legacyId);
    }

    public static void logDelete(Context context, String legacyId) {
        // Sends composition_delete.
        trackCompositionDelete(context, legacyId);
    }

    public static void logAbuse(Context context, String legacyId) {
        // Abuse reports are sent as composition_complaint.
        trackCompositionComplaint(context, legacyId);
    }

    public static void logComment(Context context, String legacyId) {
        // Comment taps are reported as comments_tapped.
        trackCommentsTapped(context, legacyId);
    }

    public static void logBookmark(Context context, boolean added, long compositionId, int userId, String screenName) {
        // Sends add_to_favourites or remove_from_favourites.
        trackFavouriteToggled(context, added, compositionId, userId, screenName);
    }

    public static void logSoundToggle(Context context, String legacyId, boolean on, String from) {
        // Sends sound_switch.
        trackSoundSwitch(context, legacyId, on, from);
    }

    public static void logCommentFieldFocus(Context context, String legacyId, boolean isMyModel) {
        // Focus on the comment field is reported as add_comment_tapped.
        trackAddCommentTapped(context, legacyId, isMyModel);
    }

    public static void logCommentPost(Context context, String legacyId, boolean isMyModel, int length, int parentId) {
        // Sends comment_create.
        trackCommentCreate(context, legacyId, isMyModel, length, parentId);
    }

    public static void logCommentSelected(Context context, long commentId, AnalyticsEvent.CommentOwner owner) {
        // Selecting a comment is reported as comment_long_tap.
        trackCommentLongTap(context, commentId, owner);
    }

    public static void logCommentDelete(Context context, long commentId, AnalyticsEvent.CommentOwner owner) {
        // Sends delete_comment.
        trackDeleteComment(context, commentId, owner);
    }

    public static void logCommentAbuse(Context context, int commentId, AnalyticsEvent.CommentOwner owner) {
        // Comment abuse is reported as add_report.
        trackAddReport(context, commentId, owner);
    }

    public static void logCommentReply(Context context, String legacyId, int commentId, AnalyticsEvent.CommentOwner owner) {
        // Sends reply_comment_tapped.
        trackReplyCommentTapped(context, legacyId, commentId, owner);
    }

    public static void logCommentEdit(Context context, String legacyId) {
        // Sends edit_comment_tapped.
        trackEditCommentTapped(context, legacyId);
    }

    public static void onDescriptionAdd(Context context, String legacyId) {
        // Sends add_description.
        trackAddDescription(context, legacyId);
    }

    public static void onDescriptionEdit(Context context, String legacyId) {
        // Editing a description is reported as edit_comment.
        trackEditComment(context, legacyId);
    }

    public static void logAddDescription(Activity activity, String action, String screenContent, String uid, String extraV4) {
        // Sends button_tapped, with screenContent, uid and extraV4 in extraV2 to extraV4.
        trackButtonTapped(activity, action, screenContent, uid, extraV4);
    }

    public static void comboPublishedDialogShown(Context context, long legacyId, String type) {
        // Sends share_dialog_shown.
        trackShareDialogShown(context, legacyId, type);
    }

    public static void comboPublishedDialogAction(Context context, long legacyId, String action, String type) {
        // Sends share_dialog_done.
        trackShareDialogDone(context, legacyId, action, type);
    }

    public static void instagramShareClicked(Context context, String resultImageUrl) {
        // Sends share_to_instagram.
        trackShareToInstagram(context, resultImageUrl);
    }

    public static void hackathonShare(Context context, String legacyId, String provider, String postId) {
        // Sends hackaton_save_and_share.
        trackHackatonSaveAndShare(context, legacyId, provider, postId);
    }

    public static void hackathonShareMarket(Context context, String legacyId, String packageName) {
        // The market fallback is reported as please_install_fb, with the package name under
        // team_id.
        trackPleaseInstallFb(context, legacyId, packageName);
    }

    public static void compositionCreated(Context context, TemplateModel model, String compositionId, ArrayList<CompositionStep> comboModels, int textModelsSize, int nameLength) {
        // Sends composition_create.
        trackCompositionCreate(context, model, compositionId, comboModels, textModelsSize, nameLength);
    }

    public static void compositionPostError(Context context, HttpException exception, String comboIds) {
        // Sends composition_create_failed.
        trackCompositionCreateFailed(context, exception, comboIds);
    }

    public static void compositionUploaded(Context context, Uri uri) {
        // Success overload of composition_result_uploaded.
        trackCompositionResultUploaded(context, uri);
    }

    public static void compositionUploadError(Context context, Integer code, String description) {
        // Failure overload of composition_result_uploaded.
        trackCompositionResultUploaded(context, code, description);
    }

    // text on results

    public static void logTemplateTextApplied(Context context, String legacyId, int size) {
        // Applied text is reported as composition_add_text, with size under layer.
        trackCompositionAddText(context, legacyId, size);
    }

    public static void logTextLengthChanged(Context context, String legacyId, int textLength) {
        // A text length change is reported as text_add_done.
        trackTextAddDone(context, legacyId, textLength);
    }

    public static void logTextStickerDeselected(Context context, String legacyId) {
        // Deselecting a text sticker is reported as text_add_start.
        trackTextAddStart(context, legacyId);
    }

    public static void logTextStickerRemoved(Context context, String legacyId) {
        // Sends text_add_removed.
        trackTextAddRemoved(context, legacyId);
    }

    // share

    public static void trackTemplateShare(Context context, String legacyId, String provider, boolean withWatermark, String source, boolean secondSaveToDevice, String resultUrl) {
        // Sends save_and_share.
        trackSaveAndShare(context, legacyId, provider, withWatermark, source, secondSaveToDevice, resultUrl);
    }

    public static void trackCompositionShare(Context context, String legacyId, String provider, boolean withWatermark, String from, String tabLegacyId, String tag, int position) {
        // tabLegacyId and tag are passed in the order that trackCompositionSaveAndShare reads as
        // tag and legacyId2, so each lands under its own key.
        trackCompositionSaveAndShare(context, legacyId, provider, withWatermark, from, tabLegacyId, tag, position);
    }

    public static void trackConstructorShare(Context context, String legacyId, String provider, boolean isPurchased, boolean saveToDevice, int resultGroupSize, int stepsSize) {
        // Sends construct_save_and_share.
        trackConstructSaveAndShare(context, legacyId, provider, isPurchased, saveToDevice, resultGroupSize, stepsSize);
    }

    public static void trackRecipeGenerated(Context context, String preCompLegacyId, String provider, String postCompLegacyId, String allEffectsLegacyId, String lastPostCompLegacyId, String templateLegacyId) {
        // Sends the postprocessing save-and-share event, with the id key mapping described at
        // trackPostprocessingSaveAndShare.
        trackPostprocessingSaveAndShare(context, preCompLegacyId, provider, postCompLegacyId, allEffectsLegacyId, lastPostCompLegacyId, templateLegacyId);
    }

    // postprocessing

    public static void logPostprocessingClick(Context context, String legacyId, String from, String trackingInfo, AnalyticsEvent.PostprocessingSourceType type) {
        // Sends postprocessing_filter_button_tapped.
        trackPostprocessingFilterButtonTapped(context, legacyId, from, trackingInfo, type);
    }

    public static void postprocessingTabClicked(Context context, String legacyId, String tabLegacyId, int position, Postprocessing.Kind kind, AnalyticsEvent.PostprocessingSourceType type) {
        // Sends construct_tab_selected or postprocessing_filter_tab_selected, depending on kind.
        trackPostprocessingFilterTabSelected(context, legacyId, tabLegacyId, position, kind, type);
    }

    public static void postprocessingStarted(Context context, String legacyId, String postId, int idx, String tabLegacyId, AnalyticsEvent.PostprocessingSourceType type, String trackingInfo, Integer number) {
        // Sends postprocessing_filter_effect_before_apply.
        trackPostprocessingFilterEffectBeforeApply(context, legacyId, postId, idx, tabLegacyId, type, trackingInfo, number);
    }

    public static void postprocessingFinished(Context context, String legacyId, String postId, int idx, boolean success, String tabLegacyId, AnalyticsEvent.PostprocessingSourceType type, String trackingInfo) {
        // Sends postprocessing_filter_effect_apply.
        trackPostprocessingFilterEffectApply(context, legacyId, postId, idx, success, tabLegacyId, type, trackingInfo);
    }

    public static void postprocessingApply(Context context, String legacyId, String postId, int idx, long processingTime, String tabLegacyId, AnalyticsEvent.PostprocessingSourceType type, String trackingInfo) {
        // Sends postprocessing_filter_done.
        trackPostprocessingFilterDone(context, legacyId, postId, idx, processingTime, tabLegacyId, type, trackingInfo);
    }

    public static void postprocessingCancel(Context context, String legacyId, String postId, String tabLegacyId, AnalyticsEvent.PostprocessingSourceType type, String trackingInfo) {
        // Sends postprocessing_filter_cancel.
        trackPostprocessingFilterCancel(context, legacyId, postId, tabLegacyId, type, trackingInfo);
    }

    // constructor

    public static void constructorStepStarted(Context context, String legacyId, int idx, String tabLegacyId, int stepsSize, ProcessingResultEvent resultInfo, Integer number) {
        // constructorStepStarted and constructorPostprocessingStarted both send
        // construct_before_apply.
        trackConstructBeforeApply(context, legacyId, idx, tabLegacyId, stepsSize, resultInfo, number);
    }

    public static void constructorPostprocessingStarted(Context context, String legacyId, int idx, String tabLegacyId, int stepsSize, ProcessingResultEvent resultInfo, Integer number) {
        trackConstructBeforeApply(context, legacyId, idx, tabLegacyId, stepsSize, resultInfo, number);
    }

    public static void constructorStepProcessed(Context context, String legacyId, int idx, String tabLegacyId, int stepsSize, ProcessingResultEvent resultInfo, Integer number, boolean success) {
        // constructorStepProcessed and constructorPostprocessingFinished both send
        // construct_effect_apply.
        trackConstructEffectApply(context, legacyId, idx, tabLegacyId, stepsSize, resultInfo, number, success);
    }

    public static void constructorPostprocessingFinished(Context context, String legacyId, int idx, String tabLegacyId, int stepsSize, ProcessingResultEvent resultInfo, Integer number, boolean success) {
        trackConstructEffectApply(context, legacyId, idx, tabLegacyId, stepsSize, resultInfo, number, success);
    }

    public static void constructorEffectApplied(Context context, String legacyId, int idx, String tabLegacyId, int stepsSize, String trackingInfo, Integer number) {
        // Sends construct_effect_done.
        trackConstructEffectDone(context, legacyId, idx, tabLegacyId, stepsSize, trackingInfo, number);
    }

    public static void constructorResultShown(Context context, String legacyId, int idx, int resultGroupSize, int stepsSize) {
        // Sends construct_result_shown.
        trackConstructResultShown(context, legacyId, idx, resultGroupSize, stepsSize);
    }

    public static void constructorClosed(Context context, int resultGroupSize, int stepsSize) {
        // Sends construct_close.
        trackConstructClose(context, resultGroupSize, stepsSize);
    }

    public static void constructorStepDeleted(Context context, String legacyId, int idx, int resultGroupSize, int stepsSize) {
        // Sends construct_effect_delete.
        trackConstructEffectDelete(context, legacyId, idx, resultGroupSize, stepsSize);
    }

    public static void constructorVariantDeleted(Context context, int resultGroupSize, int stepsSize) {
        // Deleting a variant is reported as construct_delete_photo.
        trackConstructDeletePhoto(context, resultGroupSize, stepsSize);
    }

    public static void constructorShareClicked(Context context) {
        // Sends construct_save_and_share_button_tapped.
        trackConstructSaveAndShareButtonTapped(context);
    }

    // login and profiles

    public static void logLoginScreen(Context context, CompositionLoginActivity.From from, AnalyticsEvent.LoginScreenOwner owner) {
        // logLoginScreen and trackLoginScreenShown both send composition_login_shown.
        trackCompositionLoginShown(context, from, owner);
    }

    public static void trackLoginScreenShown(Context context, CompositionLoginActivity.From from, AnalyticsEvent.LoginScreenOwner owner) {
        trackCompositionLoginShown(context, from, owner);
    }

    public static void logLoginCancel(Context context, CompositionLoginActivity.From from, AnalyticsEvent.MethodOfReturn methodOfReturn, AnalyticsEvent.LoginScreenOwner owner) {
        // logLoginCancel and trackLoginSkipped both send composition_login_skip.
        trackCompositionLoginSkip(context, from, methodOfReturn, owner);
    }

    public static void trackLoginSkipped(Context context, CompositionLoginActivity.From from, AnalyticsEvent.MethodOfReturn methodOfReturn, AnalyticsEvent.LoginScreenOwner owner) {
        trackCompositionLoginSkip(context, from, methodOfReturn, owner);
    }

    public static void logLoginResult(Context context, CompositionLoginActivity.From from, SocialProvider socialProvider, String email, String userId, String name, String gender, String age) {
        // Sends composition_login_done.
        trackCompositionLoginDone(context, from, socialProvider, email, userId, name, gender, age);
    }

    public static void logOpenProfile(Context context, boolean myProfile, int userId, String from, String legacyId) {
        // This method and the four after it all send open_profile.
        trackOpenProfile(context, myProfile, userId, from, legacyId);
    }

    public static void logProfileOpen(Context context, boolean myProfile, int userId, String from, String legacyId) {
        trackOpenProfile(context, myProfile, userId, from, legacyId);
    }

    public static void profileOpenEvent(Context context, boolean myProfile, int userId, String from, String legacyId) {
        trackOpenProfile(context, myProfile, userId, from, legacyId);
    }

    public static void profileOpened(Context context, boolean myProfile, int userId, String from, String legacyId) {
        trackOpenProfile(context, myProfile, userId, from, legacyId);
    }

    public static void userProfileOpened(Context context, boolean myProfile, int userId, String from, String legacyId) {
        trackOpenProfile(context, myProfile, userId, from, legacyId);
    }

    public static void userFollowed(Activity activity, boolean follow, int newUserId, String proxyUserId, int authorUserId) {
        // Sends user_follow or user_unfollow.
        trackUserFollow(activity, follow, newUserId, proxyUserId, authorUserId);
    }

    public static void profileTabShown(Context context, AnalyticsEvent.ProfileTab tab, boolean myProfile, int userId, int count, FeedFragment.FeedMode mode) {
        // profileTabShown and trackProfileTab both send profile_tab_selected.
        trackProfileTabSelected(context, tab, myProfile, userId, count, mode);
    }

    public static void trackProfileTab(Context context, AnalyticsEvent.ProfileTab tab, boolean myProfile, int userId, int count, FeedFragment.FeedMode mode) {
        trackProfileTabSelected(context, tab, myProfile, userId, count, mode);
    }

    // stickers tab

    public static void stickersTabView(Context context, boolean resultShown, boolean success) {
        // Sends stickers_tab_result_shown or stickers_tab_views depending on resultShown, as
        // trackStickersTabState decides.
        trackStickersTabState(context, resultShown, success);
    }

    public static void stickersTabAction(Context context, String action, Boolean success) {
        // A null success sends a null state.
        trackStickersTabButtonTapped(context, action, success);
    }

    public static void waStickersProcessingResult(Context context, boolean success, String resultUrl) {
        // Sends stickers_tab_result_shown, with resultUrl under value2.
        trackStickersTabResultShown(context, success, resultUrl);
    }

    public static void waStickersTabLeave(Context context, String from) {
        // Sends stickers_tab_back_button.
        trackStickersTabBackButton(context, from);
    }

    public static void trackProcessing(Context context, boolean success, int stickerPackId) {
        // stickerPackId goes under compositionId as an int.
        trackStickersTabStickerEffectApply(context, success, stickerPackId);
    }

    /**
     * The user's own stickers were shown; mixed tells whether promo stickers were shown beside
     * them. ids are the shown combo ids, comma-separated.
     */
    public static void userStickersShown(Context context, boolean mixed, String ids) {
        // mixed is sent as a boolean, and ids as the given string under idList.
        EventParams params = EventParams.builder()
                .putBoolean("mixed", mixed)
                .putString("idList", ids)
                .build();
        AnalyticsWrapper.get(context).trackEvent("stickers_tab_user_views", params);
    }

    /**
     * Promo stickers were shown; same params as stickers_tab_user_views.
     */
    public static void promoStickersShown(Context context, boolean mixed, String ids) {
        // Same keys as stickers_tab_user_views, under stickers_tab_promo_views.
        EventParams params = EventParams.builder()
                .putBoolean("mixed", mixed)
                .putString("idList", ids)
                .build();
        AnalyticsWrapper.get(context).trackEvent("stickers_tab_promo_views", params);
    }

    // sticker stuff

    public static IStickerAnalyticsTracker stickerTracker = (context, event, params) -> {
        // Hands events from the stickers module to AnalyticsWrapper. The event names and params
        // are built by the caller and passed on unchanged.
        AnalyticsWrapper.get(context).trackEvent(event, params);
    };

    public static void trackStickersTabState(Context context, boolean resultShown, boolean success) {
        // Four states: with resultShown, success gives "1" and failure "2"; without it, success
        // gives "after_apply" and failure "start". resultShown also chooses the event name below.
        String state = resultShown ? (success ? "1" : "2") : (success ? "after_apply" : "start");
        EventParams params = EventParams.builder()
                .putString("state", state)
                .build();
        AnalyticsWrapper.get(context).trackEvent(resultShown ? "stickers_tab_result_shown" : "stickers_tab_views", params);
    }

    public static void trackStickersTabResultShown(Context context, boolean success, String resultUrl) {
        // Same state values as the resultShown branch of trackStickersTabState, plus resultUrl
        // under value2.
        EventParams params = EventParams.builder()
                .putString("state", success ? "1" : "2")
                .putString("value2", resultUrl)
                .build();
        AnalyticsWrapper.get(context).trackEvent("stickers_tab_result_shown", params);
    }

    public static void trackStickersTabViews(Context context, boolean afterRepeat, String url) {
        // afterRepeat true gives "after_apply" and false gives "start", with url under value2.
        EventParams params = EventParams.builder()
                .putString("state", afterRepeat ? "after_apply" : "start")
                .putString("value2", url)
                .build();
        AnalyticsWrapper.get(context).trackEvent("stickers_tab_views", params);
    }

    public static void trackStickersTabButtonTapped(Context context, String action, Boolean success) {
        // success has three outcomes: null gives null, true gives "1" and false gives "2".
        EventParams params = EventParams.builder()
                .putString("action", action)
                .putString("state", success == null ? null : (success ? "1" : "2"))
                .build();
        AnalyticsWrapper.get(context).trackEvent("stickers_tab_button_tapped", params);
    }

    public static void trackStickersTabBackButton(Context context, String from) {
        // action is always "back".
        EventParams params = EventParams.builder()
                .putString("action", "back")
                .putString("from", from)
                .build();
        AnalyticsWrapper.get(context).trackEvent("stickers_tab_back_button", params);
    }

    public static void trackStickersTabStickerEffectApply(Context context, boolean success, int stickerPackId) {
        // success is sent as 1 or 0.
        EventParams params = EventParams.builder()
                .putInt("compositionId", stickerPackId)
                .putInt("success", success ? 1 : 0)
                .build();
        AnalyticsWrapper.get(context).trackEvent("stickers_tab_sticker_effect_apply", params);
    }

    public static void trackStickersTabStickerpackEffectApply(Context context, boolean success, String stickerServiceId) {
        // stickerServiceId is sent under description.
        EventParams params = EventParams.builder()
                .putInt("success", success ? 1 : 0)
                .putString("description", stickerServiceId)
                .build();
        AnalyticsWrapper.get(context).trackEvent("stickers_tab_stickerpack_effect_apply", params);
    }

    public static void trackStickersTabProcessFailed(Context context, String stickerSearchId, String position,
                                                     AnalyticsEvent.ProcessingStage stage, String statusCode, String description) {
        // The sticker tab has no template id or type, so both are sent as null; position is a
        // string under stepIndex.
        EventParams params = EventParams.builder()
                .putString("compositionId", normalizeId(stickerSearchId))
                .putString("templateLegacyId", normalizeId(null))
                .putString("stepIndex", position)
                .putString("stage", stage.value)
                .putString("statusCode", statusCode)
                .putString("description", description)
                .putString("type", null)
                .build();
        AnalyticsWrapper.get(context).trackEvent("stickers_tab_process_failed", params);
    }

    /**
     * Kinds of deeplink origin. toString returns the lowercase value. Instances cross parcels as
     * their ordinal, so reordering or inserting constants changes what an already written parcel
     * reads back.
     */
    public enum DeeplinkType implements Parcelable {
            NOTIFICATION("notification"), OTHER("other"),
            FIREBASE("firebase"), APPSFLYER("appsflyer"), UNIVERSAL("universal"),
            PHOTOLAB("photolab"), UNKNOWN("unknown");
            public final String value;

            DeeplinkType(String name) {
                value = name;
            }

            @Override
            public final String toString() {
                return this.value;
            }

            public static final String EXTRA_TYPE = "analytics_type";

            @Override
            public final int describeContents() {
                return 0;
            }

            @Override
            public final void writeToParcel(Parcel dest, int flags) {
                // Only the ordinal is written. The creator indexes values() with it, so an
                // out-of-range int throws ArrayIndexOutOfBoundsException.
                dest.writeInt(ordinal());
            }

            public static final Parcelable.ClassLoaderCreator<AnalyticsEvent.DeeplinkType> CREATOR = new Parcelable.ClassLoaderCreator<AnalyticsEvent.DeeplinkType>() {
                @Override
                public AnalyticsEvent.DeeplinkType createFromParcel(Parcel source) {
                    // Both createFromParcel variants ignore the class loader and read the same
                    // single int.
                    return AnalyticsEvent.DeeplinkType.values()[source.readInt()];
                }

                @Override
                public AnalyticsEvent.DeeplinkType createFromParcel(Parcel source, ClassLoader loader) {
                    return AnalyticsEvent.DeeplinkType.values()[source.readInt()];
                }

                @Override
                public AnalyticsEvent.DeeplinkType[] newArray(int size) {
                    return new AnalyticsEvent.DeeplinkType[size];
                }
            };
        }

    /**
     * Who a comment action concerns; value is what the comment events send under owner.
     */
    public enum CommentOwner {
            CommentAuthor("comment"),
            ComboAuthor("combo"),
            User("user"),
            Description("description");

            public final String value;

            CommentOwner(String v) {
                value = v;
            }

            /**
             * description wins over everything. Otherwise the current user id from Profile is
             * compared: equal to authorId gives CommentAuthor, else equal to comboAuthorId gives
             * ComboAuthor, else User. Example: user 7, comment author 7 and combo author 7 yields
             * CommentAuthor, because the author check runs first.
             */
            public static AnalyticsEvent.CommentOwner get(Context context, int authorId, int comboAuthorId, boolean description) {
                if(description) return AnalyticsEvent.CommentOwner.Description;

                // A null context is mapped to -1, which takes the User branch below, the same as a
                // user id of -1 from Profile.
                int userId = context != null ? Profile.getUserId(context) : -1;
                if (userId != -1) {
                    if (userId == authorId) return AnalyticsEvent.CommentOwner.CommentAuthor;
                    else if (userId == comboAuthorId) return AnalyticsEvent.CommentOwner.ComboAuthor;
                    else return AnalyticsEvent.CommentOwner.User;
                } else {
                    return AnalyticsEvent.CommentOwner.User;
                }
            }
        }

    /**
     * Tabs of a profile screen. trackProfileTabSelected puts the constant itself rather than its
     * value.
     */
    public enum ProfileTab {
            FEED("combos"),
            EFFECT("templates"),
            COLLECTION("collection");
            public final String value;

            ProfileTab(String v) {
                value = v;
            }
        }

    /**
     * methodOfReturn.value is what trackCompositionLoginSkip sends.
     */
    public enum MethodOfReturn {
            Up("up"),
            Back("back"),
            ChangeTab("change_tab");
            public String value;

            MethodOfReturn(String value) {
                this.value = value;
            }
        }

    /**
     * compositionSupport is the fallback for isCompositionModelOrIws in photo_selected, and only
     * Composition has one. screenName is set only for Similar, Construct and Web.
     */
    public enum PhotoSelectedFor {
            Default(null, null),
            Composition("composition", null),
            Similar(null, "similar"),
            Construct(null, "construct"),
            Web(null, "web");

            public final String compositionSupport;
            public final String screenName;

            PhotoSelectedFor(String compositionSupport, String screenName) {
                this.compositionSupport = compositionSupport;
                this.screenName = screenName;
            }
        }

    /**
     * The value is normalized and sent as groupName by trackTemplateSelected.
     */
    public enum TemplateSelectedFrom {
            Tab("tab"),
            Category("category"),
            Composition("composition"),
            MyTemplate("my"),
            UserTemplate("user");

            public final String value;

            TemplateSelectedFrom(String value) {
                this.value = value;
            }
        }

    /**
     * Stage at which processing failed. Events send value, while toString adds a prefix, e.g.
     * "ProcessingStage.upload_1". Parcelled by ordinal like DeeplinkType, so the constant order
     * must stay fixed.
     */
    public enum ProcessingStage implements Parcelable {
            Cache("cache"),
            Size("size"),
            Upload_1("upload_1"),
            Upload_2("upload_2"),
            Upload_3("upload_3"),
            UploadBg_1("upload_bg_1"),
            UploadBg_2("upload_bg_2"),
            UploadBg_3("upload_bg_3"),
            Request("request"),
            Check("check"),
            Check_1("check_1"),
            Check_2("check_2"),
            Check_3("check_3"),
            Download_1("download_1"),
            Download_2("download_2"),
            Download_3("download_3");

            public final String value;

            ProcessingStage(String value) {
                this.value = value;
            }

            /**
             * Key derived from this enum's class through Utils.getTag.
             */
            public static final String EXTRA = Utils.getTag(AnalyticsEvent.ProcessingStage.class);

            @Override
            public final String toString() {
                return "ProcessingStage." + value;
            }

            @Override
            public final int describeContents() {
                return 0;
            }

            @Override
            public final void writeToParcel(Parcel dest, int flags) {
                // The ordinal is written alone, and the creator below reads it back through
                // values().
                dest.writeInt(ordinal());
            }

            public static final Parcelable.ClassLoaderCreator<AnalyticsEvent.ProcessingStage> CREATOR = new Parcelable.ClassLoaderCreator<AnalyticsEvent.ProcessingStage>() {
                @Override
                public AnalyticsEvent.ProcessingStage createFromParcel(Parcel source) {
                    // Both creator variants read the same int and ignore the class loader.
                    return AnalyticsEvent.ProcessingStage.values()[source.readInt()];
                }

                @Override
                public AnalyticsEvent.ProcessingStage createFromParcel(Parcel source, ClassLoader loader) {
                    return AnalyticsEvent.ProcessingStage.values()[source.readInt()];
                }

                @Override
                public AnalyticsEvent.ProcessingStage[] newArray(int size) {
                    return new AnalyticsEvent.ProcessingStage[size];
                }
            };
        }

    /**
     * Kind of processing. value goes under procType in failure events, and PostprocessingGif,
     * PostprocessingNeuro and Constructor choose the postprocessing failure names. Parcelled by
     * ordinal.
     */
    public enum ProcessingType implements Parcelable {
            Template("template"),
            Teaser("teaser"),
            PostprocessingGif("gif"),
            PostprocessingNeuro("neuro"),
            Constructor("construct"),
            KbdEmotion("kbd_emotion"),
            KbdSticker("kbd_sticker"),
            WAStickerTab("sticker_tab");

            public final String value;

            ProcessingType(String value) {
                this.value = value;
            }

            @Override
            public final String toString() {
                return "ProcessingType." + value;
            }

            /**
             * Checks in order: the keyboard emotions template id gives KbdEmotion, then a pro
             * model with Utils.isTeaserEnabled gives Teaser, and anything else gives Template.
             * model must be non-null. This method never returns KbdSticker or WAStickerTab.
             */
            public static AnalyticsEvent.ProcessingType getProcessingType(Context context, TemplateModel model) {
                if (TemplateModel.KBD_GENERATE_EMOTIONS_TEMPLATE_ID == model.id) {
                    return KbdEmotion;
                } else if (model.isPro && Utils.isTeaserEnabled(context)) {
                    return Teaser;
                } else {
                    return Template;
                }
            }

            /**
             * A ConstructorModel is Constructor even when animated. Other models are
             * PostprocessingGif when animated and PostprocessingNeuro otherwise.
             */
            public static AnalyticsEvent.ProcessingType getPostprocessingType(TemplateModel model) {
                if (model instanceof ConstructorModel) {
                    return Constructor;
                }

                return model.animated
                        ? PostprocessingGif
                        : PostprocessingNeuro;
            }

            @Override
            public final int describeContents() {
                return 0;
            }

            @Override
            public final void writeToParcel(Parcel dest, int flags) {
                // The ordinal is written alone; see the creator below.
                dest.writeInt(ordinal());
            }

            public static final Parcelable.ClassLoaderCreator<AnalyticsEvent.ProcessingType> CREATOR = new Parcelable.ClassLoaderCreator<AnalyticsEvent.ProcessingType>() {
                @Override
                public AnalyticsEvent.ProcessingType createFromParcel(Parcel source) {
                    // Both creator variants read the same int and ignore the class loader.
                    return AnalyticsEvent.ProcessingType.values()[source.readInt()];
                }

                @Override
                public AnalyticsEvent.ProcessingType createFromParcel(Parcel source, ClassLoader loader) {
                    return AnalyticsEvent.ProcessingType.values()[source.readInt()];
                }

                @Override
                public AnalyticsEvent.ProcessingType[] newArray(int size) {
                    return new AnalyticsEvent.ProcessingType[size];
                }
            };
        }

    /**
     * toString returns the same value string that trackCategorySelected sends.
     */
    public enum CategorySelectedFrom {
            TAB("tab"),
            DRAWER("drawer"),
            CATEGORIES("categories");

            public final String value;

            CategorySelectedFrom(String name) {
                value = name;
            }

            @Override
            public final String toString() {
                return this.value;
            }
        }

    /**
     * owner.value is what the login events send.
     */
    public enum LoginScreenOwner {
            PhotoLab("photolab"),
            Facebook("facebook"),
            Instagram("instagram"),
            PostWithoutLogin("anon_post"),
            Google("google");

            public String value;

            LoginScreenOwner(String value) {
                this.value = value;
            }
        }

    /**
     * Where a token report came from; value is sent under from in token_info.
     */
    public enum FcmTokenFrom {
            Sync("sync"),
            Flow("flow"),
            Schedule("schedule");

            public final String value;

            FcmTokenFrom(String v) {
                value = v;
            }
        }

    /**
     * Source of a postprocessing action; value is sent under type.
     */
    public enum PostprocessingSourceType {
            COMBO("combo"),
            FX("fx"),
            OTHER("other");

            public final String value;

            PostprocessingSourceType(String value) {
                this.value = value;
            }
        }
}
