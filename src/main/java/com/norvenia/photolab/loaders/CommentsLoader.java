/*
 * Fetches a document's comments page by page through blocking CompositionAPI calls and appends
 * each new page to the comments already held. loadNextPage sets the last held comment's id as the
 * paging point and signals a content change; reload resets paging to the first page. It also
 * refreshes the document's comment total until one refresh succeeds, and posts a sticky
 * CommentsCountChangedEvent when the total differs. allLoaded marks that no further page is
 * needed.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.net.Uri;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.events.CommentsCountChangedEvent;
import com.norvenia.photolab.exceptions.ErrorServerResponse;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.exceptions.UnauthorizedResponse;
import com.norvenia.photolab.utils.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class CommentsLoader extends RetrofitLoader<CompositionAPI.CommentFeed, CompositionAPI> {

    private static final Uri COMMENTS_URI = Utils.buildContentUri("comments");
    /**
     * Collapses runs of line breaks to one, so "a\n\n\nb" becomes "a\nb".
     */
    final Pattern NEWLINES = Pattern.compile("\n+");

    private final long docId;
    private int fromCommentId = 0;
    private int commentsCount;
    public boolean fetchDocCount = true;
    public boolean allLoaded;

    public CommentsLoader(Context context, CompositionAPI api, long docId, int commentsCount) {
        super(context, api, COMMENTS_URI);
        this.docId = docId;
        this.commentsCount = commentsCount;
    }

    @Override
    public final CompositionAPI.CommentFeed requestData(CompositionAPI api) throws Exception {
        return fetchComments(api);
    }

    private CompositionAPI.CommentFeed fetchComments(final CompositionAPI api) throws Exception {
        // Consumed and reset to 0, so any load not started by loadNextPage requests the first
        // page.
        final int fromCommentId = this.fromCommentId;
        this.fromCommentId = 0;


        List<CompositionAPI.Comment> preloaded = null;
        CompositionAPI.CommentFeed cached = getData();
        // Held comments are merged only when paging past the first page. If everything is already
        // loaded, the held feed is returned without a request.
        if (cached != null && !Utils.isEmpty(cached.comments) && fromCommentId > 0) {
            if (allLoaded) {
                return cached;
            }
            preloaded = new ArrayList<>(cached.comments);
        }
        allLoaded = false;

        Call<CompositionAPI.CommentFeed> call;
        if (fromCommentId == 0) {
            call = api.comments(docId);
        } else {
            call = api.comments(docId, fromCommentId);
        }

        retrofit2.Response<CompositionAPI.CommentFeed> response = call.execute();
        // A 401 becomes UnauthorizedResponse, any other failure becomes ErrorServerResponse, and a
        // null body becomes IllegalServerAnswer.
        if (!response.raw().isSuccessful()) {
            if (response.raw().code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new UnauthorizedResponse(response);
            } else {
                throw new ErrorServerResponse(response);
            }
        }

        CompositionAPI.CommentFeed feed = response.body();
        if (feed == null) {
            throw new IllegalServerAnswer();
        }

        if (fetchDocCount) {
            try {
                //update doc count
                CompositionAPI.Doc doc = api.fetchDoc(docId).execute().body();
                if (doc.amountComments != commentsCount) {
                    commentsCount = doc.amountComments;
                    EventBus.getDefault().postSticky(new CommentsCountChangedEvent(docId, commentsCount));
                }
                // Cleared only after a successful fetch, so a failed count refresh, including a
                // null doc, is retried on the next load.
                fetchDocCount = false;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        final boolean last = Utils.isEmpty(feed.comments);
        for (CompositionAPI.Comment comment : feed.comments) {
            comment.text = NEWLINES.matcher(comment.text).replaceAll("\n");
        }

        // An empty page keeps the held list as is; otherwise the held comments are put in front of
        // the new page, keeping older pages first.
        if (!Utils.isEmpty(preloaded)) {
            if (last) {
                feed.comments = preloaded;
            } else {
                feed.comments.addAll(0, preloaded);
            }
        }

        // Example: if the held total is 25 and the merged feed counts 25, loading stops; an empty
        // page also ends it.
        allLoaded = last || (feed.getCount() == commentsCount);

        return feed;
    }

    public final void loadNextPage() {
        CompositionAPI.CommentFeed cached = getData();
        if (cached == null || Utils.isEmpty(cached.comments)) {
            fromCommentId = 0;
        } else {
            // The id of the last held comment tells the server where the next page starts.
            fromCommentId = cached.comments.get(cached.comments.size() - 1).id;
        }
        this.onContentChanged();
    }

    public final void reload() {
        fromCommentId = 0;
        this.onContentChanged();
    }


}
