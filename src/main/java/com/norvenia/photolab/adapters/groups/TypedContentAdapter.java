package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.ads.AdCellFetcher;
import com.norvenia.photolab.ads.AdCellFetcher$AdListener;
import com.norvenia.photolab.ads.AdCellHolder$Layout;
import com.norvenia.photolab.models.AdModel;
import com.norvenia.photolab.models.AdScrollModel;
import com.norvenia.photolab.models.AdSource;
import com.norvenia.photolab.models.CategoryModel;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.LinkModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TypedContentAdapter extends GroupAdapter implements AdCellFetcher$AdListener {

    boolean enabled;

    private static final String TAG = Utils.getShortTag(TypedContentAdapter.class);
    private List<TypedContent> contents;
    final AdCellHolder$Layout adLayout;
    SparseIntArray adPositions = new SparseIntArray();
    private Map<AdSource, Integer> adCounts = new HashMap<>();
    protected final Context context;
    protected final RequestManager glide;
    protected final LayoutInflater inflater;
    protected final float aspectRatio;
    final int placeholderColor;
    final int columnWidth;
    protected final int itemWidth;

    protected OnItemClickListener itemClickListener;
    AdCellFetcher adFetcher;
    int visibleAdPosition;
    public boolean compactTitles;

    public TypedContentAdapter(@NonNull Context context, int colCount, AdCellFetcher adFetcher, int visibleAdPosition, float aspectRatio, AdCellHolder$Layout layout) {
        this.glide = Glide.with(context);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.columnWidth = colCount;
        this.placeholderColor = ContextCompat.getColor(context, R.color.effect_name_bg);
        this.adFetcher = adFetcher;
        if (this.adFetcher != null) {
            this.adFetcher.adListeners.add(this);
        }
        this.visibleAdPosition = visibleAdPosition;
        this.adLayout = layout;
        this.itemWidth = colCount;
        this.aspectRatio = aspectRatio;
        setHasStableIds(true);
    }

    @Override
    public final String getGroupTag() {
        return TAG;
    }

    @Override
    public final boolean notifyItemChangedAt(int position) {
        return true;
    }

    // Section codes: 0 templates, 1 categories, 2 ad cells, 3 ad scrolls, 4 links, 5 docs
    @Override
    public final char getItemSection(int position) {
        TypedContent item = getContent(position);

        if (item instanceof AdScrollModel) {
            return '\u0003';
        } else if (item instanceof AdModel) {
            return '\u0002';
        } else if (item instanceof LinkModel) {
            return '\u0004';
        } else if (item instanceof DocModel) {
            return '\u0005';
        } else if (item instanceof CategoryModel) {
            return '\u0001';
        }

        return '\0';
    }

    @Override
    public final Object getItem(int position) {
        return getContent(position);
    }

    @Override
    public final Context getContext() {
        return context;
    }

    public final void setPaused(boolean paused) {
        if (enabled == paused) {
            return;
        }
        this.enabled = paused;
    }

    public final void setContents(List<TypedContent> contents) {
        this.contents = contents;

        if (Utils.ensureUnlocked(context) && this.contents != null) {
            adPositions.clear();
            adCounts.clear();
            for (int i = 0; i < this.contents.size(); i++) {
                if (this.contents.get(i) instanceof AdModel) {
                    AdSource adSource = ((AdModel) this.contents.get(i)).adSource;
                    Integer uses = adCounts.get(adSource);
                    uses = uses == null ? 1 : (uses + 1);
                    adCounts.put(adSource, uses);
                    adPositions.put(i, uses - 1);
                }
            }

            AdCellFetcher fetcher = AdCellFetcher.getOrCreateInstance(context);

            Map<AdSource, Integer> maxPerSource = adCounts;
            if (!maxPerSource.isEmpty()) {
                for (AdSource adSource : maxPerSource.keySet()) {
                    Integer oldMax = fetcher.maxPerSource.get(adSource);
                    Integer max = maxPerSource.get(adSource);
                    fetcher.maxPerSource.put(adSource, Math.max(oldMax == null ? 0 : oldMax, max == null ? 0 : max));
                }
            }
        }
        notifyGroupChanged();
    }

    @Override
    public int getItemCount() {
        return contents == null ? 0 : contents.size();
    }

    public final TypedContent getContent(int position) {
        return (position < 0 || position >= getItemCount()) ? null : contents.get(position);
    }

    @Override
    public long getItemId(int position) {
        final TypedContent content = getContent(position);
        return content != null ? content.id : super.getItemId(position);
    }

    public final void syncAdFetcher() {
        AdCellFetcher.getOrCreateInstance(context).currentPosition = visibleAdPosition;
    }

    public final void refreshAds() {
        if (this.contents == null) {
            return;
        }
        try {
            for (int i = 0; i < this.contents.size(); i++) {
                if (!(this.contents.get(i) instanceof AdModel)) {
                    continue;
                }
                if (!notifyGroupItemChanged(i)) {
                    notifyItemChanged(i);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void detachAdapter(GroupRecyclerViewAdapter parent) {
        super.detachAdapter(parent);
        if (adFetcher != null) {
            adFetcher.adListeners.remove(this);
        }
    }

    @Override
    public final void onAdsUpdated() {
        refreshAds();
    }

    public TypedContentAdapter$OnImageLoadedCallback imageLoadedCallback;
    public TypedContentAdapter$OnBindedCallback bindedCallback;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        char section = (char) type;
        final boolean portrait = AdCellHolder$Layout.PORTRAIT == adLayout;
        final boolean square = AdCellHolder$Layout.SQUARE == adLayout;
        if (section == '\u0005' || section == '\0') {
            return new TypedContentAdapter$FxDocItemHolder(this, inflater, parent);
        } else if (section == '\u0003') {
            boolean fillWidth = square;
            return new TypedContentAdapter$AdScrollItemHolder(this, inflater, parent, fillWidth);
        } else if (section == '\u0002') {
            int layout = R.layout.ad_effects_item;
            if (square) {
                layout = R.layout.ad_effects_item;
            } else if (portrait) {
                layout = R.layout.ad_port_item;
            } else if (this.adLayout == AdCellHolder$Layout.COMBO) {
                layout = R.layout.ad_combo_item;
            }
            return new TypedContentAdapter$AdItemHolder(this, inflater, parent, adLayout, layout);
        } else if (section == '\u0004') {
            return new TypedContentAdapter$LinkItemHolder(this, inflater, parent, this.adLayout);
        } else if (section == '\u0001') {
            return new TypedContentAdapter$CategoryItemHolder(this, inflater, parent);
        } else {
            return new TypedContentAdapter$FxDocItemHolder(this, inflater, parent);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TypedContentAdapter$ItemHolder contentHolder = (TypedContentAdapter$ItemHolder) holder;
        TypedContent content = getContent(position);
        if ((content instanceof TemplateModel || content instanceof DocModel) && contentHolder instanceof TypedContentAdapter$FxDocItemHolder) {
            contentHolder.bind(content, position);
        }
        if (content instanceof CategoryModel && contentHolder instanceof TypedContentAdapter$CategoryItemHolder) {
            contentHolder.bind(content, position);
        }
        if (content instanceof AdScrollModel && contentHolder instanceof TypedContentAdapter$AdScrollItemHolder) {
            contentHolder.bind(content, position);
        }
        if (content instanceof AdModel && contentHolder instanceof TypedContentAdapter$AdItemHolder) {
            contentHolder.bind(content, position);
        }
        if (content instanceof LinkModel && contentHolder instanceof TypedContentAdapter$LinkItemHolder) {
            contentHolder.bind(content, position);
        }
        if (this.bindedCallback != null && content instanceof TemplateModel) {
            this.bindedCallback.onBinded(((TemplateModel) content).legacyId);
        }
    }

    @Override
    public final void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

}
