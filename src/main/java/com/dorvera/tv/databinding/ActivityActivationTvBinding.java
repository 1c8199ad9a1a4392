/*
 * Gives typed references to the views of the activity_activation_tv layout, whose root is a
 * FrameLayout. It covers the same views as ActivityActivationBinding plus ivLogo and tvAppName,
 * eight children in all. Both inflate overloads create the tree and call bind, which looks up each
 * id in a fixed order and builds the binding through the private constructor. bind can also wrap a
 * tree inflated elsewhere, and all references are final and fixed at construction.
 */
package com.dorvera.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvera.tv.R;

public final class ActivityActivationTvBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final Button btnRefresh;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvAppName;

  @NonNull
  public final TextView tvCode;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTimer;

  /**
   * The parameter order must match the new call at the end of bind. Several arguments share the
   * TextView type, so swapping two of them compiles but wires the wrong views.
   */
  private ActivityActivationTvBinding(@NonNull FrameLayout rootView, @NonNull TextView btnBack,
      @NonNull Button btnRefresh, @NonNull ImageView ivLogo, @NonNull ProgressBar progressBar,
      @NonNull TextView tvAppName, @NonNull TextView tvCode, @NonNull TextView tvStatus,
      @NonNull TextView tvTimer) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnRefresh = btnRefresh;
    this.ivLogo = ivLogo;
    this.progressBar = progressBar;
    this.tvAppName = tvAppName;
    this.tvCode = tvCode;
    this.tvStatus = tvStatus;
    this.tvTimer = tvTimer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityActivationTvBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityActivationTvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attachToRoot false, so parent only supplies layout
    // params; when attachToParent is true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.activity_activation_tv, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityActivationTvBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before every lookup, so when a lookup returns null the break leaves id on
    // the first missing view and skips the rest.
    missingId: {
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnRefresh;
      Button btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.ivLogo;
      // The result is cast to ImageView on assignment, so a view of another type under this id
      // throws ClassCastException rather than breaking out as missing.
      ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tvAppName;
      TextView tvAppName = ViewBindings.findChildViewById(rootView, id);
      if (tvAppName == null) {
        break missingId;
      }

      id = R.id.tvCode;
      TextView tvCode = ViewBindings.findChildViewById(rootView, id);
      if (tvCode == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvTimer;
      TextView tvTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvTimer == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeed; the root itself must be a FrameLayout or this
      // cast throws ClassCastException.
      return new ActivityActivationTvBinding((FrameLayout) rootView, btnBack, btnRefresh, ivLogo,
          progressBar, tvAppName, tvCode, tvStatus, tvTimer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message names the first absent id in package:type/entry form, which points straight at
    // the view the layout lacks.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
