/*
 * Gives typed access to a continue-watching card: a delete button image, thumbnail, progress bar
 * and time, title and type texts, all inside a FrameLayout root. inflate builds the view tree from
 * item_continue_watching and hands its root to bind. bind looks up all six children in a fixed
 * order and builds the binding only when every one is present; otherwise it throws. The fields are
 * final, so a binding keeps the same views for its whole life.
 */
package com.dorvera.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvera.tv.R;

public final class ItemContinueWatchingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView btnContinueDelete;

  @NonNull
  public final ImageView ivContinueThumbnail;

  @NonNull
  public final ProgressBar pbContinueProgress;

  @NonNull
  public final TextView tvContinueTime;

  @NonNull
  public final TextView tvContinueTitle;

  @NonNull
  public final TextView tvContinueType;

  /**
   * Reachable only from bind, which passes in views it has already checked for null.
   */
  private ItemContinueWatchingBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView btnContinueDelete, @NonNull ImageView ivContinueThumbnail,
      @NonNull ProgressBar pbContinueProgress, @NonNull TextView tvContinueTime,
      @NonNull TextView tvContinueTitle, @NonNull TextView tvContinueType) {
    this.rootView = rootView;
    this.btnContinueDelete = btnContinueDelete;
    this.ivContinueThumbnail = ivContinueThumbnail;
    this.pbContinueProgress = pbContinueProgress;
    this.tvContinueTime = tvContinueTime;
    this.tvContinueTitle = tvContinueTitle;
    this.tvContinueType = tvContinueType;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContinueWatchingBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): no layout params from a parent and no
    // attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContinueWatchingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only shapes layout params because attachToRoot is false. That keeps
    // root as the card itself for bind. addView then attaches it when requested, and that step
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.item_continue_watching, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContinueWatchingBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; a missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.btnContinueDelete;
      ImageView btnContinueDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnContinueDelete == null) {
        break missingId;
      }

      id = R.id.ivContinueThumbnail;
      ImageView ivContinueThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (ivContinueThumbnail == null) {
        break missingId;
      }

      id = R.id.pbContinueProgress;
      // The lookup result is assigned to ProgressBar, so a view with this id but another type
      // throws ClassCastException here rather than a missing-view error.
      ProgressBar pbContinueProgress = ViewBindings.findChildViewById(rootView, id);
      if (pbContinueProgress == null) {
        break missingId;
      }

      id = R.id.tvContinueTime;
      TextView tvContinueTime = ViewBindings.findChildViewById(rootView, id);
      if (tvContinueTime == null) {
        break missingId;
      }

      id = R.id.tvContinueTitle;
      TextView tvContinueTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvContinueTitle == null) {
        break missingId;
      }

      id = R.id.tvContinueType;
      TextView tvContinueType = ViewBindings.findChildViewById(rootView, id);
      if (tvContinueType == null) {
        break missingId;
      }

      return new ItemContinueWatchingBinding((FrameLayout) rootView, btnContinueDelete,
          ivContinueThumbnail, pbContinueProgress, tvContinueTime, tvContinueTitle, tvContinueType);
    }
    // id names the first child in the order above that was absent. With the thumbnail missing, for
    // example, the message names R.id.ivContinueThumbnail even if later children are also missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
