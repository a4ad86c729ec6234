package com.norvenia.stickers.controls;

import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.norvenia.stickers.R$drawable;
import com.norvenia.stickers.models.Clip;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Builds and merges the edge handles for a set of clips.
 */
class StickersImageView$EditClipControls {
    ArrayList<StickersImageView$EditClipControls$Control> controls;
    Drawable moveDrawable;
    Drawable pressedDrawable;
    final float[] points;

    /**
     * Both drawables are shared by every control built from this instance.
     */
    public StickersImageView$EditClipControls(Resources resources) {
        super();
        this.controls = new ArrayList<>();
        this.points = new float[2];
        this.moveDrawable = resources.getDrawable(R$drawable.stckr_move_control_rotated);
        this.pressedDrawable = resources.getDrawable(R$drawable.stckr_move_control_pressed_rotated);
    }

    /**
     * Rebuilds controls from scratch: one handle per inner clip edge, then merges handles that lie
     * on a shared line.
     */
    static void access$2200(StickersImageView$EditClipControls editControls, ArrayList clips) {
        editControls.controls.clear();
        for (Clip clip : (ArrayList<Clip>) clips) {
            RectF clipBounds = clip.getBounds();
            StickersImageView$EditClipControls$Control.addControls(editControls.controls, clipBounds, editControls.moveDrawable, editControls.pressedDrawable);
        }
        // Stretches each control over neighbouring clips that share its edge; the scan restarts whenever the span grows.
        for (StickersImageView$EditClipControls$Control control : editControls.controls) {
            // Another clip's edge counts as the same line when it lies within 0.04 of the handle's
            // centre.
            float minX = control.bounds.centerX() - 0.04F;
            float maxX = control.bounds.centerX() + 0.04F;
            float minY = control.bounds.centerY() - 0.04F;
            float maxY = control.bounds.centerY() + 0.04F;
            // span is the control's own bounds, so growing it changes the control in place while
            // it is still in the list.
            RectF span = control.bounds;
            // Stays 0 until the first match, then is fixed. 8 means a vertical line that grows
            // top/bottom; 128 means a horizontal line that grows left/right.
            int orientation = 0;
            for (int index = 0; index < clips.size(); index++) {
                RectF bounds = ((Clip) clips.get(index)).getBounds();
                int edge;
                matched: {
                    // Border edges at 0 or 1 never match, and the span and clip must pass
                    // isGreater in both directions along the line.
                    if (bounds.left != 0.0F && bounds.left > minX && bounds.left < maxX && orientation != 128
                            && StickersImageView.isGreater(span.bottom, bounds.top) && StickersImageView.isGreater(bounds.bottom, span.top)) {
                        edge = 3;
                    } else if (bounds.right != 1.0F && bounds.right > minX && bounds.right < maxX && orientation != 128
                            && StickersImageView.isGreater(span.bottom, bounds.top) && StickersImageView.isGreater(bounds.bottom, span.top)) {
                        edge = 5;
                    } else {
                        // A top edge that fails the overlap test falls through to the bottom-edge
                        // test for the same clip.
                        if (bounds.top != 0.0F && bounds.top > minY && bounds.top < maxY && orientation != 8) {
                            edge = 48;
                            if (StickersImageView.isGreater(span.right, bounds.left) && StickersImageView.isGreater(bounds.right, span.left)) {
                                break matched;
                            }
                        }
                        if (bounds.bottom == 1.0F || !(bounds.bottom > minY) || !(bounds.bottom < maxY) || orientation == 8) {
                            continue;
                        }
                        edge = 80;
                        if (!StickersImageView.isGreater(span.right, bounds.left) || !StickersImageView.isGreater(bounds.right, span.left)) {
                            continue;
                        }
                    }
                }
                if (orientation == 0) {
                    if (edge != 3 && edge != 5) {
                        orientation = 128;
                    } else {
                        orientation = 8;
                    }
                }
                // Only a clip reaching beyond the span extends it; otherwise the scan moves on to
                // the next clip.
                if (orientation == 8) {
                    if (!(bounds.top < span.top) && !(bounds.bottom > span.bottom)) {
                        continue;
                    }
                    span.top = Math.min(span.top, bounds.top);
                    span.bottom = Math.max(span.bottom, bounds.bottom);
                } else {
                    if (!(bounds.left < span.left) && !(bounds.right > span.right)) {
                        continue;
                    }
                    span.left = Math.min(span.left, bounds.left);
                    span.right = Math.max(span.right, bounds.right);
                }
                // Restarts from the first clip, since earlier clips may touch the wider span. This
                // ends because each restart strictly widens span to one of finitely many clip
                // extents.
                index = -1;
            }
        }
        // Handles of the same edge whose spans grew to the same rect are now equal, so only one is
        // kept. List order is not preserved.
        HashSet<StickersImageView$EditClipControls$Control> uniqueControls = new HashSet<>();
        uniqueControls.addAll(editControls.controls);
        editControls.controls.clear();
        editControls.controls.addAll(uniqueControls);
    }
}
