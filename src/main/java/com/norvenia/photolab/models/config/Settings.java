/*
 * Holds the app's remote configuration as a plain object whose public fields and nested section
 * classes mirror the config payload, with static accessors that turn its int flags into booleans
 * and fall back to null, -1 or a default when a section is missing. Every accessor reads the
 * current instance through get, which asks SettingsManager for it, so callers never keep a
 * Settings reference. A few accessors also keep state across calls, in SharedPreferences stored
 * under TAG and in static per-process flags, to limit how often a banner or an originals preview
 * is offered. edit corrects postprocessing tabs against the config's effects, hands the result to
 * SettingsManager and posts ConfigSettingsChangedEvent. Badge.load reads images only from Glide's
 * cache, so badges show only after preloadBadges or an earlier load has cached them at the same
 * size.
 */
package com.norvenia.photolab.models.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.norvenia.aiportraits.R;
import com.norvenia.kbd.activities.KbdPhotoChooserActivity;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.events.ConfigSettingsChangedEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.EasterEggDialogFragment;
import com.norvenia.photolab.models.RepeatModel;
import com.norvenia.photolab.models.StubModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import static com.norvenia.photolab.utils.Utils.isCollectionEmpty;
import static com.norvenia.photolab.utils.Utils.isTextEmpty;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import com.google.gson.annotations.SerializedName;
import java.util.Arrays;
import com.norvenia.photolab.models.AdModel;
import com.norvenia.photolab.models.AdScrollModel;
import com.norvenia.photolab.models.AdSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import android.os.Parcel;
import android.os.Parcelable;

public class Settings {
    /**
     * Besides logging, TAG is the SharedPreferences file name that holds the on-launch banner
     * flags, the post-download counter and the similar-originals counter.
     */
    public static final String TAG = Utils.getShortTag(Settings.class);

    private static final String ON_LAUNCH_BANNER_SHOWED = "on_launch_banner_showed";

    private static final String ON_LAUNCH_CAMPAIGN = "on_launch_campaign";
    /**
     * Static, so it resets with the process; it lets the easter-egg override force the on-launch
     * banner once per process and no more.
     */
    private static boolean sOnLaunchAlwaysShown = false;
    /**
     * Keeps 10 unless the loaded configuration sets another value.
     */
    public int analyticsFlushSeconds = 10;
    /**
     * In seconds; getConfigMaxAgeMillis multiplies by 1000, so 3600 becomes 3,600,000 ms.
     */
    public int configMaxAge;
    public int templateStyle;
    /**
     * Country codes, or the ANY_LOCALE wildcard, checked against the device country by
     * isGoProInAppEnable.
     */
    public String[] goProInAppEnable;

    /**
     * A value of 1 selects the web pro banner, and only together with isGoProInAppEnable; see
     * isWebProBanner.
     */
    public int goprobannerType;
    public Map<String, Settings.GoProItem> goPro;
    public Settings.Watermark watermark;

    public int hideSmartBannerOnCategories;
    public int hideSmartBannerOnHomescreen;

    public int colorCorrection;

    public Settings.GoProBanner goprobanner;
    public Settings.GoProOnLaunchBanner goproOnLaunchBanner;
    public int hideWatermark;

    public int defaultTab;

    public String shareIgTag;
    /**
     * Launch numbers on which an interstitial is forced; read by showInterstitial.
     */
    public int[] reworkInterstitialFreq;

    public int confirmExit;
    public int photoChooserWebEnable;
    public Settings.Ads ads;

    public int postprocessingFacedetectOriginalPhoto;
    public int postdownloadGoprobannerRate;
    public Postprocessing postprocessing;
    public Settings.WAStickersTab stickersTab;
    public Settings.Keyboard keyboard;
    public Settings.GDPR gdpr;
    public Settings.UnitedNations un;
    public int profileThemeSupport;
    public int handleBackOnRootScreen;

    public int allowCompositionCreate;
    public int allowCompositionCreateMp4;

    public Settings.Similar similar;

    /**
     * Starts at 1, and both readers test only for non-zero, so tags stay on unless the config
     * sends 0.
     */
    public int showTagsInFeeds = 1;
    public int showTagsOnComboPage = 1;

    public int showNewProfile;
    public int tutorialType;

    public Map<String, Settings.Badge> badges;
    public Settings.Iws iws;

    public Settings.Construct construct;

    /**
     * Needs a non-null tab with at least four stickers; the empty check also guards the size call
     * when content is null.
     */
    public boolean isStickersTabValid() {
        return stickersTab != null && !isCollectionEmpty(stickersTab.content) && stickersTab.content.size() >= 4;
    }

    /**
     * Gathers the top-level badges and the IWS badges into one list and loads each valid one
     * through Glide at its dp size converted to pixels, so that Badge.load, which reads only from
     * cache, can find them later.
     */
    public void preloadBadges(Context context) {
        final ArrayList<Settings.Badge> list = new ArrayList<>();
        if (badges != null) list.addAll(badges.values());
        if (iws != null && iws.badges != null) list.addAll(iws.badges.values());
        for (Settings.Badge badge : list) {
            if (badge.isValid()) {
                try {
                    // submit().get() blocks until Glide finishes, so the loop is synchronous and
                    // belongs on a background thread; any failure, including an invalid context,
                    // is printed and that badge is skipped, and the loop goes on.
                    Glide.with(context).load(badge.url).submit(Utils.dpToPx(badge.size[0]), Utils.dpToPx(badge.size[1])).get();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static final String POST_DOWNLOAD_COUNTER = "post_download_counter";
    private static boolean sSimilarOriginalsShowed = false;
    /**
     * Compared against the device country code; a match turns in-app pro off even when the list
     * contains the wildcard.
     */
    private static final String IN_APP_EXCLUDE_LOCALE = "de";

    public static boolean kbdHasColorCorrectionTemplate(Context context) {
        return get(context).colorCorrection > 0;
    }

    /**
     * The colorCorrection id serves as both the numeric id and the string name of a StubModel; 0
     * or negative yields null, the same test kbdHasColorCorrectionTemplate uses.
     */
    public static TemplateModel kbdGetColorCorrectionTemplate(Context context) {
        int colorCorrection = get(context).colorCorrection;
        if (colorCorrection > 0) {
            return new StubModel(colorCorrection, Integer.toString(colorCorrection));
        }
        return null;
    }

    public static int getConfigMaxAgeMillis(Context context) {
        return get(context).configMaxAge * 1000;
    }

    public static int getDefaultTab(Context context) {
        return get(context).defaultTab;
    }

    /**
     * Chooses the categories or the homescreen flag; only the value 1 hides the banner.
     */
    public static boolean isHideSmartBanner(Context context, boolean categories) {
        return 1 == (categories ? get(context).hideSmartBannerOnCategories : get(context).hideSmartBannerOnHomescreen);
    }

    /**
     * Returns false for a null or empty list or for the excluded country; otherwise true on the
     * first entry that is the wildcard or equals the device country, ignoring case. Example: list
     * ["world"] on country "US" gives true, but on the excluded country gives false.
     */
    public static boolean isGoProInAppEnable(final Context context) {
        String[] goProInAppEnable = get(context).goProInAppEnable;
        if (!Utils.isArrayEmpty(goProInAppEnable)) {
            String country = context.getResources().getConfiguration().locale.getCountry();
            if (IN_APP_EXCLUDE_LOCALE.equalsIgnoreCase(country)) {
                return false;
            }
            for (String s : goProInAppEnable) {
                if (ANY_LOCALE.equalsIgnoreCase(s)) {
                    return true;
                }
                if (country.equalsIgnoreCase(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Composition needs the general flag at 1; video results also need the mp4 flag at 1, while
     * any other kind passes on the general flag alone.
     */
    public static boolean isAllowCompositionCreate(final Context context, ProcessingResultEvent.Kind kind) {
        return 1 == get(context).allowCompositionCreate
                && (kind != ProcessingResultEvent.Kind.VIDEO || 1 == get(context).allowCompositionCreateMp4);
    }

    public static boolean isWebProBanner(final Context context) {
        return 1 == get(context).goprobannerType && isGoProInAppEnable(context);
    }

    public static String getWebProBannerBaseUrl(final Context context) {
        Settings settings = get(context);
        return settings.goprobanner != null ? settings.goprobanner.url : null;
    }

    public static String[] getPlacementsPreloadOrder(final Context context) {
        Settings settings = get(context);
        return settings.goprobanner != null ? settings.goprobanner.order : null;
    }

    /**
     * -1 when the goprobanner section is missing, so callers can tell "no value" apart from a
     * configured timeout.
     */
    public static int getWebProBannerRequestTimeout(final Context context) {
        Settings settings = get(context);
        return settings.goprobanner != null ? settings.goprobanner.timeout : -1;
    }

    public static Settings.Watermark getWatermark(final Context context) {
        return get(context).watermark;
    }

    public static boolean isOnLaunchActive(Context context) {
        return isGoProInAppEnable(context);
    }

    /**
     * Decides once per launch whether the on-launch web pro banner should appear. The gates run in
     * order: in-app pro enabled, a users section present, then the one-shot easter-egg override,
     * then stored campaign state, then the new or returning user flags.
     */
    public static boolean isOnLaunchWebProBanner(Context context) {
        if (!isGoProInAppEnable(context)) {
            return false;
        }

        Settings.GoProOnLaunchBanner banner = get(context).goproOnLaunchBanner;
        if (banner == null || banner.users == null) {
            return false;
        }

        final SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);

        // The override returns true before the stored flags are read and writes nothing, so later
        // calls in the same process fall through to the normal checks.
        if (EasterEggDialogFragment.alwaysShowOnLaunchController.readStoredValue(context) && !sOnLaunchAlwaysShown) {
            sOnLaunchAlwaysShown = true;
            return true;
        }

        // After a first display, only a campaign change brings the banner back. An empty current
        // campaign counts as new only if one was stored before. Example: stored "a" and current
        // "b" give true, store "b" and clear the shown flag, without checking user type.
        boolean showedAtLeastOnce = prefs.getBoolean(ON_LAUNCH_BANNER_SHOWED, false);
        if (showedAtLeastOnce) {
            String lastCampaign = prefs.getString(ON_LAUNCH_CAMPAIGN, null);
            boolean newCampaign = Utils.isTextEmpty(banner.users.campaign)
                    ? !Utils.isTextEmpty(lastCampaign)
                    : !banner.users.campaign.equals(lastCampaign);
            if (newCampaign) {
                prefs.edit()
                        .putString(ON_LAUNCH_CAMPAIGN, banner.users.campaign)
                        .putBoolean(ON_LAUNCH_BANNER_SHOWED, false)
                        .apply();
                return true;
            } else {
                return false;
            }
        }

        // The user type from analytics picks which flag applies: newUser for new users, returning
        // for everyone else; only the value 1 shows the banner.
        boolean isNew = AnalyticsEvent.USER_TYPE_NEW.equals(Integer.valueOf(AnalyticsEvent.getUserType(context)));

        boolean show = (isNew ? banner.users.newUser == 1 : banner.users.returning == 1);

        if (show) {
            // Only the campaign is stored here; the shown flag is set by
            // setOnLaunchWebProBannerShowed, so a banner that was approved but never displayed is
            // evaluated again on the next call.
            prefs.edit().putString(ON_LAUNCH_CAMPAIGN, banner.users.campaign).apply();
        }

        return show;
    }

    /**
     * Call this after the banner was actually displayed; until it is, isOnLaunchWebProBanner
     * treats the user as never shown and keeps applying the user-type flags.
     */
    public static void setOnLaunchWebProBannerShowed(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (prefs != null) {
            prefs.edit().putBoolean(ON_LAUNCH_BANNER_SHOWED, true).apply();
        }
    }

    public static boolean isAllowCompositionCreate(final Context context) {
        return 1 == get(context).allowCompositionCreate;
    }

    /**
     * CONSTRUCTOR reads the construct section, while EFFECTS and GIF read their own tab arrays in
     * the postprocessing section; any other kind, or a missing section, yields null. faceFilter
     * goes to filterPostprocessingTabs unchanged.
     */
    public static PostprocessingTab[] getPostprocessingTabs(Context context, Postprocessing.Kind type, final int faceFilter) {
        if (type == Postprocessing.Kind.CONSTRUCTOR) {
            Settings.Construct construct = get(context).construct;
            if (construct == null) {
                return null;
            }
            return PostprocessingTab.filterPostprocessingTabs(construct.constructFiltersTabs, faceFilter);
        }

        Postprocessing postprocessing = get(context).postprocessing;

        if (postprocessing == null) {
            return null;
        }

        switch (type) {
            case EFFECTS:
                return PostprocessingTab.filterPostprocessingTabs(postprocessing.processingFiltersTabs, faceFilter);
            case GIF:
                return PostprocessingTab.filterPostprocessingTabs(postprocessing.processingGifTabs, faceFilter);
            default:
                return null;
        }
    }

    /**
     * The new constructor UI needs a large device, a non-zero flag and at least one constructor
     * tab, so an enabled flag with no tabs still returns false.
     */
    public static boolean isShowConstructorNewUiFeed(Context context) {
        Settings.Construct construct = get(context).construct;

        return Utils.isLargeDevice()
                && construct != null
                && construct.showNewUiFeed != 0
                && !Utils.isArrayEmpty(construct.constructFiltersTabs);
    }

    public static boolean isShowConstructorNewUiProfile(Context context) {
        Settings.Construct construct = get(context).construct;

        return Utils.isLargeDevice()
                && construct != null
                && construct.showNewUiProfile != 0
                && !Utils.isArrayEmpty(construct.constructFiltersTabs);
    }

    /**
     * -1 when the construct section is missing; otherwise the configured value as it is, including
     * 0.
     */
    public static int getConstructorMaxStepsCount(Context context) {
        Settings.Construct construct = get(context).construct;
        return construct != null
                ? construct.maxStepsCount
                : -1;
    }

    public static boolean needHandleBackOnRootScreen(Context context) {
        return 1 == get(context).handleBackOnRootScreen;
    }

    public static boolean isHideWatermark(final Context context) {
        return 1 == get(context).hideWatermark;
    }

    /**
     * Without a list, every even launch shows an interstitial. With a list, a listed launch always
     * shows one, launches up to the largest entry show none unless listed, and later launches show
     * on even numbers. Example: [1,3,5] gives true for 3, false for 4, true for 6, false for 7.
     */
    public static boolean showInterstitial(final Context context, final int appLaunchNumber) {
        int[] reworkInterstitialFreq = get(context).reworkInterstitialFreq;
        if (Utils.isIntArrayEmpty(reworkInterstitialFreq)) {
            return appLaunchNumber % 2 == 0;
        }

        int max = 0;
        for (int i : reworkInterstitialFreq) {
            if (i == appLaunchNumber) {
                return true;
            }
            max = Math.max(max, i);
        }
        return appLaunchNumber > max && appLaunchNumber % 2 == 0;
    }

    public static boolean confirmExit(final Context context) {
        return 1 == get(context).confirmExit;
    }

    public static boolean photoChooserWebEnable(final Context context) {
        return 1 == get(context).photoChooserWebEnable;
    }

    /**
     * Using the test server forces the original template style whatever templateStyle says.
     */
    public static boolean withOriginalTemplateStyle(final Context context) {
        return RestClient.isUseTestServer(context) || 1 == get(context).templateStyle;
    }

    public static String getAdMobSmartId(final Context context) {
        Settings.Ads ads = get(context).ads;
        return ads != null ? ads.adMobSmartId : null;
    }

    public static String getAdMobShareBannerId(final Context context) {
        Settings.Ads ads = get(context).ads;
        return ads != null ? ads.adMobShareBannerId : null;
    }

    public static String getAdMobShareVideoId(final Context context) {
        Settings.Ads ads = get(context).ads;
        return ads != null ? ads.adMobShareVideoId : null;
    }

    public static Settings.Ads getAdsSettings(final Context context) {
        return get(context).ads;
    }

    /**
     * Converts seconds to milliseconds in long arithmetic. A missing ads section gives -1, but a
     * present section without cache_time keeps the field default -1 and gives -1000.
     */
    public static long getAdsAfterShownCacheTimeMillis(final Context context) {
        Settings.Ads ads = get(context).ads;
        return ads == null ? -1L : ads.cache_time * 1000L;
    }

    /**
     * Same conversion and defaults as the cache time: -1 without a section, -1000 when the field
     * is missing.
     */
    public static long getWebviewAdReserveGoToResultMillis(final Context context) {
        Settings.Ads ads = get(context).ads;
        return ads == null ? -1L : ads.webview_ad_reserve_go_to_result_sec * 1000L;
    }

    public static boolean isPostprocessingFacedetectOriginalPhoto(final Context context) {
        return 1 == get(context).postprocessingFacedetectOriginalPhoto;
    }

    public static boolean isShowPostdownloadGoProBanner(final Context context) {
        final int postdownloadGoprobannerRate = get(context).postdownloadGoprobannerRate;
        // A rate of 0 or less disables this. So do no web pro banner, a failed in-app check, or an
        // installed com.norvenia.photolabpro.
        if (postdownloadGoprobannerRate <= 0 || !isWebProBanner(context) || !Utils.ensureUnlockedInApp(context)
                || context.getPackageManager().getLaunchIntentForPackage("com.norvenia.photolabpro") != null) {
            return false;
        }

        // The counter is stored in SharedPreferences, so it keeps counting across launches, and it
        // moves only on calls that passed the gates above. Example: with rate 3, the third, sixth
        // and ninth passing calls return true.
        final SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        int counter = prefs.getInt(POST_DOWNLOAD_COUNTER, 0);
        counter++;
        prefs.edit().putInt(POST_DOWNLOAD_COUNTER, counter).apply();
        return counter % postdownloadGoprobannerRate == 0;
    }


    /**
     * Returns the seconds for showing originals at most once per process, and over all launches at
     * most showOriginalTimes times, counted in SharedPreferences. Any call sets the static flag at
     * the end, so even a first call that fails the checks makes every later call in the process
     * return 0.
     */
    public static int getSimilarShowOriginalsSeconds(final Context context) {
        if (!sSimilarOriginalsShowed) {
            Settings.Similar similar = get(context).similar;
            if (similar != null && similar.showOriginalSeconds > 0 && similar.showOriginalTimes > 0) {
                SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                if (prefs != null) {
                    int targetCount = similar.showOriginalTimes;
                    int count = prefs.getInt(SIMILAR_SHOW_ORIGINAL_COUNTER, 0);
                    if (targetCount > count) {
                        sSimilarOriginalsShowed = true;
                        // The counter goes up when the seconds are handed out, not when the
                        // originals are actually displayed. Example: with showOriginalTimes 2 and
                        // a stored count of 2 the method returns 0.
                        prefs.edit().putInt(SIMILAR_SHOW_ORIGINAL_COUNTER, count + 1).apply();
                        return similar.showOriginalSeconds;
                    }
                }
            }
        }
        // originals are offered at most once per process
        sSimilarOriginalsShowed = true;
        return 0;
    }

    private static final String SIMILAR_SHOW_ORIGINAL_COUNTER = "similar_show_originals_counter";

    public static boolean isShowTagsInFeeds(Context context) {
        return get(context).showTagsInFeeds != 0;
    }

    public static boolean isShowTagsOnComboPage(Context context) {
        return get(context).showTagsOnComboPage != 0;
    }

    public static boolean isShowNewProfile(Context context) {
        return get(context).showNewProfile == 1;
    }

    /**
     * Only the value 1 selects the older tutorial; 0 or any other value selects the new one.
     */
    public static boolean isEmolfiTutorialNew(Context context) {
        return get(context).tutorialType != 1;
    }

    public static String getShareIgTag(Context context) {
        String tag = get(context).shareIgTag;
        // A missing or empty tag falls back to the built-in hashtag text.
        return isTextEmpty(tag) ? "@photo_lab_app #photo_lab_app" : tag;
    }

    /**
     * Single entry point for every accessor here; each call asks SettingsManager again, so a
     * method that calls get twice may read two different instances if the settings are replaced in
     * between.
     */
    public static Settings get(Context context) {
        return SettingsManager.get(context).getSettings();
    }

    /**
     * Tab correction runs only when settings is non-null and the config has effects; config is
     * read only in that case. Storing and posting the change event happen in every case, null
     * settings included.
     */
    public static void edit(Context context, Config config, Settings settings) {
        if (settings != null && !Utils.isCollectionEmpty(config.effects)) {
            // Keys effects by id for correctPostprocessingTabs; with duplicate ids the later
            // effect replaces the earlier one.
            SparseArray<Effect> effectsMap = new SparseArray<>(config.effects.size());
            for (Effect effect : config.effects) {
                effectsMap.put(effect.id, effect);
            }

            if (settings.postprocessing != null) {
                settings.postprocessing.processingFiltersTabs = PostprocessingTab.correctPostprocessingTabs(context, settings.postprocessing.processingFiltersTabs, effectsMap);
                settings.postprocessing.processingGifTabs = PostprocessingTab.correctPostprocessingTabs(context, settings.postprocessing.processingGifTabs, effectsMap);
            }

            if (settings.construct != null && settings.construct.constructFiltersTabs != null) {
                settings.construct.constructFiltersTabs = PostprocessingTab.correctPostprocessingTabs(context, settings.construct.constructFiltersTabs, effectsMap);
            }
        }

        // Tabs are corrected before storing and posting, so subscribers to
        // ConfigSettingsChangedEvent and later get calls see the corrected arrays.
        SettingsManager.get(context).edit(settings);

        EventBus.getDefault().post(new ConfigSettingsChangedEvent(settings));
    }

    /**
     * Only obtains the SettingsManager instance; any loading happens inside SettingsManager.get,
     * and the application context is passed because that call may keep it.
     */
    public static void preloadAsync(final Context applicationContext) {
        SettingsManager.get(applicationContext);
    }

    public static boolean isShowNationsWarning(Context context) {
        Settings.UnitedNations un = get(context).un;
        return un != null && un.enable == 1;
    }

    public static boolean isProfileThemeSupported(Context context) {
        return 1 == get(context).profileThemeSupport;
    }

    /**
     * Looks the badge up by the kind's config name; a missing map, entry or invalid badge falls
     * back to the kind's drawable.
     */
    public static void loadBadge(Context context, ImageView badge, Settings.BadgeKind kind) {
        Map<String, Settings.Badge> map = get(context).badges;
        Settings.Badge badge1 = map != null ? map.get(kind.name) : null;
        Settings.Badge.load(context, badge1, badge, kind.resId);
    }

    //region IWS
    private static final String ANY_LOCALE = "world";

    /**
     * An empty provider gets the built-in web title; otherwise the localized configured title, or
     * the provider string itself when none is configured.
     */
    public static String getIwsTitle(Context context, String provider) {
        if (isTextEmpty(provider)) {
            return context.getString(R.string.photo_chooser_web_iws_web);
        }

        Settings.Iws iws = get(context).iws;
        if (iws != null && iws.titles != null) {
            LocalizedString localized = iws.titles.get(provider);
            if (localized != null) {
                return localized.getLocalized(context);
            }
        }

        return provider;
    }

    /**
     * True only for a non-empty provider listed in iws.forcingDefaultTab; a missing section or
     * list gives false.
     */
    public static boolean isForcingDefaultTab(Context context, String provider) {
        if (!isTextEmpty(provider)) {
            Settings.Iws iws = get(context).iws;
            if (iws != null) {
                List<String> forcingDefaultTab = iws.forcingDefaultTab;
                if (!Utils.isCollectionEmpty(forcingDefaultTab) && forcingDefaultTab.contains(provider)) {
                    return true;
                }
            }
        }

        return false;
    }
    //endregion

    public static void loadIwsMultiPlaceholder(Context context, ImageView iv, String provider) {
        // Looks up the provider's badge in the IWS section; when there is none, Badge.load shows
        // the multi-photo placeholder.
        Settings.Iws iws = Settings.get(context).iws;
        Settings.Badge badge = !isTextEmpty(provider) && iws != null && iws.badges != null
                ? iws.badges.get(provider) : null;
        Settings.Badge.load(context, badge, iv, R.drawable.photo_chooser_multi_placeholder);
    }

    /**
     * Returns the key of the first action entry whose country list contains the device country,
     * ignoring case, else defaultAction, or null when no item exists for the action. When several
     * entries list the same country, the map's iteration order decides which one wins.
     */
    public static String getProAction(Context context, String action) {
        Map<String, Settings.GoProItem> goPro = get(context).goPro;
        Settings.GoProItem goProItem = goPro != null ? goPro.get(action) : null;
        if (goProItem != null) {
            String locale = context.getResources().getConfiguration().locale.getCountry();
            for (Map.Entry<String, ArrayList<String>> entry : goProItem.action.entrySet()) {
                ArrayList<String> locales = entry.getValue();
                if (Utils.isCollectionEmpty(locales)) continue;
                for (String loc : locales) {
                    if (locale.equalsIgnoreCase(loc)) {
                        return entry.getKey();
                    }
                }
            }
            return goProItem.defaultAction;
        }
        return null;
    }

    /**
     * True only when the keyboard is enabled on the device and the config flag is 1; a missing
     * keyboard section gives false.
     */
    public static boolean isShowKeyboardInSideNavigation(Context context) {
        Settings.Keyboard keyboard = Settings.get(context).keyboard;
        if (Utils.isKeyboardEnabled(context)) {
            if (keyboard != null && keyboard.showInSideNavigation == 1) {
                return true;
            }
            KbdPhotoChooserActivity.isSupported();
        }
        return false;
    }

    /**
     * All must hold: a keyboard section, the keyboard enabled, portrait orientation, showInFeeds
     * at 1 and a non-empty banner URL.
     */
    public static boolean isShowKeyboardInFeed(Context context) {
        Settings.Keyboard keyboard = Settings.get(context).keyboard;
        //noinspection SimplifiableIfStatement
        if (keyboard == null || !Utils.isKeyboardEnabled(context)
                || Utils.isLandscape(context) || keyboard.showInFeeds != 1
                || isTextEmpty(keyboard.inFeedsBannerUrl)
                ) {
            return false;
        }

        return true;
    }

    public static String getKeyboardInFeedsBannerUrl(Context context) {
        Settings.Keyboard keyboard = Settings.get(context).keyboard;
        return keyboard != null ? keyboard.inFeedsBannerUrl : null;
    }

    public static boolean isGdprSkip(Context context) {
        final Settings.GDPR gdpr = Settings.get(context).gdpr;
        return gdpr != null && 1 == gdpr.skip;
    }

    public static boolean isGdprCustomLaunchType(Context context) {
        Settings.GDPR gdpr = Settings.get(context).gdpr;
        return gdpr != null && 1 == gdpr.atLaunchType;
    }

    /**
     * Returns the texts picked for the context by Localized.getLocalized, or null without a GDPR
     * section or texts; callers can use CustomTexts.isValid to check all four strings.
     */
    public static Settings.GDPR.CustomTexts getGdprCustomTexts(Context context) {
        Settings.GDPR gdpr = Settings.get(context).gdpr;
        final Settings.GDPR.CustomTexts localized = gdpr != null && gdpr.customTexts != null
                ? gdpr.customTexts.getLocalized(context) : null;
        return localized;
    }

    /**
     * Builds the ad slots for a collection. Returns null when the in-app check fails, the
     * collection name is empty, or no usable ads content exists for it. It can still return an
     * empty list when no placement yields typed content. Positional entries come first, then the
     * regular one.
     */
    public static ArrayList<RepeatModel> getAdsRepeatModels(Context context, String collection) {
        if (!Utils.ensureUnlockedInApp(context) || isTextEmpty(collection)) {
            return null;
        }

        Settings.Ads ads = get(context).ads;
        if (ads == null || Utils.isMapEmpty(ads.content)) {
            return null;
        }

        Settings.Ads.AdContent adContent = ads.content.get(collection);
        if (adContent == null || (Utils.isArrayEmpty(adContent.positional) && adContent.regular == null)) {
            return null;
        }

        ArrayList<RepeatModel> list = new ArrayList<>();

        if (!Utils.isArrayEmpty(adContent.positional)) {
            for (Settings.Ads.AdContentPlacement placement : adContent.positional) {
                if (placement != null && placement.ad != null) {
                    TypedContent content = placement.ad.getTypedContent(context);
                    if (content != null) {
                        // Positional placements pass Integer.MAX_VALUE in the slot where the
                        // regular placement passes its lines value, together with their own pos.
                        list.add(new RepeatModel(content, Integer.MAX_VALUE, placement.pos));
                    }
                }
            }
        }

        if (adContent.regular != null && adContent.regular.ad != null) {
            TypedContent content = adContent.regular.ad.getTypedContent(context);
            if (content != null) {
                list.add(new RepeatModel(content, adContent.regular.lines, adContent.regular.startpos));
            }
        }

        return list;
    }

    /**
     * Locked only when a paid SKU is configured and Utils.ensureUnlockedInApp returns true;
     * getWAStickersTabProLockedSku returns the SKU only in that case.
     */
    public static boolean isWAStickersTabProLocked(Context context) {
        Settings.WAStickersTab stickersTab = get(context).stickersTab;
        return stickersTab != null && !isTextEmpty(stickersTab.paidProSku) && Utils.ensureUnlockedInApp(context);
    }

    public static String getWAStickersTabProLockedSku(Context context) {
        if (isWAStickersTabProLocked(context)) {
            return get(context).stickersTab.paidProSku;
        }
        return null;
    }

    public static List<Settings.WASticker> getWAStickers(Context context) {
        Settings.WAStickersTab stickersTab = get(context).stickersTab;
        return stickersTab != null ? stickersTab.content : null;
    }

    public static class GDPR {
        public int skip;
        public int atLaunchType;

        public Localized<Settings.GDPR.CustomTexts> customTexts;

        public static class CustomTexts {
            public String title;
            public String body1;
            public String body2;
            public String button;

            /**
             * Valid only when all four strings are non-empty; one blank field rejects the whole
             * set.
             */
            public boolean isValid() {
                return !isTextEmpty(title)
                        && !isTextEmpty(body1)
                        && !isTextEmpty(body2)
                        && !isTextEmpty(button);
            }
        }
    }

    /**
     * Source-only annotation that groups the action key constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ProActionFor {
        String PRO_COMBO = "pro_combo";
    }

    public static class UnitedNations {
        public int enable;
    }

    public static class GoProBanner {
        public String url;
        public int timeout;
        public String[] order;
    }

    public static class GoProItem {
        public String defaultAction;
        public Map<String, ArrayList<String>> action;
    }

    public static class Ads {
        public Map<String, Settings.Ads.AdContent> content;
        public Settings.Ads.Sequence sequence;

        public Settings.Ads.AdSettings[] items;

        public String adMobSmartId;

        public String adMobShareBannerId;
        public String adMobShareVideoId;

        /**
         * -1 marks an unset value; the millisecond accessors multiply it as well, giving -1000.
         */
        public int cache_time = -1;
        public int webview_ad_reserve_go_to_result_sec = -1;

        /**
         * regular placements use lines and startpos; positional ones use pos; see
         * getAdsRepeatModels.
         */
        public static class AdContentPlacement {
            public Settings.Ads.AdContentItem ad;
            public int lines;
            public int startpos;
            public int pos;
        }

        public static class AdSettings {
            public int id;
            public String type;
            public String provider;
            @SerializedName("unit_id")
            public String unitId;
            public int[] fail;
            public int[] items;
            public String url;
            public String action;

            public AdSettings() {
            }

            /**
             * Copies field by field; the fail and items arrays are shared with the source object,
             * not cloned.
             */
            public AdSettings(Settings.Ads.AdSettings other) {
                this(other.id, other.type, other.provider, other.unitId, other.fail, other.items, other.url, other.action);
            }

            public AdSettings(int id, String type, String provider, String unitId, int[] fail, int[] items, String url, String action) {
                this.id = id;
                this.type = type;
                this.provider = provider;
                this.unitId = unitId;
                this.fail = fail;
                this.items = items;
                this.url = url;
                this.action = action;
            }

            @Override
            public String toString() {
                return "AdSettings{" +
                        "id=" + id +
                        ", type='" + type + '\'' +
                        ", provider='" + provider + '\'' +
                        ", unit_id='" + unitId + '\'' +
                        ", fail=" + Arrays.toString(fail) +
                        ", items=" + Arrays.toString(items) +
                        ", url='" + url + '\'' +
                        ", action='" + action + '\'' +
                        '}';
            }
        }

        public static class Sequence {
            public int[] processing;
            public int[] postprocessing;
            public int[] constructProcessing;
        }

        public static class AdContentItem {
            public int id;
            public String adsId;
            public String adsProvider;
            /**
             * can be 'ads' or 'ads_scroll'
             */
            public String type;

            /**
             * Needs id, provider and type all non-empty. Type "ads" always yields an AdModel;
             * "ads_scroll" yields an AdScrollModel only on a narrow portrait grid; any other type,
             * or an invalid AdSource, yields null. Both models get -1L as their id.
             */
            public TypedContent getTypedContent(Context context) {
                if (isTextEmpty(adsId) || isTextEmpty(adsProvider) || isTextEmpty(type)) {
                    return null;
                }
                final boolean ads = "ads".equals(type);
                if (ads || ("ads_scroll".equals(type) && Utils.isPortGridNarrow(context))) {
                    final AdSource adSource = new AdSource(adsProvider, adsId);
                    if (!adSource.isValid()) {
                        return null;
                    }
                    return ads ? new AdModel(-1L, adSource) : new AdScrollModel(-1L, adSource);
                }
                return null;
            }
        }

        public static class AdContent {
            public Settings.Ads.AdContentPlacement regular;
            public Settings.Ads.AdContentPlacement[] positional;
        }
    }

    public static class Keyboard {
        public int showInSideNavigation;
        public int showInFeeds;
        public String inFeedsBannerUrl;
    }

    public static class Construct {

        public int maxStepsCount;

        public int showNewUiFeed;

        public int showNewUiProfile;

        public PostprocessingTab[] constructFiltersTabs;
    }

    public static class GoProOnLaunchBanner {
        public Settings.GoProOnLaunchBanner.Users users;

        public static class Users {
            /**
             * Maps the JSON key "new", which cannot be a Java field name.
             */
            @SerializedName("new")
            public int newUser;
            public int returning;
            public String newAndroidIdFilter;
            public String campaign;
        }
    }

    public static class Watermark {
        public String url;
        public String tintedUrl;

    }

    public static class Badge {
        public String url;
        public int[] size;

        /**
         * Needs a non-empty URL and exactly two sizes, each from 1 to 199 dp. Example: [24, 24]
         * passes; [0, 24] and [200, 24] fail.
         */
        public boolean isValid() {
            //noinspection SimplifiableIfStatement
            if (isTextEmpty(url) || size == null || size.length != 2
                    || size[0] <= 0 || size[1] <= 0 || size[0] >= 200 || size[1] >= 200) {
                return false;
            }
            return true;
        }

        /**
         * Valid badges load only from Glide's cache at their pixel size; on a cache miss or error
         * the placeholder shows. Otherwise any pending request on the view is cleared first, so it
         * cannot later overwrite the placeholder set next.
         */
        public static void load(Context context, Settings.Badge badge, ImageView view, int placeholder) {
            if (badge != null && badge.isValid()) {
                Glide.with(context).asBitmap().onlyRetrieveFromCache(true).load(badge.url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).override(Utils.dpToPx(badge.size[0]), Utils.dpToPx(badge.size[1]))
                        .error(placeholder).into(view);
            } else {
                Glide.with(context).clear(view);
                view.setImageResource(placeholder);
            }
        }
    }

    /**
     * Parcelable so stickers can be passed in intents and bundles; writeToParcel and the Parcel
     * constructor must keep the same field order.
     */
    public static class WASticker implements Parcelable {

        public int comboId;
        public int isPro;
        public String[] emojis;
        public String url;

        public boolean isPro() {
            return isPro == 1;
        }

        public WASticker() {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.comboId);
            dest.writeInt(this.isPro);
            dest.writeStringArray(this.emojis);
            dest.writeString(this.url);
        }

        protected WASticker(Parcel in, ClassLoader loader) {
            this.comboId = in.readInt();
            this.isPro = in.readInt();
            this.emojis = in.createStringArray();
            this.url = in.readString();
        }

        /**
         * The plain createFromParcel passes a null class loader to the loader variant, so both
         * paths build the sticker the same way.
         */
        public static final Creator<Settings.WASticker> CREATOR = new ClassLoaderCreator<Settings.WASticker>() {
            @Override
            public Settings.WASticker createFromParcel(Parcel in, ClassLoader loader) {
                return new WASticker(in, loader);
            }

            @Override
            public Settings.WASticker createFromParcel(Parcel source) {
                return createFromParcel(source, null);
            }

            @Override
            public Settings.WASticker[] newArray(int size) {
                return new Settings.WASticker[size];
            }
        };
    }

    /**
     * titles and badges are keyed by provider name, the same string passed to getIwsTitle and
     * loadIwsMultiPlaceholder.
     */
    public static class Iws {
        @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
        public Map<String, LocalizedString> titles;

        @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
        public Map<String, Settings.Badge> badges;

        public List<String> forcingDefaultTab;
    }

    /**
     * Both values must be positive for getSimilarShowOriginalsSeconds to offer originals at all.
     */
    public static class Similar {
        public int showOriginalSeconds;
        public int showOriginalTimes;
    }

    /**
     * name is the key into the badges map and resId is the drawable shown when that badge is
     * missing or not cached.
     */
    public enum BadgeKind {
        NEW("new", R.drawable.badge_new),
        PRO("pro", R.drawable.badge_pro),
        PROMO("promo", R.drawable.badge_promo);

        public final String name;
        public final int resId;

        BadgeKind(String name, int resId) {
            this.name = name;
            this.resId = resId;
        }
    }

    /**
     * isStickersTabValid requires at least four entries in content; paidProSku makes the tab
     * pro-locked when set.
     */
    public static class WAStickersTab {
        public List<Settings.WASticker> content;

        public String paidProSku;
    }
}
