/*
 * Inflates or wraps the item_similar_m layout, with a FrameLayout root, and holds typed references
 * to the root and its single ImageView. Both inflate overloads reach bind, which finds
 * ivSimilarPoster by ID and either builds the holder or throws naming the missing ID.
 */
package com.dorvera.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvera.tv.R;

public final class ItemSimilarMBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivSimilarPoster;

  private ItemSimilarMBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivSimilarPoster) {
    this.rootView = rootView;
    this.ivSimilarPoster = ivSimilarPoster;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSimilarMBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSimilarMBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. When attachToParent is true the root is added
    // to it next, so parent must be non-null in that case.
    View root = inflater.inflate(R.layout.item_similar_m, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSimilarMBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view and reports its ID.
    int id;
    missingId: {
      id = R.id.ivSimilarPoster;
      ImageView ivSimilarPoster = ViewBindings.findChildViewById(rootView, id);
      if (ivSimilarPoster == null) {
        break missingId;
      }

      // The cast needs the layout's root to be a FrameLayout, else ClassCastException.
      return new ItemSimilarMBinding((FrameLayout) rootView, ivSimilarPoster);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
