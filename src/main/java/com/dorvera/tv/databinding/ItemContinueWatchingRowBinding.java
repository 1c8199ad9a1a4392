/*
 * Wraps a continue-watching row whose only required child is a RecyclerView inside a LinearLayout
 * root. The inflate overloads inflate item_continue_watching_row and pass the root to bind, which
 * returns a binding or throws if the list view is absent.
 */
package com.dorvera.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvera.tv.R;

public final class ItemContinueWatchingRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView rvContinueWatching;

  private ItemContinueWatchingRowBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView rvContinueWatching) {
    this.rootView = rootView;
    this.rvContinueWatching = rvContinueWatching;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContinueWatchingRowBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is used, so the root is neither attached nor given parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContinueWatchingRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the row root as the inflate result for bind. attachToParent true
    // then calls addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_continue_watching_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContinueWatchingRowBinding bind(@NonNull View rootView) {
    // A missing required child breaks out to the error below.
    int id;
    missingId: {
      id = R.id.rvContinueWatching;
      RecyclerView rvContinueWatching = ViewBindings.findChildViewById(rootView, id);
      if (rvContinueWatching == null) {
        break missingId;
      }

      return new ItemContinueWatchingRowBinding((LinearLayout) rootView, rvContinueWatching);
    }
    // With a single lookup, id here can only be R.id.rvContinueWatching.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
