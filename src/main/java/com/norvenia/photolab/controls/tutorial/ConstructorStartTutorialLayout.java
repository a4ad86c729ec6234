/*
 * Builds a dimming overlay for the constructor start screen that leaves circular holes over its
 * controls. The constructor inflates the hint layout and records three or four CircleEntry
 * cutouts. onDraw adds a rectangle the size of the view plus every cutout to one even-odd path, so
 * each circle stays unpainted. show wraps the layout in a PopupWindow and clears the first-run
 * flag that shouldShow reads.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;

public class ConstructorStartTutorialLayout extends FrameLayout {
    private final ArrayList<Entry> entries;
    private Path path = new Path();
    private Paint paint = new Paint();

    public ConstructorStartTutorialLayout(Context context, boolean showShare) {
        super(context);

        final Resources resources = context.getResources();
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // This is the toolbar height beyond a 56dp baseline, in px. Top-anchored circles add it so
        // they follow a taller toolbar; e.g. a 64dp toolbar gives 8dp.
        final float toolbarOffset = (resources.getDimensionPixelOffset(R.dimen.toolbar_height) - Entry.dpToPx(56, dm));

        inflate(getContext(), R.layout.constructor_start_tutorial, this);
        setId(R.id.tutorial_root);

        this.entries = new ArrayList<>(3);
        this.entries.add(new CircleEntry(Entry.dpToPx(23, dm), Entry.dpToPx(5, dm), Entry.dpToPx(61, dm) + toolbarOffset, Gravity.LEFT | Gravity.TOP));
        this.entries.add(new CircleEntry(dm, 12, 12, Gravity.LEFT | Gravity.BOTTOM));
        if (Utils.isCompactLayout())
            this.entries.add(new CircleEntry(dm, 24, 104, Gravity.RIGHT | Gravity.BOTTOM));
        else
            this.entries.add(new CircleEntry(dm, 24, 106, Gravity.RIGHT | Gravity.BOTTOM));

        final View share = findViewById(R.id.share);
        share.setVisibility(showShare ? VISIBLE : GONE);
        if (showShare) {
            // The share cutout sits 8dp from the right edge on tablets and 2dp otherwise, and it
            // moves down by only half the toolbar offset.
            this.entries.add(new CircleEntry(Entry.dpToPx(21, dm), Entry.dpToPx(resources.getBoolean(R.bool.tablet) ? 8 : 2, dm), Entry.dpToPx(8, dm) + toolbarOffset / 2f, Gravity.RIGHT | Gravity.TOP));
        }

        // FrameLayout skips onDraw by default, so without this call the overlay would never be
        // painted.
        setWillNotDraw(false);
        // Keeps the black colour and sets its alpha to 0x66, about 40% opacity.
        paint.setColor(Color.BLACK & 0x66ffffff);
    }

    public static boolean shouldShow(Context context){
        return DisposablePrefs.getFlag(context, "constructor_start_tutorial");
    }

    public static PopupWindow show(ConstructorStartTutorialLayout layout, View parent){
        final PopupWindow window = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, parent.getHeight(), true);
        window.setBackgroundDrawable(new BitmapDrawable());
        window.setAnimationStyle(R.style.help_right_animation);

        // The popup has the parent's height and is pinned to the bottom of the parent's window.
        window.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click anywhere on the overlay dismisses it unless Utils.shouldIgnoreClick
                // rejects the click.
                if (!Utils.shouldIgnoreClick(v)) {
                    window.dismiss();
                }
            }
        });

        // The flag is cleared as soon as the tutorial is shown, not when it is dismissed, so
        // shouldShow returns false from then on.
        DisposablePrefs.setFlag(layout.getContext(), "constructor_start_tutorial");
        return window;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (entries == null) return;

        final int width = getWidth(), height = getHeight();

        path.reset();
        path.addRect(0, 0, width, height, Path.Direction.CW);
        // Even-odd filling leaves regions covered twice unpainted, that is the full rectangle plus
        // a cutout.
        path.setFillType(Path.FillType.EVEN_ODD);

        for (Entry entry : entries) {
            entry.addToPath(path, width, height);
        }

        canvas.drawPath(path, paint);
    }
}
