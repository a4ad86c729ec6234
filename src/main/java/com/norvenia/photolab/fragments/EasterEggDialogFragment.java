/*
 * Builds a full-screen debug settings dialog that shows device ids, config and server switches,
 * consent status and a list of boolean toggles, and writes each change back to storage. The static
 * CheckBoxController instances add themselves to checkBoxControllers when the class loads, and the
 * list order is the index that ties each generated checkbox to its controller in every later
 * lookup. onCreate takes a snapshot of the current values, onCreateView builds the checkboxes,
 * onViewCreated fills the widgets and only then attaches the listeners, and those listeners save
 * radio and checkbox changes at once. onDestroy stores edited ids and kills the process shortly
 * afterwards when a config, an id or a restart-requiring toggle changed. Two AsyncTasks delete
 * cached JPEG files and overwrite every stored recent image link off the main thread.
 */
package com.norvenia.photolab.fragments;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.ads.consent.ConsentStatus;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.GDPRChecker;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.toast.ToastType;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * One instance is the listener for every widget in its layout, and each callback first returns
 * early when Utils.isDead reports the fragment gone, then dispatches on the view or group id.
 */
public class EasterEggDialogFragment
        extends BaseDialogFragment
        implements View.OnClickListener,
        View.OnFocusChangeListener,
        CompoundButton.OnCheckedChangeListener,
        RadioGroup.OnCheckedChangeListener {

    /**
     * Also used as the SharedPreferences file name by both wrapper classes, so changing it would
     * move every stored debug value to a different file.
     */
    public static final String TAG = Utils.getTag(EasterEggDialogFragment.class);

    /**
     * Written from onDestroy when the device id field was edited; load returns null until
     * something has been stored under this key.
     */
    public static final StringPrefsWrapper customAndroidIdPref =
            new StringPrefsWrapper("custom_android_id");
    /**
     * Written from onDestroy when the hashed id field was edited, with the same null-until-stored
     * behaviour as customAndroidIdPref.
     */
    public static final StringPrefsWrapper customAidPref =
            new StringPrefsWrapper("custom_aid");

    /**
     * Must stay declared above the controller fields: static initializers run in text order and
     * every CheckBoxController constructor appends to this list, so it has to exist first. The
     * resulting order (HTTPS, test ad, strict mode, leak canary, without camera, always show) is
     * the child index used by the view code.
     */
    static final ArrayList<CheckBoxController> checkBoxControllers = new ArrayList<>();
    /**
     * Defaults to checked and needs no restart, so toggling it only changes the stored flag.
     */
    public static final CheckBoxController useHttpsController =
            new CheckBoxController("Use HTTPS", "use_https", true, false);
    /**
     * Stores the flag, then applies the ad test mode straight away; it is still marked as
     * requiring a restart, so a changed value restarts the app in onDestroy.
     */
    public static final CheckBoxController testAdController =
            new CheckBoxController("Test advertisement", "test_ad",false, true) {
                @Override
                final void saveValue(Context context, boolean value) {
                    super.saveValue(context, value);
                    AdHelper.applyTestMode(context, value);
                }
            };

    /**
     * Overrides saveValue without calling super, so the stored flag never changes and only a tip
     * toast appears. Since requiresRestart is true, ticking the box still differs from its initial
     * state and triggers a restart in onDestroy.
     */
    public static final CheckBoxController strictModeController =
            new CheckBoxController("Strict Mode","strict_mode", false, true) {

                @Override
                final void saveValue(Context context, boolean value) {
                    showToast(context, "Debug only");
                }
            };
    /**
     * Private, yet still registered in the list and shown as a checkbox; the value is stored and
     * then an error toast reports it can't be activated.
     */
    private static final CheckBoxController leakCanaryController =
            new CheckBoxController("Leak Canary","leak_canary", false, false) {
                @Override
                final void saveValue(Context context, boolean value) {
                    super.saveValue(context, value);
                    Utils.showToast(context, "Can't activate Canary on Release", ToastType.ERROR);
                }
            };

    /**
     * Plain stored flag, default off, no restart.
     */
    public static final CheckBoxController withoutCameraController =
            new CheckBoxController("Without camera","without_hardware_camera", false, false);

    /**
     * Plain stored flag, default off, no restart.
     */
    public static final CheckBoxController alwaysShowOnLaunchController =
            new CheckBoxController("Always show on_launch banner", "on_launch_always", false, false);

    private EditText androidIdInput;
    private EditText aidInput;
    private TextView currentConfigText;
    private RadioGroup configGroup;
    private RadioGroup compositionGroup;
    private RadioGroup gdprGroup;
    private RadioButton configTestRadio;
    private RadioButton configProdRadio;
    private RadioButton compositionTestRadio;
    private RadioButton compositionProdRadio;
    private RadioButton gdprUnknownRadio;
    private RadioButton gdprNonPersonalizedRadio;
    private RadioButton gdprPersonalizedRadio;
    private AppCompatButton copyTokenButton;
    private AppCompatButton copyStoredParamsButton;
    private AppCompatButton deleteImagesButton;
    private AppCompatButton expireImagesButton;
    private AppCompatButton crashAppButton;
    private LinearLayout checkBoxContainer;

    /**
     * Stored checkbox values captured in onViewCreated, indexed like checkBoxControllers;
     * onDestroy compares the boxes against them.
     */
    private boolean[] initialCheckStates;
    /**
     * Id snapshots from onCreate; onDestroy stores a field's text only when it differs from its
     * snapshot.
     */
    private String initialAndroidId;
    private String initialAid;
    private ConsentStatus consentStatus;
    /**
     * Radio selections at opening time, used only to pick which radio starts checked.
     */
    private boolean useTestConfig;
    private boolean useTestServer;
    /**
     * Set by a config or composition radio change and by edited ids in onDestroy; when true at
     * destroy the process is killed.
     */
    private boolean configChanged;

    public EasterEggDialogFragment() {
    }

    /**
     * Creates the dialog and shows it under TAG through Utils.showDialog, returning the instance
     * to the caller.
     */
    public static EasterEggDialogFragment create(FragmentManager fm) {
        final EasterEggDialogFragment dialogFragment = new EasterEggDialogFragment();
        Utils.showDialog(fm, dialogFragment, TAG);
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL,
                R.style.FullScreenDialogStyle);

        // Values are read before any view exists, so they describe the state at the moment the
        // dialog opens.
        final Context mContext = getContext();

        initialAndroidId = Utils.getDeviceId(mContext);
        initialAid = Utils.getHashedDeviceId(mContext);

        // May be null, in which case onViewCreated leaves the consent group with nothing checked.
        consentStatus = GDPRChecker.getConsentStatus(mContext);
        useTestConfig = SyncConfigService.isUseTestUrl(mContext);
        useTestServer = RestClient.isUseTestServer(mContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_easter_egg, container, false);

        androidIdInput = view.findViewById(R.id.easter_egg_et_android_id);
        aidInput = view.findViewById(R.id.easter_egg_et_aid);
        currentConfigText = view.findViewById(R.id.easter_egg_tv_current_config);
        configGroup = view.findViewById(R.id.easter_egg_rg_choose_config);
        compositionGroup = view.findViewById(R.id.easter_egg_rg_choose_composition);
        gdprGroup = view.findViewById(R.id.easter_egg_rg_choose_gdpr);
        configTestRadio = view.findViewById(R.id.easter_egg_rb_config_test);
        configProdRadio = view.findViewById(R.id.easter_egg_rb_config_prod);
        compositionTestRadio = view.findViewById(R.id.easter_egg_rb_composition_test);
        compositionProdRadio = view.findViewById(R.id.easter_egg_rb_composition_prod);
        gdprUnknownRadio = view.findViewById(R.id.easter_egg_rb_gdpr_unknown);
        gdprNonPersonalizedRadio = view.findViewById(R.id.easter_egg_rb_gdpr_non_person);
        gdprPersonalizedRadio = view.findViewById(R.id.easter_egg_rb_gdpr_person);
        copyTokenButton = view.findViewById(R.id.easter_egg_btn_copy_token);
        copyStoredParamsButton = view.findViewById(R.id.easter_egg_btn_copy_stored_params);
        deleteImagesButton = view.findViewById(R.id.easter_egg_btn_del_imgs);
        expireImagesButton = view.findViewById(R.id.easter_egg_btn_expire_imgs);
        crashAppButton = view.findViewById(R.id.easter_egg_btn_crash_app);
        checkBoxContainer = view.findViewById(R.id.easter_egg_check_box_container);

        final Context mContext = view.getContext();
        final ViewGroup viewGroup = this.checkBoxContainer;

        // One checkbox per controller, added in list order so child i matches
        // checkBoxControllers.get(i); onCheckedChanged and onDestroy depend on that match. No
        // listener is attached yet, so setting the checked state here saves nothing.
        for (CheckBoxController checkBoxController : checkBoxControllers) {

            final Resources resources = mContext.getResources();
            final ColorStateList buttonColor = ColorStateList.valueOf(resources.getColor(R.color.photo_chooser_camera_fab_bg));
            final int textColor = resources.getColor(R.color.social_text_black);

            final AppCompatCheckBox checkBox = new AppCompatCheckBox(mContext);
            checkBox.setText(checkBoxController.label);
            checkBox.setChecked(checkBoxController.readStoredValue(mContext));
            // Padding is in raw pixels, not dp.
            checkBox.setPadding(0, 6, 0, 0);
            checkBox.setTextColor(textColor);
            CompoundButtonCompat.setButtonTintList(checkBox, buttonColor);

            viewGroup.addView(checkBox);
        }
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context mContext = view.getContext();

        // Widgets are filled before the listeners are attached at the end of this method, so these
        // setChecked calls neither write storage nor set configChanged.
        androidIdInput.setText(initialAndroidId);
        aidInput.setText(initialAid);
        currentConfigText.setText(SyncConfigService.getConfigVersion(mContext));

        if (useTestConfig) {
            configTestRadio.setChecked(true);
        } else {
            configProdRadio.setChecked(true);
        }

        if (useTestServer) {
            compositionTestRadio.setChecked(true);
        } else {
            compositionProdRadio.setChecked(true);
        }

        // A null status, or a value outside the three cases, leaves every consent radio unchecked.
        if (consentStatus != null) {
            switch (consentStatus) {
                case UNKNOWN:
                    gdprUnknownRadio.setChecked(true);
                    break;
                case NON_PERSONALIZED:
                    gdprNonPersonalizedRadio.setChecked(true);
                    break;
                case PERSONALIZED:
                    gdprPersonalizedRadio.setChecked(true);
                    break;
            }
        }

        final Context checkBoxContext = view.getContext();
        final ViewGroup viewGroup = this.checkBoxContainer;

        // Despite its name lastIndex holds the list size; with six controllers the loop visits
        // indices 5 down to 0, re-reading each stored value into both the snapshot and its
        // checkbox.
        final int lastIndex = checkBoxControllers.size();
        initialCheckStates = new boolean[lastIndex];

        for (int i = lastIndex - 1; i >= 0; i--) {
            final boolean storedValue = checkBoxControllers.get(i).readStoredValue(checkBoxContext);

            initialCheckStates[i] = storedValue;

            // The cast assumes the container holds only the generated checkboxes, in list order.
            final CheckBox checkBox = (CheckBox) viewGroup.getChildAt(i);
            checkBox.setChecked(storedValue);
        }

        androidIdInput.setOnFocusChangeListener(this);
        aidInput.setOnFocusChangeListener(this);
        configGroup.setOnCheckedChangeListener(this);
        compositionGroup.setOnCheckedChangeListener(this);
        gdprGroup.setOnCheckedChangeListener(this);
        copyTokenButton.setOnClickListener(this);
        copyStoredParamsButton.setOnClickListener(this);
        deleteImagesButton.setOnClickListener(this);
        expireImagesButton.setOnClickListener(this);
        crashAppButton.setOnClickListener(this);
        // Tapping the background of the dialog hides the keyboard.
        view.findViewById(R.id.easter_egg_container).setOnClickListener(this);

        // Listeners go on only after every box has its stored state, so the setup above fires no
        // saves.
        for (int i = this.checkBoxContainer.getChildCount() - 1; i >= 0; i--) {
            final CheckBox checkBox = (CheckBox) this.checkBoxContainer.getChildAt(i);
            checkBox.setOnCheckedChangeListener(this);
        }

        // The touchable overlay stays visible for the first second and is then hidden; the isDead
        // check skips the lookup if the fragment was torn down in the meantime.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Utils.isDead(EasterEggDialogFragment.this)) return;

                view.findViewById(R.id.easter_egg_touchable_overlay)
                        .setVisibility(View.GONE);
            }
        }, 1000);

        final Resources resources = view.getContext().getResources();

        final int statusBarH;

        { // System status bar height, or a default when the resource is missing
            int statusBarHeightByDefault;
            String res = "status_bar_height";
            String pkg = "android";
            // getIdentifier returns 0 when no such resource exists, which is why the test is for a
            // positive id.
            int resourceId = resources.getIdentifier(res, "dimen", pkg);
            if (resourceId > 0) {
                statusBarHeightByDefault = resources.getDimensionPixelSize(resourceId);
            } else {
                // Fallback is 24dp on Marshmallow and later, 25dp before, converted to pixels.
                statusBarHeightByDefault = Utils.dpToPx(Utils.hasMarshmallow() ? 24 : 25);
            }
            statusBarH = statusBarHeightByDefault;
        }

        // For example a 72px status bar plus a 168px toolbar gives a 240px tall top overlay.
        final int overlayHeight = statusBarH
                + resources.getDimensionPixelSize(R.dimen.toolbar_height);

        final View topOverlay = view.findViewById(R.id.easter_egg_toolbar_overlay);
        final ViewGroup.LayoutParams layoutParams = topOverlay.getLayoutParams();
        // Params are null when the view has none yet, and then its height is left as laid out.
        if (layoutParams != null) {
            layoutParams.height = overlayHeight;
            topOverlay.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (Utils.isDead(this)) return;

        // Both id fields get the same cursor handling; other views are ignored.
        switch (v.getId()) {
            case R.id.easter_egg_et_aid:
                placeCursorOnFocus((EditText) v, hasFocus);
                break;
            case R.id.easter_egg_et_android_id:
                placeCursorOnFocus((EditText) v, hasFocus);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (Utils.isDead(this)) return;

        final Context mContext = getContext();

        switch (v.getId()) {

            // Copies the analytics stored parameters as text under the clip label shown.
            case R.id.easter_egg_btn_copy_stored_params: {
                final AnalyticsWrapper analyticsWrapper = AnalyticsWrapper.getInstance(mContext);

                Utils.copyToClipboard(
                        mContext,
                        "Params:",
                        analyticsWrapper.storedParams.toString());
                break;
            }
            case R.id.easter_egg_btn_copy_token:
                // A missing token is copied as an empty string rather than passing null.
                final String token = Utils.getLastFcmToken(mContext);
                Utils.copyToClipboard(
                        mContext,
                        "PhotoLab FMC token",
                        token == null ? "" : token);
                break;

            case R.id.easter_egg_btn_crash_app:
                // Deliberately crashes the app
                Log.e(TAG, ((String) null).toString());
                break;

            case R.id.easter_egg_btn_del_imgs:
                // Tasks take the application context and report their outcome with a toast on the
                // main thread.
                new DeleteCachedImagesAsync(mContext).execute();
                break;

            case R.id.easter_egg_btn_expire_imgs:
                new ExpireRemoteImages(mContext).execute();
                break;

            case R.id.easter_egg_container:
                // androidIdInput is passed as the view for hiding the keyboard, whichever field
                // has focus.
                Utils.hideKeyboard(getActivity(), androidIdInput);
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (Utils.isDead(this)) return;

        final Context mContext = getContext();

        switch (group.getId()) {

            // Test radio stores true; any other checked id, including prod or -1 after a cleared
            // check, stores false.
            case R.id.easter_egg_rg_choose_config:
                SyncConfigService.setUseTestUrl(
                        mContext,
                        checkedId == configTestRadio.getId()
                );
                configChanged = true;
                break;

            case R.id.easter_egg_rg_choose_composition:
                RestClient.setUseTestServer(
                        mContext,
                        checkedId == compositionTestRadio.getId()
                );
                configChanged = true;
                break;

            case R.id.easter_egg_rg_choose_gdpr:
                // A checked id matching no radio stores nothing; consent changes don't set
                // configChanged, so they never cause a restart on their own.
                if (checkedId == gdprUnknownRadio.getId()) {
                    GDPRChecker.setConsentStatus(mContext, ConsentStatus.UNKNOWN);

                } else if (checkedId == gdprNonPersonalizedRadio.getId()) {
                    GDPRChecker.setConsentStatus(mContext, ConsentStatus.NON_PERSONALIZED);

                } else if (checkedId == gdprPersonalizedRadio.getId()){
                    GDPRChecker.setConsentStatus(mContext, ConsentStatus.PERSONALIZED);

                }

                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (Utils.isDead(this)) return;

        final Context mContext = getContext();
        // The child index is the controller index, so a checkbox at position 2 saves through the
        // strict mode controller.
        final int checkBoxIndex = checkBoxContainer.indexOfChild(buttonView);

        checkBoxControllers.get(checkBoxIndex).saveValue(mContext, isChecked);

    }

    @Override
    public void onDestroy() {
        // Text is trimmed before comparison, so " abc " is stored as "abc" and whitespace-only
        // edits around the original id store nothing; a cleared field stores an empty string.
        final String androidId = androidIdInput.getText().toString().trim();
        final String aid = aidInput.getText().toString().trim();

        final Context mContext = getContext();

        if (!initialAndroidId.equals(androidId)) {
            customAndroidIdPref.store(mContext, androidId);
            configChanged = true;
        }
        if (!initialAid.equals(aid)) {
            customAidPref.store(mContext, aid);
            configChanged = true;
        }

        boolean someRestartRequired = false;

        // Only controllers marked requiresRestart are checked, and the first box whose state
        // differs from its snapshot ends the loop.
        for (int i = checkBoxContainer.getChildCount() - 1; i >= 0; i--) {
            if (checkBoxControllers.get(i).requiresRestart) {
                final CheckBox checkBox = (CheckBox) checkBoxContainer.getChildAt(i);
                if (checkBox.isChecked() != initialCheckStates[i]) {
                    someRestartRequired = true;
                    break;
                }
            }
        }

        configChanged |= someRestartRequired;

        // Shows the toast, then kills the process 800 ms later from a main-thread Handler;
        // super.onDestroy runs right away, before the kill.
        if (configChanged) {
            showToast(mContext, "Application will now restart");

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Process.killProcess(Process.myPid());
                }
            }, 800);
        }

        super.onDestroy();
    }

    private void placeCursorOnFocus(final EditText input, boolean hasFocus) {

        // Losing focus leaves the selection alone.
        if (!hasFocus) return;

        // Posted so the selection is applied after the focus change has been handled. It places
        // the cursor after the first character, or at the start when the field is empty.
        input.post(new Runnable() {
            @Override
            public void run() {
                if (Utils.isDead(EasterEggDialogFragment.this)) return;

                input.setSelection(Math.min(1, input.length()));
            }
        });
    }

    /**
     * Shared by the controllers and both tasks, always with the tip toast type.
     */
    static void showToast(Context mContext, String message) {
        Utils.showToast(mContext, message, ToastType.TIP);
    }

    /**
     * Persists one boolean toggle under prefKey in the private preferences file named by TAG;
     * subclasses override saveValue to add side effects or to skip storing.
     */
    public static class CheckBoxController {
        private final String prefKey;
        private final boolean defaultValue;
        final String label;
        final boolean requiresRestart;

        CheckBoxController(String label,
                           String prefKey,
                           boolean defaultValue,
                           boolean requiresRestart) {
            this.label = label;
            this.prefKey = prefKey;
            this.defaultValue = defaultValue;
            this.requiresRestart = requiresRestart;

            // Every instance, anonymous subclasses included, is appended here on construction, so
            // creating one anywhere adds another checkbox.
            EasterEggDialogFragment.checkBoxControllers.add(this);
        }

        /**
         * Returns defaultValue when the key has never been written.
         */
        public final boolean readStoredValue(Context context) {
            return context.getSharedPreferences(EasterEggDialogFragment.TAG, 0)
                    .getBoolean(prefKey, defaultValue);
        }

        /**
         * apply queues the disk write and returns at once.
         */
        void saveValue(Context context, boolean value) {
            context.getSharedPreferences(EasterEggDialogFragment.TAG, 0)
                    .edit()
                    .putBoolean(prefKey, value)
                    .apply();
        }
    }

    /**
     * Persists one string under key in the same preferences file, with null as the value when
     * nothing is stored.
     */
    public static class StringPrefsWrapper {
        private final String key;
        private final String defaultValue;

        StringPrefsWrapper(String key) {
            this.key = key;
            this.defaultValue = null;
        }

        public final String load(Context context) {
            return context.getSharedPreferences(EasterEggDialogFragment.TAG, 0)
                    .getString(key, defaultValue);
        }

        final void store(Context context, String value) {
            context.getSharedPreferences(EasterEggDialogFragment.TAG, 0)
                    .edit()
                    .putString(key, value)
                    .apply();
        }
    }

    /**
     * Deletes cached JPEG files and returns any failure as a Throwable instead of throwing, so
     * onPostExecute can report it.
     */
    static class DeleteCachedImagesAsync extends AsyncTask<Void, Void, Throwable> {

        @SuppressLint("StaticFieldLeak")
        private final Context appContext;

        DeleteCachedImagesAsync(Context context) {
            // Only the application context is kept, so the task holds no reference to the
            // activity.
            appContext = context.getApplicationContext();
        }

        @Override
        protected Throwable doInBackground(Void... voids) {
            return deleteCachedImages();
        }

        @Override
        protected void onPostExecute(Throwable throwable) {
            // Null means success; otherwise the throwable's localized message is shown.
            showToast(
                    appContext,
                    throwable == null ?
                            "Cached images deleted" :
                            throwable.getLocalizedMessage()

            );
        }

        private Throwable deleteCachedImages() {
            try {
                final File dir = new File(Utils.getCacheDir(appContext), CacheAndUpload.SOURCE_DIR);

                // A missing directory counts as success with nothing to delete.
                if (!dir.isDirectory()) return null;

                final File[] files = dir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        // Keeps only names whose extension, as getExtensionFromUrl reports it, is
                        // exactly "jpeg".
                        return "jpeg".equals(FileExtension.getExtensionFromUrl(name));
                    }
                });

                // A null or empty listing also counts as success.
                if (Utils.isEmpty(files)) return null;

                Throwable throwable = null;

                for (File file : files) {
                    if (file == null) continue;

                    // Subdirectories are skipped; a failed delete doesn't stop the loop, and only
                    // one exception is created however many files fail.
                    if (file.isFile() && !file.delete()) {
                        if (throwable == null) {
                            throwable = new IllegalStateException("Some cached images have not been deleted!");
                        }
                    }
                }

                return throwable;
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                return throwable;
            }
        }
    }

    static class ExpireRemoteImages extends AsyncTask<Void, Void, Throwable> {

        @SuppressLint("StaticFieldLeak")
        private final Context appContext;

        ExpireRemoteImages(Context context) {
            appContext = context.getApplicationContext();
        }

        @Override
        protected Throwable doInBackground(Void... voids) {
            return expireRemoteImages();
        }

        @Override
        protected void onPostExecute(Throwable throwable) {
            showToast(
                    appContext,
                    throwable == null ?
                            "All remote links are dead" :
                            throwable.getLocalizedMessage()

            );
        }

        /**
         * Overwrites the uri column of every row in the recent table with one fixed link; the null
         * where clause matches all rows.
         */
        private Throwable expireRemoteImages() {
            try {
                final RecentImageSource source = RecentImageSource.getInstance(appContext);

                final ContentValues cv = new ContentValues(1);
                cv.put("uri",
                        "http://temp-images.ws.pho.to/0000000000000000000000000000000000000000.jpeg");

                // The number of updated rows is ignored, so an empty table still reports success.
                source.dbImpl.getWritableDatabase().update("recent", cv, null, null);
                return null;
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                return throwable;
            }
        }

    }
}
