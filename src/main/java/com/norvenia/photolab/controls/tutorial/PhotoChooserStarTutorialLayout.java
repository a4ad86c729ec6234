/*
 * Dims the photo chooser and cuts one circular hole over a toolbar control about 100dp in from the
 * right edge, with the star hint icon placed beside it. The constructor computes the pixel offset,
 * moves the icon and stores the single CircleEntry. onDraw fills a full-screen rectangle plus that
 * circle under even-odd filling, so the circle stays clear. show presents the overlay as a popup
 * and writes its first-run flag.
 */
package com.norvenia.photolab.controls.tutorial;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;

import java.util.ArrayList;

public class PhotoChooserStarTutorialLayout extends FrameLayout {
    private final ArrayList<Entry> entries;
    private Path path = new Path();
    private Paint paint = new Paint();

    public PhotoChooserStarTutorialLayout(NewPhotoChooserActivity activity) {
        super(activity);
        inflate(getContext(), R.layout.photo_chooser_star_tutorial, this);

        final Resources resources = activity.getResources();
        final DisplayMetrics dm = resources.getDisplayMetrics();
        activity.getToolbarMenu();
        final float dxPx = 2 * Entry.dpToPx(50, dm);
        final boolean tablet = resources.getBoolean(R.bool.tablet);
        // This is the right-edge offset in px, truncated to int; e.g. a phone at density 2 gives
        // 200, and tablets add 6dp.
        final int dx = (int) (dxPx + (tablet ? Entry.dpToPx(6, dm) : 0f));
        // This is the toolbar height beyond the 56dp baseline; half of it is added to the circle's
        // top so the circle follows a taller toolbar.
        final int toolbarOffset = resources.getDimensionPixelOffset(R.dimen.toolbar_height)
                - ((int) Entry.dpToPx(56, dm));

        View starIcon = findViewById(R.id.star_icon);
        FrameLayout.LayoutParams starIconLayout = (FrameLayout.LayoutParams) starIcon.getLayoutParams();
        // The icon's right margin is 50dp past the cutout offset, so at density 2 with dx 200 it
        // is 300 px.
        starIconLayout.rightMargin = dx + ((int) Entry.dpToPx(50, dm));
        starIcon.setLayoutParams(starIconLayout);

        this.entries = new ArrayList<>(3);
        // The circle has a radius of 21dp, its right edge is dx from the overlay's right, and its
        // top edge is 8dp plus half the toolbar offset (integer division).
        this.entries.add(new CircleEntry(Entry.dpToPx(21, dm), dx, Entry.dpToPx(8, dm) + toolbarOffset / 2, Gravity.RIGHT | Gravity.TOP));

        setWillNotDraw(false);
        paint.setColor(Color.BLACK & 0x66ffffff);
    }

    public static PopupWindow show(PhotoChooserStarTutorialLayout layout, View parent){
        final PopupWindow window = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, parent.getHeight(), true);
        window.setBackgroundDrawable(new BitmapDrawable());
        window.setAnimationStyle(R.style.help_left_animation);

        int[] pos = new int[2];
        parent.getLocationOnScreen(pos);
        // The popup matches the parent's height and is pinned to the bottom of the parent's
        // window.
        window.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (window != null) window.dismiss();
            }
        });

        // Marks the star tutorial as seen as soon as it is shown.
        DisposablePrefs.setFlag(layout.getContext(), "photo_chooser_star_tutorial");

        return window;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (entries == null) return;

        final int width = getWidth(), height = getHeight();

        path.reset();
        path.addRect(0, 0, width, height, Path.Direction.CW);
        path.setFillType(Path.FillType.EVEN_ODD);

        for (Entry entry : entries) {
            entry.addToPath(path, width, height);
        }

        canvas.drawPath(path, paint);
    }
}
