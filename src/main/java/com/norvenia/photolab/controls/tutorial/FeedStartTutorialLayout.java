/*
 * Dims the feed screen and punches circular holes over the hashtags, constructor and search
 * controls, but only over those whose show flags are set. The constructor derives pixel offsets
 * from the toolbar menu and from resource dimensions, shifts the search hint view to match, and
 * builds the cutout list. onDraw combines that list with a full-screen rectangle under even-odd
 * filling. show pops the overlay up and clears the first-run flag that shouldShow reads.
 */
package com.norvenia.photolab.controls.tutorial;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.ToolbarActivity;

import java.util.ArrayList;

public class FeedStartTutorialLayout extends FrameLayout {
    private final ArrayList<Entry> entries;
    private Path path = new Path();
    private Paint paint = new Paint();

    public FeedStartTutorialLayout(ToolbarActivity activity, boolean showHashtags, boolean showConstructor, boolean showSearch) {
        super(activity);
        inflate(getContext(), R.layout.feed_start_tutorial, this);
        setId(R.id.tutorial_root);

        final Resources resources = activity.getResources();
        final DisplayMetrics dm = resources.getDisplayMetrics();
        final Menu menu = activity.getToolbarMenu();
        final MenuItem buy;
        // A visible buy item in the toolbar menu pushes the search control 50dp further from the
        // right edge. A null menu or a missing item counts as hidden.
        final boolean showBuy = menu != null && (buy = menu.findItem(R.id.buy)) != null && buy.isVisible();
        final float dxPx = showBuy ? Entry.dpToPx(50, dm) : 0f;
        final boolean tablet = resources.getBoolean(R.bool.tablet);
        // This is the right-edge offset of the search cutout in px, truncated to int; e.g. a phone
        // at density 3 with buy shown gives 150.
        final int dx = (int) (dxPx + (tablet ? Entry.dpToPx(6, dm) : 0f));
        final int toolbarOffset = resources.getDimensionPixelOffset(R.dimen.toolbar_height)
                - ((int) Entry.dpToPx(56, dm));

        findViewById(R.id.hashtags).setVisibility(showHashtags ? VISIBLE : GONE);
        findViewById(R.id.constructor).setVisibility(showConstructor ? VISIBLE : GONE);
        View searchView = findViewById(R.id.search);
        searchView.setVisibility(showSearch ? VISIBLE : GONE);
        FrameLayout.LayoutParams searchIconLayout = (FrameLayout.LayoutParams) searchView.getLayoutParams();
        // The search hint view sits 50dp further in than the cutout offset, so with dx 150 at
        // density 3 its right margin is 300 px.
        searchIconLayout.rightMargin = dx + ((int) Entry.dpToPx(50, dm));
        searchView.setLayoutParams(searchIconLayout);

        // The list holds zero to three cutouts; with none, onDraw paints only the dim rectangle.
        this.entries = new ArrayList<>(3);
        if (showHashtags)
            this.entries.add(new CircleEntry(Entry.dpToPx(50, dm), Entry.dpToPx(2, dm), Entry.dpToPx(82, dm) + toolbarOffset, Gravity.LEFT | Gravity.TOP));
        if (showConstructor)
            this.entries.add(new CircleEntry(dm,24, 80, Gravity.RIGHT | Gravity.BOTTOM));
        // The search cutout's right edge is dx from the right, and its top is 8dp plus half the
        // toolbar offset; toolbarOffset / 2 is integer division, so an odd offset drops half a
        // pixel.
        if (showSearch)
            this.entries.add(new CircleEntry(Entry.dpToPx(21, dm), dx, Entry.dpToPx(8, dm) + toolbarOffset / 2, Gravity.RIGHT | Gravity.TOP));

        setWillNotDraw(false);
        paint.setColor(Color.BLACK & 0x66ffffff);
    }

    public static boolean shouldShow(Context context){
        return DisposablePrefs.getFlag(context, "feed_start_tutorial");
    }

    public static PopupWindow show(FeedStartTutorialLayout layout, View parent){
        final PopupWindow window = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, parent.getHeight(), true);
        window.setBackgroundDrawable(new BitmapDrawable());
        window.setAnimationStyle(R.style.help_left_animation);

        int[] pos = new int[2];
        parent.getLocationOnScreen(pos);
        window.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any click on the overlay dismisses it.
                if (window != null) window.dismiss();
            }
        });

        // The tutorial is marked as seen at show time, so shouldShow returns false on later calls.
        DisposablePrefs.setFlag(layout.getContext(), "feed_start_tutorial");

        return window;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (entries == null) return;

        final int width = getWidth(), height = getHeight();

        path.reset();
        path.addRect(0, 0, width, height, Path.Direction.CW);
        // Even-odd filling leaves each circle inside the full rectangle unpainted.
        path.setFillType(Path.FillType.EVEN_ODD);

        for (Entry entry : entries) {
            entry.addToPath(path, width, height);
        }

        canvas.drawPath(path, paint);
    }
}
