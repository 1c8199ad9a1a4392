/*
 * Binds the fragment_tv_series layout, a FrameLayout root with four required children: two panels,
 * a category RecyclerView and a leanback VerticalGridView for content. inflate inflates without
 * attaching, optionally adds the view to the parent, and hands it to bind. bind checks the
 * children in a fixed order and returns an immutable holder, or throws a NullPointerException
 * naming the first ID not found.
 */
package com.dorvera.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvera.tv.R;

public final class FragmentTvSeriesBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout tvSeriesCatDetailPanel;

  @NonNull
  public final RecyclerView tvSeriesCategoryList;

  @NonNull
  public final LinearLayout tvSeriesCategoryPanel;

  /**
   * Being a RecyclerView subclass, this grid stays empty until an adapter is set outside this
   * class.
   */
  @NonNull
  public final VerticalGridView tvSeriesContent;

  private FragmentTvSeriesBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout tvSeriesCatDetailPanel, @NonNull RecyclerView tvSeriesCategoryList,
      @NonNull LinearLayout tvSeriesCategoryPanel, @NonNull VerticalGridView tvSeriesContent) {
    this.rootView = rootView;
    this.tvSeriesCatDetailPanel = tvSeriesCatDetailPanel;
    this.tvSeriesCategoryList = tvSeriesCategoryList;
    this.tvSeriesCategoryPanel = tvSeriesCategoryPanel;
    this.tvSeriesContent = tvSeriesContent;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTvSeriesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTvSeriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies LayoutParams only; attaching is done manually so the value bound is
    // always the inflated root rather than the parent.
    View root = inflater.inflate(R.layout.fragment_tv_series, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTvSeriesBinding bind(@NonNull View rootView) {
    int id;
    // A break from any lookup skips the constructor call and leaves id set to the failing
    // resource, so the error reports it.
    missingId: {
      id = R.id.tvSeriesCatDetailPanel;
      FrameLayout tvSeriesCatDetailPanel = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesCatDetailPanel == null) {
        break missingId;
      }

      id = R.id.tvSeriesCategoryList;
      RecyclerView tvSeriesCategoryList = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesCategoryList == null) {
        break missingId;
      }

      id = R.id.tvSeriesCategoryPanel;
      LinearLayout tvSeriesCategoryPanel = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesCategoryPanel == null) {
        break missingId;
      }

      id = R.id.tvSeriesContent;
      VerticalGridView tvSeriesContent = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesContent == null) {
        break missingId;
      }

      // The cast requires a FrameLayout root, which matches the field and the getRoot return type.
      return new FragmentTvSeriesBinding((FrameLayout) rootView, tvSeriesCatDetailPanel,
          tvSeriesCategoryList, tvSeriesCategoryPanel, tvSeriesContent);
    }
    // Resolves the failing numeric ID to its resource name, so the message points at the absent
    // view in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
