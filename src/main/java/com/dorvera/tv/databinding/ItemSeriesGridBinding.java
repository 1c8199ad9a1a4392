/*
 * Inflates or wraps the item_series_grid layout and keeps typed references to its LinearLayout
 * root. It also holds a poster ImageView, a rating LinearLayout and two TextViews for rating and
 * title. Both inflate overloads finish in bind, which finds each child by ID in a set order and
 * throws on the first absent one, so any returned instance has every view field set.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvera.tv.R;

public final class ItemSeriesGridBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivSeriesPoster;

  @NonNull
  public final LinearLayout layoutSeriesRating;

  @NonNull
  public final TextView tvSeriesRating;

  @NonNull
  public final TextView tvSeriesTitle;

  private ItemSeriesGridBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivSeriesPoster,
      @NonNull LinearLayout layoutSeriesRating, @NonNull TextView tvSeriesRating,
      @NonNull TextView tvSeriesTitle) {
    this.rootView = rootView;
    this.ivSeriesPoster = ivSeriesPoster;
    this.layoutSeriesRating = layoutSeriesRating;
    this.tvSeriesRating = tvSeriesRating;
    this.tvSeriesTitle = tvSeriesTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSeriesGridBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the root is created detached and without layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSeriesGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the layout's root rather than parent, which bind needs;
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_series_grid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSeriesGridBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view and reports its ID.
    int id;
    // Lookups go ivSeriesPoster, layoutSeriesRating, tvSeriesRating, tvSeriesTitle. id is set
    // before each, so a missing layoutSeriesRating is what the exception names even if later views
    // are also absent.
    missingId: {
      id = R.id.ivSeriesPoster;
      ImageView ivSeriesPoster = ViewBindings.findChildViewById(rootView, id);
      if (ivSeriesPoster == null) {
        break missingId;
      }

      id = R.id.layoutSeriesRating;
      LinearLayout layoutSeriesRating = ViewBindings.findChildViewById(rootView, id);
      if (layoutSeriesRating == null) {
        break missingId;
      }

      id = R.id.tvSeriesRating;
      TextView tvSeriesRating = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesRating == null) {
        break missingId;
      }

      id = R.id.tvSeriesTitle;
      TextView tvSeriesTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesTitle == null) {
        break missingId;
      }

      // The cast needs the root to be a LinearLayout, else ClassCastException.
      return new ItemSeriesGridBinding((LinearLayout) rootView, ivSeriesPoster, layoutSeriesRating,
          tvSeriesRating, tvSeriesTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
