/*
 * Inflates the view_series_category_detail layout and holds typed references to its LinearLayout
 * root and seven child views: one ImageView, one EditText, a nested LinearLayout, a ProgressBar, a
 * RecyclerView and two TextViews. Both inflate overloads end in bind, which looks up every child
 * by id and only then calls the private constructor, so a built instance never holds a null view.
 * bind can also be called directly on a root inflated elsewhere.
 */
package com.dorvera.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvera.tv.R;

public final class ViewSeriesCategoryDetailBinding implements ViewBinding {
  /**
   * Held privately and returned by getRoot, whose narrowed return type lets callers use it as a
   * LinearLayout without a cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBackSeriesDetail;

  @NonNull
  public final EditText etSeriesDetailSearch;

  @NonNull
  public final LinearLayout layoutSeriesDetailEmpty;

  @NonNull
  public final ProgressBar progressSeriesDetail;

  @NonNull
  public final RecyclerView rvSeriesDetailList;

  @NonNull
  public final TextView tvSeriesDetailCategory;

  @NonNull
  public final TextView tvSeriesDetailCount;

  /**
   * Private so that bind is the only way in, and bind calls it only once every lookup has returned
   * a view.
   */
  private ViewSeriesCategoryDetailBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnBackSeriesDetail, @NonNull EditText etSeriesDetailSearch,
      @NonNull LinearLayout layoutSeriesDetailEmpty, @NonNull ProgressBar progressSeriesDetail,
      @NonNull RecyclerView rvSeriesDetailList, @NonNull TextView tvSeriesDetailCategory,
      @NonNull TextView tvSeriesDetailCount) {
    this.rootView = rootView;
    this.btnBackSeriesDetail = btnBackSeriesDetail;
    this.etSeriesDetailSearch = etSeriesDetailSearch;
    this.layoutSeriesDetailEmpty = layoutSeriesDetailEmpty;
    this.progressSeriesDetail = progressSeriesDetail;
    this.rvSeriesDetailList = rvSeriesDetailList;
    this.tvSeriesDetailCategory = tvSeriesDetailCategory;
    this.tvSeriesDetailCount = tvSeriesDetailCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSeriesCategoryDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container, and the caller
    // must add it to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSeriesCategoryDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false so the layout's own root comes back rather than the parent, while
    // a non-null parent still supplies matching layout params; if attachToParent is true, parent
    // must not be null or addView throws.
    View root = inflater.inflate(R.layout.view_series_category_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSeriesCategoryDetailBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    missingId: {
      // id is assigned before each lookup so that a break leaves it holding the id that failed;
      // lookups run in the order shown.
      id = R.id.btnBackSeriesDetail;
      ImageView btnBackSeriesDetail = ViewBindings.findChildViewById(rootView, id);
      if (btnBackSeriesDetail == null) {
        break missingId;
      }

      id = R.id.etSeriesDetailSearch;
      EditText etSeriesDetailSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSeriesDetailSearch == null) {
        break missingId;
      }

      id = R.id.layoutSeriesDetailEmpty;
      LinearLayout layoutSeriesDetailEmpty = ViewBindings.findChildViewById(rootView, id);
      if (layoutSeriesDetailEmpty == null) {
        break missingId;
      }

      id = R.id.progressSeriesDetail;
      ProgressBar progressSeriesDetail = ViewBindings.findChildViewById(rootView, id);
      if (progressSeriesDetail == null) {
        break missingId;
      }

      id = R.id.rvSeriesDetailList;
      RecyclerView rvSeriesDetailList = ViewBindings.findChildViewById(rootView, id);
      if (rvSeriesDetailList == null) {
        break missingId;
      }

      id = R.id.tvSeriesDetailCategory;
      TextView tvSeriesDetailCategory = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesDetailCategory == null) {
        break missingId;
      }

      id = R.id.tvSeriesDetailCount;
      TextView tvSeriesDetailCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesDetailCount == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a LinearLayout; any other root type
      // throws ClassCastException here, after all seven lookups have passed.
      return new ViewSeriesCategoryDetailBinding((LinearLayout) rootView, btnBackSeriesDetail,
          etSeriesDetailSearch, layoutSeriesDetailEmpty, progressSeriesDetail, rvSeriesDetailList,
          tvSeriesDetailCategory, tvSeriesDetailCount);
    }
    // Reached only through a break; getResourceName turns the number into package:type/entry text,
    // so a missing count view yields a message ending in id/tvSeriesDetailCount.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
