/*
 * Binds the series detail layout to typed fields: a background and cover image, text for title,
 * genre, rating and plot, four LinearLayout controls, a favourite icon, a resume label, and two
 * RecyclerViews for seasons and episodes. inflate builds the tree from the layout resource and
 * hands it to bind. bind looks up each of the fourteen children in a fixed order and builds the
 * instance only when all are found. The fields are final and set once, so callers can keep the
 * binding and use any field directly while the view tree lives.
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

public final class ActivityTvSeriesDetailBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView tvSeriesDetailBg;

  /**
   * The controls are typed as LinearLayout, so the layout must use that class or a subclass for
   * these IDs; any other view type fails in bind with a ClassCastException at the typed
   * assignment, not with the missing-view message.
   */
  @NonNull
  public final LinearLayout tvSeriesDetailBtnBack;

  @NonNull
  public final LinearLayout tvSeriesDetailBtnDelete;

  @NonNull
  public final LinearLayout tvSeriesDetailBtnFav;

  @NonNull
  public final LinearLayout tvSeriesDetailBtnResume;

  /**
   * Looked up on its own from the root rather than through tvSeriesDetailBtnResume, so callers can
   * change the label text without searching inside the container.
   */
  @NonNull
  public final TextView tvSeriesDetailBtnResumeText;

  @NonNull
  public final ImageView tvSeriesDetailCover;

  /**
   * Only the reference is kept; no adapter or layout manager is set here, so a caller has to
   * attach both before this list shows items. The same goes for tvSeriesDetailSeasons.
   */
  @NonNull
  public final RecyclerView tvSeriesDetailEpisodes;

  @NonNull
  public final ImageView tvSeriesDetailFavIcon;

  @NonNull
  public final TextView tvSeriesDetailGenre;

  @NonNull
  public final TextView tvSeriesDetailPlot;

  @NonNull
  public final TextView tvSeriesDetailRating;

  @NonNull
  public final RecyclerView tvSeriesDetailSeasons;

  @NonNull
  public final TextView tvSeriesDetailTitle;

  private ActivityTvSeriesDetailBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView tvSeriesDetailBg, @NonNull LinearLayout tvSeriesDetailBtnBack,
      @NonNull LinearLayout tvSeriesDetailBtnDelete, @NonNull LinearLayout tvSeriesDetailBtnFav,
      @NonNull LinearLayout tvSeriesDetailBtnResume, @NonNull TextView tvSeriesDetailBtnResumeText,
      @NonNull ImageView tvSeriesDetailCover, @NonNull RecyclerView tvSeriesDetailEpisodes,
      @NonNull ImageView tvSeriesDetailFavIcon, @NonNull TextView tvSeriesDetailGenre,
      @NonNull TextView tvSeriesDetailPlot, @NonNull TextView tvSeriesDetailRating,
      @NonNull RecyclerView tvSeriesDetailSeasons, @NonNull TextView tvSeriesDetailTitle) {
    this.rootView = rootView;
    this.tvSeriesDetailBg = tvSeriesDetailBg;
    this.tvSeriesDetailBtnBack = tvSeriesDetailBtnBack;
    this.tvSeriesDetailBtnDelete = tvSeriesDetailBtnDelete;
    this.tvSeriesDetailBtnFav = tvSeriesDetailBtnFav;
    this.tvSeriesDetailBtnResume = tvSeriesDetailBtnResume;
    this.tvSeriesDetailBtnResumeText = tvSeriesDetailBtnResumeText;
    this.tvSeriesDetailCover = tvSeriesDetailCover;
    this.tvSeriesDetailEpisodes = tvSeriesDetailEpisodes;
    this.tvSeriesDetailFavIcon = tvSeriesDetailFavIcon;
    this.tvSeriesDetailGenre = tvSeriesDetailGenre;
    this.tvSeriesDetailPlot = tvSeriesDetailPlot;
    this.tvSeriesDetailRating = tvSeriesDetailRating;
    this.tvSeriesDetailSeasons = tvSeriesDetailSeasons;
    this.tvSeriesDetailTitle = tvSeriesDetailTitle;
  }

  /**
   * Returns the FrameLayout that bind was given, not a copy, so layout changes made through it
   * affect the shown screen.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with a null parent and no attaching; the caller then sets the
   * returned root as content or adds it somewhere.
   */
  @NonNull
  public static ActivityTvSeriesDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTvSeriesDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated without attaching so that bind works on the bare root; attaching,
    // when asked for, happens next and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_tv_series_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTvSeriesDetailBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before its lookup. The first null breaks out of this labelled block with
    // id still naming that view, and any later views are not searched.
    missingId: {
      id = R.id.tvSeriesDetailBg;
      ImageView tvSeriesDetailBg = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesDetailBg == null) {
        break missingId;
      }

      id = R.id.tvSeriesDetailBtnBack;
      LinearLayout tvSeriesDetailBtnBack = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesDetailBtnBack == null) {
        break missingId;
      }

      id = R.id.tvSeriesDetailBtnDelete;
      LinearLayout tvSeriesDetailBtnDelete = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesDetailBtnDelete == null) {
        break missingId;
      }

      id = R.id.tvSeriesDetailBtnFav;
      LinearLayout tvSeriesDetailBtnFav = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesDetailBtnFav == null) {
        break missingId;
      }

      id = R.id.tvSeriesDetailBtnResume;
      LinearLayout tvSeriesDetailBtnResume = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesDetailBtnResume == null) {
        break missingId;
      }

      id = R.id.tvSeriesDetailBtnResumeText;
      TextView tvSeriesDetailBtnResumeText = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesDetailBtnResumeText == null) {
        break missingId;
      }

      id = R.id.tvSeriesDetailCover;
      ImageView tvSeriesDetailCover = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesDetailCover == null) {
        break missingId;
      }

      id = R.id.tvSeriesDetailEpisodes;
      RecyclerView tvSeriesDetailEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesDetailEpisodes == null) {
        break missingId;
      }

      id = R.id.tvSeriesDetailFavIcon;
      ImageView tvSeriesDetailFavIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesDetailFavIcon == null) {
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

      id = R.id.tvSeriesDetailSeasons;
      RecyclerView tvSeriesDetailSeasons = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesDetailSeasons == null) {
        break missingId;
      }

      id = R.id.tvSeriesDetailTitle;
      TextView tvSeriesDetailTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesDetailTitle == null) {
        break missingId;
      }

      // Runs only when all fourteen lookups succeed; the cast throws ClassCastException if the
      // root element of the layout is not a FrameLayout.
      return new ActivityTvSeriesDetailBinding((FrameLayout) rootView, tvSeriesDetailBg,
          tvSeriesDetailBtnBack, tvSeriesDetailBtnDelete, tvSeriesDetailBtnFav,
          tvSeriesDetailBtnResume, tvSeriesDetailBtnResumeText, tvSeriesDetailCover,
          tvSeriesDetailEpisodes, tvSeriesDetailFavIcon, tvSeriesDetailGenre, tvSeriesDetailPlot,
          tvSeriesDetailRating, tvSeriesDetailSeasons, tvSeriesDetailTitle);
    }
    // Only reached through a break, so id is the ID whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as a NullPointerException carrying the resource name, e.g. "Missing
    // required view with ID: com.dorvera.tv:id/tvSeriesDetailTitle".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
