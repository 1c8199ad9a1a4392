/*
 * Inflates the view_series_detail layout and exposes its LinearLayout root plus eleven child views
 * as final fields: three ImageViews, a nested LinearLayout, two RecyclerViews and five TextViews.
 * Control runs from either inflate overload into bind, which resolves each id in turn and calls
 * the private constructor only when all eleven are found. Otherwise it throws instead of returning
 * a partly filled binding. Nothing is mutable after construction, so an instance stays tied to the
 * one view tree it was built from.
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

public final class ViewSeriesDetailBinding implements ViewBinding {
  /**
   * Kept private; getRoot hands out this same object, the one passed to bind, typed as
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnSeriesDetailBack;

  @NonNull
  public final ImageView btnSeriesDetailFavorite;

  @NonNull
  public final ImageView ivSeriesDetailBackdrop;

  @NonNull
  public final LinearLayout layoutSeriesRatingBadge;

  @NonNull
  public final RecyclerView rvEpisodes;

  @NonNull
  public final RecyclerView rvSeasons;

  @NonNull
  public final TextView tvEpisodesTitle;

  @NonNull
  public final TextView tvSeriesDetailGenre;

  @NonNull
  public final TextView tvSeriesDetailPlot;

  @NonNull
  public final TextView tvSeriesDetailRating;

  @NonNull
  public final TextView tvSeriesDetailTitle;

  private ViewSeriesDetailBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnSeriesDetailBack, @NonNull ImageView btnSeriesDetailFavorite,
      @NonNull ImageView ivSeriesDetailBackdrop, @NonNull LinearLayout layoutSeriesRatingBadge,
      @NonNull RecyclerView rvEpisodes, @NonNull RecyclerView rvSeasons,
      @NonNull TextView tvEpisodesTitle, @NonNull TextView tvSeriesDetailGenre,
      @NonNull TextView tvSeriesDetailPlot, @NonNull TextView tvSeriesDetailRating,
      @NonNull TextView tvSeriesDetailTitle) {
    this.rootView = rootView;
    this.btnSeriesDetailBack = btnSeriesDetailBack;
    this.btnSeriesDetailFavorite = btnSeriesDetailFavorite;
    this.ivSeriesDetailBackdrop = ivSeriesDetailBackdrop;
    this.layoutSeriesRatingBadge = layoutSeriesRatingBadge;
    this.rvEpisodes = rvEpisodes;
    this.rvSeasons = rvSeasons;
    this.tvEpisodesTitle = tvEpisodesTitle;
    this.tvSeriesDetailGenre = tvSeriesDetailGenre;
    this.tvSeriesDetailPlot = tvSeriesDetailPlot;
    this.tvSeriesDetailRating = tvSeriesDetailRating;
    this.tvSeriesDetailTitle = tvSeriesDetailTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSeriesDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a detached view: with no parent and no attach, the caller adds the root to a
    // hierarchy later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSeriesDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false, and attaching is done by hand below, so inflate returns
    // the layout's root rather than the parent. A parent given with attachToParent false still
    // sets the root's layout params. attachToParent true with a null parent throws from addView.
    View root = inflater.inflate(R.layout.view_series_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSeriesDetailBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    missingId: {
      // Each lookup records its id first, so when a break leaves the block, the variable names the
      // view that was missing.
      id = R.id.btnSeriesDetailBack;
      ImageView btnSeriesDetailBack = ViewBindings.findChildViewById(rootView, id);
      if (btnSeriesDetailBack == null) {
        break missingId;
      }

      id = R.id.btnSeriesDetailFavorite;
      ImageView btnSeriesDetailFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnSeriesDetailFavorite == null) {
        break missingId;
      }

      id = R.id.ivSeriesDetailBackdrop;
      ImageView ivSeriesDetailBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (ivSeriesDetailBackdrop == null) {
        break missingId;
      }

      id = R.id.layoutSeriesRatingBadge;
      LinearLayout layoutSeriesRatingBadge = ViewBindings.findChildViewById(rootView, id);
      if (layoutSeriesRatingBadge == null) {
        break missingId;
      }

      id = R.id.rvEpisodes;
      // Only the first missing view in this sequence is reported: if rvEpisodes and
      // tvSeriesDetailTitle were both absent, the block stops here and the message names
      // rvEpisodes alone.
      RecyclerView rvEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (rvEpisodes == null) {
        break missingId;
      }

      id = R.id.rvSeasons;
      RecyclerView rvSeasons = ViewBindings.findChildViewById(rootView, id);
      if (rvSeasons == null) {
        break missingId;
      }

      id = R.id.tvEpisodesTitle;
      TextView tvEpisodesTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvEpisodesTitle == null) {
        break missingId;
      }

      id = R.id.tvSeriesDetailGenre;
      TextView tvSeriesDetailGenre = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesDetailGenre == null) {
        break missingId;
      }

      id = R.id.tvSeriesDetailPlot;
      TextView tvSeriesDetailPlot = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesDetailPlot == null) {
        break missingId;
      }

      id = R.id.tvSeriesDetailRating;
      TextView tvSeriesDetailRating = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesDetailRating == null) {
        break missingId;
      }

      id = R.id.tvSeriesDetailTitle;
      TextView tvSeriesDetailTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesDetailTitle == null) {
        break missingId;
      }

      // The cast expects the layout's root element to be a LinearLayout; any other type throws
      // ClassCastException even though every child was found.
      return new ViewSeriesDetailBinding((LinearLayout) rootView, btnSeriesDetailBack,
          btnSeriesDetailFavorite, ivSeriesDetailBackdrop, layoutSeriesRatingBadge, rvEpisodes,
          rvSeasons, tvEpisodesTitle, tvSeriesDetailGenre, tvSeriesDetailPlot, tvSeriesDetailRating,
          tvSeriesDetailTitle);
    }
    // Reached only via break; the number becomes its package:type/entry resource name, for example
    // one ending in id/rvSeasons when that list is absent, so the message names the view rather
    // than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
