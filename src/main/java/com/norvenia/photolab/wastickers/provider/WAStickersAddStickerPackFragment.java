/*
 * Base fragment for screens that add the generated sticker pack to WhatsApp. On each resume it
 * checks whether any WhatsApp package is enabled: if one is, a background task works out whether
 * the pack is whitelisted and passes the answer to setWhiteListed; if none is, the
 * onWhiteListUnavailable hook runs. addStickerPack sends the enable intent to one chosen package,
 * and onActivityResult handles a cancelled add, either logging the validation error or showing a
 * dialog that links to the store. The task is cancelled on pause so a result does not arrive after
 * the fragment stops.
 */
package com.norvenia.photolab.wastickers.provider;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.fragments.ToolbarFragment;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.wastickers.WAImage;
import com.norvenia.photolab.wastickers.WAStickersModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class WAStickersAddStickerPackFragment extends ToolbarFragment {

    public static final String TAG = Utils.getTag(WAStickersAddStickerPackFragment.class);
    private WhiteListCheckAsyncTask whiteListTask;
    /**
     * Three states: null when the check was skipped or found too few cached images, otherwise the
     * whitelist answer. It is only set through setWhiteListed, which subclasses can override to
     * react.
     */
    private Boolean whiteListed;

    protected void setWhiteListed(Boolean whiteListed) {
        this.whiteListed = whiteListed;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getContext is used without a null check, so this relies on the fragment being attached
        // while resumed.
        boolean isWhatsAppInstalled = WAWhitelistCheck.isAnyWhatsAppEnabled(getContext().getPackageManager());
        if (isWhatsAppInstalled) {
            whiteListTask = new WhiteListCheckAsyncTask(this);
            // A new task starts on each resume; the one from the previous resume was cancelled in
            // onPause.
            whiteListTask.execute();
        } else {
            onWhiteListUnavailable();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (whiteListTask != null && !whiteListTask.isCancelled()) {
            // cancel(true) stops onPostExecute from running, so a late result is not delivered to
            // a paused fragment.
            whiteListTask.cancel(true);
        }
    }

    /**
     * Adds the sticker pack to WhatsApp.
     * @param identifier:  unique identifier for the sticker pack
     * @param stickerPackName: displayed name of the sticker pack
     * @param packageName: WhatsApp or WhatsApp Business package name
     */
    protected final void addStickerPack(String identifier, String stickerPackName, String packageName) {
        Intent intent = createAddStickerPackIntent(identifier, stickerPackName);
        // Targets the single package passed in; if that package cannot handle the action,
        // ActivityNotFoundException is caught and a toast shown.
        intent.setPackage(packageName);
        try {
            // Request code 200 is the one onActivityResult checks for.
            startActivityForResult(intent, 200);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.kbd_whatsapp_error_adding_sticker_pack, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Create Intent for adding Sticker Pack to whatsapp
     * @param identifier: Unique identifier for the sticker pack
     * @param stickerPackName: Displayed name of the sticker pack
     *
     * @return WhatsApp Intent.
     */
    protected static Intent createAddStickerPackIntent(String identifier, String stickerPackName) {
        Intent intent = new Intent();
        intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra("sticker_pack_id", identifier);
        // Gives the receiving app the authority of this app's provider so it can query the pack by
        // its identifier.
        intent.putExtra("sticker_pack_authority", WAWhatsAppStickerContentProvider.authority);
        intent.putExtra("sticker_pack_name", stickerPackName);
        return intent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200) {
            // Only a cancelled result is handled: with data, a validation error is logged if
            // present; with no data, a dialog suggests updating. Other result codes are ignored.
            if (resultCode == Activity.RESULT_CANCELED) {
                if (data != null) {
                    final String errorMessage = data.getStringExtra("validation_error");
                    if (errorMessage != null) {
                        Log.e(TAG, "Validation failed:" + errorMessage);
                    }
                } else {
                    final DialogFragment df = new StickerPackNotAddedMessageFragment();
                    df.show(getChildFragmentManager(), "sticker_pack_not_added");
                }
            }
        }
    }

    /**
     * Does nothing here; subclasses override it to react when no WhatsApp package is enabled.
     */
    protected void onWhiteListUnavailable() {
    }

    public static final class StickerPackNotAddedMessageFragment extends DialogFragment {
        @NonNull
        @Override
        public final Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.kbd_whatsapp_add_pack_fail_prompt_update_whatsapp)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNeutralButton(R.string.kbd_whatsapp_add_pack_fail_prompt_update_play_link, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (Utils.isDead(StickerPackNotAddedMessageFragment.this)) {
                                return;
                            }

                            final Activity activity = getActivity();
                            if (activity != null) {
                                final PackageManager pm = activity.getPackageManager();
                                final boolean whatsApp = WAWhitelistCheck.isPackageEnabled(WAWhitelistCheck.whatsAppPackage, pm);
                                final boolean whatsAppBusiness = WAWhitelistCheck.isPackageEnabled(WAWhitelistCheck.businessPackage, pm);

                                // If both apps are enabled, the publisher's store page opens; if
                                // one is, its own page; if neither is, the button does nothing.
                                if (whatsApp && whatsAppBusiness) {
                                    openPlayStore("https://play.google.com/store/apps/developer?id=WhatsApp+Inc.");
                                } else if (whatsApp) {
                                    openPlayStore("http://play.google.com/store/apps/details?id=" + WAWhitelistCheck.whatsAppPackage);
                                } else if (whatsAppBusiness) {
                                    openPlayStore("http://play.google.com/store/apps/details?id=" + WAWhitelistCheck.businessPackage);
                                }
                            }
                        }
                    }).create();
        }

        final void openPlayStore(String link) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            // Limits the intent to the store app; without it installed, ActivityNotFoundException
            // leads to a toast.
            intent.setPackage("com.android.vending");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), R.string.kbd_whatsapp_cannot_find_play_store, Toast.LENGTH_LONG).show();
            }
        }
    }

    static class WhiteListCheckAsyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * A weak reference keeps the task from holding the fragment in memory after it is
         * destroyed.
         */
        private final WeakReference<WAStickersAddStickerPackFragment> fragmentRef;

        WhiteListCheckAsyncTask(WAStickersAddStickerPackFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Boolean doInBackground(Void... code) {
            final WAStickersAddStickerPackFragment fragment = fragmentRef.get();
            // A dead or collected fragment ends the task with null, so whiteListed is left
            // unknown.
            if (Utils.isDead(fragment)) {
                return null;
            }

            final Context ctx = fragment.getContext();
            if (!WAWhitelistCheck.isAnyWhatsAppEnabled(ctx.getPackageManager())) {
                return null;
            }

            // The first element of the pair holds the cached images; the cast requires that list
            // to be an ArrayList.
            final ArrayList<WAImage> cached = (ArrayList<WAImage>) WAStickersModel.getCurrent(ctx).splitCachedAndNew(ctx).first;
            // With fewer than 3 cached images, for example 2, it returns null without querying the
            // whitelist.
            if (Utils.isEmpty(cached) || cached.size() < 3) {
                return null;
            }

            // Uses the same identifier the content parser gives the pack, so the check matches the
            // pack being added.
            return WAWhitelistCheck.isWhitelisted(ctx, "pl_sticker_tab_pack");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            WAStickersAddStickerPackFragment fragment = fragmentRef.get();
            // Skips delivery if the fragment has died while the task was running.
            if (!Utils.isDead(fragment)) {
                fragment.setWhiteListed(result);
            }
        }
    }
}
