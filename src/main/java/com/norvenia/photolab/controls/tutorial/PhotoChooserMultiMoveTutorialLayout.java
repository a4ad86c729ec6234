/*
 * Dims the multi-photo chooser and leaves a full-width rectangular band unpainted over the chooser
 * content, with the hint text placed just below that band. The constructor measures the content
 * against the button's screen position, so both views must already be laid out, and it stores one
 * RectEntry. onDraw merges that entry with a full-screen rectangle using even-odd filling. show
 * presents the overlay as a popup and records the first-run flag.
 */
package com.norvenia.photolab.controls.tutorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;

import java.util.ArrayList;

public class PhotoChooserMultiMoveTutorialLayout extends FrameLayout {
    private final ArrayList<Entry> entries;
    private Path path = new Path();
    private Paint paint = new Paint();

    public PhotoChooserMultiMoveTutorialLayout(NewPhotoChooserActivity activity, View btn) {
        super(activity);
        inflate(getContext(), R.layout.photo_chooser_multi_move_tutorial, this);

        View content = activity.findViewById(R.id.new_photo_chooser_multi_content);
        this.entries = new ArrayList<>(3);

        // If the activity has no content view, no cutout is added and the text container keeps its
        // layout margin, so the overlay is only dimmed.
        if(content != null) {
            int[] pos = new int[2];
            btn.getLocationOnScreen(pos);
            int y = pos[1];

            content.getLocationOnScreen(pos);
            // Offsets are measured from btn's top, so the band lines up only when the overlay's
            // top matches btn's on screen. E.g. btn at y 200 and content at 350 with height 600
            // give top 150 and a text margin of 750.
            int top = pos[1] - y;
            int height = content.getHeight();

            View textContainer = findViewById(R.id.text_container);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) textContainer.getLayoutParams();
            lp.topMargin = top + height;

            textContainer.setLayoutParams(lp);
            // The band is full width and runs from top to top + height in overlay coordinates.
            entries.add(new RectEntry(height, top));
        }

        setWillNotDraw(false);
        paint.setColor(Color.BLACK & 0x66ffffff);
    }

    public static boolean shouldShow(Context context){
        return DisposablePrefs.getFlag(context, "photo_chooser_multi_move_tutorial");
    }

    public static PopupWindow show(PhotoChooserMultiMoveTutorialLayout layout, View parent){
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

        // The tutorial is recorded as seen at show time, so shouldShow returns false afterwards.
        DisposablePrefs.setFlag(layout.getContext(), "photo_chooser_multi_move_tutorial");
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
