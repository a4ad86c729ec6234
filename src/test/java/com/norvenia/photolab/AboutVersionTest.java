package com.norvenia.photolab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.AboutActivity;
import com.norvenia.photolab.fragments.EasterEggDialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The side menu's About row opens About, which shows the installed version, 0.9.1; a long
 * press on the version line opens the debug menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class)
public class AboutVersionTest {

    /**
     * As a JUnit rule, the server is set up before each test and torn down after it.
     */
    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void aboutShowsVersion() throws Exception {
        Activity main = AppHost.launch().get();
        RecyclerView drawer = main.findViewById(android.R.id.list);
        // The predicate waits for five drawer rows, and both the quiet limit and the timeout are
        // 60 seconds.
        AppHost.settle(main, root -> drawer.getAdapter().getItemCount() == 5, 60000, 60000);
        DrawerCategoryTest.openSideMenu(main);
        View about = null;
        // Keeps the last child whose texts include the About label; if no row matches, the click
        // below throws.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if (AppHost.visibleTexts(drawer.getChildAt(i)).contains(main.getString(R.string.about))) about = drawer.getChildAt(i);
        }
        about.performClick();

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());
        // Running setup takes the activity through create, start and resume so that its views are
        // laid out.
        FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(AboutActivity.class, started).setup().get();
        List<String> texts = AppHost.visibleTexts(activity.getWindow().getDecorView());
        assertTrue("About shows " + texts, texts.contains(activity.getString(R.string.about_version, "0.9.1")));

        activity.findViewById(R.id.about_version).performLongClick();
        // Showing a dialog fragment commits asynchronously, so without this the lookup by tag
        // would not find it yet.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(EasterEggDialogFragment.TAG));
    }
}
