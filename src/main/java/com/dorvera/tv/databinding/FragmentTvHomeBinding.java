/*
 * Wraps the fragment_tv_home layout: a FrameLayout root holding one VerticalGridView. Either
 * inflate overload leads to bind, which finds the grid by id and throws a NullPointerException
 * with its resource name when it is missing.
 */
package com.dorvera.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.VerticalGridView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvera.tv.R;

public final class FragmentTvHomeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final VerticalGridView tvRvContent;

  private FragmentTvHomeBinding(@NonNull FrameLayout rootView,
      @NonNull VerticalGridView tvRvContent) {
    this.rootView = rootView;
    this.tvRvContent = tvRvContent;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTvHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTvHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A null parent is only allowed when attachToParent is false, because the parent is used for
    // layout parameters and then for addView.
    View root = inflater.inflate(R.layout.fragment_tv_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTvHomeBinding bind(@NonNull View rootView) {
    // With a single required child, a plain if takes the place of the labeled block used for
    // several lookups.
    int id = R.id.tvRvContent;
    VerticalGridView tvRvContent = ViewBindings.findChildViewById(rootView, id);
    if (tvRvContent == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root must be a FrameLayout, or this cast throws ClassCastException even though the grid
    // was found.
    return new FragmentTvHomeBinding((FrameLayout) rootView, tvRvContent);
  }
}
