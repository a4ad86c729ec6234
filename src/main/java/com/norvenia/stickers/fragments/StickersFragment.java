/*
 * Hosts the sticker grid in a FrameLayout built in code and puts an ImageSourceFragment into it as
 * a child fragment. onCreateView makes the container and a fresh Panel. onViewCreated picks the
 * group from saved state first, else from the arguments, and has the Panel show it. The Panel's
 * group and the container's id are saved, so recreation finds the same child fragment. The Panel
 * is dropped when the view is destroyed, so it can only be used between onCreateView and
 * onDestroyView.
 */
package com.norvenia.stickers.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.norvenia.stickers.data.StickerImpl;

/**
 * The sticker picker's content: a grid of every sticker, and a panel that narrows the grid to one
 * group. The group to open first may come in the arguments under StickerImpl.groupNameKey.
 */
public class StickersFragment extends Fragment {
    private static final String SAVED_GROUP = "open_group";
    private static final String SAVED_CONTAINER_ID = "container_id";

    public StickersFragment.Panel panel;
    private FrameLayout container;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        container = new FrameLayout(inflater.getContext());
        // Reusing the saved id lets the fragment manager put the restored grid child back into
        // this new container; a new id is generated only on first creation.
        container.setId(savedInstanceState != null && savedInstanceState.containsKey(SAVED_CONTAINER_ID)
                ? savedInstanceState.getInt(SAVED_CONTAINER_ID) : View.generateViewId());
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        panel = new StickersFragment.Panel();
        return container;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // After recreation the saved group wins even when it is null, which means the whole
        // collection was showing; the arguments are read only on first creation.
        String group = savedInstanceState != null ? savedInstanceState.getString(SAVED_GROUP)
                : (args != null ? args.getString(StickerImpl.groupNameKey) : null);
        panel.show(group, savedInstanceState != null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (container != null) {
            outState.putInt(SAVED_CONTAINER_ID, container.getId());
        }
        if (panel != null && panel.group != null) {
            outState.putString(SAVED_GROUP, panel.group);
        }
    }

    @Override
    public void onDestroyView() {
        panel = null;
        super.onDestroyView();
    }

    /**
     * Shows the stickers of one group in place of the whole collection; closing goes back to the
     * whole collection.
     */
    public class Panel {
        String group;

        public boolean isOpen() {
            return group != null;
        }

        public void open(String groupName) {
            if (!TextUtils.isEmpty(groupName)) {
                show(groupName, false);
            }
        }

        public void close() {
            if (group != null) {
                show(null, false);
            }
        }

        /**
         * Empty names become null, meaning the whole collection. On restore an existing child grid
         * is kept; otherwise a new grid is committed with state loss allowed, so open and close
         * still work after state was saved.
         */
        void show(String groupName, boolean restored) {
            group = TextUtils.isEmpty(groupName) ? null : groupName;
            // A restored grid is brought back by the fragment manager.
            if (restored && getChildFragmentManager().findFragmentById(container.getId()) != null) {
                return;
            }
            Bundle args = new Bundle();
            args.putInt("image_src_idx", 0);
            if (group != null) {
                args.putString(StickerImpl.groupNameKey, group);
            }
            Fragment grid = new ImageSourceFragment();
            grid.setArguments(args);
            getChildFragmentManager().beginTransaction()
                    .replace(container.getId(), grid)
                    .commitAllowingStateLoss();
        }
    }
}
