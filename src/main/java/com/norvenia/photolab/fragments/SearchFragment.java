/*
 * Search screen where a text box drives tag searches through the REST client and the results fill
 * a SearchListAdapter in a RecyclerView. onViewCreated builds the views and the back and clear
 * buttons, runs an empty search to show the default list, then attaches the text watcher so that
 * each later edit calls search. Only one request is kept in searchCall; a new search cancels the
 * one before it, and SearchFragment$4 handles the reply. The keyboard is shown on resume and
 * hidden on pause.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.adapters.SearchListAdapter;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.utils.Utils;

import java.util.List;

import retrofit2.Call;

public class SearchFragment extends ToolbarFragment
{
    public static final String logTag = Utils.getTag(SearchFragment.class);

    ImageButton closeButton;
    EditText searchEdit;
    public View nothingFoundView;
    public RecyclerView searchList;
    SearchListAdapter adapter;
    ProgressBar progressBar;
    /**
     * The latest request, kept so the next search can cancel it.
     */
    private Call<List<CompositionAPI.Tag>> searchCall;
    private CompositionAPI api;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.search_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        Context context = getContext();
        api = RestClient.getClient(context);

        searchList = view.findViewById(R.id.search_list);
        searchList.setNestedScrollingEnabled(false);
        progressBar = view.findViewById(R.id.progressbar);
        searchList.setLayoutManager(new LinearLayoutManager(context));
        adapter = new SearchListAdapter(this, context);
        searchList.setAdapter(adapter);

        closeButton = view.findViewById(R.id.search_close_button);
        ImageButton backButton = view.findViewById(R.id.search_back_button);

        final DrawerArrowDrawable arrow = new DrawerArrowDrawable(context);
        arrow.setColor(ResourcesCompat.getColor(getResources(), R.color.social_text_black, null));
        // Progress 1.0 draws the drawable as a back arrow rather than the menu icon.
        arrow.setProgress(1.0f);
        backButton.setImageDrawable(arrow);

        searchEdit = view.findViewById(R.id.search_edit_text);
        nothingFoundView = view.findViewById(R.id.search_nothing_found);

        backButton.setOnClickListener(new SearchFragment$1(this));

        closeButton.setOnClickListener(new SearchFragment$2(this));

        // Runs before the watcher is attached; with empty text it requests the best list.
        search("");

        searchEdit.addTextChangedListener(new SearchFragment$3(this));
    }

    public final void hideKeyboard()
    {
        if (Utils.isDead(this) || searchEdit == null) return;

        Utils.hideKeyboard(getActivity(), searchEdit);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (Utils.isDead(this) || searchEdit == null) return;

        Utils.showKeyboard(getActivity(), searchEdit);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The keyboard is hidden only when some view still holds focus, and that focus is cleared
        // first.
        View currentFocus = getActivity().getCurrentFocus();
        if (currentFocus != null)
        {
            currentFocus.clearFocus();
            hideKeyboard();
        }
    }

    /**
     * Runs the search again for the text in the edit box; does nothing before the view exists.
     */
    public final void refresh()
    {
        if (Utils.isDead(this) || searchEdit == null) return;

        search(searchEdit.getText());
    }

    /**
     * Needs onViewCreated to have run, since it uses api and the result views.
     */
    public final void search(CharSequence query)
    {
        if (Utils.isDead(this)) return;

        if (searchCall != null && !searchCall.isCanceled())
        {
            searchCall.cancel();
        }

        // Null or empty text becomes null, and other text is trimmed. So "  cat " searches hints
        // for "cat", while "   " trims to empty and asks for the best list.
        final String search = TextUtils.isEmpty(query) ? null : query.toString().trim();

        searchCall = TextUtils.isEmpty(search) ? api.searchBest() : api.searchHints(search);
        // The list and the nothing-found view stay hidden behind the progress bar until the
        // callback answers.
        nothingFoundView.setVisibility(View.INVISIBLE);
        searchList.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        searchCall.enqueue(new SearchFragment$4(this));
    }
}
