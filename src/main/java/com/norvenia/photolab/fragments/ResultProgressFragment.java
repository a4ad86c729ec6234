/*
 * Shows a processing screen while a result is prepared, optionally with an interstitial or a
 * rectangular ad chosen from the AdType argument. onCreateView picks the ad and a matching layout;
 * onViewCreated shows the ads and, for AdMob native rect ads, starts a rate-pair game fed from the
 * database. updateProgress takes each progress event, and onViewCreated opens the result at once
 * when it returns false. Rate templates flow from RateListAsyncLoader into pendingRates, then into
 * rateLeft/rateRight, then on a vote into shownRates. The rect ad is attached in onStart, detached
 * in onStop and released in onDestroyView.
 */
package com.norvenia.photolab.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.ads.interstitial.InterstitialAd;
import com.norvenia.photolab.ads.rect.AdMobNativeRectAd;
import com.norvenia.photolab.ads.rect.RectAd;
import com.norvenia.photolab.ads.rect.WebViewRectAd;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.events.ProcessingProgressEvent;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.ProcessingProgressState;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.DeepLinksService;
import com.norvenia.photolab.stubs.IAdPreloadManager;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import icepick.State;

import java.util.ArrayList;
import java.util.List;

public class ResultProgressFragment extends ToolbarFragment {

    public static final String logTag = Utils.getTag(ResultProgressFragment.class);

    private static final String RATE_COUNTER_KEY = "rate_counter";
    private static final String RATE_LEFT_KEY = "rate_left";
    private static final String RATE_RIGHT_KEY = "rate_right";

    /**
     * Last progress event received, saved by Icepick so that a recreated view can replay it
     * through updateProgress.
     */
    @State
    protected ProcessingProgressEvent mProgressEvent;

    TextView progressText;

    /**
     * Set from the return value of interstitialAd.show; once true, a recreated fragment neither
     * fetches nor shows another interstitial.
     */
    @State
    protected boolean mInterstitialWasShown;
    private InterstitialAd interstitialAd;
    private RectAd rectAd;
    private WebViewRectAd.Callback webViewAdCallback;
    private ViewGroup adContainer;

    private TemplateModel template;
    /**
     * The pair on screen; both are null between a vote and the drawing of the next pair from
     * pendingRates.
     */
    TemplateModel rateLeft;
    TemplateModel rateRight;
    ViewAnimator rateAnimator;
    /**
     * 1-based number of the current pair, sent with analytics events and saved across recreation.
     */
    int rateCounter;
    private View wrapContentView;
    private View placeholderView;
    private View rateContainer;

    /**
     * 50dp converted to pixels, the extra space correctRatePadding adds below the content.
     */
    private int ratePaddingPx;
    private ViewTreeObserver.OnGlobalLayoutListener rateLayoutListener;
    /**
     * Used when processing is done with a web view ad: rather than opening the result, it puts the
     * result_processing menu in the toolbar, and a click on any of its items calls showResult.
     */
    private final Runnable goToResultRunnable = new Runnable() {
        @Override
        public void run() {
            if (Utils.isFragmentDead(ResultProgressFragment.this)) {
                return;
            }

            FragmentActivity activity = getActivity();
            if(activity instanceof ResultActivity) {
                final ResultActivity resultActivity = (ResultActivity) activity;
                resultActivity.inflateToolbarMenu(R.menu.result_processing);
                resultActivity.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if(!Utils.isFragmentDead(ResultProgressFragment.this)) {
                            FragmentActivity activity = getActivity();
                            if(activity instanceof ResultActivity) {
                                ((ResultActivity) activity).showResult();
                                return true;
                            }
                        }
                        // The click is reported as handled even when the fragment or activity is
                        // gone.
                        return true;
                    }
                });
            }
        }
    };

    /**
     * Templates loaded but not yet shown; shownRates holds every template already paired, and the
     * loader skips any model found in either list.
     */
    ArrayList<TemplateModel> pendingRates = new ArrayList<>();
    ArrayList<TemplateModel> shownRates = new ArrayList<>();

    /**
     * Packs the template, ad type and session id as arguments; onCreateView reads the ad type and
     * onViewCreated reads the template.
     */
    public static ResultProgressFragment newInstance(TemplateModel template, AdType adType, double sessionId) {
        ResultProgressFragment fragment = new ResultProgressFragment();
        Bundle args = new Bundle();
        args.putParcelable(TemplateModel.EXTRA, template);
        args.putDouble("session_id", sessionId);
        args.putParcelable(AdType.EXTRA, adType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Starts with a PREPARING event so that the updateProgress call in onViewCreated always has an
     * event; Icepick replaces it on restore.
     */
    public ResultProgressFragment() {
        mProgressEvent = new ProcessingProgressEvent(-1, ProcessingProgressState.PREPARING);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        Context context = getContext();
        // Ads are picked only when enabled; otherwise rectAd stays null and the plain layout is
        // used.
        if(Utils.isAdsEnabled(context)) {
            AdType adType = args.getParcelable(AdType.EXTRA);
            if(adType != null) {
                IAdPreloadManager adPreloadManager = AdHelper.getAdPreloadManager(context);
                switch (adType) {
                    case INTERSTITIAL:
                        // After recreation an interstitial that was already shown is not fetched
                        // again, but the after-interstitial rect ad is still taken.
                        if(!mInterstitialWasShown) {
                            interstitialAd = adPreloadManager.getInterstitialAd();
                        }
                        rectAd = adPreloadManager.getProcessingAfterInterstitialRectAd();
                        break;
                    case BANNER:
                        rectAd = adPreloadManager.getProcessingRectAd();
                        break;
                }
            }
        }
        int layout;
        // Three layouts: none for no rect ad, one for AdMob native (whose rate views onViewCreated
        // looks up), and one for any other rect ad.
        if(rectAd == null) {
            layout = R.layout.result_processing;
        } else {
            if(rectAd instanceof AdMobNativeRectAd) {
                layout = R.layout.result_processing_free_rate;
            } else {
                layout = R.layout.result_processing_free;
            }
        }

        View v = inflater.inflate(layout, container, false);

        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();

        Bundle args = getArguments();
        template = args.getParcelable(TemplateModel.EXTRA);

        progressText = v.findViewById(android.R.id.text1);
        progressText.setText(R.string.progress_unknown);

        tintProgressBar(activity, (ProgressBar) v.findViewById(R.id.progressBar));

        // show reports whether the interstitial appeared; dismissing it opens the result if the
        // activity is still alive.
        if (interstitialAd != null && !mInterstitialWasShown) {
            mInterstitialWasShown = interstitialAd.show((BaseActivity) activity, new InterstitialAd.Callback() {
                @Override
                public void onDismissed() {
                    FragmentActivity activity = getActivity();
                    if (!Utils.isActivityDead(activity) && activity instanceof ResultActivity) {
                        ((ResultActivity) activity).showResult();
                    }
                }
            });
        }

        if(rectAd != null) {
            if(rectAd instanceof WebViewRectAd) {
                WebViewRectAd webViewAd = (WebViewRectAd) rectAd;

                adContainer = v.findViewById(R.id.webview_ad_parent);
                adContainer.setVisibility(View.VISIBLE);

                webViewAdCallback = new WebViewRectAd.Callback() {
                    @Override
                    public void onProceed() {
                        FragmentActivity activity = getActivity();
                        if (!Utils.isActivityDead(activity) && activity instanceof ResultActivity) {
                            ((ResultActivity) activity).showResult();
                        }
                    }
                };

                // If the ad cannot show, it is detached and dropped, so later lifecycle and
                // updateProgress calls treat the screen as ad-free.
                if (!webViewAd.showWithCallback((BaseActivity) activity, adContainer, webViewAdCallback)) {
                    rectAd.detach(adContainer);
                    rectAd = null;
                }
            } else {
                adContainer = v.findViewById(R.id.content_view);
                if(!rectAd.show((BaseActivity) activity, adContainer)) {
                    rectAd.detach(adContainer);
                    rectAd = null;
                } else if (rectAd instanceof AdMobNativeRectAd) {
                    // correct padding
                    ViewGroup.MarginLayoutParams params = ((ViewGroup.MarginLayoutParams) progressText.getLayoutParams());
                    // With a native ad shown, the progress text gets a 20dp top margin and the
                    // progress bar's margins are cleared.
                    params.setMargins(0, Utils.dpToPx(20), 0, 0);
                    progressText.setLayoutParams(params);

                    View progressBar = v.findViewById(R.id.progressBar);
                    ViewGroup.MarginLayoutParams progressBarParams = ((ViewGroup.MarginLayoutParams) progressBar.getLayoutParams());
                    progressBarParams.setMargins(0, 0, 0, 0);
                    progressBar.setLayoutParams(progressBarParams);

                    if(!Utils.isFragmentDead(this)) {
                        final Context context = getContext();
                        // The counter resumes from the saved bundle and defaults to 1 on a fresh
                        // start.
                        rateCounter = savedInstanceState != null ? savedInstanceState.getInt(RATE_COUNTER_KEY, 1) : 1;

                        ratePaddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());

                        wrapContentView = v.findViewById(R.id.wrap_content_view);
                        placeholderView = v.findViewById(R.id.placeholder);
                        rateContainer = v.findViewById(R.id.rate_container);

                        TextView rateMoreCategory = v.findViewById(R.id.rate_more_category_text);
                        // Compositions get no category link; for other templates the group is
                        // looked up off the main thread and, when found, shown as a link that
                        // opens that category through a deep link.
                        if(!(template instanceof CompositionModel)) {
                            int templateId = (int) template.id;
                            new AsyncTask<Void, Void, Pair<Integer, String>>() {
                                @Override
                                protected Pair<Integer, String> doInBackground(Void... params) {
                                    // The fragment may have died before the task ran; a missing
                                    // group is logged and yields null, which leaves the link text
                                    // unset.
                                    if(Utils.isFragmentDead(ResultProgressFragment.this)) {
                                        return null;
                                    }

                                    try {
                                        return new DbHelper(context).getGroupForContent(templateId);
                                    } catch (Throwable e) {
                                        Log.e(logTag, "Group not found. templateId : " + templateId);
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Pair<Integer, String> res) {
                                    if(res == null || Utils.isFragmentDead(ResultProgressFragment.this)) {
                                        return;
                                    }

                                    int categoryId = res.first;
                                    String title = LocalizedString.getLocalized(context, res.second);
                                    // Masks off alpha so the colour is formatted as six hex
                                    // digits, e.g. 0xFF3366CC gives #3366CC, for insertion into
                                    // the HTML string.
                                    String color = String.format("#%06X", 0xFFFFFF & ContextCompat.getColor(context, R.color.about_link));
                                    Spanned spanned = CompatibilityHelper.fromHtml(context.getString(R.string.progress_more_effects, color, title));
                                    rateMoreCategory.setText(spanned);
                                    v.findViewById(R.id.rate_more_category).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = DeepLinksService.createIntent(context, Uri.EMPTY, DeepLinksService.LinkType.Category, categoryId);
                                            Utils.startIntent(context, intent);
                                        }
                                    });
                                }
                            }.executeOnExecutor(Utils.EXECUTOR);
                        }

                        rateAnimator = v.findViewById(R.id.rate_view_animator);

                        // rate buttons
                        if(savedInstanceState != null && savedInstanceState.containsKey(RATE_LEFT_KEY) && savedInstanceState.containsKey(RATE_RIGHT_KEY)) {
                            rateLeft = savedInstanceState.getParcelable(RATE_LEFT_KEY);
                            rateRight = savedInstanceState.getParcelable(RATE_RIGHT_KEY);
                            showRatePair(rateLeft, rateRight);
                        }

                        loadRateTemplates();

                        // Padding is recomputed on every global layout pass of the ad container
                        // and once right away; onDestroyView removes the listener.
                        ViewTreeObserver viewTreeObserver = adContainer.getViewTreeObserver();
                        if(viewTreeObserver != null && viewTreeObserver.isAlive()) {
                            rateLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    correctRatePadding(v);
                                }
                            };
                            viewTreeObserver.addOnGlobalLayoutListener(rateLayoutListener);
                        }
                        correctRatePadding(v);
                    }
                }
            }
        }

        // Replays the current event, initial or restored, so the text matches the state; a false
        // return opens the result immediately.
        if(!updateProgress(mProgressEvent) && activity instanceof ResultActivity) {
            ((ResultActivity) activity).showResult();
        }
    }

    /**
     * Tints only the indeterminate drawable with SRC_IN; a bar without one is left as it is.
     */
    public static void tintProgressBar(Context context, ProgressBar progressBar) {
        Drawable d = progressBar.getIndeterminateDrawable();
        if (d != null) {
            d.setColorFilter(ContextCompat.getColor(context, R.color.result_processing_progress),
                PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * On first attach template is still null, so updateToolbarTitle does nothing here unless the
     * fragment already has its template.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        updateToolbarTitle();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onViewCreated has set template, so this is the call that sets the title on a
        // fresh start.
        updateToolbarTitle();
    }

    private void updateToolbarTitle() {
        FragmentActivity activity = getActivity();
        if(!(activity instanceof ToolbarActivity) || template == null) {
            return;
        }

        ToolbarActivity toolbarActivity = (ToolbarActivity) activity;
        toolbarActivity.setTitleRes(R.string.processing_title);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(RATE_COUNTER_KEY, rateCounter);
        // The pair is saved only when both are present, matching the both-keys check in
        // onViewCreated.
        if(rateLeft != null && rateRight != null) {
            outState.putParcelable(RATE_LEFT_KEY, rateLeft);
            outState.putParcelable(RATE_RIGHT_KEY, rateRight);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Tells the rect ad it is attached each time the fragment starts; onStop undoes this,
        // while the full detach waits for onDestroyView.
        if (rectAd != null) {
            rectAd.onAttached(adContainer);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Each run shows descriptions[index] and, unless that was the last one, schedules itself 3000
     * ms later, so the text settles on the third description; index is never reset.
     */
    private final Runnable descriptionRotator = new Runnable() {

        final int[] descriptions = new int[] {
            R.string.progress_description_1,
            R.string.progress_description_2,
            R.string.progress_description_3
        };

        int index = 0;

        @Override
        public void run() {
            if(Utils.isFragmentDead(ResultProgressFragment.this) || progressText == null) {
                return;
            }

            progressText.setText(descriptions[index]);
            if(index < descriptions.length - 1) {
                index++;
                progressText.postDelayed(this, 3000);
            }
        }
    };


    @Override
    public void onPause() {
        super.onPause();

        // Drops any pending rotation step so it does not fire while the fragment is paused.
        progressText.removeCallbacks(descriptionRotator);
    }

    @Override
    public void onStop() {
        if (rectAd != null) {
            rectAd.onDetached(adContainer);
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The layout listener is removed before the container reference is cleared, since it is
        // registered on that container's observer.
        if (rateLayoutListener != null && adContainer != null) {
            ViewTreeObserver observer = adContainer.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnGlobalLayoutListener(rateLayoutListener);
            }
            rateLayoutListener = null;
        }
        if (rectAd != null) {
            rectAd.detach(adContainer);
            rectAd = null;
            adContainer = null;
        }
        super.onDestroyView();
    }

    /**
     * Stores the event first, so it is saved even without a context. With a web view ad it
     * forwards state and description to the ad and returns the ad's answer; otherwise it updates
     * the text and returns true only when the interstitial was killed, false in every other case.
     */
    public final boolean updateProgress(ProcessingProgressEvent progressEvent) {
        this.mProgressEvent = progressEvent;

        Context context = getContext();
        if(context == null) {
            return false;
        }

        String description = progressEvent.getDescription(context);

        if (rectAd instanceof WebViewRectAd) {
            if(progressEvent.state == ProcessingProgressState.DONE) {
                long webviewAdReserveGoToResultMillis = Settings.getWebviewAdReserveGoToResultMillis(context);
                if(webviewAdReserveGoToResultMillis >= 0) {
                    // The delay counts from the event's own time: an event at t with a 5000 ms
                    // reserve, checked at t+2000, waits 3000 ms; a negative setting disables this,
                    // and a deadline already passed runs it now.
                    long delay = (progressEvent.timeMillis + webviewAdReserveGoToResultMillis) - System.currentTimeMillis();
                    if(delay > 0) {
                        new Handler(Looper.getMainLooper()).postDelayed(goToResultRunnable, delay);
                    } else {
                        goToResultRunnable.run();
                    }
                }
            }

            return ((WebViewRectAd)rectAd).sendProcessingStatus(progressEvent.state, description);
        }

        // A DONE event leaves the last description in place.
        if(progressText != null && progressEvent.state != ProcessingProgressState.DONE) {
            progressText.setText(description);
        }

        if(interstitialAd != null && interstitialAd.wasKilled()) {
            return true;
        }

        return false;
    }

    // Resizes the placeholder above the rate block to fit the scroll view height
    private void correctRatePadding(View v) {
        try {
            View mainScrollView = v.findViewById(R.id.main_scroll_view);
            int containerH = mainScrollView.getHeight();
            int wrapContentH = wrapContentView.getHeight();

            // Before the first layout either height is 0, so the method waits for a later pass.
            if (containerH == 0 || wrapContentH == 0) {
                return;
            }

            rateContainer.setVisibility(View.VISIBLE);

            ViewGroup.MarginLayoutParams params = ((ViewGroup.MarginLayoutParams) placeholderView.getLayoutParams());

            // Works in doubled units: prevPaddingHeight is twice the placeholder height, and diff
            // is how far the content plus ratePaddingPx falls short of the scroll view. Example:
            // containerH 1000, ratePaddingPx 150, wrapContentH 900, placeholder 100 gives prev 200
            // and diff 150, so paddingHeight becomes 350 and the placeholder 175.
            final int prevPaddingHeight = params.height * 2;
            int paddingHeight = prevPaddingHeight;
            int diff = containerH + ratePaddingPx - wrapContentH - paddingHeight / 2;

            if (diff > 0) {
                paddingHeight += diff;
            } else if (diff < 0) {
                // Clamped so the placeholder never gets a negative height.
                paddingHeight = Math.max(0, paddingHeight + diff);
            }

            // Changes under 4 doubled pixels (2 px of real height) are ignored, so tiny
            // adjustments do not keep re-triggering layout and this listener.
            if (prevPaddingHeight == paddingHeight || Math.abs(prevPaddingHeight - paddingHeight) < 4) {
                return;
            }

            params.height = paddingHeight / 2;
            placeholderView.setLayoutParams(params);

            params = ((ViewGroup.MarginLayoutParams) wrapContentView.getLayoutParams());
            // The top margin gets the same half value as the placeholder height.
            params.topMargin = paddingHeight / 2;

            wrapContentView.setLayoutParams(params);
        } catch (Throwable tr) {
            Log.e(logTag, "CorrectRatePadding failed", tr);
        }
    }

    // load next TemplateModels
    final void loadRateTemplates() {
        // Requests another batch whenever fewer than 4 templates are pending; the loader calls
        // this method again after each batch it adds.
        if (pendingRates.size() < 4) {
            new RateListAsyncLoader(this).executeOnExecutor(Utils.EXECUTOR);
        }

        // try show animated buttons if they are not present
        if ((rateLeft == null || rateRight == null) && pendingRates.size() >= 2) {
            rateLeft = pendingRates.remove(0);
            rateRight = pendingRates.remove(0);

            Context context = getContext();
            AnalyticsEvent.ratePairShown(context, rateLeft.legacyId, rateRight.legacyId, rateCounter);

            showRatePair(rateLeft, rateRight);
        }
    }

    /**
     * Binds into the ViewAnimator's current child, whose first two children are the left and right
     * items.
     */
    private void showRatePair(TemplateModel rateLeft, TemplateModel rateRight) {
        ViewGroup view = (ViewGroup) rateAnimator.getCurrentView();
        bindRateItem(view.getChildAt(0), rateLeft);
        bindRateItem(view.getChildAt(1), rateRight);
    }

    private void bindRateItem(View v, TemplateModel template) {
        Context context = getContext();

        String title = LocalizedString.getLocalized(context, template.title);
        TextView titleView = v.findViewById(android.R.id.title);
        titleView.setText(title);

        // icon2 is the vote mark the click animation reveals, so it is hidden on every new bind.
        v.findViewById(android.R.id.icon2).setVisibility(View.GONE);

        Uri uri = Utils.toUri(template.getPreviewUrl(context));
        ImageView imageView = v.findViewById(android.R.id.primary);

        RequestManager requestManager = Glide.with(this);
        // Clears any earlier load on this ImageView before loading the new preview.
        requestManager.clear(imageView);
        requestManager.asBitmap()
            .load(uri)
            .apply(Utils.getPreviewRequestOptions(context))
            .apply(Utils.getCommonRequestOptions()).into(imageView);

        // A click reads the template from this tag and then clears it, so each bound item accepts
        // one vote.
        v.setTag(template);

        v.setOnClickListener(rateClickListener);
        // Re-enables voting, which the click handler turned off.
        rateAnimator.setEnabled(true);
    }

    /**
     * Ignores clicks on unbound items, clicks while the animator is disabled, and clicks within
     * 1500 ms of the last accepted one; otherwise it fades the vote mark in over 1 s, rotating it
     * from -30 degrees where allowed.
     */
    private View.OnClickListener rateClickListener = new View.OnClickListener() {
        private long lastClickTime;

        @Override
        public void onClick(View v) {
            if (Utils.isFragmentDead(ResultProgressFragment.this)) {
                return;
            }

            Object tag = v.getTag();
            if (!(tag instanceof TemplateModel) || !rateAnimator.isEnabled() || SystemClock.uptimeMillis() - lastClickTime < 1500) {
                return;
            }
            lastClickTime = SystemClock.uptimeMillis();

            rateAnimator.setEnabled(false);

            v.setTag(null);

            final TemplateModel model = (TemplateModel) tag;
            final View iconView = v.findViewById(android.R.id.icon2);
            iconView.setAlpha(0);
            ViewPropertyAnimator animator = iconView.animate();

            if (Utils.canAnimateRotation()) {
                iconView.setRotation(-30);
                animator.rotation(0);
            }

            iconView.setVisibility(View.VISIBLE);

            animator.alpha(1).setDuration(1000).setInterpolator(new AnticipateOvershootInterpolator(4)).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    notifyFinished();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    notifyFinished();
                }

                private void notifyFinished() {
                    // End and cancel both lead here; the null check stops a second callback from
                    // logging a vote for a pair already cleared.
                    if (Utils.isFragmentDead(ResultProgressFragment.this) || rateLeft == null || rateRight == null) {
                        return;
                    }
                    Context context = getContext();

                    AnalyticsEvent.ratePairVoted(context, model.legacyId, rateLeft.legacyId, rateRight.legacyId, rateCounter);

                    shownRates.add(rateLeft);
                    shownRates.add(rateRight);
                    // Clearing the pair lets loadRateTemplates draw the next one.
                    rateLeft = rateRight = null;

                    ++rateCounter;
                    // Moves to the next child view, which showRatePair then binds when a pair is
                    // available.
                    rateAnimator.showNext();

                    loadRateTemplates();
                }
            }).start();
        }
    };

    /**
     * Static loader holding the fragment and checking it is alive on both threads; it fetches 4
     * random free templates and appends the new ones to pendingRates.
     */
    static class RateListAsyncLoader extends AsyncTask<Void, Void, List<TemplateModel>> {

        final ResultProgressFragment fragment;

        RateListAsyncLoader(ResultProgressFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected List<TemplateModel> doInBackground(Void... params) {
            if(isCancelled() || Utils.isFragmentDead(fragment)) {
                return null;
            }

            Context context = fragment.getContext();
            // The database query runs off the main thread.
            return new DbHelper(context).getFreeRandomTemplates(4);
        }

        @Override
        protected void onPostExecute(List<TemplateModel> res) {
            if (res == null || isCancelled() || Utils.isFragmentDead(fragment)) {
                return;
            }

            for (TemplateModel model : res) {
                // Uses TemplateModel equality to drop templates already shown or pending.
                if (!fragment.shownRates.contains(model) && !fragment.pendingRates.contains(model)) {
                    fragment.pendingRates.add(model);
                }
            }

            // Calls back so that a pair can be drawn and, while fewer than 4 are pending, another
            // batch requested.
            fragment.loadRateTemplates();
        }
    }
}
