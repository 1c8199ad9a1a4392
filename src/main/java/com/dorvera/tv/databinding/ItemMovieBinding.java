/*
 * Wraps a movie list item: a poster image, a rating container with its text, and a title, all
 * under a LinearLayout root. inflate creates the views from item_movie and passes the root to
 * bind. bind checks the four children in order and builds the binding only if all exist; otherwise
 * it throws with the missing resource name.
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

public final class ItemMovieBinding implements ViewBinding {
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

  /**
   * Private; instances exist only through bind, so no field is null.
   */
  private ItemMovieBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivPoster,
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
  public static ItemMovieBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflate(inflater, null, false), with no parent layout params and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMovieBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the movie item root for bind rather than the parent. addView
    // attaches it only when requested and then needs a non-null parent.
    View root = inflater.inflate(R.layout.item_movie, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMovieBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; a missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.ivPoster;
      ImageView ivPoster = ViewBindings.findChildViewById(rootView, id);
      if (ivPoster == null) {
        break missingId;
      }

      id = R.id.layoutRating;
      // layoutRating is looked up as a LinearLayout, so if its id sits on another view type the
      // assignment throws ClassCastException.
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

      return new ItemMovieBinding((LinearLayout) rootView, ivPoster, layoutRating, tvRating,
          tvTitle);
    }
    // id is the first child found missing. For a layout lacking only tvTitle, the poster, rating
    // container and rating text all succeed and the message names R.id.tvTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
