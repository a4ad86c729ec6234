package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.database.Cursor;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.lyft.android.scissors.MyCropView;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.AppHost;
import com.norvenia.photolab.StandInServer;
import com.norvenia.photolab.WaitingSystemClock;
import com.norvenia.photolab.adapters.ConstructorStepsAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserImageAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserWebImageAdapter;
import com.norvenia.photolab.adapters.groups.PostprocessingEffectGroup;
import com.norvenia.photolab.fragments.ConstructorResultFragment;
import com.norvenia.photolab.loaders.AlbumCursorLoader;
import com.norvenia.stickers.activity.SticksCollection;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.fragments.EditTextDialogFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The photo path from the launcher: an effect of a category, the chooser, a picked photo, the
 * crop screen, processing on the stand-in server and the result screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPathJobsTest {

    @Rule
    public final StandInServer server = new StandInServer();

    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installGooglePhotos() {
        ResolveInfo photos = new ResolveInfo();
        photos.activityInfo = new ActivityInfo();
        photos.activityInfo.packageName = "com.google.android.apps.photos";
        photos.activityInfo.name = "com.google.android.apps.photos.picker.PickActivity";
        photos.nonLocalizedLabel = "Google Photos";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(AlbumCursorLoader.createGooglePhotosIntent(), photos);
    }

    @Before
    public void allowGallery() {
        // The user lets the app read the gallery.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * A photo the app does not list, picked through the album list's Google Photos row, gets the
     * tapped effect; the result screen shows the processed photo.
     */
    @Test
    public void effectAppliedToPhotoPickedInGooglePhotos() throws Exception {
        NewPhotoChooserActivity chooser = openChooser("Classic B&W");
        Intent pick = pickInGooglePhotos(chooser, photo(120, 80, Color.RED, Color.RED));
        assertEquals("com.google.android.apps.photos", pick.getPackage());

        Bitmap result = process(chooser);

        // Classic B&W is the server's grayscale: the red photo comes back grey, in its shape.
        assertEquals(120, result.getWidth());
        assertEquals(80, result.getHeight());
        assertGrey(result.getPixel(60, 40));
    }

    /** A gallery photo rotated right and flipped vertically on the crop screen, the result comes back so. */
    @Test
    public void resultRotatedAndFlippedAsChosen() throws Exception {
        // Red left half, blue right half.
        Bitmap photo = photo(120, 80, Color.RED, Color.BLUE);
        AppHost.addGalleryPhoto(photo, "halves.jpg");
        NewPhotoChooserActivity chooser = openChooser("Sunset");
        tapGalleryCell(chooser, photo);

        Bitmap result = process(chooser, R.id.rotate_right, R.id.flip_vertical);

        // Turned right the red half is on top; flipped top to bottom it is below the blue one.
        assertTrue("portrait " + result.getWidth() + "x" + result.getHeight(), result.getHeight() > result.getWidth());
        int top = result.getPixel(result.getWidth() / 2, result.getHeight() / 8);
        int bottom = result.getPixel(result.getWidth() / 2, result.getHeight() * 7 / 8);
        assertTrue("top is the blue half: " + Integer.toHexString(top), Color.blue(top) > Color.red(top));
        assertTrue("bottom is the red half: " + Integer.toHexString(bottom), Color.red(bottom) > Color.blue(bottom));
    }

    /** Duo takes two gallery photos, refuses a third, and puts the two side by side. */
    @Test
    public void duoTakesTwoGalleryPhotos() throws Exception {
        Bitmap[] photos = {photo(100, 100, Color.RED, Color.RED), photo(100, 100, Color.BLUE, Color.BLUE),
                photo(100, 100, Color.GREEN, Color.GREEN)};
        for (int i = 0; i < photos.length; i++) AppHost.addGalleryPhoto(photos[i], "duo" + i + ".jpg");
        NewPhotoChooserActivity chooser = openChooser("Fun", "Duo");
        for (Bitmap photo : photos) tapGalleryCell(chooser, photo);
        settle(chooser, root -> app.getString(R.string.photo_chooser_no_free_slots).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(R.string.photo_chooser_no_free_slots), ShadowToast.getTextOfLatestToast());

        // The first photo on the left, the second on the right.
        Bitmap result = process(chooser);
        int y = result.getHeight() / 2;
        int left = result.getPixel(result.getWidth() / 4, y), right = result.getPixel(result.getWidth() * 3 / 4, y);
        assertTrue(Integer.toHexString(left), Color.red(left) > Color.blue(left) + 100);
        assertTrue(Integer.toHexString(right), Color.blue(right) > Color.red(right) + 100);
    }

    /** A web image found by a search in the chooser's web tab gets the effect. */
    @Test
    public void effectAppliedToWebSearchImage() throws Exception {
        NewPhotoChooserActivity chooser = openChooser("Classic B&W");
        TabLayout tabs = chooser.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("web".contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).view.performClick();
        }
        settle(chooser, root -> onScreen(root.findViewById(R.id.search_edit_text)));
        EditText search = chooser.findViewById(R.id.search_edit_text);
        search.setText("beach");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        tapListItem(chooser, PhotoChooserWebImageAdapter.ImageHolder.class);

        Bitmap result = process(chooser);
        assertGrey(result.getPixel(result.getWidth() / 2, result.getHeight() / 2));
    }

    /** The result's + menu offers a follow-up effect, applied to the result on its own screen. */
    @Test
    public void followUpEffectAppliedToResult() throws Exception {
        ResultActivity resultScreen = resultOfPickedPhoto();

        tapAddAction(resultScreen, "Add effect");
        PostprocessingActivity followUp = run(nextStarted(resultScreen, PostprocessingActivity.class));
        // Row 0 is "no effect"; row 1 the first follow-up effect.
        tapListItem(followUp, PostprocessingEffectGroup.ItemHolder.class, 1);

        // The first follow-up effect is Sunset: the grey result takes its orange tint.
        settle(followUp, root -> shownImage(root) != null && !grey(shownImage(root)));
        Bitmap shown = shownImage(followUp.getWindow().getDecorView());
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > Color.blue(pixel) + 40);
    }

    /**
     * The constructor (as the feed opens it) takes a photo through the crop screen, its
     * first step's effect is picked on the follow-up screen, and the step's result is shown. The
     * constructor is paused while those screens are in front and resumed on their return, as on a
     * device: it ignores a return within 5 s of leaving unless it was resumed in between.
     */
    @Test
    public void constructorStepApplied() throws Exception {
        ConstructorActivity constructor = (ConstructorActivity) constructorWithStepResult().get();
        // The shown step, tapped again, opens its edit bar.
        ConstructorResultFragment result = (ConstructorResultFragment) constructor.getSupportFragmentManager().getFragments()
                .stream().filter(ConstructorResultFragment.class::isInstance).findFirst().get();
        tapListItem(constructor, ConstructorStepsAdapter.ViewHolder.class, 0,
                step -> step.getAdapterPosition() == result.getClampedActiveIndex());
        assertTrue(constructor.findViewById(R.id.action_toolbar).isShown());
    }

    /**
     * A constructor result and then its share screen, each recreated from its saved state (a
     * turned tablet, or a reclaimed process), show the same result as before.
     */
    @Test
    public void constructorResultAndShareScreenKeptOnRecreation() throws Exception {
        ConstructorActivity constructor = (ConstructorActivity) constructorWithStepResult().recreate().get();
        settle(constructor, root -> shownImage(root) != null && grey(shownImage(root)));

        ((Toolbar) constructor.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_share, 0);
        ShareActivity share = run(nextStarted(constructor, ShareActivity.class));
        settle(share, root -> shownImage(root) != null);
        Uri shown = share.<CollageView>findViewById(R.id.collageView).getImageUri();
        share = (ShareActivity) lastController.recreate().get();
        settle(share, root -> shownImage(root) != null);
        assertEquals(shown, share.<CollageView>findViewById(R.id.collageView).getImageUri());
        assertGrey(shownImage(share.getWindow().getDecorView()).getPixel(50, 50));
    }

    /** The constructor (as the feed opens it) with its first step's result shown; returns its controller. */
    private ActivityController<? extends Activity> constructorWithStepResult() throws Exception {
        AppHost.boot();
        Intent start = ConstructorActivity.getStartIntentWithExtras(app);
        ConstructorActivity constructor = run(start);
        ActivityController<? extends Activity> controller = lastController;
        pickInGooglePhotos(constructor, photo(100, 100, Color.RED, Color.RED));

        Intent cropIntent = nextStarted(constructor, CropNRotateActivity.class);
        controller.pause().stop();
        CropNRotateActivity crop = run(cropIntent);
        // Started for a result, the crop screen hands the photo back instead of processing it.
        shadowOf(crop).setCallingActivity(constructor.getComponentName());
        settle(crop, root -> ((MyCropView) root.findViewById(android.R.id.primary)).hasDrawable());
        crop.findViewById(R.id.next_btn).performClick();
        settle(crop, root -> crop.isFinishing());
        shadowOf(constructor).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        controller.restart().resume();

        Intent stepIntent = nextStarted(constructor, PostprocessingActivity.class);
        controller.pause().stop();
        PostprocessingActivity step = run(stepIntent);
        // Row 0 is "no effect"; rows 1 and 2 Sunset and Classic B&W.
        tapListItem(step, PostprocessingEffectGroup.ItemHolder.class, 2);
        settle(step, root -> shownImage(root) != null && grey(shownImage(root)));
        step.findViewById(R.id.fab).performClick();
        settle(step, root -> step.isFinishing());
        shadowOf(constructor).receiveResult(stepIntent, shadowOf(step).getResultCode(), shadowOf(step).getResultIntent());
        controller.restart().resume();

        // The constructor shows the step's result: the red photo turned grey.
        settle(constructor, root -> shownImage(root) != null && grey(shownImage(root)));
        Bitmap shown = shownImage(constructor.getWindow().getDecorView());
        assertNotNull("no step result shown: " + AppHost.describe(constructor.getWindow().getDecorView()), shown);
        assertGrey(shown.getPixel(50, 50));
        return controller;
    }

    /**
     * Job "text and stickers": from the result's + menu a sticker of the free group, picked in the
     * collection that lists every group, and a typed text land on the result's collage.
     */
    @Test
    public void stickerAndTextPlacedOnResult() throws Exception {
        ResultActivity resultScreen = resultOfPickedPhoto();
        Intent pick = addSticker(resultScreen);
        SticksCollection collection = run(pick);
        RecyclerView grid = stickerGrid(collection);
        Cursor stickers = ((com.norvenia.stickers.models.CursorRecyclerViewAdapter) grid.getAdapter()).getCursor();
        Set<String> groups = new LinkedHashSet<>();
        for (stickers.moveToFirst(); !stickers.isAfterLast(); stickers.moveToNext()) groups.add(stickers.getString(2));
        assertEquals(new LinkedHashSet<>(Arrays.asList("popular", "cats", "hearts")), groups);
        // A sticker of the paid group stays unpicked; the first cell, of the free group, is picked.
        tapCell(collection, grid, firstOf(grid, "cats"));
        assertTrue(collection.getSelectedImages().isEmpty());
        tapCell(collection, grid, 0);
        collection.findViewById(R.id.button_apply).performClick();
        assertTrue(collection.isFinishing());
        shadowOf(resultScreen).receiveResult(pick, Activity.RESULT_OK, shadowOf(collection).getResultIntent());

        CollageView collage = resultScreen.findViewById(R.id.collageView);
        settle(resultScreen, root -> collage.getImageStickersCount() == 1);
        assertEquals(Uri.parse("sticker://popular/1"), CollageView.getStickersFrom(collage).get(0).getParcelable("image_uri"));

        // Add text opens the text editor; the typed text, applied, is the text sticker's. The + first
        // is "done" for the placed sticker's edit panel.
        resultScreen.findViewById(R.id.add).performClick();
        tapAddAction(resultScreen, "Add text");
        EditTextDialogFragment[] editor = new EditTextDialogFragment[1];
        settle(resultScreen, root -> (editor[0] = textEditor(resultScreen.getSupportFragmentManager())) != null
                && editor[0].getView() != null);
        assertNotNull("no text editor", editor[0]);
        ((EditText) editor[0].getView().findViewById(android.R.id.text1)).setText("Hello");
        ((Toolbar) editor[0].getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.button_apply, 0);
        settle(resultScreen, root -> textEditor(resultScreen.getSupportFragmentManager()) == null);
        assertEquals("Hello", CollageView.getStickersFrom(collage).get(1).getString("text"));
    }

    /**
     * Job "sticker add-on": a hearts sticker asks to load its group, Install opens the add-on's store
     * page; once the add-on is installed the collection comes back, a tapped hearts sticker lands on
     * the result and in the picture saved from it, and a sticker of the paid group still asks to buy.
     */
    @Test
    public void stickerOfInstalledAddOnPlacedOnSavedResult() throws Exception {
        ResultActivity resultScreen = resultOfPickedPhoto();
        addSticker(resultScreen);
        // Robolectric keys request codes by filterEquals: the add-on's later start of the collection hides this one's.
        ShadowActivity.IntentForResult pick = shadowOf(resultScreen).getNextStartedActivityForResult();
        ActivityController<SticksCollection> controller = Robolectric.buildActivity(SticksCollection.class, pick.intent).setup();
        SticksCollection collection = controller.get();
        RecyclerView grid = stickerGrid(collection);

        tapCell(collection, grid, firstOf(grid, "hearts"));
        assertEquals("Stickers ask to load one", askDialog(collection, false));
        ((AlertDialog) ((DialogFragment) collection.getSupportFragmentManager().findFragmentByTag("AskDialogFrag"))
                .getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] store = new Intent[1];
        settle(collection, root -> (store[0] = shadowOf(app).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(store[0].getAction()));
        assertEquals("com.norvenia.stickers_group.hearts", store[0].getData().getQueryParameter("id"));

        // The store installs the add-on (its sticker is green) while the collection is behind it.
        controller.pause().stop();
        PackageInfo addOn = new PackageInfo();
        addOn.packageName = "com.norvenia.stickers_group.hearts";
        shadowOf(app.getPackageManager()).installPackage(addOn);
        ShadowPackageManager.resources.put(addOn.packageName, new Resources(app.getAssets(), null, null) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                return 1;
            }

            @Override
            public InputStream openRawResource(int id, TypedValue value) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                photo(64, 64, Color.GREEN, Color.GREEN).compress(Bitmap.CompressFormat.PNG, 100, png);
                return new ByteArrayInputStream(png.toByteArray());
            }
        });
        AppHost.deliverToManifestReceivers(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + addOn.packageName)));
        controller.restart().newIntent(nextStarted(resultScreen, SticksCollection.class)).resume();
        assertTrue(AppHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Hearts"));
        ShadowDialog.getLatestDialog().dismiss();

        tapCell(collection, grid, firstOf(grid, "hearts"));
        assertEquals(Arrays.asList(Uri.parse("sticker://hearts/1")), collection.getSelectedImages());
        tapCell(collection, grid, firstOf(grid, "cats"));
        assertEquals("Stickers buy ask to buy one", askDialog(collection, true));
        collection.findViewById(R.id.button_apply).performClick();
        shadowOf(resultScreen).internalCallDispatchActivityResult(null, pick.requestCode, Activity.RESULT_OK, shadowOf(collection).getResultIntent());
        CollageView collage = resultScreen.findViewById(R.id.collageView);
        settle(resultScreen, root -> collage.getImageStickersCount() == 1);
        assertEquals(Uri.parse("sticker://hearts/1"), CollageView.getStickersFrom(collage).get(0).getParcelable("image_uri"));

        // Saved from the share screen, the picture holds the green sticker in its middle.
        ((Toolbar) resultScreen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.download, 0);
        ShareActivity share = run(nextStarted(resultScreen, ShareActivity.class));
        settle(share, null);
        ((Toolbar) share.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.download, 0);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PhotoLab");
        settle(share, root -> folder.list() != null && folder.list().length > 0 && BitmapFactory.decodeFile(folder.listFiles()[0].getPath()) != null);
        Bitmap saved = BitmapFactory.decodeFile(folder.listFiles()[0].getPath());
        int middle = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        assertTrue(Integer.toHexString(middle), Color.green(middle) > 0xC0 && Color.red(middle) < 0x40);
    }

    /** Taps the result's Add sticker, as a fresh process does (no earlier click remembered); returns the collection's intent. */
    private Intent addSticker(Activity resultScreen) throws Exception {
        // An earlier test's later clock reading would drop the tap.
        Field lastClick = com.norvenia.stickers.utils.Utils.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, 0);
        tapAddAction(resultScreen, "Add sticker");
        return nextStarted(resultScreen, SticksCollection.class);
    }

    private static RecyclerView stickerGrid(Activity collection) throws InterruptedException {
        settle(collection, root -> find(root, RecyclerView.class, l -> l.getChildCount() > 0) != null);
        return find(collection.getWindow().getDecorView(), RecyclerView.class, l -> l.getChildCount() > 0);
    }

    /** The message of the ask dialog the collection shows, once shown; asserts whether it asks to buy. */
    private static String askDialog(FragmentActivity collection, boolean buy) throws InterruptedException {
        settle(collection, root -> collection.getSupportFragmentManager().findFragmentByTag("AskDialogFrag") != null);
        Bundle args = collection.getSupportFragmentManager().findFragmentByTag("AskDialogFrag").getArguments();
        assertEquals(buy, args.getBoolean("buy"));
        return args.getString("message");
    }

    private static int firstOf(RecyclerView grid, String group) {
        Cursor stickers = ((com.norvenia.stickers.models.CursorRecyclerViewAdapter) grid.getAdapter()).getCursor();
        for (stickers.moveToFirst(); !group.equals(stickers.getString(2)); ) stickers.moveToNext();
        return stickers.getPosition();
    }

    /** The controller of the activity that run started last. */
    ActivityController<? extends Activity> lastController;

    /** A touch on the grid's cell, then its click, as the grid takes a tap. */
    private static void tapCell(Activity activity, RecyclerView grid, int position) throws InterruptedException {
        grid.scrollToPosition(position);
        settle(activity, root -> grid.findViewHolderForAdapterPosition(position) != null);
        View cell = grid.findViewHolderForAdapterPosition(position).itemView;
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cell.getX() + 1, cell.getY() + 1, 0));
        cell.performClick();
    }

    private static EditTextDialogFragment textEditor(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            EditTextDialogFragment found = fragment instanceof EditTextDialogFragment
                    ? (EditTextDialogFragment) fragment : textEditor(fragment.getChildFragmentManager());
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the result's + and then the action button labelled {@code label}. */
    private static void tapAddAction(Activity resultScreen, String label) throws InterruptedException {
        resultScreen.findViewById(R.id.add).performClick();
        View[] action = new View[1];
        settle(resultScreen, root -> (action[0] = find(root, FloatingActionButton.class, fab -> AppHost.visibleTexts(
                (View) fab.getParent()).contains(label))) != null);
        assertNotNull("no " + label + " button", action[0]);
        action[0].performClick();
    }

    NewPhotoChooserActivity openChooser(String effect) throws Exception {
        return openChooser("Colors", effect);
    }

    /** Opens the launcher, taps the category, then the effect, and runs the chooser it starts. */
    NewPhotoChooserActivity openChooser(String category, String effect) throws Exception {
        Activity main = AppHost.launch().get();
        AppHost.settle(main, root -> tapItem(root, category), 60000, 60000);
        AppHost.settle(main, root -> tapItem(root, effect), 30000, 30000);
        NewPhotoChooserActivity chooser = run(nextStarted(main, NewPhotoChooserActivity.class));
        photoTabs(chooser);
        return chooser;
    }

    /** The chooser's photo tabs, once they are shown (the pager comes in after the opening transition). */
    static TabLayout photoTabs(Activity chooser) throws InterruptedException {
        settle(chooser, root -> root.findViewById(R.id.tab_layout) != null
                && ((TabLayout) root.findViewById(R.id.tab_layout)).getTabCount() > 0);
        return chooser.findViewById(R.id.tab_layout);
    }

    /**
     * From the chosen photo on: the crop screen the chooser starts (where {@code cropButtons} are
     * tapped before Next), processing, and the result screen; returns the result image shown.
     */
    Bitmap process(FragmentActivity chooser, int... cropButtons) throws Exception {
        CropNRotateActivity crop = run(nextStarted(chooser, CropNRotateActivity.class));
        Predicate<View> loaded = root -> ((MyCropView) root.findViewById(android.R.id.primary)).hasDrawable();
        settle(crop, loaded);
        for (int button : cropButtons) {
            crop.findViewById(button).performClick();
            settle(crop, loaded);
        }
        crop.findViewById(R.id.next_btn).performClick();

        ResultActivity resultScreen = run(nextStarted(crop, ResultActivity.class));
        settle(resultScreen, root -> shownImage(root) != null);
        Bitmap shown = shownImage(resultScreen.getWindow().getDecorView());
        assertNotNull("no result shown: " + AppHost.describe(resultScreen.getWindow().getDecorView()), shown);
        return shown;
    }

    /** The result screen of Classic B&W on a red and blue photo picked in Google Photos. */
    ResultActivity resultOfPickedPhoto() throws Exception {
        NewPhotoChooserActivity chooser = openChooser("Classic B&W");
        pickInGooglePhotos(chooser, photo(100, 100, Color.RED, Color.BLUE));
        process(chooser);
        return (ResultActivity) lastController.get();
    }

    /** The image file the shown collage view holds, decoded; null while it holds none. */
    static Bitmap shownImage(View root) {
        CollageView collage = root.findViewById(R.id.collageView);
        Uri uri = collage == null || !collage.isShown() ? null : collage.getImageUri();
        if (uri == null) return null;
        try (InputStream in = new FileInputStream(uri.getPath())) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the activity that the intent names (the app picks portrait subclasses itself). */
    @SuppressWarnings("unchecked")
    <T extends Activity> T run(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        lastController = Robolectric.buildActivity(cls, intent).setup();
        return (T) lastController.get();
    }

    /** Waits until the activity started one of {@code cls} (or a subclass) and returns its intent. */
    Intent nextStarted(Activity from, Class<?> cls) throws InterruptedException {
        Intent[] found = new Intent[1];
        settle(from, root -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            try {
                if (next != null && next.getComponent() != null
                        && cls.isAssignableFrom(Class.forName(next.getComponent().getClassName()))) {
                    found[0] = next;
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            return found[0] != null;
        });
        assertNotNull("no " + cls.getSimpleName() + " started; toast: " + ShadowToast.getTextOfLatestToast()
                + "; screen: " + AppHost.describe(from.getWindow().getDecorView()), found[0]);
        return found[0];
    }

    static void settle(Activity activity, Predicate<View> done) throws InterruptedException {
        AppHost.settle(activity, done, 30000, 30000);
    }

    /**
     * Picks the photo as the user does through Google Photos: the album tab tapped again opens the
     * album list, its Google Photos row starts the pick, and the pick answers with the photo.
     */
    Intent pickInGooglePhotos(Activity chooser, Bitmap photo) throws Exception {
        TabLayout.Tab albums = photoTabs(chooser).getTabAt(0);
        albums.select();
        albums.view.performClick();
        RecyclerView list = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(android.R.id.list);
        settle(chooser, root -> AppHost.visibleTexts(list).contains("Google Photos"));
        list.getChildAt(0).performClick();
        Intent pick = startedForResult(chooser, Intent.ACTION_GET_CONTENT);

        Uri picked = AppHost.addGalleryPhoto(photo, "picked" + System.nanoTime() + ".jpg");
        shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        return pick;
    }

    /** The intent the activity started for a result with this action. */
    static Intent startedForResult(Activity activity, String action) {
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (action.equals(next.intent.getAction())) return next.intent;
        }
        throw new AssertionError("no " + action + " started; toast: " + ShadowToast.getTextOfLatestToast());
    }

    /**
     * Taps the cell of the chooser's first ("all") tab whose thumbnail shows the gallery photo (its
     * left and right halves), as the user picks it.
     */
    static void tapGalleryCell(Activity chooser, Bitmap photo) throws InterruptedException {
        photoTabs(chooser).getTabAt(0).select();
        tapListItem(chooser, PhotoChooserImageAdapter.ImageHolder.class, 0, holder -> {
            Drawable shown = ((PhotoChooserImageAdapter.ImageHolder) holder).thumbnail.getDrawable();
            if (!(shown instanceof BitmapDrawable)) return false;
            Bitmap thumb = ((BitmapDrawable) shown).getBitmap();
            int h = thumb.getHeight() / 2;
            return near(thumb.getPixel(thumb.getWidth() / 4, h), photo.getPixel(photo.getWidth() / 4, photo.getHeight() / 2))
                    && near(thumb.getPixel(thumb.getWidth() * 3 / 4, h), photo.getPixel(photo.getWidth() * 3 / 4, photo.getHeight() / 2));
        });
    }

    private static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b)) < 60;
    }

    /** Waits for a shown row whose holder is of {@code holder} and taps it. */
    static void tapListItem(Activity activity, Class<? extends RecyclerView.ViewHolder> holder) throws InterruptedException {
        tapListItem(activity, holder, 0);
    }

    /** Waits for the {@code nth} shown row whose holder is of {@code holder} and taps it. */
    static void tapListItem(Activity activity, Class<? extends RecyclerView.ViewHolder> holder, int nth)
            throws InterruptedException {
        tapListItem(activity, holder, nth, row -> true);
    }

    /** Waits for the {@code nth} shown row whose holder is of {@code holder} and passes {@code test}, and taps it. */
    static void tapListItem(Activity activity, Class<? extends RecyclerView.ViewHolder> holder, int nth,
                            Predicate<RecyclerView.ViewHolder> test) throws InterruptedException {
        View[] row = new View[1];
        settle(activity, root -> find(root, RecyclerView.class, list -> {
            for (int i = 0, seen = 0; i < list.getChildCount(); i++) {
                RecyclerView.ViewHolder shown = list.getChildViewHolder(list.getChildAt(i));
                if (holder.isInstance(shown) && test.test(shown) && onScreen(shown.itemView) && seen++ == nth) {
                    row[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        }) != null);
        assertNotNull("no " + holder.getSimpleName() + " shown: " + AppHost.describe(activity.getWindow().getDecorView()), row[0]);
        row[0].performClick();
    }

    /** Whether the user sees the view: some of it lies in the window, not scrolled away (as an other pager page). */
    static boolean onScreen(View view) {
        return view != null && view.getGlobalVisibleRect(new Rect());
    }

    static <T extends View> T find(View view, Class<T> type, Predicate<T> test) {
        // The closed drawer is "shown" too; the user does not see it.
        if (!view.isShown() || view.getId() == R.id.drawer_navi_container) return null;
        if (type.isInstance(view) && test.test(type.cast(view))) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the list row that shows {@code text}; false while none does. */
    private static boolean tapItem(View root, String text) {
        RecyclerView list = find(root, RecyclerView.class, l -> {
            for (int i = 0; i < l.getChildCount(); i++) {
                if (AppHost.visibleTexts(l.getChildAt(i)).contains(text)) return true;
            }
            return false;
        });
        if (list == null) return false;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.visibleTexts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                break;
            }
        }
        return true;
    }

    static boolean grey(Bitmap bitmap) {
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Math.abs(Color.red(pixel) - Color.green(pixel)) <= 2 && Math.abs(Color.red(pixel) - Color.blue(pixel)) <= 2;
    }

    static void assertGrey(int pixel) {
        assertEquals(Integer.toHexString(pixel), Color.red(pixel), Color.green(pixel), 2);
        assertEquals(Integer.toHexString(pixel), Color.red(pixel), Color.blue(pixel), 2);
    }

    /** A photo of two halves, left and right. */
    static Bitmap photo(int width, int height, int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(right);
        canvas.clipRect(0, 0, width / 2, height);
        canvas.drawColor(left);
        return bitmap;
    }
}
