/*
 * Gives typed references to the nineteen child views of the activity_live_tv layout, which is
 * rooted in a LinearLayout. These include two EditTexts, two RecyclerViews, a SurfaceView and
 * three ProgressBars. Both inflate overloads create the tree and pass it to bind, which checks
 * every id in a fixed order and fails on the first one absent. It calls the private constructor
 * only when all ids are found. bind can also wrap a view tree inflated elsewhere, and getRoot
 * returns the root that was passed in.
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

public final class ActivityLiveTvBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; bind fills it with the view it was given, cast to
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
   * Held as a LinearLayout, not a button type; whatever the layout places under btnShowFavorites
   * must be a LinearLayout or a subclass, or bind throws ClassCastException.
   */
  @NonNull
  public final LinearLayout btnShowFavorites;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final EditText etSearchCategory;

  @NonNull
  public final ImageView ivFavIcon;

  @NonNull
  public final ImageView ivMiniLogo;

  @NonNull
  public final LinearLayout layoutEmpty;

  @NonNull
  public final LinearLayout layoutNowPlaying;

  @NonNull
  public final View livePulseDot;

  /**
   * The only SurfaceView field; changing the layout to another view class makes bind throw
   * ClassCastException at this lookup.
   */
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
   * Takes twenty arguments in the same order as the new call in bind. Neighbours such as the
   * ImageViews or ProgressBars share types, so a swapped pair compiles yet binds the wrong views.
   */
  private ActivityLiveTvBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull ImageView btnFavorite, @NonNull ImageView btnFullscreen,
      @NonNull LinearLayout btnShowFavorites, @NonNull EditText etSearch,
      @NonNull EditText etSearchCategory, @NonNull ImageView ivFavIcon,
      @NonNull ImageView ivMiniLogo, @NonNull LinearLayout layoutEmpty,
      @NonNull LinearLayout layoutNowPlaying, @NonNull View livePulseDot,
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
    this.ivMiniLogo = ivMiniLogo;
    this.layoutEmpty = layoutEmpty;
    this.layoutNowPlaying = layoutNowPlaying;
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
  public static ActivityLiveTvBinding inflate(@NonNull LayoutInflater inflater) {
    // This convenience form has no parent, so the root's layout_ attributes have no container to
    // become layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLiveTvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false for attachToRoot makes inflate return the layout root itself. parent only
    // supplies layout params and must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_live_tv, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLiveTvBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so a null result breaks out with id still naming the first
    // missing view; later lookups never run and no partial binding is made.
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

      id = R.id.layoutNowPlaying;
      LinearLayout layoutNowPlaying = ViewBindings.findChildViewById(rootView, id);
      if (layoutNowPlaying == null) {
        break missingId;
      }

      id = R.id.livePulseDot;
      // Assigned to plain View, so this lookup cannot fail a class check; only a missing id stops
      // binding here.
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
      // Declared as the androidx RecyclerView; a view of another class under this id fails the
      // implicit cast on assignment.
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

      // Reached only after all nineteen lookups succeed; the root itself must be a LinearLayout or
      // this cast throws ClassCastException.
      return new ActivityLiveTvBinding((LinearLayout) rootView, btnBack, btnFavorite, btnFullscreen,
          btnShowFavorites, etSearch, etSearchCategory, ivFavIcon, ivMiniLogo, layoutEmpty,
          layoutNowPlaying, livePulseDot, miniSurface, progressCategories, progressChannels,
          progressMiniPlayer, rvCategories, rvChannels, tvNowPlayingName, tvReconnecting);
    }
    // Example: if the layout drops miniSurface, the eleven earlier lookups pass and id holds
    // R.id.miniSurface. The exception message then ends with that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
