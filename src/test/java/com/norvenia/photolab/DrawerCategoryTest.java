package com.norvenia.photolab;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The side menu: it lists the served categories, and picking one shows its effects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class)
public class DrawerCategoryTest {

    @Rule
    public final StandInServer server = new StandInServer();

    /**
     * Taps the menu button and draws frames while the side menu slides in (the drawer moves when
     * it is drawn).
     */
    static void openSideMenu(Activity activity) {
        activity.findViewById(android.R.id.button1).performClick();
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 100; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    @Test
    public void drawerCategoryOpensItsEffects() throws Exception {
        Activity activity = AppHost.launch().get();
        RecyclerView drawer = activity.findViewById(android.R.id.list);
        AppHost.settle(activity, root -> drawer.getAdapter().getItemCount() == 5, 60000, 60000);

        openSideMenu(activity);
        List<String> rows = AppHost.visibleTexts(drawer);
        assertTrue("side menu shows " + rows, rows.containsAll(Arrays.asList("Colors", "Fun")));

        View fun = null;
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if (AppHost.visibleTexts(drawer.getChildAt(i)).contains("Fun")) fun = drawer.getChildAt(i);
        }
        fun.performClick();

        // Group 102 ("Fun") holds these effects; Twin, Duo and Square are in no other list.
        List<String> effects = Arrays.asList("Big Head", "Rainbow Loop", "Twin", "Duo", "Square");
        AppHost.settle(activity, root -> AppHost.visibleTexts(root).containsAll(effects), 30000, 30000);
        List<String> texts = AppHost.visibleTexts(activity.getWindow().getDecorView());
        assertTrue("screen shows " + texts, texts.containsAll(effects));
    }
}
