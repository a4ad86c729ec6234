/*
 * Turns a deep link or push payload into an activity back stack. Callers build the Intent with
 * createIntent or a createPushIntent variant, and onHandleIntent reads the same extra keys back.
 * It then resolves the target for the LinkType, either from the local DbHelper or with a blocking
 * RestClient request, and passes the built TaskStackBuilder to startTaskStack. A routed branch
 * returns after launching. Bad arguments, a failed lookup or an error thrown while routing all end
 * in a stack holding only MainActivity. Outcomes are reported through logDeeplinkAnalytics or
 * logPushAnalytics, which split notification links from other deep links by DeeplinkType.
 */
package com.norvenia.photolab.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.core.app.TaskStackBuilder;

import com.norvenia.photolab.activities.CompositionCommentsActivity;
import com.norvenia.photolab.activities.CompositionRepostsActivity;
import com.norvenia.photolab.activities.CompositionTagActivity;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.UserProfileActivity;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.events.StartFromDeeplinkEvent;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.fragments.HackathonTabFragment;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.Tab;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent.DeeplinkType;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

public class DeepLinksService extends BaseIntentService {

    public static final String TAG = Utils.getShortTag(DeepLinksService.class);

    /**
     * Kinds of deep-link target, sent inside the Intent as a Parcelable so onHandleIntent can
     * switch on them.
     */
    public enum LinkType implements Parcelable {
        /**
         * Parcels store only the ordinal, so reordering or inserting constants changes how an
         * already-built Intent is read. For example, a parcel written for Tab holds 2 and would
         * decode as whatever constant then sits at index 2.
         */
        Category, Template, Tab, Combo, User, Related, Comment, Tag;

        public static final String EXTRA = "link_type";

        /**
         * Both creator variants share readLinkType, and the ClassLoader argument is ignored
         * because an enum needs no class loading to rebuild.
         */
        public static final Parcelable.ClassLoaderCreator<LinkType> CREATOR = new Parcelable.ClassLoaderCreator<LinkType>() {
            @Override
            public LinkType createFromParcel(Parcel in) {
                return readLinkType(in);
            }

            @Override
            public LinkType[] newArray(int size) {
                return new LinkType[size];
            }

            @Override
            public LinkType createFromParcel(Parcel in, ClassLoader loader) {
                return readLinkType(in);
            }

            private LinkType readLinkType(Parcel in) {
                // An int outside 0..7 throws ArrayIndexOutOfBoundsException here, since values()
                // has exactly eight entries.
                return LinkType.values()[in.readInt()];
            }
        };


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the single int that readLinkType expects, keeping writer and reader
            // symmetric.
            dest.writeInt(this.ordinal());
        }
    }

    /**
     * Builds the minimal Intent shared by all factories: the link type, the target id under
     * EXTRA_UID and the original Uri under "input_data". Push and hashtag extras are added only by
     * createPushIntentWithParent.
     */
    public static Intent createIntent(Context context, Uri uri, LinkType linkType, int id) {
        Intent intent = new Intent(context, DeepLinksService.class);
        // An enum is both Serializable and Parcelable, so without the cast the putExtra call would
        // be ambiguous. The cast picks the Parcelable overload, which matches getParcelable in
        // onHandleIntent.
        intent.putExtra(LinkType.EXTRA, (Parcelable) linkType);
        intent.putExtra(Intent.EXTRA_UID, id);
        intent.putExtra("input_data", uri);
        return intent;
    }

    public static Intent createPushIntent(Context context, Uri uri,
                                          LinkType linkType, int id,
                                          String pushV1, String pushV2,
                                          Boolean pushInForeground,
                                          String pushAction,
                                          boolean async, double session,
                                          DeeplinkType analyticsType, String installTime) {
        // Passes -1 as the parent id and null as the hashtag, so a Comment link built here would
        // fetch parent -1.
        return createPushIntentWithParent(context, uri, linkType, id, -1, pushV1, pushV2,
                pushInForeground, pushAction, async, session, null, analyticsType, installTime);
    }

    public static Intent createPushIntentWithHashtag(Context context, Uri uri,
                                                     LinkType linkType, int id,
                                                     String pushV1, String pushV2,
                                                     Boolean pushInForeground,
                                                     String pushAction, boolean async,
                                                     double session, String hashtag,
                                                     DeeplinkType analyticsType,
                                                     String installTime) {
        // Same as createPushIntent except that the hashtag is forwarded, which the Tag branch
        // needs because it ignores the numeric id.
        return createPushIntentWithParent(context, uri, linkType, id, -1, pushV1, pushV2,
                pushInForeground, pushAction, async, session, hashtag, analyticsType, installTime);
    }

    /**
     * Adds every push and analytics extra on top of createIntent; the string keys here must match
     * the reads in onHandleIntent exactly.
     */
    public static Intent createPushIntentWithParent(
            Context context, Uri uri,
            LinkType linkType, int id,
            int parentId, String pushV1, String pushV2,
            Boolean pushInForeground, String pushAction,
            boolean async, double session, String hashtag,
            DeeplinkType analyticsType, String installTime) {
        Intent intent = createIntent(context, uri, linkType, id);

        intent.putExtra("push_v1", pushV1);
        intent.putExtra("push_v2", pushV2);
        // A Boolean object resolves to the Serializable overload rather than putExtra(String,
        // boolean), so a null value survives. That is why onHandleIntent reads it back with
        // getSerializableExtra.
        intent.putExtra("push_in_foreground", pushInForeground);
        intent.putExtra("push_action", pushAction);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("session_id", session);
        intent.putExtra("async", async);
        intent.putExtra("hashtag", hashtag);
        // The cast selects the Parcelable overload, matching the getParcelableExtra read in
        // onHandleIntent.
        intent.putExtra("analytics_type", (Parcelable) analyticsType);
        intent.putExtra("install_time", installTime);
        return intent;
    }

    public DeepLinksService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without extras there is neither a link type nor a Uri, so nothing is launched, not even
        // the MainActivity fallback at the end.
        if(intent == null || intent.getExtras() == null) {
            Log.e(TAG, "Invalid args: " +
                    ((intent == null) ? "intent = null" : "intent.getExtras() = null"));
            return;
        }

        Bundle bundle = intent.getExtras();

        LinkType linkType = bundle.getParcelable(LinkType.EXTRA);
        // Missing from the bundle, the id reads as 0, which fails the id <= 0 check below for
        // every type except Tag.
        int id = bundle.getInt(Intent.EXTRA_UID);

        // Intents from plain createIntent carry no "async" or "session_id", so they default to a
        // synchronous launch with session 0.
        boolean async = intent.getBooleanExtra("async", false);
        double session = intent.getDoubleExtra("session_id", 0);

        DeeplinkType analyticsTypeExtra = intent.getParcelableExtra("analytics_type");
        // A missing analytics type becomes UNKNOWN, so both log helpers treat the link as a
        // non-notification deep link.
        DeeplinkType type = analyticsTypeExtra == null ? DeeplinkType.UNKNOWN : analyticsTypeExtra;

        Uri inputData = intent.getParcelableExtra("input_data");
        String installTime = intent.getStringExtra("install_time");

        try {
            String pushV1 = intent.getStringExtra("push_v1");
            String pushV2 = intent.getStringExtra("push_v2");
            Boolean pushInForeground = (Boolean) intent.getSerializableExtra("push_in_foreground");
            String pushAction = intent.getStringExtra("push_action");

            // Tag links are the only type allowed a non-positive id, because they are keyed by the
            // hashtag string. After this error is logged, control still reaches the MainActivity
            // fallback at the end.
            if(linkType == null || (linkType != LinkType.Tag && id <= 0)) {
                Log.e(TAG, "Invalid args: id = " + String.valueOf(id)
                        + ", LinkType = " + ((linkType == null) ? "null" : String.valueOf(linkType.ordinal())));
                logPushAnalytics(this, pushInForeground, pushV1, pushV2, pushAction,
                        "no_template",
                        "template", inputData, type);
            } else {
                // Unhandled links fall through to opening the main screen below
                switch (linkType) {
                    case Category:
                    case Tab: {
                        // The DbHelper check accepts the id only if it names a tab or category of
                        // the matching kind. An unknown id leads to "no_template" analytics and
                        // the main-screen fallback.
                        DbHelper helper = new DbHelper(this);
                        boolean success = helper.hasTabOrCategory(id, linkType);
                        if (success) {
                            // The hackathon tab also consumes the team data in the Uri before the
                            // main screen opens on that tab.
                            if (id == Tab.HACKATHON_TAB_ID) {
                                HackathonTabFragment.handleTeamLink(this, inputData);
                            }
                            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this)
                                    .addNextIntent(MainActivity.createIntentForContent(this, linkType == LinkType.Category, id));
                            startTaskStack(taskStackBuilder, async, session);

                            // A successful launch returns here only when analytics is enabled.
                            // Otherwise control reaches logPushAnalytics below with "no_internet"
                            // and then returns at the end of the case, so no fallback stack is
                            // started.
                            if (Utils.isAnalyticsEnabled(this)) {
                                // The "p" query parameter is passed as the ref value; only this
                                // branch forwards one.
                                logDeeplinkAnalytics(this, inputData, type, installTime,
                                        inputData.getQueryParameter("p"));
                                return;
                            }
                        }
                        logPushAnalytics(this, pushInForeground, pushV1, pushV2, pushAction,
                                success ? "no_internet"
                                        : "no_template",
                                linkType == LinkType.Tab ? "tab"
                                        : "category",
                                inputData,
                                type);
                        // Only a failed lookup breaks out to the MainActivity fallback; the
                        // success path has already started its stack.
                        if (!success) {
                            Log.e(TAG, "Undefined Tab or Category id: " + String.valueOf(id));
                            break;
                        }
                        return;
                    }
                    case Template: {
                        DbHelper helper = new DbHelper(this);
                        // A null TemplateModel means the id is not in the local database, and the
                        // branch then falls back to MainActivity.
                        TemplateModel templateModel = helper.getTemplate(id);
                        boolean success = templateModel != null;
                        if (success) {
                            // MainActivity sits below the chooser so that pressing back from the
                            // deep-linked screen lands on the main screen rather than leaving the
                            // app.
                            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this)
                                    .addNextIntent(MainActivity.createIntent(this))
                                    .addNextIntent(NewPhotoChooserActivity.createDeepLinkIntent(this, templateModel));
                            startTaskStack(taskStackBuilder, async, session);

                            if (Utils.isAnalyticsEnabled(this)) {
                                logDeeplinkAnalytics(this, inputData, type, installTime, null);
                                return;
                            }
                        }
                        logPushAnalytics(this, pushInForeground, pushV1, pushV2, pushAction,
                                success ? "no_internet"
                                        : "no_template",
                                "template",
                                inputData,
                                type);
                        if (!success) {
                            Log.e(TAG, "Undefined template id: " + String.valueOf(id));
                            break;
                        }
                        return;
                    }
                    case Combo: {
                        try {
                            // execute() is a blocking network call. It runs on the IntentService
                            // worker thread, so it does not stall the UI.
                            Response<CompositionAPI.Doc> response = RestClient.getClient(this).fetchDoc(id).execute();
                            // A non-2xx reply becomes an HttpException carrying the server's error
                            // text, or the HTTP reason phrase when that text is empty. The catch
                            // below then reports "Redirect failed" and falls through to the main
                            // screen.
                            if (!response.raw().isSuccessful()) {
                                String message = ErrorHandler.getErrorMessage(response);
                                throw new HttpException(response.raw().code(),
                                        Utils.isTextEmpty(message) ? response.raw().message() : message);
                            }
                            // The feed is told its data changed right after a successful fetch,
                            // before the composition is built or launched.
                            FeedLoader.notifyFeedChanged(this);
                            CompositionAPI.Doc doc = response.body();
                            DbHelper helper = new DbHelper(this);
                            // Attaches the locally stored templates to the fetched document before
                            // it is wrapped in a CompositionModel.
                            helper.joinTemplates(doc);
                            CompositionModel composition = new CompositionModel(this, doc, "deeplink", null, -1);

                            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this)
                                    .addNextIntent(MainActivity.createIntent(this))
                                    .addNextIntent(NewPhotoChooserActivity.createDeepLinkIntent(this, composition));
                            startTaskStack(taskStackBuilder, async, session);

                            logDeeplinkAnalytics(this, inputData, type, installTime, null);
                            return;
                        } catch (Throwable t) {
                            Log.e(TAG, "Redirect failed", t);
                            logPushAnalytics(this, pushInForeground, pushV1, pushV2, pushAction,
                                    "Redirect failed",
                                    "combo",
                                    inputData,
                                    type);
                        }
                        Log.e(TAG, "Undefined combo id: " + String.valueOf(id));
                        break;
                    }

                    case Comment: {
                        try {
                            // The parent composition id comes from "parent_id", while the
                            // EXTRA_UID id is the comment id. A plain createIntent leaves no
                            // parent, so this reads 0.
                            int parentId = bundle.getInt("parent_id");
                            // The parent document is fetched first because the composition is
                            // needed both for the chooser screen and for the comments screen.
                            Response<CompositionAPI.Doc> docResponse = RestClient.getClient(this).fetchDoc(parentId).execute();
                            if (!docResponse.raw().isSuccessful()) {
                                String message = ErrorHandler.getErrorMessage(docResponse);
                                throw new HttpException(docResponse.raw().code(),
                                        Utils.isTextEmpty(message) ? docResponse.raw().message() : message);
                            }
                            FeedLoader.notifyFeedChanged(this);
                            CompositionAPI.Doc doc = docResponse.body();
                            DbHelper helper = new DbHelper(this);
                            helper.joinTemplates(doc);
                            CompositionModel composition = new CompositionModel(this, doc, "deeplink", null, -1);

                            CompositionAPI restClient = RestClient.getClient(this);
                            // The second request uses both ids; a failure here still throws into
                            // the same catch, after the composition has been built.
                            Response<CompositionAPI.Comment> commentResponse = restClient.getComment(parentId, id).execute();
                            if (!commentResponse.raw().isSuccessful()) {
                                String message = ErrorHandler.getErrorMessage(commentResponse);
                                throw new HttpException(commentResponse.raw().code(),
                                        Utils.isTextEmpty(message) ? commentResponse.raw().message() : message);
                            }
                            FeedLoader.notifyFeedChanged(this);
                            CompositionAPI.Comment comment = commentResponse.body();
                            // The three-level stack lets back navigation go from the comment to
                            // the composition and then to the main screen.
                            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this)
                                    .addNextIntent(MainActivity.createIntent(this))
                                    .addNextIntent(NewPhotoChooserActivity.createDeepLinkIntent(this, composition))
                                    .addNextIntent(CompositionCommentsActivity.createIntentWithComment(this, composition, comment));
                            startTaskStack(taskStackBuilder, async, session);

                            logDeeplinkAnalytics(this, inputData, type, installTime, null);
                            return;
                        } catch (Throwable t) {
                            Log.e(TAG, "Redirect failed", t);
                            logPushAnalytics(this, pushInForeground, pushV1, pushV2, pushAction,
                                    "Redirect failed",
                                    "comment",
                                    inputData,
                                    type);
                        }
                        Log.e(TAG, "Undefined combo id: " + String.valueOf(id));
                        break;
                    }

                    case Related: {
                        try {
                            // Same fetch and error path as Combo; only the top screen differs,
                            // being the reposts list for the composition.
                            Response<CompositionAPI.Doc> response = RestClient.getClient(this).fetchDoc(id).execute();
                            if (!response.raw().isSuccessful()) {
                                String message = ErrorHandler.getErrorMessage(response);
                                throw new HttpException(response.raw().code(),
                                        Utils.isTextEmpty(message) ? response.raw().message() : message);
                            }
                            FeedLoader.notifyFeedChanged(this);
                            CompositionAPI.Doc doc = response.body();
                            DbHelper helper = new DbHelper(this);
                            helper.joinTemplates(doc);
                            CompositionModel composition = new CompositionModel(this, doc, "deeplink", null, -1);

                            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this)
                                    .addNextIntent(MainActivity.createIntent(this))
                                    .addNextIntent(NewPhotoChooserActivity.createDeepLinkIntent(this, composition))
                                    .addNextIntent(CompositionRepostsActivity.createDeepLinkIntent(this, composition));
                            startTaskStack(taskStackBuilder, async, session);

                            logDeeplinkAnalytics(this, inputData, type, installTime, null);
                            return;
                        } catch (Throwable t) {
                            Log.e(TAG, "Redirect failed", t);
                            logPushAnalytics(this, pushInForeground, pushV1, pushV2, pushAction,
                                    "Redirect failed",
                                    "related",
                                    inputData,
                                    type);
                        }
                        Log.e(TAG, "Undefined combo id: " + String.valueOf(id));
                        break;
                    }

                    case Tag: {
                        try {
                            String hashTag = bundle.getString("hashtag");
                            // An empty or missing hashtag skips the launch and logs no analytics,
                            // then breaks to the MainActivity fallback.
                            if (!Utils.isTextEmpty(hashTag)) {
                                TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this)
                                        .addNextIntent(MainActivity.createIntent(this))
                                        .addNextIntent(CompositionTagActivity.createIntent(this, hashTag));
                                startTaskStack(taskStackBuilder, async, session);

                                logDeeplinkAnalytics(this, inputData, type, installTime, null);
                                return;
                            }
                        } catch (Throwable t) {
                            Log.e(TAG, "Redirect failed", t);
                            logPushAnalytics(this, pushInForeground, pushV1, pushV2, pushAction,
                                    "Redirect failed",
                                    "tag",
                                    inputData,
                                    type);
                        }
                        Log.e(TAG, "Undefined tag");
                        break;
                    }

                    case User: {
                        try {
                            // A failed request or a null body raises inside the try, gets reported
                            // as "Redirect failed", and ends in the main-screen fallback.
                            Response<CompositionAPI.UserResult> response = RestClient.getClient(this)
                                    .user(id).execute();
                            if (!response.raw().isSuccessful()) {
                                String message = ErrorHandler.getErrorMessage(response);
                                throw new HttpException(response.raw().code(),
                                        Utils.isTextEmpty(message) ? response.raw().message() : message);
                            }
                            FeedLoader.notifyFeedChanged(this);
                            CompositionAPI.UserResult result = response.body();
                            // A user that is null or not valid skips the launch without analytics,
                            // ending in the main-screen fallback.
                            if (result.user != null && result.user.isValid()) {
                                AnalyticsEvent.profileOpenEvent(this, false, result.user.uid,
                                        "other",
                                        null);

                                TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
                                // MainActivity is placed underneath only for other users'
                                // profiles. For the signed-in user's own id the stack holds just
                                // the profile screen.
                                if (result.user.uid != Profile.getUserId(this)) {
                                    taskStackBuilder.addNextIntent(MainActivity.createIntent(this));
                                }
                                taskStackBuilder.addNextIntent(UserProfileActivity.createIntent(this, result.user, false));
                                startTaskStack(taskStackBuilder, async, session);

                                logDeeplinkAnalytics(this, inputData, type, installTime, null);
                                return;
                            }
                        } catch (Throwable t) {
                            Log.e(TAG, "Redirect failed", t);
                            logPushAnalytics(this, pushInForeground, pushV1, pushV2, pushAction,
                                    "Redirect failed",
                                    "user",
                                    inputData,
                                    type);
                        }
                        Log.e(TAG, "Undefined user id: " + String.valueOf(id));
                        break;
                    }

                    default: {
                        // Every current constant has its own case, so this runs only for a
                        // constant added later without one.
                        Log.e(TAG, "Undefined LinkType: " + linkType.name() + " (" + String.valueOf(linkType.ordinal()) + ")");
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            // Any error thrown while routing is printed and then handled like an unroutable link,
            // by opening MainActivity below.
            t.printStackTrace();
        }

        // Reached after every break, after the invalid-argument branch and after the catch, so an
        // unroutable link still opens the app.
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this)
                .addNextIntent(MainActivity.createIntent(this));
        startTaskStack(taskStackBuilder, async, session);
    }

    private static void logDeeplinkAnalytics(Context context, Uri uri,
                                             DeeplinkType type,
                                             String installTime,
                                             String ref) {
        // Notification links are skipped here, so a successful push-opened link produces no
        // success event from this method.
        if (type != DeeplinkType.NOTIFICATION) {
            AnalyticsEvent.deeplinkEvent(context, uri, true, type, installTime, ref);
        }
    }

    private void logPushAnalytics(Context context,
                                  Boolean pushInForeground,
                                  String pushV1, String pushV2,
                                  String pushAction, String description,
                                  String target, Uri inputData,
                                  DeeplinkType type) {
        // The description and target strings reach analytics only for notification links. Other
        // deep links send just the Uri, a false success flag and the type.
        if (type != DeeplinkType.NOTIFICATION) {
            AnalyticsEvent.deeplinkEvent(context, inputData, false, type, null, null);
        } else {
            AnalyticsEvent.pushEvent(this, pushInForeground, pushV1, pushV2,
                    pushAction, description, target);
        }
    }

    // Starts the stack right away, or hands it over through the event bus when async
    private static void startTaskStack(TaskStackBuilder stackBuilder, boolean async, double session) {
        // An empty builder would make editIntentAt(0) fail, so it is ignored. Every caller in this
        // class adds at least one intent first.
        if (stackBuilder.getIntentCount() == 0) {
            return;
        }
        // The flags go on the bottom intent because a Service is not an Activity context and needs
        // FLAG_ACTIVITY_NEW_TASK to start one. CLEAR_TOP drops any existing instances above the
        // reused activity.
        stackBuilder.editIntentAt(0).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!async) {
            stackBuilder.startActivities();
        } else {
            // The event is posted sticky so that a subscriber registering after it was posted
            // still receives the builder; the session value travels with it.
            EventBus.getDefault().postSticky(new StartFromDeeplinkEvent(session, stackBuilder));
        }
    }
}
