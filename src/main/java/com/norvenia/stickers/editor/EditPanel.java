/*
 * Base for fragments shown in the editor's bottom panel, each tied to the shared collage view that
 * it finds through the hosting activity. showPanel swaps panels in the R.id.bottom_panel container
 * using the back stack, then updates the toolbar through bindToolbar. Each panel keeps a Bundle
 * snapshot of the collage state. The snapshot is taken when the view is first created, carried
 * across recreation by onSaveInstanceState, retaken by captureChanges and written back to the
 * collage by restoreChanges. Static helpers attach or clear child views and tint or toggle icon
 * images.
 */
package com.norvenia.stickers.editor;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvenia.stickers.R;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.fragments.ToolbarFragment;

import java.util.List;

public abstract class EditPanel extends ToolbarFragment {
    /**
     * Snapshot of the collage state taken by collectChanges; it stays null when no collage view
     * was found or a subclass returns null.
     */
    Bundle mSavedChanges;

    @Nullable
    static CollageView findCollageView(Activity activity) {
        // Casts whatever view has R.id.collageView in the activity; the result is null when the
        // fragment is detached and getActivity returns null.
        return activity != null ? (CollageView) activity.findViewById(R.id.collageView) : null;
    }

    @Nullable
    protected final View getCollageViewContainer() {
        View collageView = null;

        Activity activity = this.getActivity();
        if (activity != null) {
            collageView = activity.findViewById(R.id.collageViewContainer);
        }

        return collageView;
    }

    @Nullable
    protected final StickerDrawable getFocusedSticker() {
        CollageView collageView = findCollageView(getActivity());
        return collageView != null ? collageView.getFocusedSticker() : null;
    }

    @Nullable
    protected final PlusEditor findPlusEditor() {
        // Looks only in the manager that holds this panel. It returns the editor of the first
        // fragment, in list order, that implements PlusEditorProvider, even when that editor is
        // null.
        final FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) return null;
        final List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments == null) return null;
        for (Fragment fragment : fragments) {
            if (fragment instanceof PlusEditor.PlusEditorProvider) {
                return ((PlusEditor.PlusEditorProvider) fragment).getPlusEditor();
            }
        }
        return null;
    }

    public static void bindToolbar(final EditorToolbar toolbar, final Fragment panel) {
        // Root panels hand themselves to the toolbar, and other panels only set its title;
        // fragments that are not an EditPanel leave the toolbar unchanged.
        if (panel instanceof EditPanel) {
            if (panel instanceof RootPanel) {
                toolbar.setPanel((EditPanel) panel);
            } else {
                toolbar.setTitle(((EditPanel) panel).getTitleRes());
            }
        }
    }

    public static void showPanel(final FragmentManager fragmentManager, final EditorToolbar toolbar, final EditPanel newPanel) {
        final int backStackEntryCount = fragmentManager.getBackStackEntryCount();

        // When a panel is already on the back stack, asking for a root panel only pops back to
        // whatever lies beneath it, with no new transaction and no toolbar rebinding.
        if (backStackEntryCount > 0 && newPanel instanceof RootPanel) {
            fragmentManager.popBackStackImmediate();
            return;
        }

        // The top back-stack panel is popped synchronously before the new panel is added, and that
        // outgoing panel then leaves with the fast exit animation.
        final boolean fastAnimationForRemovedPanel = backStackEntryCount > 0;

        if (fastAnimationForRemovedPanel) {
            fragmentManager.popBackStackImmediate();
            fragmentManager.executePendingTransactions();
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        int enter2 = R.anim.stckr_edit_panel_pop_enter;
        int exit2 = fastAnimationForRemovedPanel ? R.anim.stckr_edit_panel_exit_fast : R.anim.stckr_edit_panel_exit;
        int enter1 = R.anim.stckr_edit_panel_enter;
        int exit1 = R.anim.stckr_edit_panel_pop_exit;

        // setCustomAnimations takes enter, exit, popEnter and popExit in that order, and the last
        // two play when this entry is later popped.
        transaction = transaction.setCustomAnimations(enter2, exit2, enter1, exit1);

        // The subclass decides whether the transaction goes on the back stack, and every panel
        // uses the same tag "EditPanel".
        transaction = newPanel.addToTransaction(transaction).replace(R.id.bottom_panel, newPanel, "EditPanel");

        // commitAllowingStateLoss lets the switch happen even after the activity has saved its
        // state, so the switch can be lost if that state is restored.
        transaction.commitAllowingStateLoss();

        bindToolbar(toolbar, newPanel);
    }

    public FragmentTransaction addToTransaction(final FragmentTransaction fragmentTransaction) {
        // The class name becomes the back-stack entry name, so two panels of the same class get
        // equal names.
        return fragmentTransaction.addToBackStack(getClass().getName());
    }

    /**
     * Writes the snapshot back into the collage, returning the collage to how it was when the
     * snapshot was taken; it does nothing without a snapshot or a collage view.
     */
    public final void restoreChanges() {
        if (mSavedChanges != null) {
            Bundle savedState = mSavedChanges;
            CollageView collageView = findCollageView(getActivity());
            if (savedState != null && collageView != null) {
                collageView.restoreState(savedState);
            }
        }
    }

    /**
     * Returns a new Bundle filled by the collage view, or null when no collage view is found.
     */
    protected Bundle collectChanges() {
        CollageView collageView = findCollageView(getActivity());
        Bundle state = collageView != null ? new Bundle() : null;
        if (state != null) {
            collageView.saveStateToBundle(state);
        }
        return state;
    }

    /**
     * Replaces the snapshot with the current collage state, which becomes the new point that
     * restoreChanges returns to.
     */
    public final void captureChanges() {
        mSavedChanges = collectChanges();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutRes(), container, false);

        // On recreation the snapshot is read from the key written in onSaveInstanceState, so it is
        // not retaken from the already edited collage; on first creation it is taken now.
        if (savedInstanceState != null) {
            mSavedChanges = savedInstanceState.getBundle("savedChanges");
        } else {
            mSavedChanges = collectChanges();
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("savedChanges", mSavedChanges);
    }

    /**
     * Replaces the container's children with the view, makes the container visible and slides the
     * view in from the bottom over 200 ms. Nothing happens if the container, the view or the
     * activity is null.
     */
    protected final void attachPanelView(final ViewGroup container, final View view) {
        if (container != null && view != null) {
            FragmentActivity activity = this.getActivity();
            if (activity != null) {
                Animation inAnimation = AnimationUtils.makeInChildBottomAnimation(activity);
                inAnimation.setDuration(200);
                view.setAnimation(inAnimation);
                container.removeAllViews();
                container.setVisibility(View.VISIBLE);
                container.addView(view);
                return;
            }
        }
    }

    public abstract int getTitleRes();

    public abstract int getLayoutRes();

    /**
     * Counterpart of attachPanelView: it empties the container and hides it with GONE so the
     * container takes no layout space.
     */
    protected static void clearContainer(final ViewGroup container) {
        if (container == null) return;
        container.removeAllViews();
        container.setVisibility(View.GONE);
    }

    public void onPanelHidden() {
    }

    /**
     * Wraps the drawable so DrawableCompat can tint it with the stckr_btn_icon color state list;
     * views that are not an ImageView are ignored.
     */
    protected static void tintIcon(View icon) {
        if (!(icon instanceof ImageView)) return;
        ImageView btnCancel = (ImageView) icon;
        Drawable drawable = DrawableCompat.wrap(btnCancel.getDrawable());
        DrawableCompat.setTintList(drawable, ContextCompat.getColorStateList(btnCancel.getContext(), R.color.stckr_btn_icon));
        btnCancel.setImageDrawable(drawable);
        btnCancel.invalidate();
    }

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private static final int[] EMPTY_STATE_SET = new int[0];

    /**
     * With the checked state merged in, a stateful drawable shows its state_checked variant, and
     * the empty set returns it to its default look.
     */
    protected static void setCheckedState(ImageView icon, boolean checked) {
        icon.setImageState(checked ? CHECKED_STATE_SET : EMPTY_STATE_SET, true);
        icon.invalidate();
    }

    public interface EditorToolbar {
        void setPanel(@Nullable final EditPanel panel);

        void setTitle(@StringRes final int titleRes);

        /**
         * No-op toolbar for callers that have no toolbar to update.
         */
        EditorToolbar EMPTY = new EditorToolbar() {
            @Override
            public final void setPanel(@Nullable EditPanel panel) {
            }

            @Override
            public final void setTitle(int titleRes) {
            }
        };
    }

}
