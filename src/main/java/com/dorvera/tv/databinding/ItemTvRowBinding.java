/*
 * Binds the item_tv_row layout, whose root is a LinearLayout, to a holder with direct references
 * to its title text, title container, arrow image and horizontal grid of items. Either inflate
 * overload builds the views and passes the root to bind. bind looks up each child by id, in a
 * fixed order, and throws with the resource name of the first one absent. bind can also be called
 * on a view that was inflated elsewhere from the same layout.
 */
package com.dorvera.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.HorizontalGridView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvera.tv.R;

public final class ItemTvRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Set once in bind and never null afterwards, like every public field here; its adapter and
   * contents are left to the caller.
   */
  @NonNull
  public final HorizontalGridView rvRowItems;

  @NonNull
  public final TextView tvRowTitle;

  @NonNull
  public final ImageView tvRowTitleArrow;

  @NonNull
  public final LinearLayout tvRowTitleContainer;

  private ItemTvRowBinding(@NonNull LinearLayout rootView, @NonNull HorizontalGridView rvRowItems,
      @NonNull TextView tvRowTitle, @NonNull ImageView tvRowTitleArrow,
      @NonNull LinearLayout tvRowTitleContainer) {
    this.rootView = rootView;
    this.rvRowItems = rvRowItems;
    this.tvRowTitle = tvRowTitle;
    this.tvRowTitleArrow = tvRowTitleArrow;
    this.tvRowTitleContainer = tvRowTitleContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTvRowBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params derived from a parent, so a caller adding it
    // to a container later may need to set them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTvRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build matching layout params. Attaching stays
    // false here and is done by hand below, so that bind always receives the layout's own root
    // rather than the parent.
    View root = inflater.inflate(R.layout.item_tv_row, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, or this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTvRowBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.rvRowItems;
      HorizontalGridView rvRowItems = ViewBindings.findChildViewById(rootView, id);
      if (rvRowItems == null) {
        break missingId;
      }

      id = R.id.tvRowTitle;
      TextView tvRowTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvRowTitle == null) {
        break missingId;
      }

      id = R.id.tvRowTitleArrow;
      ImageView tvRowTitleArrow = ViewBindings.findChildViewById(rootView, id);
      if (tvRowTitleArrow == null) {
        break missingId;
      }

      id = R.id.tvRowTitleContainer;
      LinearLayout tvRowTitleContainer = ViewBindings.findChildViewById(rootView, id);
      if (tvRowTitleContainer == null) {
        break missingId;
      }

      // The cast needs the given root to be item_tv_row's top LinearLayout. Any other root type
      // throws ClassCastException.
      return new ItemTvRowBinding((LinearLayout) rootView, rvRowItems, tvRowTitle, tvRowTitleArrow,
          tvRowTitleContainer);
    }
    // Reached only through a break, with id still holding the failed lookup. For example, a root
    // lacking tvRowTitle passes the rvRowItems lookup, stops at the second one and reports
    // tvRowTitle's name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
