/*
 * Runs an action mode on a Toolbar already in the layout rather than on a separate bar. The
 * constructor takes over the toolbar's menu, routes item clicks to the callback, and clears the
 * navigation icon, title, subtitle and logo. It then wires an optional close button and title
 * view, shows the toolbar, and only then calls onCreateActionMode. invalidate re-runs
 * onPrepareActionMode, and finish hides the toolbar and calls onDestroyActionMode once. Titles go
 * to the separate title view; subtitles and custom views are not shown.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.core.content.res.ResourcesCompat;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

public class ToolbarActionMode extends ActionMode {

    final String TAG = Utils.getTag(ToolbarActionMode.class);

    /**
     * The toolbar's own menu, so items the callback adds appear in the toolbar itself.
     */
    private Menu menu;
    ActionMode.Callback callback;
    private androidx.appcompat.widget.Toolbar toolbar;
    /**
     * Set by the first finish call; later calls return early.
     */
    private boolean finished;
    private boolean menuCreated;
    private Context context;
    private ImageButton closeButton;
    private TextView titleView;

    public ToolbarActionMode(final Context context, final androidx.appcompat.widget.Toolbar toolbar, ActionMode.Callback callback) {
        this.context = context;
        this.toolbar = toolbar;
        this.callback = callback;

        menu = this.toolbar.getMenu();
        menuCreated = true;
        this.toolbar.setOnMenuItemClickListener(new androidx.appcompat.widget.Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                // The callback's result says whether the click was handled.
                return ToolbarActionMode.this.callback.onActionItemClicked(ToolbarActionMode.this, item);
            }
        });

        this.toolbar.setNavigationIcon(null);
        this.toolbar.setTitle(null);
        this.toolbar.setSubtitle(null);
        this.toolbar.setLogo(null);
        // Without a view of this id in the toolbar there is no close control, and the mode ends
        // only through a finish call.
        closeButton = toolbar.findViewById(android.R.id.button1);
        if (closeButton != null) {
            closeButton.setBackgroundResource(R.drawable.default_borderless_selector);
            closeButton.setImageResource(R.drawable.ic_close_grey);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When Utils.isClickLocked reports true the click is dropped; otherwise an
                    // analytics event is logged before finishing.
                    if (Utils.isClickLocked(v)) return;
                    AnalyticsEvent.closeButtonClicked(v.getContext(), true, TAG);
                    finish();
                }
            });
        }
        titleView = toolbar.findViewById(R.id.toolbar_title);
        if (titleView != null) {
            titleView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.about_text, null));
        }
        toolbar.setVisibility(View.VISIBLE);
        this.callback.onCreateActionMode(this, menu);
    }

    @Override
    public void setTitle(CharSequence title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void setTitle(int i) {
        setTitle(context.getString(i));
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
    }

    @Override
    public void setSubtitle(int i) {
        context.getString(i);
    }

    @Override
    public void setCustomView(View view) {
    }

    @Override
    public void invalidate() {
        callback.onPrepareActionMode(this, menu);
    }

    @Override
    public void finish() {
        // A second finish, for example a close click after the callback has already ended the
        // mode, returns here, so onDestroyActionMode runs once.
        if (finished) {
            return;
        }
        finished = true;
        toolbar.setVisibility(View.GONE);
        toolbar.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        callback.onDestroyActionMode(this);
    }

    @Override
    public Menu getMenu() {
        return menu;
    }

    @Override
    public CharSequence getTitle() {
        // Falls back to the toolbar's own title when there is no title view.
        return titleView != null ? titleView.getText() : toolbar.getTitle();
    }

    @Override
    public CharSequence getSubtitle() {
        return toolbar.getSubtitle();
    }

    @Override
    public View getCustomView() {
        return null;
    }

    @Override
    public MenuInflater getMenuInflater() {
        // A new inflater is made on each call, bound to the toolbar's context.
        return new SupportMenuInflater(toolbar.getContext());
    }

}
