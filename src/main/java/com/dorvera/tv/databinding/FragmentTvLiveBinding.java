/*
 * Gives typed access to the views of the fragment_tv_live layout, whose root is a LinearLayout.
 * The layout holds category, channel and guide lists, two text inputs, a favorites control, a row
 * of now-playing text and a logo, a progress bar, and a libVLC video surface inside a container.
 * inflate creates the tree and delegates to bind, which checks that all seventeen child IDs are
 * present before it builds the object. Nothing here configures the views. Adapters, listeners,
 * text and player attachment are all left to the caller.
 */
package com.dorvera.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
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

import org.videolan.libvlc.util.VLCVideoLayout;

public final class FragmentTvLiveBinding implements ViewBinding {
  /**
   * The layout's root, returned by getRoot. It comes from casting the view passed to bind to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout tvLiveBtnFavorites;

  /**
   * bind only looks up this RecyclerView, and the two below it. No adapter or layout manager is
   * set here, so the caller must provide both before any items appear.
   */
  @NonNull
  public final RecyclerView tvLiveCategories;

  @NonNull
  public final TextView tvLiveCategoryTitle;

  @NonNull
  public final TextView tvLiveChannelCount;

  @NonNull
  public final RecyclerView tvLiveChannels;

  @NonNull
  public final RecyclerView tvLiveEpgList;

  @NonNull
  public final TextView tvLiveFavLabel;

  @NonNull
  public final LinearLayout tvLiveFocusOverlay;

  @NonNull
  public final FrameLayout tvLiveMiniPlayerContainer;

  @NonNull
  public final TextView tvLiveNowEpgTitle;

  @NonNull
  public final ImageView tvLiveNowLogo;

  @NonNull
  public final TextView tvLiveNowName;

  @NonNull
  public final LinearLayout tvLivePlayerIdle;

  @NonNull
  public final ProgressBar tvLiveProgress;

  @NonNull
  public final EditText tvLiveSearchBox;

  @NonNull
  public final EditText tvLiveSearchGlobal;

  /**
   * A libVLC VLCVideoLayout. This binding only finds it. Attaching a media player to it is done
   * elsewhere.
   */
  @NonNull
  public final VLCVideoLayout tvLiveVideoLayout;

  /**
   * Private, so every instance comes from bind with all seventeen views already checked for null.
   */
  private FragmentTvLiveBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout tvLiveBtnFavorites, @NonNull RecyclerView tvLiveCategories,
      @NonNull TextView tvLiveCategoryTitle, @NonNull TextView tvLiveChannelCount,
      @NonNull RecyclerView tvLiveChannels, @NonNull RecyclerView tvLiveEpgList,
      @NonNull TextView tvLiveFavLabel, @NonNull LinearLayout tvLiveFocusOverlay,
      @NonNull FrameLayout tvLiveMiniPlayerContainer, @NonNull TextView tvLiveNowEpgTitle,
      @NonNull ImageView tvLiveNowLogo, @NonNull TextView tvLiveNowName,
      @NonNull LinearLayout tvLivePlayerIdle, @NonNull ProgressBar tvLiveProgress,
      @NonNull EditText tvLiveSearchBox, @NonNull EditText tvLiveSearchGlobal,
      @NonNull VLCVideoLayout tvLiveVideoLayout) {
    this.rootView = rootView;
    this.tvLiveBtnFavorites = tvLiveBtnFavorites;
    this.tvLiveCategories = tvLiveCategories;
    this.tvLiveCategoryTitle = tvLiveCategoryTitle;
    this.tvLiveChannelCount = tvLiveChannelCount;
    this.tvLiveChannels = tvLiveChannels;
    this.tvLiveEpgList = tvLiveEpgList;
    this.tvLiveFavLabel = tvLiveFavLabel;
    this.tvLiveFocusOverlay = tvLiveFocusOverlay;
    this.tvLiveMiniPlayerContainer = tvLiveMiniPlayerContainer;
    this.tvLiveNowEpgTitle = tvLiveNowEpgTitle;
    this.tvLiveNowLogo = tvLiveNowLogo;
    this.tvLiveNowName = tvLiveNowName;
    this.tvLivePlayerIdle = tvLivePlayerIdle;
    this.tvLiveProgress = tvLiveProgress;
    this.tvLiveSearchBox = tvLiveSearchBox;
    this.tvLiveSearchGlobal = tvLiveSearchGlobal;
    this.tvLiveVideoLayout = tvLiveVideoLayout;
  }

  /**
   * Returns the root as LinearLayout rather than the plain View that ViewBinding declares.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand with no parent and no attaching. The root's layout_ attributes have no parent to
   * resolve against.
   */
  @NonNull
  public static FragmentTvLiveBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTvLiveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout's root rather than parent, and that
    // root is what bind needs. Giving parent still lets the inflater build fitting layout params
    // before any attaching.
    View root = inflater.inflate(R.layout.fragment_tv_live, parent, false);
    // Requires a non-null parent whenever attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves all seventeen required children in order, from tvLiveBtnFavorites through
   * tvLiveVideoLayout. It fails on the first one that is missing. A root that is not a
   * LinearLayout causes a ClassCastException at construction instead.
   */
  @NonNull
  public static FragmentTvLiveBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before every lookup, so when a break leaves this block, id names the view that was
    // not found. Reaching the return means every lookup succeeded.
    missingId: {
      id = R.id.tvLiveBtnFavorites;
      // Searches only below rootView. A view with this ID that is rootView itself would not be
      // found.
      LinearLayout tvLiveBtnFavorites = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveBtnFavorites == null) {
        break missingId;
      }

      id = R.id.tvLiveCategories;
      RecyclerView tvLiveCategories = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveCategories == null) {
        break missingId;
      }

      id = R.id.tvLiveCategoryTitle;
      TextView tvLiveCategoryTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveCategoryTitle == null) {
        break missingId;
      }

      id = R.id.tvLiveChannelCount;
      TextView tvLiveChannelCount = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveChannelCount == null) {
        break missingId;
      }

      id = R.id.tvLiveChannels;
      RecyclerView tvLiveChannels = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveChannels == null) {
        break missingId;
      }

      id = R.id.tvLiveEpgList;
      RecyclerView tvLiveEpgList = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveEpgList == null) {
        break missingId;
      }

      id = R.id.tvLiveFavLabel;
      TextView tvLiveFavLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveFavLabel == null) {
        break missingId;
      }

      id = R.id.tvLiveFocusOverlay;
      LinearLayout tvLiveFocusOverlay = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveFocusOverlay == null) {
        break missingId;
      }

      id = R.id.tvLiveMiniPlayerContainer;
      FrameLayout tvLiveMiniPlayerContainer = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveMiniPlayerContainer == null) {
        break missingId;
      }

      id = R.id.tvLiveNowEpgTitle;
      TextView tvLiveNowEpgTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveNowEpgTitle == null) {
        break missingId;
      }

      id = R.id.tvLiveNowLogo;
      ImageView tvLiveNowLogo = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveNowLogo == null) {
        break missingId;
      }

      id = R.id.tvLiveNowName;
      TextView tvLiveNowName = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveNowName == null) {
        break missingId;
      }

      id = R.id.tvLivePlayerIdle;
      LinearLayout tvLivePlayerIdle = ViewBindings.findChildViewById(rootView, id);
      if (tvLivePlayerIdle == null) {
        break missingId;
      }

      id = R.id.tvLiveProgress;
      ProgressBar tvLiveProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveProgress == null) {
        break missingId;
      }

      id = R.id.tvLiveSearchBox;
      EditText tvLiveSearchBox = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveSearchBox == null) {
        break missingId;
      }

      id = R.id.tvLiveSearchGlobal;
      EditText tvLiveSearchGlobal = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveSearchGlobal == null) {
        break missingId;
      }

      id = R.id.tvLiveVideoLayout;
      // findChildViewById is generic, so the cast to VLCVideoLayout happens at this assignment. A
      // view with this ID but a different class throws ClassCastException here, not the
      // missing-view exception.
      VLCVideoLayout tvLiveVideoLayout = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveVideoLayout == null) {
        break missingId;
      }

      // The order of the arguments must match the constructor's parameter order exactly. Swapping
      // two views of the same type, such as the three RecyclerViews, would still compile but would
      // bind the wrong view.
      return new FragmentTvLiveBinding((LinearLayout) rootView, tvLiveBtnFavorites,
          tvLiveCategories, tvLiveCategoryTitle, tvLiveChannelCount, tvLiveChannels, tvLiveEpgList,
          tvLiveFavLabel, tvLiveFocusOverlay, tvLiveMiniPlayerContainer, tvLiveNowEpgTitle,
          tvLiveNowLogo, tvLiveNowName, tvLivePlayerIdle, tvLiveProgress, tvLiveSearchBox,
          tvLiveSearchGlobal, tvLiveVideoLayout);
    }
    // Turns the failing numeric ID into its resource name. For example, if every lookup succeeds
    // up to tvLiveSearchGlobal and that one fails, the message names tvLiveSearchGlobal rather
    // than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
