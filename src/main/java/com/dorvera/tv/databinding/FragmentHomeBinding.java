/*
 * Binds the fragment_home layout, a LinearLayout root holding three images, a RecyclerView and a
 * text view. The inflate overloads create the tree and pass it to bind, which looks up each child
 * by id and then builds the final holder. Any missing child causes a NullPointerException carrying
 * that child's resource name instead of a partially filled holder.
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

public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnRefresh;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final ImageView ivProfile;

  @NonNull
  public final RecyclerView rvHome;

  @NonNull
  public final TextView tvAppName;

  private FragmentHomeBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnRefresh,
      @NonNull ImageView ivLogo, @NonNull ImageView ivProfile, @NonNull RecyclerView rvHome,
      @NonNull TextView tvAppName) {
    this.rootView = rootView;
    this.btnRefresh = btnRefresh;
    this.ivLogo = ivLogo;
    this.ivProfile = ivProfile;
    this.rvHome = rvHome;
    this.tvAppName = tvAppName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching, while parent still supplies layout parameters.
    // Attaching is done on the next line only when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The five lookups run in the order written, and each one first records its id, so the error
    // path after this block reports the first absent view. With rvHome missing, btnRefresh, ivLogo
    // and ivProfile are found, and the message names rvHome.
    missingId: {
      id = R.id.btnRefresh;
      ImageView btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.ivLogo;
      ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.ivProfile;
      ImageView ivProfile = ViewBindings.findChildViewById(rootView, id);
      if (ivProfile == null) {
        break missingId;
      }

      id = R.id.rvHome;
      RecyclerView rvHome = ViewBindings.findChildViewById(rootView, id);
      if (rvHome == null) {
        break missingId;
      }

      id = R.id.tvAppName;
      TextView tvAppName = ViewBindings.findChildViewById(rootView, id);
      if (tvAppName == null) {
        break missingId;
      }

      // Reaching this return means all five lookups returned non-null. The cast still needs the
      // root to be a LinearLayout.
      return new FragmentHomeBinding((LinearLayout) rootView, btnRefresh, ivLogo, ivProfile, rvHome,
          tvAppName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
