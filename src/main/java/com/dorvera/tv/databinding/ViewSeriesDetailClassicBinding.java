/*
 * Inflates the view_series_detail_classic layout and holds typed references to its FrameLayout
 * root and thirteen child views: two nested LinearLayouts, three ImageViews, two RecyclerViews and
 * six TextViews. Either inflate overload ends in bind, which looks the views up one by one under
 * the root. It hands them to the private constructor only when none is missing, and a missing one
 * turns into an exception naming its resource. Every field is final and non-null once built, so
 * callers can read the views without checks.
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

public final class ViewSeriesDetailClassicBinding implements ViewBinding {
  /**
   * Private, and returned by getRoot typed as FrameLayout, so callers get the root as a
   * FrameLayout without casting.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout btnSeriesContinue;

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
  public final TextView tvSeriesContinueLabel;

  @NonNull
  public final TextView tvSeriesDetailGenre;

  @NonNull
  public final TextView tvSeriesDetailPlot;

  @NonNull
  public final TextView tvSeriesDetailRating;

  @NonNull
  public final TextView tvSeriesDetailTitle;

  /**
   * Called only from bind once all thirteen lookups have returned views, so no field can be null.
   */
  private ViewSeriesDetailClassicBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout btnSeriesContinue, @NonNull ImageView btnSeriesDetailBack,
      @NonNull ImageView btnSeriesDetailFavorite, @NonNull ImageView ivSeriesDetailBackdrop,
      @NonNull LinearLayout layoutSeriesRatingBadge, @NonNull RecyclerView rvEpisodes,
      @NonNull RecyclerView rvSeasons, @NonNull TextView tvEpisodesTitle,
      @NonNull TextView tvSeriesContinueLabel, @NonNull TextView tvSeriesDetailGenre,
      @NonNull TextView tvSeriesDetailPlot, @NonNull TextView tvSeriesDetailRating,
      @NonNull TextView tvSeriesDetailTitle) {
    this.rootView = rootView;
    this.btnSeriesContinue = btnSeriesContinue;
    this.btnSeriesDetailBack = btnSeriesDetailBack;
    this.btnSeriesDetailFavorite = btnSeriesDetailFavorite;
    this.ivSeriesDetailBackdrop = ivSeriesDetailBackdrop;
    this.layoutSeriesRatingBadge = layoutSeriesRatingBadge;
    this.rvEpisodes = rvEpisodes;
    this.rvSeasons = rvSeasons;
    this.tvEpisodesTitle = tvEpisodesTitle;
    this.tvSeriesContinueLabel = tvSeriesContinueLabel;
    this.tvSeriesDetailGenre = tvSeriesDetailGenre;
    this.tvSeriesDetailPlot = tvSeriesDetailPlot;
    this.tvSeriesDetailRating = tvSeriesDetailRating;
    this.tvSeriesDetailTitle = tvSeriesDetailTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSeriesDetailClassicBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached view: no parent supplies layout params, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSeriesDetailClassicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, and adding to parent is done by hand, so this method returns
    // the layout root. With attachToParent true, parent must be non-null, otherwise addView throws
    // NullPointerException. With it false, a given parent only shapes the root's layout params.
    View root = inflater.inflate(R.layout.view_series_detail_classic, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSeriesDetailClassicBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    missingId: {
      // The id variable is updated before each lookup, so a break leaves it holding the first id
      // that could not be found; the lookups go in field order, starting with this one.
      id = R.id.btnSeriesContinue;
      LinearLayout btnSeriesContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnSeriesContinue == null) {
        break missingId;
      }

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

      // Looked up after the episode list title; if both this label and btnSeriesContinue were
      // missing, only btnSeriesContinue would be reported, since its lookup comes first.
      id = R.id.tvSeriesContinueLabel;
      TextView tvSeriesContinueLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesContinueLabel == null) {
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

      // Requires the layout's root element to be a FrameLayout; any other root type throws
      // ClassCastException at this cast after all thirteen lookups succeed.
      return new ViewSeriesDetailClassicBinding((FrameLayout) rootView, btnSeriesContinue,
          btnSeriesDetailBack, btnSeriesDetailFavorite, ivSeriesDetailBackdrop,
          layoutSeriesRatingBadge, rvEpisodes, rvSeasons, tvEpisodesTitle, tvSeriesContinueLabel,
          tvSeriesDetailGenre, tvSeriesDetailPlot, tvSeriesDetailRating, tvSeriesDetailTitle);
    }
    // Runs only after a break; getResourceName maps the failing id to package:type/entry text, so
    // a missing backdrop image, for example, gives a message ending in id/ivSeriesDetailBackdrop
    // instead of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
