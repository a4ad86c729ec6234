package com.norvenia.photolab;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Hosts the app under Robolectric as the system would: starts the activity that the manifest's
 * MAIN/LAUNCHER filter names, runs the services the app starts, and turns the main looper in real
 * time while background work finishes.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Resolves the launcher activity through the PackageManager and runs it to resumed and visible. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = boot();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no activity answers " + main);
        }
        ActivityInfo info = found.get(0).activityInfo;
        main.setComponent(new ComponentName(info.packageName, info.name));
        Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, main).setup();
    }

    /**
     * Runs started services and idles the main looper until {@code done} holds for the activity's
     * window, or no work is left for {@code quietMillis}, or {@code timeoutMillis} pass.
     */
    public static void settle(Activity activity, Predicate<View> done, long quietMillis, long timeoutMillis)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        long lastChange = System.currentTimeMillis();
        String last = null;
        long clock = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            boolean ran = runStartedServices();
            // The main looper's clock keeps pace with real time, so delayed posts come due as on a device.
            // A service started by one message gets its start before the next one (a bind's
            // connection, say), as the system queues them in that order on a device; messages that
            // background threads post come one at a time too.
            long now = System.currentTimeMillis();
            ShadowSystemClock.advanceBy(Duration.ofMillis(now - clock));
            clock = now;
            Duration next;
            while (!(next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()).isZero()
                    && next.toMillis() <= SystemClock.uptimeMillis()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                ran |= runStartedServices();
            }
            View root = activity.getWindow().getDecorView();
            // A device draws a frame after the events; scrolls (a pager's page change) move as it draws.
            if (root.getWidth() > 0 && root.getHeight() > 0) draw(root);
            if (done != null && done.test(root)) {
                return;
            }
            String shown = String.join("\n", visibleTexts(root));
            if (ran || !shown.equals(last)) {
                last = shown;
                lastChange = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - lastChange > quietMillis) {
                return;
            }
            Thread.sleep(50);
        }
    }

    /** Services created and not yet destroyed, each with its controller's destroy. */
    private static final Map<Service, Runnable> running = new LinkedHashMap<>();

    /**
     * Creates each service the app started and hands it its start command, and destroys each one
     * that stopped itself or was stopped; true if any ran or ended.
     */
    public static boolean runStartedServices() {
        Application app = boot();
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // A service of another package (an implicit intent with no component) is not the app's to run.
            if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
                continue;
            }
            ran = true;
            Service same = runningOf(intent.getComponent().getClassName());
            if (same != null) {
                // A running service gets the next start (or bind) itself, as on a device.
                if (!isBindIntent(intent)) same.onStartCommand(intent, 0, ++startId);
                continue;
            }
            try {
                Class<?> cls = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(cls)) {
                    IntentServiceController<? extends IntentService> controller = Robolectric
                            .buildIntentService(cls.asSubclass(IntentService.class), intent).create().startCommand(0, 1);
                    running.put(controller.get(), controller::destroy);
                } else {
                    ServiceController<? extends Service> controller = Robolectric
                            .buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, ++startId);
                    running.put(controller.get(), controller::destroy);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("started service not found: " + intent, e);
            }
        }
        List<String> stopped = new ArrayList<>();
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            stopped.add(intent.getComponent().getClassName());
        }
        for (Iterator<Map.Entry<Service, Runnable>> it = running.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Service, Runnable> entry = it.next();
            Service service = entry.getKey();
            // A bound service lives while the app holds the binding, whether or not it stopped itself.
            if (bound.containsKey(service.getClass().getName())) {
                continue;
            }
            if (shadowOf(service).isStoppedBySelf() || stopped.contains(service.getClass().getName())) {
                it.remove();
                entry.getValue().run();
                ran = true;
            }
        }
        return ran;
    }

    private static int startId;

    private static Service runningOf(String className) {
        for (Service service : running.keySet()) {
            if (service.getClass().getName().equals(className) && !(service instanceof IntentService)) {
                return service;
            }
        }
        return null;
    }

    /** Robolectric lists a bindService intent among the started ones; it is the one for a bound service. */
    private static boolean isBindIntent(Intent intent) {
        return bound.containsKey(intent.getComponent().getClassName()) && intent.getAction() == null
                && intent.getExtras() == null;
    }

    /** The application that boot() last prepared, and the services it binds, by class name. */
    private static Application booted;
    private static final Map<String, IBinder> bound = new LinkedHashMap<>();

    /**
     * Plays the system's part at the app's start, once for each application Robolectric creates:
     * the device has been up a while, it is online, the install granted the normal permissions, the
     * manifest's providers exist (WorkManager's initializer and the system's media store among
     * them), and each service of the app that hands out its own binder answers bindService with it.
     * Every other AppHost entry calls this first.
     */
    public static Application boot() {
        Application app = RuntimeEnvironment.getApplication();
        if (app == booted) {
            return app;
        }
        booted = app;
        running.clear();
        bound.clear();
        // A device has been up longer than a moment: code that measures from elapsedRealtime
        // (ToolbarActivity.wasResumedRecently) sees a resume, not the boot.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        // On a device the public folders (DCIM) lie in the external storage root that FileProvider's
        // external-path resolves; Robolectric keeps them in two different folders.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // Its external storage is mounted, and it has a camera with a camera app that takes photos.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera2";
        camera.activityInfo.name = "com.android.camera.CaptureActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Online on Wi-Fi, and the network validated, as WorkManager's network constraint asks.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        try {
            PackageManager pm = app.getPackageManager();
            PackageInfo info = pm.getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_SERVICES | PackageManager.GET_PERMISSIONS);
            // The install grants the manifest's normal permissions; the dangerous ones wait for the user.
            for (String permission : info.requestedPermissions) {
                if (!DANGEROUS.contains(permission)) shadowOf(app).grantPermissions(permission);
            }
            // WorkManager's instance and FileProvider's roots are kept in statics, which outlive
            // Robolectric's application and its data folder.
            WorkManagerImpl.setDelegate(null);
            Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            // AnalyticsWrapper counts the started activities of the application it was first made for.
            Field analytics = AnalyticsWrapper.class.getDeclaredField("instance");
            analytics.setAccessible(true);
            analytics.set(null, null);
            AnalyticsWrapper.getInstance(app);
            Robolectric.buildContentProvider(SystemMediaStore.class).create(MediaStore.AUTHORITY);
            for (ProviderInfo provider : info.providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                        .create(provider);
            }
            for (ServiceInfo service : info.services) {
                Class<?> cls = Class.forName(service.name);
                if (!service.exported && Service.class.isAssignableFrom(cls) && handsOutBinder(cls)) {
                    Intent intent = new Intent().setClassName(app, service.name);
                    ServiceController<? extends Service> controller = Robolectric
                            .buildService(cls.asSubclass(Service.class), intent).create();
                    IBinder binder = controller.get().onBind(intent);
                    running.put(controller.get(), controller::destroy);
                    bound.put(service.name, binder);
                    shadowOf(app).setComponentNameAndServiceForBindService(
                            new ComponentName(app, service.name), binder);
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("app start", e);
        }
        return app;
    }

    /**
     * Writes a photo that the run drew into the camera folder of shared storage and indexes it, as the
     * camera app and the media scanner do on a device; returns its content URI.
     */
    public static Uri addGalleryPhoto(Bitmap photo, String name) throws IOException {
        Application app = boot();
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.SIZE, file.length());
        values.put(MediaStore.Images.Media.WIDTH, photo.getWidth());
        values.put(MediaStore.Images.Media.HEIGHT, photo.getHeight());
        return app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** The platform's dangerous (runtime) permissions that apps of this kind ask for. */
    private static final List<String> DANGEROUS = List.of(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS);

    private static boolean handsOutBinder(Class<?> cls) {
        for (Class<?> inner : cls.getDeclaredClasses()) {
            if (Binder.class.isAssignableFrom(inner)) return true;
        }
        return false;
    }

    /**
     * Delivers a broadcast to the manifest receivers that answer it, as the system does for
     * broadcasts that Robolectric hands to none (PACKAGE_ADDED with its package: data).
     */
    public static void deliverToManifestReceivers(Intent intent) throws ReflectiveOperationException {
        Application app = boot();
        for (ResolveInfo found : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            BroadcastReceiver receiver = Class.forName(found.activityInfo.name)
                    .asSubclass(BroadcastReceiver.class).getDeclaredConstructor().newInstance();
            receiver.onReceive(app, intent);
        }
    }

    /** The texts of the shown TextViews, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out, null, 0);
        return out;
    }

    /** The item titles of the shown bottom navigation bar, in order; empty when there is none. */
    public static List<String> navigationItems(View root) {
        List<String> out = new ArrayList<>();
        BottomNavigationView bar = find(root, BottomNavigationView.class);
        if (bar != null && bar.isShown()) {
            Menu menu = bar.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                out.add(String.valueOf(menu.getItem(i).getTitle()));
            }
        }
        return out;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** One line per shown text, indented by depth, with the item count of each list. */
    public static List<String> describe(View root) {
        List<String> out = new ArrayList<>();
        collect(root, null, out, 0);
        return out;
    }

    private static void collect(View view, List<String> texts, List<String> lines, int depth) {
        if (!view.isShown()) {
            return;
        }
        String indent = "  ".repeat(Math.min(depth, 20));
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                if (texts != null) texts.add(text.toString());
                if (lines != null) lines.add(indent + "\"" + text + "\"");
            }
        }
        if (lines != null) {
            if (view instanceof BottomNavigationView) {
                lines.add(indent + "[navigation: " + String.join(" | ", navigationItems(view)) + "]");
            } else if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
                lines.add(indent + "[list " + name(view) + ": "
                        + ((RecyclerView) view).getAdapter().getItemCount() + " items]");
            } else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
                lines.add(indent + "[list " + name(view) + ": "
                        + ((AdapterView<?>) view).getAdapter().getCount() + " items]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts, lines, depth + 1);
            }
        }
    }

    private static String name(View view) {
        String cls = view.getClass().getSimpleName();
        if (view.getId() == View.NO_ID) return cls;
        try {
            return cls + " " + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return cls;
        }
    }

    /** Draws the window's decor view into a bitmap and writes it as PNG. */
    public static void writePng(Activity activity, File file) throws IOException {
        Bitmap bitmap = draw(activity.getWindow().getDecorView());
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Draws the view as the window's frame, the display's size while it has no size of its own. */
    private static Bitmap draw(View decor) {
        int width = decor.getWidth() > 0 ? decor.getWidth() : decor.getResources().getDisplayMetrics().widthPixels;
        int height = decor.getHeight() > 0 ? decor.getHeight() : decor.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }
}
