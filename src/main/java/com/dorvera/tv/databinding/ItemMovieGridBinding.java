/*
 * Inflates or wraps the item_movie_grid layout, with a LinearLayout root, and keeps typed
 * references to its poster image, rating container, rating text and title text. Both inflate
 * overloads end in bind, which checks each child ID in a fixed order and throws on the first one
 * absent. A constructed instance therefore has all four views non-null.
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

public final class ItemMovieGridBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivPoster;

  @NonNull
  public final LinearLayout layoutRating;

  @NonNull
  public final TextView tvRating;

  @NonNull
  public final TextView tvTitle;

  private ItemMovieGridBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivPoster,
      @NonNull LinearLayout layoutRating, @NonNull TextView tvRating, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.ivPoster = ivPoster;
    this.layoutRating = layoutRating;
    this.tvRating = tvRating;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMovieGridBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMovieGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, only shapes the root's layout params here; attaching happens below,
    // which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_movie_grid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMovieGridBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view and reports its ID.
    int id;
    // Lookup order is ivPoster, layoutRating, tvRating, tvTitle, and only the first absent view in
    // that order is reported. For example, a layout missing both ivPoster and tvTitle throws
    // naming ivPoster.
    missingId: {
      id = R.id.ivPoster;
      ImageView ivPoster = ViewBindings.findChildViewById(rootView, id);
      if (ivPoster == null) {
        break missingId;
      }

      id = R.id.layoutRating;
      LinearLayout layoutRating = ViewBindings.findChildViewById(rootView, id);
      if (layoutRating == null) {
        break missingId;
      }

      id = R.id.tvRating;
      TextView tvRating = ViewBindings.findChildViewById(rootView, id);
      if (tvRating == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new ItemMovieGridBinding((LinearLayout) rootView, ivPoster, layoutRating, tvRating,
          tvTitle);
    }
    // Reached only through a break, so id holds the ID that failed; the message carries its full
    // resource name in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
