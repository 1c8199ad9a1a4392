/*
 * Binds the item_tv_season layout, whose root view is itself the season label TextView. bind does
 * no child lookups, so getRoot and tvSeasonLabel return the same view.
 */
package com.dorvera.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dorvera.tv.R;

public final class ItemTvSeasonBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView tvSeasonLabel;

  private ItemTvSeasonBinding(@NonNull TextView rootView, @NonNull TextView tvSeasonLabel) {
    this.rootView = rootView;
    this.tvSeasonLabel = tvSeasonLabel;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTvSeasonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTvSeasonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_tv_season, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTvSeasonBinding bind(@NonNull View rootView) {
    // This explicit check makes a null root fail with the message rootView, instead of failing
    // later in a cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The label is the root itself, so a root that is not a TextView throws ClassCastException
    // here.
    TextView tvSeasonLabel = (TextView) rootView;

    return new ItemTvSeasonBinding((TextView) rootView, tvSeasonLabel);
  }
}
