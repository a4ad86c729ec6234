package com.norvenia.photolab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.norvenia.photolab.activities.CropNRotateActivity;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.fragments.ResultFragment;
import com.norvenia.photolab.loaders.AlbumCursorLoader;
import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.stickers.controls.CollageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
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

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetConfigSync() {
        SyncConfigService.resetLastConfigUpdatedTime();
    }

    /** Job 2 (and issue 17's Google Photos row): a photo picked in Google Photos gets the effect. */
    @Test
    public void effectAppliedToPhotoPickedInGooglePhotos() throws Exception {
        NewPhotoChooserActivity chooser = openChooser("Colors", "Classic B&W");
        Uri photo = drawPhoto("red.png", 120, 80, Color.RED, Color.RED);

        // The album tab tapped again opens the album list; its Google Photos row starts the pick.
        TabLayout tabs = chooser.findViewById(com.norvenia.aiportraits.R.id.tab_layout);
        tabs.getTabAt(0).view.performClick();
        RecyclerView albums = shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(android.R.id.list);
        settle(chooser, root -> albums.getChildCount() > 0);
        albums.getChildAt(0).performClick();
        Intent pick = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("com.google.android.apps.photos", pick.getPackage());

        shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Bitmap result = process(chooser, crop -> { });

        // Classic B&W is the server's grayscale: the red photo comes back grey, in its shape.
        assertEquals(120, result.getWidth());
        assertEquals(80, result.getHeight());
        int pixel = result.getPixel(60, 40);
        assertEquals(Color.red(pixel), Color.green(pixel), 2);
        assertEquals(Color.red(pixel), Color.blue(pixel), 2);
    }

    /** Opens the launcher, taps the category, then the effect, and runs the chooser it starts. */
    private NewPhotoChooserActivity openChooser(String category, String effect) throws Exception {
        Activity main = AppHost.launch().get();
        AppHost.settle(main, root -> tapItem(root, category), 60000, 60000);
        AppHost.settle(main, root -> tapItem(root, effect), 30000, 30000);
        NewPhotoChooserActivity chooser = run(nextStarted(main, NewPhotoChooserActivity.class));
        settle(chooser, root -> root.findViewById(com.norvenia.aiportraits.R.id.tab_layout) != null);
        return chooser;
    }

    /**
     * From the chosen photo on: the crop screen the chooser starts (where {@code onCrop} acts
     * before Next is tapped), processing, and the result screen; returns the result image shown.
     */
    private Bitmap process(FragmentActivity chooser, java.util.function.Consumer<View> onCrop) throws Exception {
        Intent cropIntent = nextStarted(chooser, CropNRotateActivity.class);
        CropNRotateActivity crop = run(cropIntent);
        View cropRoot = crop.getWindow().getDecorView();
        settle(crop, root -> ((com.lyft.android.scissors.MyCropView) root.findViewById(android.R.id.primary)).hasDrawable());
        onCrop.accept(cropRoot);
        cropRoot.findViewById(com.norvenia.aiportraits.R.id.next_btn).performClick();

        Intent resultIntent = nextStarted(crop, ResultActivity.class);
        ResultActivity resultActivity = run(resultIntent);
        settle(resultActivity, root -> resultFragment(resultActivity) != null
                && resultFragment(resultActivity).getView() != null);
        ResultFragment fragment = resultFragment(resultActivity);
        CollageView shown = fragment.getView().findViewById(com.norvenia.aiportraits.R.id.collageView);
        Uri uri = shown.getImageUri();
        assertNotNull("no result image shown", uri);
        Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());
        assertNotNull("result unreadable: " + uri, bitmap);
        return bitmap;
    }

    private static ResultFragment resultFragment(FragmentActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(ResultFragment.TAG);
        return fragment instanceof ResultFragment ? (ResultFragment) fragment : null;
    }

    /** Runs the activity that the intent names (the app picks portrait subclasses itself). */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T run(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (T) Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits until the activity started one of {@code cls} (or a subclass) and returns its intent. */
    private Intent nextStarted(Activity from, Class<?> cls) throws InterruptedException {
        Intent[] found = new Intent[1];
        settle(from, root -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            try {
                if (next != null && cls.isAssignableFrom(Class.forName(next.getComponent().getClassName()))) {
                    found[0] = next;
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            return found[0] != null;
        });
        assertNotNull("no " + cls.getSimpleName() + " started; screen: " + AppHost.describe(from.getWindow().getDecorView()), found[0]);
        return found[0];
    }

    private static void settle(Activity activity, Predicate<View> done) throws InterruptedException {
        AppHost.settle(activity, done, 30000, 30000);
    }

    /** Clicks the list row that shows {@code text}; false while none does. */
    private static boolean tapItem(View view, String text) {
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (AppHost.visibleTexts(list.getChildAt(i)).contains(text)) {
                    list.getChildAt(i).performClick();
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup && view.isShown()) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapItem(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** A photo of two halves (left, right) written into the app's cache, as a file Uri. */
    private Uri drawPhoto(String name, int width, int height, int left, int right) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(right);
        canvas.clipRect(0, 0, width / 2, height);
        canvas.drawColor(left);
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Lets Google Photos answer image picks, as when it is installed. */
    @Before
    public void installGooglePhotos() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.google.android.apps.photos";
        info.activityInfo.name = "com.google.android.apps.photos.picker.PickActivity";
        info.activityInfo.applicationInfo = app.getApplicationInfo();
        info.nonLocalizedLabel = "Photos";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(AlbumCursorLoader.createGooglePhotosIntent(), info);
    }
}
