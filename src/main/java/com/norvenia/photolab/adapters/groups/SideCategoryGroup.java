/*
 * Builds the side-menu rows for categories kept in one static volatile array, so every instance
 * and the static lookups see the last array passed to setCategories. setCategories swaps the
 * array, refreshes the rows and then runs a queued pendingRunnable, letting callers defer work
 * until categories arrive. Each bound row shows the localized title, an optional PRO mark, a +N
 * new-item count and, on the last row, an extra bottom margin.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.models.CategoryModel;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.Utils;
import android.widget.TextView;

public class SideCategoryGroup extends GroupAdapter {
    final private static String TAG = Utils.getTag(SideCategoryGroup.class);

    private LayoutInflater inflater;
    private Context context;

    OnItemClickListener listener;

    /**
     * Runs once, when setCategories next delivers categories.
     */
    public Runnable pendingRunnable;

    public static volatile CategoryModel[] categories;

    public SideCategoryGroup(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public final String getGroupTag() {
        return TAG;
    }

    @Override
    public final boolean isItemValid(int position) {
        return true;
    }

    /**
     * Replaces the categories every instance shows and refreshes the rows. Non-null categories
     * also run and clear pendingRunnable.
     */
    public final void setCategories(CategoryModel[] categories) {
        SideCategoryGroup.categories = categories;
        // When notifyGroupChanged returns false, the whole adapter is refreshed instead.
        if (!notifyGroupChanged()) {
            notifyDataSetChanged();
        }
        if (categories != null && pendingRunnable != null) {
            // Clearing the field before running means a nested setCategories call from inside the
            // runnable will not run it a second time.
            final Runnable runnable = pendingRunnable;
            pendingRunnable = null;
            runnable.run();
        }
    }

    public static boolean hasCategories() {
        return categories != null;
    }

    public static String getLegacyId(int position) {
        // Missing categories or an out-of-range position give null.
        return categories == null || position < 0 || position >= categories.length ? null : categories[position].legacyId;
    }

    public static CategoryModel getCategory(int position) {
        return categories == null || position < 0 || position >= categories.length ? null : categories[position];
    }

    public static int getCategoryId(int position) {
        // Gives 0 when no categories are loaded; otherwise the id is cast to int.
        return categories == null ? 0 : (int) categories[position].id;
    }

    public static int indexOfCategoryId(int categoryId) {
        if (categories != null) {
            // Scans from the end, so with duplicate ids the last matching index wins; -1 when the
            // id is absent or no categories are loaded.
            for (int i = categories.length - 1; i >= 0; i--) {
                if (categories[i].id == categoryId)
                    return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        // Zero rows until categories are set.
        return categories == null ? 0 : categories.length;
    }

    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final char getItemSection(int position) {
        return 0;
    }

    @Override
    public final void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.side_item_category, parent, false);
        return new SideCategoryGroup.CategoryViewHolder(this, view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        final SideCategoryGroup.CategoryViewHolder holder = (SideCategoryGroup.CategoryViewHolder) vh;
        final CategoryModel categoryModel = categories[position];
        // The PRO mark needs both Utils.isProMarkEnabled and an innerType of exactly "pro"; it is
        // appended as HTML after two &nbsp entities and shown through
        // CompatibilityHelper.fromHtml.
        boolean isPro = Utils.isProMarkEnabled(context) && "pro".equals(categoryModel.innerType);
        final String title = LocalizedString.getLocalized(context, categoryModel.title);
        holder.title.setText(isPro ? CompatibilityHelper.fromHtml(title + "&nbsp&nbsp<font color='#dc3a2d'>PRO</font>") : title);
        // A newCount of 3 shows "+3"; zero or less hides the subtitle with GONE, which also resets
        // a recycled row that showed a count.
        if (categoryModel.newCount > 0) {
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.subtitle.setText("+" + String.valueOf(categoryModel.newCount));
        } else {
            holder.subtitle.setVisibility(View.GONE);
        }
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        // extra bottom space under the last category
        int margin = position == getItemCount() - 1 ? Utils.dpToPx(8) : 0;
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
            // The layout params are reset only when the margin changes, so rebinding does not
            // request a layout every time; other rows go back to 0, which clears the margin when a
            // recycled last-row view is reused.
            if (params.bottomMargin != margin) {
                params.bottomMargin = margin;
                holder.itemView.setLayoutParams(layoutParams);
            }
        }
    }

    public final static class CategoryViewHolder extends RecyclerView.ViewHolder {
            final SideCategoryGroup group;

            public CategoryViewHolder(SideCategoryGroup group, View view) {
                super(view);
                this.group = group;
                title = view.findViewById(android.R.id.text1);
                subtitle = view.findViewById(android.R.id.text2);
                view.setOnClickListener(new SideCategoryGroup$CategoryViewHolder$1(this, group));
            }
            public TextView title;
            public TextView subtitle;
        }
}
