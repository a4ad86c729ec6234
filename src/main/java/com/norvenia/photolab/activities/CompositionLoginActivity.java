/*
 * Login activity for compositions, with its own container layout and a close-icon toolbar.
 * createIntent records where the login was started from, an extra id, and a menu flag, and clears
 * activities above it in the task. onCreate reports the activity as unsupported and finishes at
 * once. The From enum tags the origin and travels in intents and saved state as a Parcelable that
 * stores only its ordinal.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.portrait.CompositionLoginActivityPortrait;
import com.norvenia.photolab.utils.Utils;

import icepick.State;

public class CompositionLoginActivity extends ToolbarActivity {

    public static final String TAG = Utils.getTag(CompositionLoginActivity.class);

    @State
    protected CompositionLoginActivity.From mFrom;

    @State
    protected boolean mFromMenu;

    @State
    protected long mExtraId;

    @State
    protected boolean mShareWithoutLogin;

    @Override
    protected final void setupToolbar() {
        setNavigationIcon(R.drawable.stckr_ic_close);
        setTitleRes(R.string.mixes_log_in);
    }

    /**
     * The extra id goes under EXTRA_UID, and share_without_login is always written as false.
     */
    public static Intent createIntent(Context context, CompositionLoginActivity.From from, long extra, boolean fromMenu) {
        Intent intent = new Intent(context, Utils.isPortrait(context) ? CompositionLoginActivityPortrait.class : CompositionLoginActivity.class);
        // The cast selects the Parcelable overload of putExtra; an enum is also Serializable, so
        // without it the call would be ambiguous.
        intent.putExtra(CompositionLoginActivity.From.EXTRA, (Parcelable) from);
        intent.putExtra("from_menu", fromMenu);
        intent.putExtra(Intent.EXTRA_UID, extra);
        intent.putExtra("share_without_login", false);
        // CLEAR_TOP closes activities above an existing instance in the task instead of stacking a
        // second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.onUnsupportedActivity();
        finish();
    }

    @Override
    protected final int getContainerLayoutRes() {
        // Overrides the base container with the login-specific layout.
        return R.layout.login_activity_content_container;
    }

    /**
     * Each constant carries a separate string value, so the constant name and value can differ,
     * e.g. Bookmark has the value "collection".
     */
    public enum From implements Parcelable {

        Default("default"),
        Create("create"),
        Like("like"),
        ProfileTab("profile_tab"),
        Comment("comment"),
        Bookmark("collection"),
        Follow("follow");

        /**
         * The extra key is the enum's binary class name,
         * "com.norvenia.photolab.activities.CompositionLoginActivity$From".
         */
        public final static String EXTRA = From.class.getName();
        public String value;

        From(String name) {
            value = name;
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            // Only the ordinal is written, e.g. Comment writes 4; reordering or inserting
            // constants changes which constant a parcel decodes to.
            dest.writeInt(this.ordinal());
        }

        public static final Parcelable.ClassLoaderCreator<From> CREATOR = new Parcelable.ClassLoaderCreator<From>() {
            @Override
            public From createFromParcel(Parcel in) {
                // The ordinal indexes values() directly; an index outside 0 to 6 throws
                // ArrayIndexOutOfBoundsException. Both overloads ignore the class loader because
                // no classes need loading.
                return From.values()[in.readInt()];
            }

            @Override
            public From createFromParcel(Parcel in, ClassLoader loader) {
                return From.values()[in.readInt()];
            }

            @Override
            public From[] newArray(int size) {
                return new From[size];
            }
        };
    }
}
