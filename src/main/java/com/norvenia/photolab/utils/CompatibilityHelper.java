/*
 * Static wrappers that choose the API-level-appropriate framework call for colors, HTML parsing,
 * tinted drawables, starting services and the default locale. The choice uses the Utils version
 * checks, so callers need no branching.
 */
package com.norvenia.photolab.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.Locale;

public class CompatibilityHelper {
    @SuppressWarnings("deprecation")
    public static int getColor(Context context, @ColorRes int redId) {
        Resources resources = context.getResources();
        // Marshmallow and later resolve the color against the context's theme; older versions use
        // the overload without a theme.
        return Utils.hasMarshmallow() ? resources.getColor(redId, context.getTheme()) : resources.getColor(redId);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String source) {
        // Nougat and later use legacy mode, matching what the one-argument call does on older
        // versions.
        if (Utils.hasNougat()) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY, null, null);
        } else {
            return Html.fromHtml(source);
        }
    }

    public static Drawable getTintedDrawable(Context context, int resId, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        // Before Lollipop the drawable is mutated so the tint does not spread to other drawables
        // sharing its constant state.
        if (!Utils.hasLollipop()) {
            drawable.mutate();
        }

        // color is a color resource ID resolved as a themed ColorStateList, not a packed color
        // value.
        ColorStateList tintColor = ResourcesCompat.getColorStateList(context.getResources(), color, context.getTheme());
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(wrappedDrawable, tintColor);

        return wrappedDrawable;
    }

    public static void startServiceCompat(Context context, Intent intent) {
        // From Oreo on, the service is started as a foreground service, so it must call
        // startForeground promptly.
        if (Utils.hasOreo()) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void startForegroundService(Context context, Intent intent) {
        startServiceCompat(context, intent);
    }

    public static Locale getLocale() {
        return getDefaultLocale();
    }

    @SuppressLint("NewApi")
    public static Locale getDefaultLocale() {
        // Nougat and later return the display-category locale; earlier versions have only the
        // single default.
        if (Utils.hasNougat()) {
            return Locale.getDefault(Locale.Category.DISPLAY);
        } else {
            return Locale.getDefault();
        }
    }
}
