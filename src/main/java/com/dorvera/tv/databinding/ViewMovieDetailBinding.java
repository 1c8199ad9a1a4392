/*
 * Binds the view_movie_detail layout, a LinearLayout with three ImageViews, two LinearLayouts, a
 * RecyclerView and six TextViews. Either inflate overload creates the views and passes the root to
 * bind. bind resolves all twelve children by id in declaration order and throws with the resource
 * name of the first one absent, so a returned binding has every field set. Listeners, text, images
 * and the list contents are all supplied by the caller through these fields.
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

public final class ViewMovieDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Like btnDetailFavorite, this is a plain ImageView, so click and focus behaviour come from the
   * caller.
   */
  @NonNull
  public final ImageView btnDetailBack;

  @NonNull
  public final ImageView btnDetailFavorite;

  /**
   * A LinearLayout used under a button-style name, so any click listener must be set on the layout
   * itself.
   */
  @NonNull
  public final LinearLayout btnDetailPlay;

  @NonNull
  public final ImageView ivDetailBackdrop;

  @NonNull
  public final LinearLayout layoutDetailRating;

  /**
   * Needs a layout manager and adapter from the caller before it can show anything.
   */
  @NonNull
  public final RecyclerView rvDetailSimilar;

  @NonNull
  public final TextView tvDetailGenre;

  @NonNull
  public final TextView tvDetailPlot;

  @NonNull
  public final TextView tvDetailRating;

  @NonNull
  public final TextView tvDetailSimilarTitle;

  /**
   * Each TextView field is only referenced; the binding never sets text on any of them.
   */
  @NonNull
  public final TextView tvDetailTitle;

  @NonNull
  public final TextView tvDetailYear;

  private ViewMovieDetailBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnDetailBack,
      @NonNull ImageView btnDetailFavorite, @NonNull LinearLayout btnDetailPlay,
      @NonNull ImageView ivDetailBackdrop, @NonNull LinearLayout layoutDetailRating,
      @NonNull RecyclerView rvDetailSimilar, @NonNull TextView tvDetailGenre,
      @NonNull TextView tvDetailPlot, @NonNull TextView tvDetailRating,
      @NonNull TextView tvDetailSimilarTitle, @NonNull TextView tvDetailTitle,
      @NonNull TextView tvDetailYear) {
    this.rootView = rootView;
    this.btnDetailBack = btnDetailBack;
    this.btnDetailFavorite = btnDetailFavorite;
    this.btnDetailPlay = btnDetailPlay;
    this.ivDetailBackdrop = ivDetailBackdrop;
    this.layoutDetailRating = layoutDetailRating;
    this.rvDetailSimilar = rvDetailSimilar;
    this.tvDetailGenre = tvDetailGenre;
    this.tvDetailPlot = tvDetailPlot;
    this.tvDetailRating = tvDetailRating;
    this.tvDetailSimilarTitle = tvDetailSimilarTitle;
    this.tvDetailTitle = tvDetailTitle;
    this.tvDetailYear = tvDetailYear;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMovieDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root has no parent-derived layout params and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewMovieDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the view_movie_detail root rather than the
    // parent. The parent, when present, only supplies layout params.
    View root = inflater.inflate(R.layout.view_movie_detail, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, or this throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewMovieDetailBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // The twelve lookups follow the field order, so with several views absent only the earliest
      // is reported.
      id = R.id.btnDetailBack;
      ImageView btnDetailBack = ViewBindings.findChildViewById(rootView, id);
      if (btnDetailBack == null) {
        break missingId;
      }

      id = R.id.btnDetailFavorite;
      ImageView btnDetailFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnDetailFavorite == null) {
        break missingId;
      }

      id = R.id.btnDetailPlay;
      LinearLayout btnDetailPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnDetailPlay == null) {
        break missingId;
      }

      id = R.id.ivDetailBackdrop;
      ImageView ivDetailBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (ivDetailBackdrop == null) {
        break missingId;
      }

      id = R.id.layoutDetailRating;
      LinearLayout layoutDetailRating = ViewBindings.findChildViewById(rootView, id);
      if (layoutDetailRating == null) {
        break missingId;
      }

      id = R.id.rvDetailSimilar;
      RecyclerView rvDetailSimilar = ViewBindings.findChildViewById(rootView, id);
      if (rvDetailSimilar == null) {
        break missingId;
      }

      id = R.id.tvDetailGenre;
      TextView tvDetailGenre = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailGenre == null) {
        break missingId;
      }

      id = R.id.tvDetailPlot;
      TextView tvDetailPlot = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailPlot == null) {
        break missingId;
      }

      id = R.id.tvDetailRating;
      TextView tvDetailRating = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailRating == null) {
        break missingId;
      }

      id = R.id.tvDetailSimilarTitle;
      TextView tvDetailSimilarTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailSimilarTitle == null) {
        break missingId;
      }

      id = R.id.tvDetailTitle;
      TextView tvDetailTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailTitle == null) {
        break missingId;
      }

      // This is the final lookup; control reaches the constructor only when all twelve children
      // exist under this root.
      id = R.id.tvDetailYear;
      TextView tvDetailYear = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailYear == null) {
        break missingId;
      }

      // The cast requires view_movie_detail's root to be a LinearLayout, or it throws
      // ClassCastException.
      return new ViewMovieDetailBinding((LinearLayout) rootView, btnDetailBack, btnDetailFavorite,
          btnDetailPlay, ivDetailBackdrop, layoutDetailRating, rvDetailSimilar, tvDetailGenre,
          tvDetailPlot, tvDetailRating, tvDetailSimilarTitle, tvDetailTitle, tvDetailYear);
    }
    // id still holds the failing lookup. For example, if rvDetailSimilar is absent, the five
    // lookups before it succeed and the message names rvDetailSimilar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
