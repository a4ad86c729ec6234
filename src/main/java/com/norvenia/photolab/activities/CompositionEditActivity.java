/*
 * Activity that adds or edits a composition's description, with a portrait subclass picked by
 * createIntent. onCreate reports the activity as unsupported and finishes at once. The submit path
 * disables the button, sends the new text to the REST client and, on success, posts a sticky
 * DescriptionChangedEvent and returns the text as the activity result. finish hides the keyboard
 * if the editor fragment's text field still holds focus.
 */
package com.norvenia.photolab.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.portrait.CompositionEditActivityPortrait;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.events.DescriptionChangedEvent;
import com.norvenia.photolab.fragments.CompositionPostEditorFragment;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import org.greenrobot.eventbus.EventBus;

import icepick.State;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CompositionEditActivity extends ToolbarActivity implements CompositionPostEditorFragment.DescriptionEditor {

    public static final String TAG = Utils.getTag(CompositionEditActivity.class);

    /**
     * Companion-saved across recreation; whether it is empty decides between the add and the edit
     * analytics event in onDescriptionSubmitted.
     */
    @State
    protected String mCurrentDescription;
    @State
    protected CompositionModel mCompositionModel;

    @Override
    protected final void setupToolbar() {
        // A missing intent or a missing or empty EXTRA_TEXT gives the "add description" title; any
        // other text gives the "edit description" title.
        String oldDescription = getIntent() != null ? getIntent().getStringExtra(Intent.EXTRA_TEXT) : null;
        setTitleRes(Utils.isEmpty(oldDescription) ? R.string.mixes_comments_add_description : R.string.mixes_comments_edit_description);
        setNavigationIcon(R.drawable.ic_back);
    }

    public static Intent createIntent(Context context, CompositionModel template, String description) {
        // Portrait devices get the portrait subclass. The old description travels in EXTRA_TEXT,
        // which setupToolbar reads to pick the title.
        Intent intent = new Intent(context, Utils.isPortrait(context) ? CompositionEditActivityPortrait.class : CompositionEditActivity.class);
        // The composition model goes under TemplateModel.EXTRA, the same key
        // CompositionInfoActivity uses.
        intent.putExtra(TemplateModel.EXTRA, template);
        intent.putExtra(Intent.EXTRA_TEXT, description);
        return intent;
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntent();
        // After the base setup runs, the unsupported-activity hook is called and finish closes the
        // activity straight away.
        Utils.onUnsupportedActivity();
        finish();
    }

    @Override
    public void finish() {
        // The editor fragment is found by its tag; any other fragment type, or none, skips the
        // keyboard step and goes straight to super.finish.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CompositionPostEditorFragment.tag);
        if (fragment instanceof CompositionPostEditorFragment) {
            final CompositionPostEditorFragment f = (CompositionPostEditorFragment) fragment;
            // The checks short-circuit, so f.getActivity() is only reached once the fragment is
            // alive and its edit text exists; the keyboard is hidden only when that edit text is
            // the focused view.
            if (!Utils.isDead(f) && f.editText != null && f.editText == f.getActivity().getCurrentFocus()) {
                Utils.hideKeyboard(f.getActivity(), f.editText);
            }
        }
        super.finish();
    }

    @Override
    public final void onDescriptionSubmitted(final View view, final String newDescription) {
        // Disabling the trigger view blocks repeat submissions while the request is in flight;
        // both callbacks re-enable it unless the activity has died.
        view.setEnabled(false);
        // The choice uses the description held before this edit, not newDescription, so an empty
        // old value counts as an add.
        if (Utils.isEmpty(mCurrentDescription)) {
            AnalyticsEvent.onDescriptionAdd(this, mCompositionModel.getAnalyticId());
        } else {
            AnalyticsEvent.onDescriptionEdit(this, mCompositionModel.getAnalyticId());
        }

        // The body is the new description wrapped in a DescriptionHolder and serialized to a JSON
        // string with the client's Gson, sent together with the composition id.
        String s = RestClient.getGson().toJson(new CompositionAPI.DescriptionHolder(newDescription));
        Call<Void> call = RestClient.getClient(this).setDescription(mCompositionModel.id, s);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // A dead activity is left untouched, so no view, result or finish call happens
                // after destruction.
                if (Utils.isDead(CompositionEditActivity.this)) return;
                view.setEnabled(true);
                // A true return from the error handler is the success path; the sticky post lets
                // subscribers that register later still get the change, and the result reuses
                // EXTRA_TEXT, the same key createIntent uses for the old text.
                if (ErrorHandler.handleResponseError(CompositionEditActivity.this, response)) {
                    EventBus.getDefault().postSticky(new DescriptionChangedEvent(mCompositionModel.id, newDescription));
                    Intent intent = new Intent();
                    intent.putExtra(Intent.EXTRA_TEXT, newDescription);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (Utils.isDead(CompositionEditActivity.this)) return;
                view.setEnabled(true);
                // On failure the error is shown in the coordinator layout and the activity stays
                // open, with the view enabled again for another try.
                ErrorHandler.showErrorInView(CompositionEditActivity.this, t, getCoordinatorLayout());
            }
        });
    }
}
