/*
 * Gives typed references to the nineteen child views of the activity_live_tv_classic layout, which
 * is rooted in a LinearLayout. Its field set matches ActivityLiveTvBinding except that
 * ivLiveClassicLogo takes the place of layoutNowPlaying, so code written against one binding
 * cannot use the other's unique field. Both inflate overloads create the tree and pass it to bind.
 * bind checks every id in a fixed order, fails on the first one absent, and calls the private
 * constructor only when all are found. Each reference is final and set once.
 */
package com.dorvera.tv.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvera.tv.R;

public final class ActivityLiveTvClassicBinding implements ViewBinding {
  /**
   * Private and reached through getRoot; bind sets it to the view it was given, cast to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final ImageView btnFavorite;

  @NonNull
  public final ImageView btnFullscreen;

  /**
   * A LinearLayout, not a button class; the layout's btnShowFavorites must be a LinearLayout or a
   * subclass, or bind throws ClassCastException.
   */
  @NonNull
  public final LinearLayout btnShowFavorites;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final EditText etSearchCategory;

  @NonNull
  public final ImageView ivFavIcon;

  /**
   * This is the field absent from ActivityLiveTvBinding; bind looks up its id between ivFavIcon
   * and ivMiniLogo.
   */
  @NonNull
  public final ImageView ivLiveClassicLogo;

  @NonNull
  public final ImageView ivMiniLogo;

  @NonNull
  public final LinearLayout layoutEmpty;

  @NonNull
  public final View livePulseDot;

  @NonNull
  public final SurfaceView miniSurface;

  @NonNull
  public final ProgressBar progressCategories;

  @NonNull
  public final ProgressBar progressChannels;

  @NonNull
  public final ProgressBar progressMiniPlayer;

  @NonNull
  public final RecyclerView rvCategories;

  @NonNull
  public final RecyclerView rvChannels;

  @NonNull
  public final TextView tvNowPlayingName;

  @NonNull
  public final TextView tvReconnecting;

  /**
   * Takes twenty arguments whose order must match the new call in bind. The six ImageViews and
   * three ProgressBars share types, so swapping two of them compiles but wires the wrong views.
   */
  private ActivityLiveTvClassicBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull ImageView btnFavorite, @NonNull ImageView btnFullscreen,
      @NonNull LinearLayout btnShowFavorites, @NonNull EditText etSearch,
      @NonNull EditText etSearchCategory, @NonNull ImageView ivFavIcon,
      @NonNull ImageView ivLiveClassicLogo, @NonNull ImageView ivMiniLogo,
      @NonNull LinearLayout layoutEmpty, @NonNull View livePulseDot,
      @NonNull SurfaceView miniSurface, @NonNull ProgressBar progressCategories,
      @NonNull ProgressBar progressChannels, @NonNull ProgressBar progressMiniPlayer,
      @NonNull RecyclerView rvCategories, @NonNull RecyclerView rvChannels,
      @NonNull TextView tvNowPlayingName, @NonNull TextView tvReconnecting) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnFavorite = btnFavorite;
    this.btnFullscreen = btnFullscreen;
    this.btnShowFavorites = btnShowFavorites;
    this.etSearch = etSearch;
    this.etSearchCategory = etSearchCategory;
    this.ivFavIcon = ivFavIcon;
    this.ivLiveClassicLogo = ivLiveClassicLogo;
    this.ivMiniLogo = ivMiniLogo;
    this.layoutEmpty = layoutEmpty;
    this.livePulseDot = livePulseDot;
    this.miniSurface = miniSurface;
    this.progressCategories = progressCategories;
    this.progressChannels = progressChannels;
    this.progressMiniPlayer = progressMiniPlayer;
    this.rvCategories = rvCategories;
    this.rvChannels = rvChannels;
    this.tvNowPlayingName = tvNowPlayingName;
    this.tvReconnecting = tvReconnecting;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLiveTvClassicBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes cannot be turned into layout params, and the
    // returned root stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLiveTvClassicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the layout root rather than parent. Attaching
    // happens next, and parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_live_tv_classic, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLiveTvClassicBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step writes id before its lookup, so a null result breaks out with id still naming the
    // first missing view; the remaining lookups never run.
    missingId: {
      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnFavorite;
      ImageView btnFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnFavorite == null) {
        break missingId;
      }

      id = R.id.btnFullscreen;
      ImageView btnFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (btnFullscreen == null) {
        break missingId;
      }

      id = R.id.btnShowFavorites;
      LinearLayout btnShowFavorites = ViewBindings.findChildViewById(rootView, id);
      if (btnShowFavorites == null) {
        break missingId;
      }

      id = R.id.etSearch;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.etSearchCategory;
      EditText etSearchCategory = ViewBindings.findChildViewById(rootView, id);
      if (etSearchCategory == null) {
        break missingId;
      }

      id = R.id.ivFavIcon;
      ImageView ivFavIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivFavIcon == null) {
        break missingId;
      }

      id = R.id.ivLiveClassicLogo;
      // The ImageView cast happens on assignment, so a view of another class under this id throws
      // ClassCastException instead of reporting a missing id.
      ImageView ivLiveClassicLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLiveClassicLogo == null) {
        break missingId;
      }

      id = R.id.ivMiniLogo;
      ImageView ivMiniLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivMiniLogo == null) {
        break missingId;
      }

      id = R.id.layoutEmpty;
      LinearLayout layoutEmpty = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmpty == null) {
        break missingId;
      }

      id = R.id.livePulseDot;
      // Typed as plain View, so this lookup can fail only because the id is absent, never because
      // of a class mismatch.
      View livePulseDot = ViewBindings.findChildViewById(rootView, id);
      if (livePulseDot == null) {
        break missingId;
      }

      id = R.id.miniSurface;
      SurfaceView miniSurface = ViewBindings.findChildViewById(rootView, id);
      if (miniSurface == null) {
        break missingId;
      }

      id = R.id.progressCategories;
      ProgressBar progressCategories = ViewBindings.findChildViewById(rootView, id);
      if (progressCategories == null) {
        break missingId;
      }

      id = R.id.progressChannels;
      ProgressBar progressChannels = ViewBindings.findChildViewById(rootView, id);
      if (progressChannels == null) {
        break missingId;
      }

      id = R.id.progressMiniPlayer;
      ProgressBar progressMiniPlayer = ViewBindings.findChildViewById(rootView, id);
      if (progressMiniPlayer == null) {
        break missingId;
      }

      id = R.id.rvCategories;
      RecyclerView rvCategories = ViewBindings.findChildViewById(rootView, id);
      if (rvCategories == null) {
        break missingId;
      }

      id = R.id.rvChannels;
      RecyclerView rvChannels = ViewBindings.findChildViewById(rootView, id);
      if (rvChannels == null) {
        break missingId;
      }

      id = R.id.tvNowPlayingName;
      TextView tvNowPlayingName = ViewBindings.findChildViewById(rootView, id);
      if (tvNowPlayingName == null) {
        break missingId;
      }

      id = R.id.tvReconnecting;
      TextView tvReconnecting = ViewBindings.findChildViewById(rootView, id);
      if (tvReconnecting == null) {
        break missingId;
      }

      // Reached only after all nineteen lookups succeed; a root that is not a LinearLayout throws
      // ClassCastException at this cast.
      return new ActivityLiveTvClassicBinding((LinearLayout) rootView, btnBack, btnFavorite,
          btnFullscreen, btnShowFavorites, etSearch, etSearchCategory, ivFavIcon,
          ivLiveClassicLogo, ivMiniLogo, layoutEmpty, livePulseDot, miniSurface,
          progressCategories, progressChannels, progressMiniPlayer, rvCategories, rvChannels,
          tvNowPlayingName, tvReconnecting);
    }
    // Example: if ivLiveClassicLogo is missing, the seven lookups before it pass and id holds
    // R.id.ivLiveClassicLogo. The message then ends with that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
