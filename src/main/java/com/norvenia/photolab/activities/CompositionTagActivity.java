/*
 * Shows a feed filtered by one hashtag. The hashtag arrives in the "hash_tab" extra and is kept in
 * mHashTag. It is used to build the FeedFragment in feed_frame, as the toolbar title, and in an
 * analytics event.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.portrait.CompositionTagActivityPortrait;
import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import icepick.State;

public class CompositionTagActivity extends ToolbarActivity {

    @State
    protected String mHashTag = "";

    public static Intent createIntent(Context context, String hashTag) {
        Utils.isSupported();
        Intent intent = new Intent(context, Utils.shouldHoldPortraitOrientation(context) ?
                CompositionTagActivityPortrait.class : CompositionTagActivity.class);
        // The key "hash_tab" must match the one onCreate reads back.
        intent.putExtra("hash_tab", hashTag);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentBackground(R.color.default_background);
        ViewGroup contentFrame = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_composition_tag, contentFrame, true);

        // The hashtag is read and the fragment added only on first creation; on recreation,
        // mHashTag keeps its saved @State value.
        if (savedInstanceState == null) {
            Bundle arguments = getIntent().getExtras();
            mHashTag = arguments.getString("hash_tab");
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag(FeedFragment.TAG);
            if (fragment == null || savedInstanceState == null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.feed_frame, FeedFragment.newHashtagInstance(mHashTag), FeedFragment.TAG).commit();
            }
        }

        // Runs on every creation, including recreation, so the title and the analytics event use
        // whatever mHashTag holds at that point.
        setTitleText(mHashTag, 0);
        AnalyticsEvent.feedOpened(this, FeedFragment.FeedType.HASHTAG, mHashTag);
    }
}
