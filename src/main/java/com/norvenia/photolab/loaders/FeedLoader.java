/*
 * Loads one page at a time of feed documents from the CompositionAPI for a given feed type,
 * attaches locally stored template models to their template steps, and returns the items as a list
 * of TypedContent. The constructor picks a content URI from the feed type. onStartLoading
 * registers an observer on document URIs, so a change to one document queues its id and reloads;
 * loadFeed then refetches only those documents in the current list. Setting loadMore before reload
 * pages on from the last DocModel id and keeps the earlier items in front. refresh, or any reload
 * without loadMore, redoes the one-time setup of tab URL, repeat models and sort.
 */
package com.norvenia.photolab.loaders;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.exceptions.ErrorServerResponse;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.exceptions.UnauthorizedResponse;
import com.norvenia.photolab.fragments.CompositionFragment;
import com.norvenia.photolab.fragments.FeedFragment.FeedMode;
import com.norvenia.photolab.fragments.FeedFragment.FeedType;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.RepeatModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.Content;
import com.norvenia.photolab.models.config.Helper;
import com.norvenia.photolab.models.config.Sort;
import com.norvenia.photolab.utils.Sorter;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import retrofit2.Call;
import retrofit2.Response;

public class FeedLoader extends RetrofitLoader {

    /**
     * Observed with notifyForDescendants set to true in onStartLoading, so a change notified on
     * any URI below it reaches DocChangeObserver.
     */
    private static final Uri docUri = Utils.toContentUri("d/");
    private static final Uri userFeedUri = Utils.toContentUri("feed/user/");
    private static final Uri childrenFeedUri = Utils.toContentUri("feed/children/");
    private static final Uri tabFeedUri = Utils.toContentUri("feed/tab/");
    private static final Uri bestFeedUri = Utils.toContentUri("feed/best");
    private static final Uri recentFeedUri = Utils.toContentUri("feed/recent");
    private static final Uri trendingFeedUri = Utils.toContentUri("feed/trending");
    private static final Uri teaserFeedUri = Utils.toContentUri("feed/teaser");
    private static final Uri serverFeedUri = Utils.toContentUri("feed");
    private static final Uri searchUri = Utils.toContentUri("search");
    private static final Uri effectUri = Utils.toContentUri("effect");
    private static final Uri meFeedUri = Utils.toContentUri("me/feed");
    private static final Uri meCollectionUri = Utils.toContentUri("me/collection");

    /**
     * USER, CHILDREN and TAB append sourceId to their base path, so USER with sourceId 42 gives
     * "feed/user/42". HASHTAG shares the search URI, and any unlisted type throws.
     */
    private static Uri getFeedUri(FeedType feedType, int sourceId) {
        switch (feedType) {
            case SERVER:
                return serverFeedUri;
            case BEST:
                return bestFeedUri;
            case RECENT:
                return recentFeedUri;
            case TRENDING:
                return trendingFeedUri;
            case USER:
                return Utils.toContentUri("feed/user/" + String.valueOf(sourceId));
            case CHILDREN:
                return Utils.toContentUri("feed/children/" + String.valueOf(sourceId));
            case ME:
                return meFeedUri;
            case TEASER:
                return teaserFeedUri;
            case HASHTAG:
                return searchUri;
            case EFFECT:
                return effectUri;
            case COLLECTION:
                return meCollectionUri;
            case TAB:
                return Utils.toContentUri("feed/tab/" + String.valueOf(sourceId));
            default:
                throw new IllegalArgumentException("feedType");
        }
    }

    /**
     * Notifies the base user, children and tab URIs rather than per-source ones, together with the
     * fixed feed URIs and the profile actions URI.
     */
    public static void notifyFeedChanged(Context context) {

        final ContentResolver contentResolver = context.getContentResolver();

        contentResolver.notifyChange(meFeedUri, null);
        contentResolver.notifyChange(bestFeedUri, null);
        contentResolver.notifyChange(recentFeedUri, null);
        contentResolver.notifyChange(trendingFeedUri, null);
        contentResolver.notifyChange(serverFeedUri, null);
        contentResolver.notifyChange(userFeedUri, null);
        contentResolver.notifyChange(childrenFeedUri, null);
        contentResolver.notifyChange(meCollectionUri, null);
        contentResolver.notifyChange(tabFeedUri, null);
        contentResolver.notifyChange(effectUri, null);

        contentResolver.notifyChange(ProfileActivitiesLoader.ACTIONS_URI, null);
    }

    /**
     * Delivers its callbacks on a handler bound to the main looper. A URI whose trailing segment
     * is a number queues that id; any other URI leads to a full refresh.
     */
    private static class DocChangeObserver extends ContentObserver {
        final FeedLoader feedLoader;

        public DocChangeObserver(FeedLoader feedLoader) {
            super(new Handler(Looper.getMainLooper()));
            this.feedLoader = feedLoader;
        }

        @Override
        public void onChange(boolean selfChange) {
            feedLoader.refresh();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // parseId fails on a URI that has no numeric last segment, and the catch then falls
            // back to the one-argument onChange.
            try {
                long docId = ContentUris.parseId(uri);
                feedLoader.changedDocIds.add(docId);
                feedLoader.reload();
            } catch (Throwable th) {
                th.printStackTrace();
                // This path goes through refresh, which drops the queued ids and the paging state
                // as well.
                onChange(selfChange);
            }
        }
    }

    private final int sourceId;
    private String query;
    private long templateId;
    private String tabUrl;
    /**
     * Public and mutable: when the type is SERVER, loadFeed overwrites it with the type the server
     * names, or with the default type if that request fails.
     */
    public FeedType feedType;
    /**
     * Read once per load and reset inside loadFeed, so it must be set again before each reload
     * that should page onward.
     */
    public boolean loadMore;
    /**
     * When it is set while paging, loadFeed returns a copy of the current list without a network
     * call.
     */
    public boolean endReached;
    private Sort sort;
    private final String sortKey;
    private final int tabId;
    /**
     * Cleared by every reload without loadMore, which makes loadFeed reread the tab URL, repeat
     * models and sort.
     */
    private boolean initialized;

    private ArrayList<RepeatModel> repeatModels;
    /**
     * Backed by a ConcurrentHashMap, so the observer can add ids while loadFeed copies and clears
     * the set.
     */
    Set<Long> changedDocIds = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    /**
     * Cache keyed by template id that lasts across loads, so joinTemplateModels only queries the
     * database for ids it has not yet seen.
     */
    private final HashMap<Integer, TemplateModel> templateModels = new HashMap<>();
    private final FeedMode feedMode;
    private DbHelper dbHelper;
    public ContentObserver docChangeObserver;
    public CompositionAPI.User originalAuthor;

    public FeedLoader(Context context, CompositionAPI api, FeedType feedType, int sourceId,
                      int tabId, String sortKey,
                      String query, long templateId, FeedMode feedMode) {
        super(context, api, getFeedUri(feedType, sourceId));
        this.feedType = feedType;
        this.sourceId = sourceId;
        this.query = query;
        this.templateId = templateId;
        this.tabId = tabId;
        this.sortKey = sortKey;
        this.feedMode = feedMode;
        this.dbHelper = new DbHelper(context);
    }

    @Override
    public final void onStartLoading() {
        super.onStartLoading();
        // Registers at most once. onReset unregisters and nulls the field, so a later start
        // registers a fresh observer.
        if (docChangeObserver == null) {
            docChangeObserver = new DocChangeObserver(this);
            getContext().getContentResolver().registerContentObserver(docUri, true, docChangeObserver);
        }
    }

    @Override
    public final void onReset() {
        if (docChangeObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(docChangeObserver);
            docChangeObserver = null;
        }
        super.onReset();
    }

    @Override
    public final Object requestData(Object data) throws Exception {
        return loadFeed((CompositionAPI) data);
    }

    @SuppressWarnings("unchecked")
    private List<TypedContent> loadFeed(CompositionAPI api) throws Exception {
        // One-time setup. For a TAB feed it reads the tab's options JSON and throws if the options
        // or their URL are missing.
        if (!initialized && dbHelper != null) {
            if (feedType == FeedType.TAB && tabId > 0) {
                String extras = dbHelper.getTabExtras(tabId);
                final Content.Screen.Options options = Helper.getGson().fromJson(extras, Content.Screen.Options.class);
                String url = options == null ? null : options.url;
                if (Utils.isTextEmpty(url)) {
                    throw new IllegalArgumentException("Tab feed url is empty");
                }
                tabUrl = url;
            }
            // Repeat models are loaded only when ensureUnlocked returns true; otherwise the field
            // stays null for fillContentList.
            repeatModels = Utils.ensureUnlocked(getContext())
                    ? RepeatModel.getByTab(getContext(), dbHelper, tabId, sortKey)
                    : null;
            // The sort is read only for tab-scoped BEST, TRENDING, RECENT and SERVER feeds. If the
            // read fails, sort keeps its previous value.
            if (tabId > 0 && (feedType == FeedType.BEST
                    || feedType == FeedType.TRENDING
                    || feedType == FeedType.RECENT
                    || feedType == FeedType.SERVER)
                    ) {
                try {
                    sort = dbHelper.getSort(false, tabId);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
            initialized = true;
        }

        final List<Long> changedDocIdsCopy = new ArrayList<>(changedDocIds);
        changedDocIds.clear();

        long lastId = -1;
        final List<TypedContent> currentFeed = (List<TypedContent>) getData();

        // Scans backwards for the last DocModel, skipping other item kinds, and uses its id as the
        // paging cursor. lastId stays -1 when not paging.
        if (loadMore && !Utils.isCollectionEmpty(currentFeed)) {
            final ListIterator<TypedContent> listIterator = currentFeed.listIterator(currentFeed.size());
            while (listIterator.hasPrevious()) {
                TypedContent last = listIterator.previous();
                if (last instanceof DocModel) {
                    lastId = last.id;
                    break;
                }
            }
        }
        loadMore = false;

        // Changed documents are refetched one at a time and updated in place; a null body removes
        // the item. Without paging, the patched list is returned and no feed request is made.
        if (!Utils.isCollectionEmpty(currentFeed) && !Utils.isCollectionEmpty(changedDocIdsCopy)) {
            for (Iterator<TypedContent> iterator = currentFeed.iterator(); iterator.hasNext(); ) {
                TypedContent item = iterator.next();
                if (item instanceof DocModel && changedDocIdsCopy.contains(item.id)) {
                    retrofit2.Response<CompositionAPI.Doc> docResponse = api.fetchDoc(item.id).execute();
                    final CompositionAPI.Doc doc = docResponse.body();
                    if (doc != null) {
                        ((DocModel) item).doc.set(doc);
                    } else {
                        iterator.remove();
                    }
                }
            }
            if (lastId == -1) {
                return new ArrayList<>(currentFeed);
            }
        }

        // The existing items are kept for prepending only when paging found a cursor.
        final List<TypedContent> copyFeed = !Utils.isCollectionEmpty(currentFeed) && (lastId > -1)
                ? new ArrayList<>(currentFeed) : null;

        if (endReached && copyFeed != null) {
            return copyFeed;
        }
        endReached = false;

        Call<?> call = null;
        List<CompositionAPI.Doc> responseArray = null;

        // SERVER asks which feed to show, stores that type for later loads and returns its first
        // page directly, with no dedup, repeat models or sort. Any failure, including a null body,
        // switches to the default type and falls through to the switch.
        if (feedType == FeedType.SERVER) {
            try {
                final retrofit2.Response<CompositionAPI.DefaultFeed> response = api.defaultFeed().execute();
                final CompositionAPI.DefaultFeed dFeed = response.body();
                feedType = FeedType.valueOf(dFeed.type.toUpperCase(Locale.US));
                responseArray = dFeed.feed;
                joinTemplates(responseArray);
                trackFeedOpened();
                return DocModel.docListToModels(responseArray);

            } catch (Throwable th) {
                th.printStackTrace();
                feedType = CompositionFragment.DEFAULT_FEED_TYPE;
            }
        } else if (feedType == FeedType.TEASER) {
            final retrofit2.Response<List<CompositionAPI.Doc>> response = api.teaserFeed().execute();
            responseArray = response.body();
            joinTemplates(responseArray);
            trackFeedOpened();
            return DocModel.docListToModels(responseArray);
        }

        // Each case calls the first-page variant when lastId is -1 and otherwise passes lastId as
        // the cursor. call stays null for USER or CHILDREN with sourceId of 0 or less, for an
        // empty HASHTAG query, for EFFECT with templateId -1, or for an unlisted type.
        switch (feedType) {
            case BEST:
                call = lastId == -1 ? api.bestFeed() : api.bestFeed(lastId);
                break;
            case TRENDING:
                call = lastId == -1 ? api.trendingFeed() : api.trendingFeed(lastId);
                break;
            case RECENT:
                call = lastId == -1 ? api.recentFeed() : api.recentFeed(lastId);
                break;
            case ME:
                call = lastId == -1 ? api.meFeed(feedMode) : api.meFeed(feedMode, lastId);
                break;
            case USER:
                if (sourceId > 0) {
                    call = lastId == -1 ? api.userFeed(sourceId, feedMode) : api.userFeed(sourceId, feedMode, lastId);
                }
                break;
            case CHILDREN:
                if (sourceId > 0) {
                    call = lastId == -1 ? api.childrenFeed(sourceId) : api.childrenFeed(sourceId, lastId);
                }
                break;
            case HASHTAG:
                if (!TextUtils.isEmpty(query)) {
                    call = lastId == -1 ? api.search(query) : api.search(lastId, query);
                }
                break;
            case EFFECT:
                if (templateId != -1) {
                    call = lastId == -1 ? api.templateFeed(templateId) : api.templateFeed(templateId, lastId);
                }
                break;
            case COLLECTION:
                call = lastId == -1 ? api.meCollection() : api.meCollection(lastId);
                break;
            case TAB:
                call = lastId == -1 ? api.tabFeed(tabUrl) : api.tabFeed(tabUrl, lastId);
                break;
        }

        if (call == null) {
            throw new IllegalArgumentException("Bad FeedType");
        }

        retrofit2.Response<?> response = call.execute();
        // A 401 status becomes UnauthorizedResponse; every other unsuccessful status becomes
        // ErrorServerResponse.
        if (!response.raw().isSuccessful()) {
            if (response.raw().code() == 401) {
                throw new UnauthorizedResponse(response);
            } else {
                throw new ErrorServerResponse(response);
            }
        }

        // The CHILDREN body is a wrapper, and its originalAuthor is exposed through the public
        // field.
        if (feedType == FeedType.CHILDREN) {
            CompositionAPI.ChildResult compositionAPIDocs = (CompositionAPI.ChildResult) response.body();
            originalAuthor = compositionAPIDocs.originalAuthor;
            responseArray = compositionAPIDocs.feed;
        } else {
            responseArray = (List<CompositionAPI.Doc>) response.body();
        }

        if (responseArray == null) {
            throw new IllegalServerAnswer();
        }

        joinTemplates(responseArray);

        trackFeedOpened();

        int unifiedAdShift = 0;

        // unifiedAdShift counts the documents already shown, not the repeat items, and is passed
        // to fillContentList. Incoming documents that are already shown are dropped. Example: 20
        // documents and 2 repeat items shown gives a shift of 20; if the server returns 10
        // documents of which 3 are already shown, 7 remain.
        if (!Utils.isCollectionEmpty(copyFeed)) {
            final HashSet<Long> ids = new HashSet<>(copyFeed.size());

            for (final TypedContent item : copyFeed) {
                if (item instanceof DocModel) {
                    ids.add(item.id);
                    unifiedAdShift++;
                }
            }

            for (Iterator<CompositionAPI.Doc> iterator = responseArray.iterator(); iterator.hasNext(); ) {
                final CompositionAPI.Doc doc = iterator.next();
                if (doc != null && ids.contains(doc.id)) {
                    iterator.remove();
                }
            }
        }

        // Evaluated after dedup, so a page made only of duplicates also ends paging.
        endReached = Utils.isCollectionEmpty(responseArray);

        // Repeat items and sorting are applied to the new page only. The old items are then put in
        // front, so their positions do not change.
        List<TypedContent> feed = DocModel.docListToModels(responseArray);
        RepeatModel.fillContentList(feed, repeatModels, unifiedAdShift);
        Sorter.sort(getContext(), feed, sort, sortKey);

        if (!Utils.isCollectionEmpty(copyFeed)) {
            feed.addAll(0, copyFeed);
        }

        return feed;
    }

    private void trackFeedOpened() {
        AnalyticsEvent.logFeedOpened(getContext(), feedType, query);
    }

    private void joinTemplates(List<CompositionAPI.Doc> docs) {
        joinTemplateModels(dbHelper, templateModels, docs);
    }

    /**
     * Works in two passes. The first collects template step ids missing from the cache and loads
     * them with one database call; a null dbHelper skips it. The second attaches the models, and
     * removes from docs any document that has a template step still missing from the cache, so
     * docs must support iterator removal. Step ids are narrowed to int.
     */
    public static void joinTemplateModels(DbHelper dbHelper, HashMap<Integer, TemplateModel> templateModels, List<CompositionAPI.Doc> docs) {

        if (Utils.isCollectionEmpty(docs)) {
            return;
        }

        if (dbHelper != null) {
            final HashSet<Integer> ids = new HashSet<>();
            for (CompositionAPI.Doc doc : docs) {
                if (doc != null && doc.hasSteps()) {
                    for (CompositionAPI.Step step : doc.steps) {
                        if (step != null && step.type == CompositionAPI.Step.Type.template
                                && !templateModels.containsKey((int) step.id)) {
                            ids.add((int) step.id);
                        }
                    }
                }
            }

            if (!ids.isEmpty()) {
                final int[] idArray = new int[ids.size()];
                int idx = 0;
                for (Integer id : ids) {
                    idArray[idx] = id;
                    idx++;
                }
                dbHelper.joinTemplateModels(idArray, templateModels);
            }
        }


        // The labelled continue moves to the next document as soon as one is removed, so
        // setTemplateModels is never called for a removed document.
        docsLoop:
        for (Iterator<CompositionAPI.Doc> iterator = docs.iterator(); iterator.hasNext(); ) {
            final CompositionAPI.Doc doc = iterator.next();
            if (doc != null && doc.hasSteps()) {
                final ArrayList<CompositionStep> compositionStepModels = new ArrayList<>();
                for (CompositionAPI.Step step : doc.steps) {
                    if (step != null && step.type == CompositionAPI.Step.Type.template) {
                        if (templateModels.containsKey((int) step.id)) {
                            TemplateModel templateModel = templateModels.get((int) step.id);
                            doc.joinTemplate(templateModel);
                            compositionStepModels.add(doc.getCompositionStep(step, templateModel));
                        } else {
                            Log.w("joinTemplateModels", "Skip not found: " + step.id + (step.id < 100000L ? "(PHOTOLAB)" : "(COMMUNITY)"));
                            iterator.remove();
                            continue docsLoop;
                        }
                    }
                }
                doc.setTemplateModels(compositionStepModels);
            }
        }
    }


    /**
     * Also drops pending document ids, since a full reload refetches everything.
     */
    public final void refresh() {
        loadMore = false;
        changedDocIds.clear();
        reload();
    }

    /**
     * A paging reload keeps initialized, so the tab URL, repeat models and sort read earlier stay
     * in use.
     */
    @Override
    public final void reload() {
        if (!loadMore) {
            initialized = false;
        }
        super.reload();
    }
}
