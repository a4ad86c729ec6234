package com.norvenia.photolab.fragments;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.AppHost;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.norvenia.photolab.activities.DeepLinksActivity;
import com.norvenia.photolab.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Steps the tab job tests share: a tab tapped or opened by the app's own link, the shown fragments, taps. */
final class TabJobs {

    private TabJobs() {
    }

    /** Opens aiportraits://navigate/tab?id=N as a tapped link would and runs the main screen it starts. */
    static FragmentActivity openTab(int id) throws Exception {
        AppHost.boot();
        Activity link = Robolectric.buildActivity(DeepLinksActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("aiportraits://navigate/tab?id=" + id))).setup().get();
        return (FragmentActivity) run(started(link, "MainActivity"));
    }

    /** The main screen that launchOnTab ran, to send it behind a screen opened over it and bring it back. */
    static ActivityController<? extends Activity> mainController;

    /** Runs the launcher, then taps the bottom bar's tab that says {@code title}. */
    static MainActivity launchOnTab(String title) throws Exception {
        mainController = AppHost.launch();
        MainActivity main = (MainActivity) mainController.get();
        AppHost.settle(main, root -> AppHost.navigationItems(root).contains(title), 60000, 60000);
        View root = main.getWindow().getDecorView();
        // The bar's items have their positions as ids.
        BottomNavigationView bar = find(root, BottomNavigationView.class);
        bar.findViewById(AppHost.navigationItems(root).indexOf(title)).performClick();
        return main;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Waits until an activity whose class name contains {@code name} was started and returns its intent. */
    static Intent started(Activity from, String name) throws InterruptedException {
        Intent[] next = new Intent[1];
        AppHost.settle(from, root -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().contains(name)
                && (!name.equals("MainActivity") || next[0].hasExtra("content_id")), 60000, 60000);
        assertNotNull("no " + name + " started", next[0]);
        return next[0];
    }

    /** Runs the activity that the intent names, as the system would. */
    static Activity run(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /** The resumed fragment of that type, at any depth; null while there is none. */
    static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        return shown(activity.getSupportFragmentManager().getFragments(), type);
    }

    private static <T extends Fragment> T shown(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f) && f.isResumed()) return type.cast(f);
            T inner = shown(f.getChildFragmentManager().getFragments(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    /** Taps the shown TextView that says {@code text}; false while none does. */
    static boolean tapText(View view, String text) {
        if (!view.isShown()) return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tapText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Taps the first image that the chooser's web image search shows; false while none is shown. */
    static boolean tapSearchResult(View view) {
        if (!view.isShown()) return false;
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildViewHolder(list.getChildAt(i)) instanceof
                        com.norvenia.photolab.adapters.groups.PhotoChooserWebImageAdapter.ImageHolder) {
                    return list.getChildAt(i).performClick();
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tapSearchResult(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }
}
