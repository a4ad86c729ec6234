/*
 * Floating action button that tracks its icon resource so that the accessibility description
 * follows the icon currently shown; an optional provider supplies the main icon.
 */
package com.norvenia.stickers.editor;

import android.content.Context;
import android.util.AttributeSet;

import com.norvenia.stickers.R;
import com.norvenia.stickers.view.HintedFAB;

public class PlusControl extends HintedFAB {
    /**
     * Id of the icon currently shown; setPlusImage keeps it in step with setImageResource.
     */
    private int plusImageRes = R.drawable.stckr_ic_add_rotate;
    private IconResProvider iconProvider;

    public interface IconResProvider {
        int getIconRes();
    }

    public PlusControl(Context context) {
        super(context);
    }

    public PlusControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlusControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIconResProvider(IconResProvider iconProvider) {
        this.iconProvider = iconProvider;
    }

    /**
     * Does nothing until a provider has been set.
     */
    public void setMainPlusImage() {
        if (iconProvider != null) {
            setPlusImage(iconProvider.getIconRes());
        }
    }

    public void setPlusImage(int iconResId) {
        // Skips reloading the image when the id has not changed.
        if (iconResId != plusImageRes) {
            setImageResource(iconResId);
            plusImageRes = iconResId;
        }
    }

    /**
     * The done icon reads as the apply hint, the add-text icon reads as add text, and any other
     * icon reads as add.
     */
    @Override
    public CharSequence getContentDescription() {
        if (plusImageRes == R.drawable.stckr_ic_done) {
            return getResources().getString(R.string.editor_hint_apply);
        } else if (plusImageRes == R.drawable.stckr_ic_add_text) {
            return getResources().getString(R.string.add_text);
        }
        return getResources().getString(R.string.add);
    }
}
