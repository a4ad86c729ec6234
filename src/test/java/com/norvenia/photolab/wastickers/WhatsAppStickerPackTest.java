package com.norvenia.photolab.wastickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.AppHost;
import com.norvenia.photolab.StandInServer;
import com.norvenia.photolab.WaitingSystemClock;
import com.norvenia.photolab.activities.DeepLinksActivity;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.photolab.wastickers.fragments.WAStickersTabFragment;
import com.norvenia.photolab.wastickers.provider.WAWhatsAppStickerContentProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * The stickers tab (opened through the app's tab link, listed when WhatsApp is installed)
 * picks a photo, has the served sticker combos processed by the stand-in server, and hands
 * WhatsApp a pack that the app's provider serves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class)
public class WhatsAppStickerPackTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void stickersTabMakesAPackThatTheProviderServes() throws Exception {
        Application app = AppHost.boot();
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        SyncConfigService.startUpdate(app, true, "test");
        await(() -> Settings.getWAStickers(app) != null, 30000);

        // The tab link, as DeepLinksActivity hands it to the main screen.
        Robolectric.buildActivity(DeepLinksActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("aiportraits://navigate/tab?id=17"))).setup();
        Intent[] main = new Intent[1];
        await(() -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (MainActivity.class.getName().equals(next.getComponent().getClassName())) main[0] = next;
            }
            return main[0] != null;
        }, 30000);
        FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(MainActivity.class, main[0]).setup().get();
        WAStickersTabFragment[] tab = new WAStickersTabFragment[1];
        await(() -> (tab[0] = find(activity.getSupportFragmentManager().getFragments())) != null
                && tab[0].getView() != null && tab[0].getView().findViewById(R.id.create_stickers) != null, 30000);

        tab[0].getView().findViewById(R.id.create_stickers).performClick();
        Intent chooserIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WAPhotoChooserActivity.class.getName(), chooserIntent.getComponent().getClassName());
        WAPhotoChooserActivity chooser = Robolectric.buildActivity(WAPhotoChooserActivity.class, chooserIntent).setup().get();
        Bitmap photo = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 150, 100));
        Uri picked = AppHost.addGalleryPhoto(photo, "wa_face.jpg");
        // A tapped gallery photo: the chooser's grid hands its uri to the pager, which uploads it and passes it on.
        PhotoChooserPagerFragment[] pager = new PhotoChooserPagerFragment[1];
        await(() -> {
            Fragment content = chooser.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            pager[0] = content == null ? null : (PhotoChooserPagerFragment) content.getChildFragmentManager()
                    .findFragmentByTag(PhotoChooserPagerFragment.TAG);
            return pager[0] != null;
        }, 10000);
        pager[0].addGalleryImages(Collections.singletonList(picked), null, 0);
        await(chooser::isFinishing, 10000);
        shadowOf(activity).receiveResult(chooserIntent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());

        // Processing against the stand-in server until the result screen offers the export.
        await(() -> {
            View export = tab[0].getView().findViewById(R.id.export);
            return export != null && export.isShown();
        }, 120000);
        // The grid's rows, one sticker each, after the stickers made one served without emojis:
        // a holder that showed an emoji, bound again to that sticker, shows none.
        List<WAImage> images = new ArrayList<>(WAStickersModel.getCurrent(app).splitCachedAndNew(app).first);
        images.add(new WAImage(new Settings.WASticker()));
        WAStickerAdapter grid = new WAStickerAdapter(activity, WAStickerAdapter.HOLDER_1_SET);
        grid.setImages(images);
        RecyclerView.ViewHolder row = grid.createViewHolder(tab[0].getView().findViewById(R.id.recyclerView), grid.getItemSection(0));
        TextView emoji = row.itemView.findViewById(android.R.id.text1);
        grid.bindViewHolder(row, 0);
        assertNotEquals("", emoji.getText().toString());
        grid.bindViewHolder(row, images.size() - 1);
        assertEquals("", emoji.getText().toString());
        tab[0].getView().findViewById(R.id.export).performClick();
        // WhatsApp is installed and has not listed the pack yet: the pack goes to it.
        Intent enable = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing handed to WhatsApp", enable);
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", enable.getAction());
        assertEquals("com.whatsapp", enable.getPackage());
        String id = enable.getStringExtra("sticker_pack_id");
        String authority = enable.getStringExtra("sticker_pack_authority");
        assertEquals(WAWhatsAppStickerContentProvider.authority, authority);

        // The stickers were handed to the indexing job; the system runs its work, a provider refresh.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(42544));
        app.getContentResolver().call(WAWhatsAppStickerContentProvider.refreshUri, "refresh", null, null);

        // What WhatsApp then reads: the pack's metadata and each sticker's file.
        Uri stickers = Uri.parse("content://" + authority + "/stickers/" + id);
        try (Cursor cursor = app.getContentResolver().query(Uri.parse("content://" + authority + "/metadata/" + id), null, null, null, null)) {
            assertTrue("pack " + id + " in the metadata", cursor != null && cursor.moveToFirst());
        }
        // WhatsApp reads the files from its own process, off the app's main thread.
        FutureTask<Integer> reading = new FutureTask<>(() -> {
            int read = 0;
            try (Cursor cursor = app.getContentResolver().query(stickers, null, null, null, null)) {
                while (cursor.moveToNext()) {
                    Uri asset = Uri.parse("content://" + authority + "/stickers_asset/" + id + "/" + cursor.getString(0));
                    try (InputStream in = app.getContentResolver().openInputStream(asset)) {
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(in, null, bounds);
                        assertEquals(512, bounds.outWidth);
                        read++;
                    }
                }
            }
            return read;
        });
        new Thread(reading).start();
        while (!reading.isDone()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        int read = reading.get();
        assertTrue("stickers read: " + read, read >= 3);
    }

    private static WAStickersTabFragment find(Iterable<Fragment> fragments) {
        for (Fragment fragment : fragments) {
            if (fragment instanceof WAStickersTabFragment) return (WAStickersTabFragment) fragment;
            WAStickersTabFragment inner = fragment.isAdded() ? find(fragment.getChildFragmentManager().getFragments()) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** Runs the started services and the main looper in real time until {@code done} holds. */
    private static void await(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppHost.runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
