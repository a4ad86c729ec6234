/*
 * Fragment whose layout root is an ImageView showing a single image uri. newInstance stores the
 * uri in the arguments, and onViewCreated reads it back and loads it with Glide into the root
 * view.
 */
package com.norvenia.photolab.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.utils.Utils;

public class WebShareFragment extends ToolbarFragment {
    public static final String logTag = Utils.getShortTag(WebShareFragment.class);

    public static WebShareFragment newInstance(Uri imageToShow) {
        WebShareFragment fragment = new WebShareFragment();
        Bundle args = new Bundle();
        args.putParcelable("image_to_show", imageToShow);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root must be an ImageView, because onViewCreated casts the whole view to
        // one.
        return inflater.inflate(R.layout.web_share, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Arguments are set only by newInstance; an instance created another way has none, and
        // this line fails.
        Uri imageToShow = getArguments().getParcelable("image_to_show");
        Glide.with(this)
                .load(imageToShow)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into((ImageView) view);
    }
}
