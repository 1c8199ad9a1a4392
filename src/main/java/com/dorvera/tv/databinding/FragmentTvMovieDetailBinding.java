/*
 * Gives typed, ready-made access to every view in the fragment_tv_movie_detail layout, so callers
 * never look views up themselves. Callers reach it through one of the two inflate overloads, which
 * both end in bind, or pass an already inflated root straight to bind. bind looks up thirteen
 * child views by ID in a fixed order, and the first absent one stops construction with a
 * NullPointerException that names its resource, so a returned instance holds every view. The
 * object keeps no other state, and all its fields are final and set once.
 */
package com.dorvera.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvera.tv.R;

/**
 * The constructor is private, so bind is the only way an instance is made, and only after every
 * lookup has succeeded.
 */
public final class FragmentTvMovieDetailBinding implements ViewBinding {
  /**
   * Kept private and handed out through getRoot, whose FrameLayout return type narrows the plain
   * View declared by ViewBinding.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView tvMovieDetailBackdrop;

  @NonNull
  public final ImageView tvMovieDetailBg;

  @NonNull
  public final LinearLayout tvMovieDetailBtnBack;

  @NonNull
  public final LinearLayout tvMovieDetailBtnFav;

  @NonNull
  public final LinearLayout tvMovieDetailBtnPlay;

  @NonNull
  public final ImageView tvMovieDetailFavIcon;

  @NonNull
  public final TextView tvMovieDetailGenre;

  @NonNull
  public final TextView tvMovieDetailPlot;

  @NonNull
  public final TextView tvMovieDetailRating;

  /**
   * Only the view itself is bound; nothing here sets an adapter or layout manager, so the code
   * using the binding must supply both before any items appear.
   */
  @NonNull
  public final RecyclerView tvMovieDetailSimilarRv;

  @NonNull
  public final TextView tvMovieDetailSimilarTitle;

  @NonNull
  public final TextView tvMovieDetailTitle;

  @NonNull
  public final TextView tvMovieDetailYear;

  private FragmentTvMovieDetailBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView tvMovieDetailBackdrop, @NonNull ImageView tvMovieDetailBg,
      @NonNull LinearLayout tvMovieDetailBtnBack, @NonNull LinearLayout tvMovieDetailBtnFav,
      @NonNull LinearLayout tvMovieDetailBtnPlay, @NonNull ImageView tvMovieDetailFavIcon,
      @NonNull TextView tvMovieDetailGenre, @NonNull TextView tvMovieDetailPlot,
      @NonNull TextView tvMovieDetailRating, @NonNull RecyclerView tvMovieDetailSimilarRv,
      @NonNull TextView tvMovieDetailSimilarTitle, @NonNull TextView tvMovieDetailTitle,
      @NonNull TextView tvMovieDetailYear) {
    this.rootView = rootView;
    this.tvMovieDetailBackdrop = tvMovieDetailBackdrop;
    this.tvMovieDetailBg = tvMovieDetailBg;
    this.tvMovieDetailBtnBack = tvMovieDetailBtnBack;
    this.tvMovieDetailBtnFav = tvMovieDetailBtnFav;
    this.tvMovieDetailBtnPlay = tvMovieDetailBtnPlay;
    this.tvMovieDetailFavIcon = tvMovieDetailFavIcon;
    this.tvMovieDetailGenre = tvMovieDetailGenre;
    this.tvMovieDetailPlot = tvMovieDetailPlot;
    this.tvMovieDetailRating = tvMovieDetailRating;
    this.tvMovieDetailSimilarRv = tvMovieDetailSimilarRv;
    this.tvMovieDetailSimilarTitle = tvMovieDetailSimilarTitle;
    this.tvMovieDetailTitle = tvMovieDetailTitle;
    this.tvMovieDetailYear = tvMovieDetailYear;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTvMovieDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to build LayoutParams from, so the root's layout
    // attributes that depend on a container are dropped and the caller decides where the view
    // goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTvMovieDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so LayoutInflater can build matching LayoutParams for the root.
    // Attaching stays false here and is done by hand below, so the inflated layout itself is what
    // gets bound, never the parent that an attaching inflate would return.
    View root = inflater.inflate(R.layout.fragment_tv_movie_detail, parent, false);
    // When attachToParent is true the parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so if a lookup fails the exception is thrown with the root
    // already added to the parent.
    return bind(root);
  }

  @NonNull
  public static FragmentTvMovieDetailBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that after a break it still holds the ID whose lookup
    // failed.
    int id;
    // Each step assigns id before looking it up, then breaks out on null, so the return inside
    // this block is reached only when all thirteen views exist. Lookups run in field order: with
    // both tvMovieDetailBg and tvMovieDetailYear absent, the error names tvMovieDetailBg.
    missingId: {
      id = R.id.tvMovieDetailBackdrop;
      // The generic result is cast to the local's type at this call, so a view that has this ID
      // but a different class fails with ClassCastException rather than the missing-view error.
      ImageView tvMovieDetailBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (tvMovieDetailBackdrop == null) {
        break missingId;
      }

      id = R.id.tvMovieDetailBg;
      ImageView tvMovieDetailBg = ViewBindings.findChildViewById(rootView, id);
      if (tvMovieDetailBg == null) {
        break missingId;
      }

      id = R.id.tvMovieDetailBtnBack;
      LinearLayout tvMovieDetailBtnBack = ViewBindings.findChildViewById(rootView, id);
      if (tvMovieDetailBtnBack == null) {
        break missingId;
      }

      id = R.id.tvMovieDetailBtnFav;
      LinearLayout tvMovieDetailBtnFav = ViewBindings.findChildViewById(rootView, id);
      if (tvMovieDetailBtnFav == null) {
        break missingId;
      }

      id = R.id.tvMovieDetailBtnPlay;
      LinearLayout tvMovieDetailBtnPlay = ViewBindings.findChildViewById(rootView, id);
      if (tvMovieDetailBtnPlay == null) {
        break missingId;
      }

      id = R.id.tvMovieDetailFavIcon;
      ImageView tvMovieDetailFavIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvMovieDetailFavIcon == null) {
        break missingId;
      }

      id = R.id.tvMovieDetailGenre;
      TextView tvMovieDetailGenre = ViewBindings.findChildViewById(rootView, id);
      if (tvMovieDetailGenre == null) {
        break missingId;
      }

      id = R.id.tvMovieDetailPlot;
      TextView tvMovieDetailPlot = ViewBindings.findChildViewById(rootView, id);
      if (tvMovieDetailPlot == null) {
        break missingId;
      }

      id = R.id.tvMovieDetailRating;
      TextView tvMovieDetailRating = ViewBindings.findChildViewById(rootView, id);
      if (tvMovieDetailRating == null) {
        break missingId;
      }

      id = R.id.tvMovieDetailSimilarRv;
      RecyclerView tvMovieDetailSimilarRv = ViewBindings.findChildViewById(rootView, id);
      if (tvMovieDetailSimilarRv == null) {
        break missingId;
      }

      id = R.id.tvMovieDetailSimilarTitle;
      TextView tvMovieDetailSimilarTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMovieDetailSimilarTitle == null) {
        break missingId;
      }

      id = R.id.tvMovieDetailTitle;
      TextView tvMovieDetailTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMovieDetailTitle == null) {
        break missingId;
      }

      id = R.id.tvMovieDetailYear;
      TextView tvMovieDetailYear = ViewBindings.findChildViewById(rootView, id);
      if (tvMovieDetailYear == null) {
        break missingId;
      }

      // The root must itself be a FrameLayout; any other root type throws ClassCastException here,
      // even after every child was found.
      return new FragmentTvMovieDetailBinding((FrameLayout) rootView, tvMovieDetailBackdrop,
          tvMovieDetailBg, tvMovieDetailBtnBack, tvMovieDetailBtnFav, tvMovieDetailBtnPlay,
          tvMovieDetailFavIcon, tvMovieDetailGenre, tvMovieDetailPlot, tvMovieDetailRating,
          tvMovieDetailSimilarRv, tvMovieDetailSimilarTitle, tvMovieDetailTitle, tvMovieDetailYear);
    }
    // Reached only through a break. getResourceName turns the numeric ID into its readable name,
    // for example one ending in id/tvMovieDetailPlot when that lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    // An exception is thrown instead of returning null, so callers never get a partly filled
    // binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
