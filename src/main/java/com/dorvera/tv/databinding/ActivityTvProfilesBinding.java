/*
 * Binds the profile-picker layout to typed fields so callers can reach its views without their own
 * ID lookups. Both inflate overloads build the view tree and pass it to bind. bind resolves seven
 * child views by ID and only then calls the private constructor, which stores them with the root.
 * Because bind either returns a fully filled object or throws, each public field holds a non-null
 * view for the life of the instance.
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
import androidx.leanback.widget.HorizontalGridView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvera.tv.R;

public final class ActivityTvProfilesBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView tvProfilesAppName;

  @NonNull
  public final TextView tvProfilesHint;

  @NonNull
  public final HorizontalGridView tvProfilesList;

  @NonNull
  public final ProgressBar tvProfilesLoading;

  @NonNull
  public final ImageView tvProfilesLogo;

  @NonNull
  public final TextView tvProfilesSubtitle;

  @NonNull
  public final TextView tvProfilesTitle;

  /**
   * Private, so bind is the only way to get an instance; that is what makes every field safe to
   * read without a null check.
   */
  private ActivityTvProfilesBinding(@NonNull FrameLayout rootView,
      @NonNull TextView tvProfilesAppName, @NonNull TextView tvProfilesHint,
      @NonNull HorizontalGridView tvProfilesList, @NonNull ProgressBar tvProfilesLoading,
      @NonNull ImageView tvProfilesLogo, @NonNull TextView tvProfilesSubtitle,
      @NonNull TextView tvProfilesTitle) {
    this.rootView = rootView;
    this.tvProfilesAppName = tvProfilesAppName;
    this.tvProfilesHint = tvProfilesHint;
    this.tvProfilesList = tvProfilesList;
    this.tvProfilesLoading = tvProfilesLoading;
    this.tvProfilesLogo = tvProfilesLogo;
    this.tvProfilesSubtitle = tvProfilesSubtitle;
    this.tvProfilesTitle = tvProfilesTitle;
  }

  /**
   * Narrows the ViewBinding return type to FrameLayout; it is the same object bind cast and
   * stored.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflated root gets no layout params from a container and stays detached
   * until the caller adds it.
   */
  @NonNull
  public static ActivityTvProfilesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTvProfilesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and attaching below lets the layout params come from parent while the caller's
    // flag decides the add; when attachToParent is true, parent must be non-null or addView throws
    // a NullPointerException.
    View root = inflater.inflate(R.layout.activity_tv_profiles, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTvProfilesBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID in id before the lookup, so a break leaves id naming the first view
    // not found, and the views after it are never searched.
    missingId: {
      id = R.id.tvProfilesAppName;
      TextView tvProfilesAppName = ViewBindings.findChildViewById(rootView, id);
      if (tvProfilesAppName == null) {
        break missingId;
      }

      id = R.id.tvProfilesHint;
      TextView tvProfilesHint = ViewBindings.findChildViewById(rootView, id);
      if (tvProfilesHint == null) {
        break missingId;
      }

      id = R.id.tvProfilesList;
      HorizontalGridView tvProfilesList = ViewBindings.findChildViewById(rootView, id);
      if (tvProfilesList == null) {
        break missingId;
      }

      id = R.id.tvProfilesLoading;
      ProgressBar tvProfilesLoading = ViewBindings.findChildViewById(rootView, id);
      if (tvProfilesLoading == null) {
        break missingId;
      }

      id = R.id.tvProfilesLogo;
      ImageView tvProfilesLogo = ViewBindings.findChildViewById(rootView, id);
      if (tvProfilesLogo == null) {
        break missingId;
      }

      id = R.id.tvProfilesSubtitle;
      TextView tvProfilesSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvProfilesSubtitle == null) {
        break missingId;
      }

      id = R.id.tvProfilesTitle;
      TextView tvProfilesTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvProfilesTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's root element is not a FrameLayout.
      return new ActivityTvProfilesBinding((FrameLayout) rootView, tvProfilesAppName, tvProfilesHint,
          tvProfilesList, tvProfilesLoading, tvProfilesLogo, tvProfilesSubtitle, tvProfilesTitle);
    }
    // For example, if only tvProfilesList is absent, id still holds R.id.tvProfilesList at the
    // break, and the message ends with its full name, such as com.dorvera.tv:id/tvProfilesList.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
