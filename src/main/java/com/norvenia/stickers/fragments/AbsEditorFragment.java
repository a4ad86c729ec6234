/*
 * Implements the shared editor flow: view setup fills the PlusEditor and installs listeners,
 * clicks from any control pass through the debounced listener into onControlClick, and sticker
 * picks come back through onActivityResult to a loader with id 1004. Panel changes go through
 * showBottomPanel and resetBottomPanel, while the back-stack and sticker listeners keep focus,
 * toolbar, icon and popups in step. Subclasses supply the toolbar and may override the empty hooks
 * and the canAddText and isCollageAttachEnabled switches. Editor mode, the pending loader bundle,
 * a recent undo and the add popup flag are written in onSaveInstanceState; all but the mode are
 * read back in onActivityCreated.
 */
package com.norvenia.stickers.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;

import com.norvenia.stickers.R;
import com.norvenia.stickers.activity.SticksCollection;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.StickersImageView;
import com.norvenia.stickers.controls.TextStickerDrawable;
import com.norvenia.stickers.controls.UndoPopup;
import com.norvenia.stickers.editor.EditPanel;
import com.norvenia.stickers.editor.EmptyRootPanel;
import com.norvenia.stickers.editor.PlusControl;
import com.norvenia.stickers.editor.PlusEditor;
import com.norvenia.stickers.editor.Popups;
import com.norvenia.stickers.editor.Popups$2;
import com.norvenia.stickers.models.Retake;
import com.norvenia.stickers.utils.IAsyncImageLoader;
import com.norvenia.stickers.utils.Utils;
import com.norvenia.stickers.utils.toast.ToastType;

import java.util.ArrayList;
import android.content.Context;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;
import com.norvenia.stickers.R.string;
import com.norvenia.stickers.R.id;

/**
 * Base editor screen. It owns the collage view, wires the shared PlusEditor to it, and keeps one
 * bottom panel in the child fragment manager under R.id.bottom_panel.
 */
public abstract class AbsEditorFragment extends ToolbarFragment implements PlusControl.IconResProvider, PlusEditor.PlusEditorProvider {
    protected CollageView collageView;
    /**
     * Sticker count captured just before a text add, compared by the back-stack listener to spot
     * an add that left no new sticker.
     */
    int stickersCountBeforeAdd = 0;
    /**
     * Set by each text add request and cleared by the back-stack listener in text mode once no
     * sticker is focused.
     */
    boolean awaitingNewSticker = false;
    /**
     * When true, the back-stack listener ignores one change and resets this to false; set right
     * before programmatic panel pops.
     */
    boolean skipBackStackHandling = false;

    /**
     * Not installed on the collage here; onViewCreated posts a task that does so.
     */
    StickersImageView.OnStickerStateChangeListener stickerStateListener = new AbsEditorFragment$1(this);

    private FragmentManager.OnBackStackChangedListener backStackListener = new AbsEditorFragment$2(this);

    private Runnable mainPlusImageTask = new AbsEditorFragment$3(this);

    /**
     * Defers the plus icon refresh by 50 ms on the collage view's queue; the task rechecks that
     * the fragment is alive when it runs.
     */
    protected final void postMainPlusImageUpdate() {
        collageView.postDelayed(mainPlusImageTask, 50);
    }

    protected abstract EditPanel.EditorToolbar getEditorToolbar();

    protected boolean isCollageAttachEnabled() {
        return true;
    }

    protected boolean canAddText() {
        return false;
    }

    /**
     * One PlusEditor per fragment; its activity, click listener, collage, popups and plus control
     * are filled in by onViewCreated.
     */
    protected final PlusEditor editor = new PlusEditor();

    public final void hidePopups() {
        if (editor.popups.isShown()) {
            editor.popups.hide();
        }
    }

    private View.OnClickListener clickListener = new AbsEditorFragment$4(this);

    /**
     * Handles three control ids; any other id does nothing.
     */
    protected void onControlClick(int id) {
        if (id == R.id.add) {
            // Restores full opacity on the add button over 100 ms.
            getView().findViewById(id).animate().alpha(1.0f).setDuration(100).start();
            StickerDrawable sticker = collageView.getFocusedSticker();
            // A focused text sticker still holding the placeholder add_text string blocks another
            // add.
            if (sticker instanceof TextStickerDrawable &&
                    getString(R.string.add_text).equals(((TextStickerDrawable) sticker).getText())) {
                return;
            }
            // Branch order matches getIconRes: with an edit panel open the button acts as done and
            // returns to the empty panel, else it adds text when allowed, else it toggles the add
            // popup.
            if (hasEditPanel()) {
                resetBottomPanel();
            } else if (canAddText()) {
                stickersCountBeforeAdd = editor.collageView.getStickersCount();
                awaitingNewSticker = true;
                editor.addTextSticker();
            } else {
                Popups popups = editor.popups;
                if (popups.isShown()) {
                    popups.hide();
                } else {
                    popups.show(false);
                }
            }
        } else if (id == R.id.add_text) {
            stickersCountBeforeAdd = editor.collageView.getStickersCount();
            awaitingNewSticker = true;
            editor.addTextSticker();
        } else if (id == R.id.add_sticker) {
            CollageView stickersView = editor.collageView;
            // The add is refused once the image sticker count reaches the cap from
            // Utils.getBitmapScaleNext; otherwise the picker is told how many are already taken.
            if (stickersView != null && stickersView.getImageStickersCount() >= Utils.getBitmapScaleNext(editor.activity)) {
                Utils.showToastRes(editor.activity, R.string.error_max_stickers_reached, ToastType.MESSAGE);
            } else {
                Intent intent = new Intent(editor.activity, SticksCollection.class);
                intent.putExtra("EXTRA_OCCUPIED_COUNT", editor.collageView != null ? editor.collageView.getImageStickersCount() : 0);
                // The request code ORs result, target and action flags so onActivityResult can
                // decode each part with fromFlag.
                startActivityForResult(intent,
                        Retake.ResultType.STICKER.getFlag() | Retake.TargetType.STICKER.getFlag()
                        | Retake.ActionType.ADD_NEW.getFlag());
                editor.popups.hide();
            }
        }
    }

    protected void onTextAddCancelled() {}

    protected void onTextStickerAdded() {}

    protected void onTextStickerDeselected() {}

    public final Bundle saveCollageState() {
        // Returns null before the view exists; focus is cleared first so no selection is captured
        // in the bundle.
        if (collageView == null) return null;
        Bundle bundle = new Bundle();
        collageView.clearFocus(false, false);
        collageView.saveStateToBundle(bundle);
        return bundle;
    }

    public final void handleBackPress() {
        if (fragmentDead) return;
        FragmentManager manager = getChildFragmentManager();
        if (manager != null) {
            // clean up
            Fragment panel = manager.findFragmentById(R.id.bottom_panel);
            // An open edit panel reverts its pending changes before being popped.
            if (panel instanceof EditPanel) {
                ((EditPanel) panel).restoreChanges();
            }
            // With no back-stack entries the press passes on to the activity.
            if (manager.getBackStackEntryCount() > 0) {
                manager.popBackStack();
            } else {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stckr_fragment_abs_editor, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        collageView = view.findViewById(R.id.collageView);
        collageView.setActiveCornerEnable(true);
        collageView.setStickersInteractive(true);
        collageView.setSupportZoom(false);
        collageView.setClipImageBounds(false);
        collageView.setImageLoader(createImageLoader());
        // Arguments are applied only on first creation, not when state is being restored.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                Uri uri = args.getParcelable("EXTRA_IMAGE_URI");
                Bundle colStateBundle = args.getBundle("EXTRA_COLLAGE");
                setImageAndCollage(uri, colStateBundle);
            }
        }

        editor.activity = getActivity();
        editor.clickListener = clickListener;
        editor.collageView = collageView;
        editor.popups = new Popups(editor.activity, view, editor.clickListener);
        editor.plusControl = view.findViewById(R.id.add);
        editor.plusControl.setOnClickListener(editor.clickListener);
        if (!editor.editorMode.isInOpacityMode()) {
            editor.editorMode.isInPerspectiveMode();
        }
        // The plus entrance animation likewise runs only on first creation.
        if (savedInstanceState == null) {
            editor.animatePlus(true);
        }
        PlusControl plusControl = editor.plusControl;
        if (plusControl != null) {
            plusControl.setIconResProvider(this);
            // Subclasses keep the plus control off the collage by returning false from
            // isCollageAttachEnabled.
            if (isCollageAttachEnabled()) {
                collageView.attachPlusControl(plusControl);
            }
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.addOnBackStackChangedListener(backStackListener);
        }
        // The sticker listener is attached later through this posted task.
        collageView.post(new AbsEditorFragment$5(this));
    }

    /**
     * Stores both values in the arguments first so a later onViewCreated reapplies them, and stops
     * there without a view; with a state bundle the Uri is written into it before restoring,
     * without one all stickers are cleared and only the image is set.
     */
    public final void setImageAndCollage(Uri uri, Bundle state) {
        Bundle args = getArguments();
        if (args != null) {
            args.putParcelable("EXTRA_IMAGE_URI", uri);
            args.putBundle("EXTRA_COLLAGE", state);
        }
        if (collageView == null) return;
        if (state != null) {
            if (uri != null) {
                CollageView.putImageUri(state, uri);
            }
            collageView.restoreState(state);
        } else {
            collageView.clearStickers();
            collageView.setImageUri(uri);
        }
        collageView.invalidate();
    }

    protected IAsyncImageLoader createImageLoader() {
        return new AbsEditorFragment.AsyncImageLoader(this);
    }

    protected void onImagesLoaded() {}

    protected void onBackStackChanged() {}

    protected void onStickerAdded(StickerDrawable sticker) {
    }

    @Override
    public void onDestroyView() {
        // Unregisters the listener added in onViewCreated so the child manager stops calling into
        // this destroyed view.
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.removeOnBackStackChangedListener(backStackListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Clears pending undo and dismisses the popups; popups is null if onViewCreated never ran.
        super.onDestroy();
        if (editor.popups != null) {
            Popups popups = editor.popups;
            if (popups.undoPopup != null) {
                popups.undoPopup.clearUndo();
            }
            popups.dismiss();
        }
    }

    @Override
    public final PlusEditor getPlusEditor() {
        return editor;
    }

    @Override
    public final int getIconRes() {
        // Priority order: done while an edit panel is open, add-text when canAddText allows,
        // otherwise add-rotate.
        if (hasEditPanel()) {
            return R.drawable.stckr_ic_done;
        } else if (canAddText()) {
            return R.drawable.stckr_ic_add_text;
        } else {
            return R.drawable.stckr_ic_add_rotate;
        }
    }


    protected void onTextLengthChanged(int length) {
    }

    public final boolean hasEditPanel() {
        FragmentManager manager = getChildFragmentManager();
        // The empty root panel is an EditPanel too, so it is excluded explicitly.
        return manager != null
                && (manager.findFragmentById(R.id.bottom_panel) instanceof EditPanel)
                && !(manager.findFragmentById(R.id.bottom_panel) instanceof EmptyRootPanel);
    }

    public final void resetBottomPanel() {
        if (fragmentDead) return;
        FragmentManager manager = getChildFragmentManager();
        if (manager != null) {
            // Pops the top entry immediately, then shows a fresh panel from createEmptyPanel.
            manager.popBackStackImmediate();
            showBottomPanel(createEmptyPanel());
        }
    }

    protected EmptyRootPanel createEmptyPanel() {
        return new EmptyRootPanel();
    }

    public final void showBottomPanel(EditPanel panel) {
        if (fragmentDead) return;
        FragmentManager manager = getChildFragmentManager();
        if (manager != null) {
            EditPanel.showPanel(manager, getEditorToolbar(), panel);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is logged and dropped.
        if (resultCode != Activity.RESULT_OK) {
            Log.w("EditorFragment", "onActivityResult request:" + requestCode + " result:" + resultCode);
            return;
        }
        Retake.ResultType resultType = Retake.ResultType.fromFlag(requestCode);
        Retake.TargetType targetType = Retake.TargetType.fromFlag(requestCode);
        Retake.ActionType actionType = Retake.ActionType.fromFlag(requestCode);
        // Gallery and camera results are ignored here; only sticker picks carrying an EXTRA_STREAM
        // list are loaded.
        switch (resultType) {
            case GALLERY:
                return;
            case CAMERA:
                return;
            case STICKER:
                if (data.hasExtra(Intent.EXTRA_STREAM)) {
                    ArrayList<Uri> uris = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    LoaderManager loaderManager = editor.getLoaderManager();
                    if (loaderManager != null) {
                        // The bundle stays on the editor so onSaveInstanceState can persist it and
                        // onActivityCreated can reconnect loader 1004 after recreation;
                        // restartLoader discards any earlier load with that id.
                        editor.savedBundle = new Bundle();
                        editor.savedBundle.putParcelableArrayList("load_uri", uris);
                        editor.savedBundle.putInt("EXTRA_ACTION_TYPE", actionType.getInt());
                        editor.savedBundle.putInt("EXTRA_TARGET_TYPE", targetType.getInt());
                        loaderManager.restartLoader(1004, editor.savedBundle, editor);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.bottom_panel);
        // The empty panel is put in place when the slot is empty; an existing panel only gets its
        // toolbar rebound.
        if (fragment == null) {
            showBottomPanel(createEmptyPanel());
        } else {
            EditPanel.bindToolbar(getEditorToolbar(), fragment);
        }
        editor.plusControl.setMainPlusImage();
        editor.showPlus();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (!editor.editorMode.isInOpacityMode()) {
            editor.editorMode.isInPerspectiveMode();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("EXTRA_EDITOR_MODE", editor.editorMode.clone());
        if (editor.savedBundle != null) {
            outState.putBundle("EXTRA_REPLACE_BUNDLE", editor.savedBundle);
        }
        if (editor.popups != null) {
            Popups popups = editor.popups;
            if (popups.undoPopup != null) {
                // An undo shown 3000 ms before saving is kept; one shown 4500 ms before is not.
                UndoPopup undoPopup = popups.undoPopup;
                // keep the undo state only while the undo popup is still recent
                if (undoPopup.undoable != null && UndoPopup.Undoable.getState(undoPopup.undoable) != null
                        && System.currentTimeMillis() - undoPopup.shownAt < 4000L) {
                    outState.putBundle("UndoSavedState", UndoPopup.Undoable.getState(undoPopup.undoable));
                }
            }
            // The add popup flag is saved only when the popups are shown and their showing field
            // is set.
            if (popups.isShown() && popups.showing) {
                outState.putBoolean("EXTRA_ADD_POPUP", true);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reattaches to loader 1004 with the saved bundle instead of starting over as
        // restartLoader would.
        if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_REPLACE_BUNDLE")) {
            LoaderManager loaderManager = editor.getLoaderManager();
            if (loaderManager != null) {
                editor.savedBundle = savedInstanceState.getBundle("EXTRA_REPLACE_BUNDLE");
                loaderManager.initLoader(1004, editor.savedBundle, editor);
            }
        }
        if (editor.popups != null) {
            Popups popups = editor.popups;
            Activity activity = editor.activity;
            // A saved undo state, if getSavedState finds one, is shown again.
            Bundle undoState = UndoPopup.getSavedState(savedInstanceState);
            if (undoState != null) {
                popups.showUndo(undoState);
            }
            // If the add popup was open, Popups$2 is posted after 200 ms and the method returns
            // before the plus control's image level is set to 10000.
            if (savedInstanceState != null && savedInstanceState.getBoolean("EXTRA_ADD_POPUP")) {
                popups.parentView.postDelayed(new Popups$2(popups, activity), 200L);
                return;
            }
            if (popups.plusControl != null) {
                popups.plusControl.setImageLevel(10000);
            }
        }
    }

    /**
     * Image loader that reports back to the fragment; each callback is dropped once the fragment
     * is dead.
     */
    public static class AsyncImageLoader extends SimpleAsyncImageLoader {
        final AbsEditorFragment fragment;

        protected AsyncImageLoader(AbsEditorFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public Context getContext() {
            return this.fragment.getContext();
        }

        @Override
        public CollageView getCollageView() {
            return this.fragment.collageView;
        }

        @Override
        public void onLoadFailed(Uri uri, StickerDrawable stickerDrawable, Exception e) {
            if (!Utils.isFragmentDead(this.fragment)) {
                // A failed load still reaches onStickerAdded with the drawable.
                this.fragment.onStickerAdded(stickerDrawable);
            }
        }

        @Override
        public void onImageDisplayed(StickerDrawable stickerDrawable) {
            if (!Utils.isFragmentDead(this.fragment)) {
                this.fragment.onImagesLoaded();
            }
        }

        @Override
        public int getDisplayIndex() {
            return 200;
        }
    }
}
