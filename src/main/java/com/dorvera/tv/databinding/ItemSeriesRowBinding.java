/*
 * Inflates or wraps the item_series_row layout and keeps typed references to its LinearLayout
 * root, an ImageView, a RecyclerView and a TextView. Both inflate overloads lead to bind, which
 * looks up each child by ID. It either returns a fully populated instance or throws a
 * NullPointerException naming the first missing ID.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvera.tv.R;

public final class ItemSeriesRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnSeriesRowMore;

  @NonNull
  public final RecyclerView rvSeriesRow;

  @NonNull
  public final TextView tvSeriesRowCategory;

  private ItemSeriesRowBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnSeriesRowMore,
      @NonNull RecyclerView rvSeriesRow, @NonNull TextView tvSeriesRowCategory) {
    this.rootView = rootView;
    this.btnSeriesRowMore = btnSeriesRowMore;
    this.rvSeriesRow = rvSeriesRow;
    this.tvSeriesRowCategory = tvSeriesRowCategory;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSeriesRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSeriesRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent here only gives the root its layout params. The addView below runs just when
    // attachToParent is true, and then parent must be non-null.
    View root = inflater.inflate(R.layout.item_series_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSeriesRowBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view and reports its ID.
    int id;
    // Order is btnSeriesRowMore, rvSeriesRow, tvSeriesRowCategory; if btnSeriesRowMore is absent,
    // the other two are never looked up.
    missingId: {
      id = R.id.btnSeriesRowMore;
      ImageView btnSeriesRowMore = ViewBindings.findChildViewById(rootView, id);
      if (btnSeriesRowMore == null) {
        break missingId;
      }

      id = R.id.rvSeriesRow;
      RecyclerView rvSeriesRow = ViewBindings.findChildViewById(rootView, id);
      if (rvSeriesRow == null) {
        break missingId;
      }

      id = R.id.tvSeriesRowCategory;
      TextView tvSeriesRowCategory = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesRowCategory == null) {
        break missingId;
      }

      return new ItemSeriesRowBinding((LinearLayout) rootView, btnSeriesRowMore, rvSeriesRow,
          tvSeriesRowCategory);
    }
    // Builds the message from the resource name of the failed id, which has the form
    // package:type/entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
