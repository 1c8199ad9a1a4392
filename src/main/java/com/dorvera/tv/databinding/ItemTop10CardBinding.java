/*
 * Inflates or wraps the item_top10_card layout and keeps typed references to its FrameLayout root.
 * It also holds a backdrop ImageView, a rating LinearLayout and three TextViews for number, rating
 * and title. Both inflate overloads end in bind, which resolves the five children by ID in a fixed
 * order and throws on the first missing. The private constructor is called only from bind, so each
 * instance has every field set.
 */
package com.dorvera.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvera.tv.R;

public final class ItemTop10CardBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivTop10Backdrop;

  @NonNull
  public final LinearLayout layoutTop10Rating;

  @NonNull
  public final TextView tvTop10Number;

  @NonNull
  public final TextView tvTop10Rating;

  @NonNull
  public final TextView tvTop10Title;

  /**
   * Only bind calls this, after every view argument has been checked non-null.
   */
  private ItemTop10CardBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivTop10Backdrop,
      @NonNull LinearLayout layoutTop10Rating, @NonNull TextView tvTop10Number,
      @NonNull TextView tvTop10Rating, @NonNull TextView tvTop10Title) {
    this.rootView = rootView;
    this.ivTop10Backdrop = ivTop10Backdrop;
    this.layoutTop10Rating = layoutTop10Rating;
    this.tvTop10Number = tvTop10Number;
    this.tvTop10Rating = tvTop10Rating;
    this.tvTop10Title = tvTop10Title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTop10CardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTop10CardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach false, inflate returns the layout's own root. parent, if given, only shapes its
    // layout params, and must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_top10_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTop10CardBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view and reports its ID.
    int id;
    // Lookups run ivTop10Backdrop, layoutTop10Rating, tvTop10Number, tvTop10Rating, tvTop10Title;
    // a layout missing tvTop10Number and tvTop10Title throws naming tvTop10Number.
    missingId: {
      id = R.id.ivTop10Backdrop;
      ImageView ivTop10Backdrop = ViewBindings.findChildViewById(rootView, id);
      if (ivTop10Backdrop == null) {
        break missingId;
      }

      id = R.id.layoutTop10Rating;
      LinearLayout layoutTop10Rating = ViewBindings.findChildViewById(rootView, id);
      if (layoutTop10Rating == null) {
        break missingId;
      }

      id = R.id.tvTop10Number;
      TextView tvTop10Number = ViewBindings.findChildViewById(rootView, id);
      if (tvTop10Number == null) {
        break missingId;
      }

      id = R.id.tvTop10Rating;
      TextView tvTop10Rating = ViewBindings.findChildViewById(rootView, id);
      if (tvTop10Rating == null) {
        break missingId;
      }

      id = R.id.tvTop10Title;
      TextView tvTop10Title = ViewBindings.findChildViewById(rootView, id);
      if (tvTop10Title == null) {
        break missingId;
      }

      // The cast needs the root to be a FrameLayout; getRoot returns it with that type.
      return new ItemTop10CardBinding((FrameLayout) rootView, ivTop10Backdrop, layoutTop10Rating,
          tvTop10Number, tvTop10Rating, tvTop10Title);
    }
    // id holds the ID whose lookup broke out, converted to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
