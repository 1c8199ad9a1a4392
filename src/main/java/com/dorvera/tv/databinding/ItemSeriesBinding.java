/*
 * Inflates or wraps the item_series layout and keeps typed references to its LinearLayout root,
 * poster image, rating container, rating text and title text. Both inflate overloads end in bind,
 * which looks up the four children by ID in order and throws on the first one missing. Since the
 * constructor is private and called only from bind, every instance has all four set.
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

public final class ItemSeriesBinding implements ViewBinding {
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

  /**
   * Only bind calls this, after each argument has been checked non-null.
   */
  private ItemSeriesBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivSeriesPoster,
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
  public static ItemSeriesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSeriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, lends layout params to the root. The root is added to parent on the
    // next step only when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_series, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSeriesBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view and reports its ID.
    int id;
    // Checks run ivSeriesPoster, layoutSeriesRating, tvSeriesRating, tvSeriesTitle; a layout
    // lacking both tvSeriesRating and tvSeriesTitle reports tvSeriesRating.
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

      return new ItemSeriesBinding((LinearLayout) rootView, ivSeriesPoster, layoutSeriesRating,
          tvSeriesRating, tvSeriesTitle);
    }
    // id still holds the ID of the lookup that broke out, so the message names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
