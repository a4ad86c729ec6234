package com.norvenia.photolab.utils;

import android.net.Uri;

import java.util.Locale;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvenia.photolab.activities.BaseActivity;

public final class WebActionUriParser {
    /**
     * Same as dispatch(String, ActionProcessor), and returns what it returns.
     */
    public static boolean dispatchUrl(@Nullable String uriStr, @NonNull ActionProcessor processor) {
        return dispatch(uriStr, processor);
    }

    /**
     * Same as isCallbackUri(String).
     */
    public static boolean isCallbackUrl(@Nullable String uriStr) {
        return isCallbackUri(uriStr);
    }

    public static boolean isCallbackUri(@Nullable String uriStr) {
        return isCallbackUri(Utils.parseUri(uriStr));
    }

    public static boolean isCallbackUri(@Nullable Uri uri) {
        return !Utils.isUriEmpty(uri) && "callback".equalsIgnoreCase(uri.getScheme());
    }

    private static Uri parseCallbackUri(@NonNull String strUri) {
        return strUri.toLowerCase(Locale.ROOT).contains("callback://") ? Uri.parse(strUri) : Uri.parse(strUri.replaceFirst("(?i)callback:", "callback://"));
    }

    public static boolean dispatch(@Nullable String uriStr, @NonNull ActionProcessor processor) {
        // The scheme is checked first, so only callback-scheme input reaches parseCallbackUri
        // below.
        if (!isCallbackUri(Utils.parseUri(uriStr))) {
            return false;
        }

        final Uri uri = parseCallbackUri(uriStr);
        final String action = uri.getHost();
        if (Utils.isEmpty(action)) {
            return false;
        }
        // The processor's result is passed through, so false also means that no processor handled
        // the action.
        return processor.process(action, uri);
    }

    /**
     * Same steps for a Uri that is already parsed; it is parsed again from its string so that an
     * opaque callback:pro link gains a host.
     */
    public static boolean dispatch(@Nullable Uri uri, @NonNull ActionProcessor processor) {
        if (!isCallbackUri(uri)) {
            return false;
        }

        uri = parseCallbackUri(uri.toString());
        final String action = uri.getHost();
        if (Utils.isEmpty(action)) {
            return false;
        }
        return processor.process(action, uri);
    }

    /**
     * Handles one action and returns true when it used it.
     */
    public interface ActionProcessor {
        boolean process(@NonNull String action, @NonNull Uri uri);
    }

    /**
     * Tries each wrapped processor in array order and stops at the first one that returns true;
     * null entries are skipped, and false means none accepted.
     */
    public static class MultiActionProcessor implements ActionProcessor {
        private final ActionProcessor[] processors;

        /**
         * The array is stored as given.
         */
        public MultiActionProcessor(@NonNull ActionProcessor... processors) {
            this.processors = processors;
        }

        @Override
        public final boolean process(@NonNull String action, @NonNull Uri uri) {
            for (ActionProcessor processor : processors) {
                if (processor != null && processor.process(action, uri)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Maps purchase action names to abstract hooks. Matching is exact and case-sensitive, so an
     * action named Pro falls to default and returns false.
     */
    public static abstract class SubscriptionAndPurchaseActionProcessor implements ActionProcessor {
        private static final String ACTION_PRO = "pro";
        private static final String ACTION_RESTORE = "restore";
        private static final String ACTION_BUY_PRO = "buy_pro";
        private static final String ACTION_INAPP = "inapp";

        @Override
        public final boolean process(@NonNull String action, @NonNull Uri uri) {
            switch (action) {
                case ACTION_BUY_PRO:
                    return buyPro();
                case ACTION_PRO:
                    // pro and restore pass the id query parameter, which may be null, as the promo
                    // id.
                    return showPro(uri.getQueryParameter("id"));
                case ACTION_RESTORE:
                    return restorePurchase(uri.getQueryParameter("id"));
                case ACTION_INAPP:
                    String id = uri.getQueryParameter("id");
                    return Utils.isEmpty(id) ? false : purchaseInapp(id);
                default:
                    return false;
            }
        }

        public abstract boolean showPro(@Nullable String promoId);

        public abstract boolean restorePurchase(@Nullable String promoId);

        public abstract boolean purchaseInapp(@NonNull String id);

        public abstract boolean buyPro();
    }

    /**
     * Runs each hook on a BaseActivity fetched by findActivity at call time. When none is found
     * the hook returns false, so dispatch reports the action as not handled.
     */
    public static abstract class ActivitySubscriptionAndPurchaseActionProcessor extends SubscriptionAndPurchaseActionProcessor {
        private final String productId;
        private final String source;

        public ActivitySubscriptionAndPurchaseActionProcessor(@Nullable String productId, @Nullable String source) {
            this.productId = productId;
            this.source = source;
        }

        public abstract BaseActivity findActivity();

        protected String getProductId() {
            return productId;
        }

        /**
         * The promo id is not passed on; the product id and source given at construction are used
         * instead.
         */
        @Override
        public boolean showPro(@Nullable String promoId) {
            BaseActivity activity = findActivity();
            if (activity == null) {
                return false;
            }
            activity.purchase(productId, source);
            return true;
        }

        /**
         * The promo id is ignored here as well.
         */
        @Override
        public boolean restorePurchase(@Nullable String promoId) {
            BaseActivity activity = findActivity();
            if (activity == null) {
                return false;
            }
            activity.restorePurchases();
            return true;
        }

        @Override
        public boolean purchaseInapp(@NonNull String id) {
            BaseActivity activity = findActivity();
            if (activity == null) {
                return false;
            }
            // The action's id goes first, then the stored product id and source.
            activity.purchaseGoPro(id, productId, source);
            return true;
        }

        @Override
        public boolean buyPro() {
            BaseActivity activity = findActivity();
            if (activity == null) {
                return false;
            }
            // buy_pro opens the pro banner, passing only the source.
            activity.openProBanner(source);
            return true;
        }
    }

    public static class FragmentSubscriptionAndPurchaseActionProcessor extends ActivitySubscriptionAndPurchaseActionProcessor {
        private final Fragment fragment;

        public FragmentSubscriptionAndPurchaseActionProcessor(@NonNull Fragment fragment, @Nullable String productId, @Nullable String source) {
            super(productId, source);
            this.fragment = fragment;
        }

        @Override
        public final BaseActivity findActivity() {
            // A fragment that Utils.isFragmentDead reports as dead, or one hosted by an activity
            // that is not a BaseActivity, yields null, which makes every hook return false.
            if (Utils.isFragmentDead(fragment)) return null;
            FragmentActivity activity = fragment.getActivity();
            return activity instanceof BaseActivity ? (BaseActivity) activity : null;
        }
    }

}
