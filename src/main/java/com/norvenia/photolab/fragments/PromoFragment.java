/*
 * Tab fragment that shows one promo banner. After its view is created it starts a PromoLoader for
 * its tab. When the loader delivers a promo model, it loads the model's image with Glide and wires
 * the button to PromoFragment$2. Still images load as bitmaps, and GIF urls load as GifDrawable
 * into PromoFragment$1. The static tabId holds the id from the latest createArguments call and is
 * the fallback when a fragment has no arguments.
 */
package com.norvenia.photolab.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.loaders.PromoLoader;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.FileExtension;

import pl.droidsonroids.gif.GifDrawable;

public class PromoFragment extends ToolbarFragment
  implements LoaderManager.LoaderCallbacks, MainTabsFragment.OnPageSelectedListener
{
  public static final String logTag = Utils.getTag(PromoFragment.class);
  /**
   * Shared by all instances and overwritten by every createArguments call, so with several promo
   * tabs it holds only the last id.
   */
  static int tabId = -1;

  View button;
  ImageView primaryImage;

  public static
  @NonNull
  Bundle createArguments(int tabId) {
    Bundle args = new Bundle();
    args.putInt("content_id", tabId);
    PromoFragment.tabId = tabId;
    return args;
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.promo, container, false);
  }

  public void onViewCreated (View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    button = view.findViewById(android.R.id.button1);
    primaryImage = view.findViewById(R.id.primary_image);

    // The loader gets this fragment's own "content_id" argument under "tab_id".
    Bundle args = new Bundle();
    args.putInt("tab_id", getArguments() != null ? getArguments().getInt("content_id", tabId) : tabId);
    // Loader id 1 is fixed, so a later initLoader on the same LoaderManager reuses the existing
    // loader and its args instead of creating a new one.
    this.getLoaderManager().initLoader(1, args, this);
  }

  @NonNull
  @Override
  public Loader<Pair<Cursor, PromoLoader.PromoModel>> onCreateLoader(int i, Bundle bundle)
  {
    return new PromoLoader(getContext(), bundle);
  }

  @Override
  public final void onLoadFinished(@NonNull final Loader loader,
                                   @NonNull final Object data) {
    Pair<Cursor, PromoLoader.PromoModel> res = (Pair<Cursor, PromoLoader.PromoModel>)data;
    // Without a model nothing is drawn and the button gets no listener.
    if(Utils.isDead(this) || (res == null) || (res.second == null))
      return;

    final PromoLoader.PromoModel model = res.second;

    Uri image = Utils.toUri(res.second.imageUrl);
    // The choice rests only on the extension read from the url, not on the downloaded content.
    boolean isGif = FileExtension.isGif(FileExtension.getExtensionFromUrl(model.imageUrl));
    if(!isGif) {
      ((RequestBuilder)((RequestBuilder)((RequestBuilder)Glide.with(this)
              .asBitmap().load(image).diskCacheStrategy(Utils.getDiskCacheStrategy())).dontTransform())
              .priority(Priority.HIGH)).into(primaryImage);
    } else {
      ((RequestBuilder)Glide.with(this).as(GifDrawable.class)
              .load(image).diskCacheStrategy(Utils.getDiskCacheStrategy()))
              .into(new PromoFragment$1(this, primaryImage));
    }

    // The button is only clickable after a promo has loaded; each new load replaces the listener
    // with one bound to the new model.
    button.setOnClickListener(new PromoFragment$2(this, model));
  }

  @Override
  public final void onPageSelected() {}

  @Override
  public final void onLoaderReset(@NonNull Loader loader) {}

  @Override
  public final void onPageDeselected() {}

}
