/*
 * Binds the five child views of the activity_profiles layout to typed fields: a logo ImageView, a
 * ProgressBar, the profile RecyclerView and two TextViews. inflate creates the layout and passes
 * its root to bind. bind checks each id in turn and either builds the binding or throws, naming
 * the first view it could not find.
 */
package com.dorvera.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public final class ActivityProfilesBinding implements ViewBinding {
  /**
   * Root of the layout. bind casts it to LinearLayout, so only a root of that class can be bound.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivProfilesLogo;

  @NonNull
  public final ProgressBar pbProfiles;

  @NonNull
  public final RecyclerView rvProfiles;

  @NonNull
  public final TextView tvProfilesAppName;

  @NonNull
  public final TextView tvProfilesSubtitle;

  private ActivityProfilesBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivProfilesLogo, @NonNull ProgressBar pbProfiles,
      @NonNull RecyclerView rvProfiles, @NonNull TextView tvProfilesAppName,
      @NonNull TextView tvProfilesSubtitle) {
    this.rootView = rootView;
    this.ivProfilesLogo = ivProfilesLogo;
    this.pbProfiles = pbProfiles;
    this.rvProfiles = rvProfiles;
    this.tvProfilesAppName = tvProfilesAppName;
    this.tvProfilesSubtitle = tvProfilesSubtitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProfilesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfilesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The final argument is always false; when a parent is given, it only supplies layout
    // parameters, and attaching happens on the next lines.
    View root = inflater.inflate(R.layout.activity_profiles, parent, false);
    // parent must be non-null when attachToParent is true; otherwise this call throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves ivProfilesLogo, pbProfiles, rvProfiles, tvProfilesAppName and tvProfilesSubtitle in
   * that order; a null result from any lookup jumps past the return to the throw.
   */
  @NonNull
  public static ActivityProfilesBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then holds the id that was not found.
    int id;
    missingId: {
      id = R.id.ivProfilesLogo;
      ImageView ivProfilesLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivProfilesLogo == null) {
        break missingId;
      }

      id = R.id.pbProfiles;
      ProgressBar pbProfiles = ViewBindings.findChildViewById(rootView, id);
      if (pbProfiles == null) {
        break missingId;
      }

      id = R.id.rvProfiles;
      RecyclerView rvProfiles = ViewBindings.findChildViewById(rootView, id);
      if (rvProfiles == null) {
        break missingId;
      }

      id = R.id.tvProfilesAppName;
      TextView tvProfilesAppName = ViewBindings.findChildViewById(rootView, id);
      if (tvProfilesAppName == null) {
        break missingId;
      }

      id = R.id.tvProfilesSubtitle;
      TextView tvProfilesSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvProfilesSubtitle == null) {
        break missingId;
      }

      // All five lookups succeeded to get here. The cast throws ClassCastException if rootView is
      // not a LinearLayout.
      return new ActivityProfilesBinding((LinearLayout) rootView, ivProfilesLogo, pbProfiles,
          rvProfiles, tvProfilesAppName, tvProfilesSubtitle);
    }
    // id still holds the id whose lookup failed; for example, a missing pbProfiles gives a message
    // ending in com.dorvera.tv:id/pbProfiles.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
