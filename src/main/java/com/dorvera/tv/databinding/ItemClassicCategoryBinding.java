/*
 * Holds typed references to a category list item's count text, name text and accent view, found
 * inside the item_classic_category layout. Instances come only from bind, either directly or
 * through the two inflate overloads. bind throws rather than return a binding with a null field.
 */
package com.dorvera.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvera.tv.R;

public final class ItemClassicCategoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvCatCountM;

  @NonNull
  public final TextView tvCatNameM;

  @NonNull
  public final View vCatAccent;

  private ItemClassicCategoryBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvCatCountM, @NonNull TextView tvCatNameM, @NonNull View vCatAccent) {
    this.rootView = rootView;
    this.tvCatCountM = tvCatCountM;
    this.tvCatNameM = tvCatNameM;
    this.vCatAccent = vCatAccent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemClassicCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemClassicCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the item's own root for bind. A true
    // attachToParent then adds it through addView, so parent must not be null in that case.
    View root = inflater.inflate(R.layout.item_classic_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemClassicCategoryBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; a missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.tvCatCountM;
      TextView tvCatCountM = ViewBindings.findChildViewById(rootView, id);
      if (tvCatCountM == null) {
        break missingId;
      }

      id = R.id.tvCatNameM;
      TextView tvCatNameM = ViewBindings.findChildViewById(rootView, id);
      if (tvCatNameM == null) {
        break missingId;
      }

      id = R.id.vCatAccent;
      View vCatAccent = ViewBindings.findChildViewById(rootView, id);
      if (vCatAccent == null) {
        break missingId;
      }

      return new ItemClassicCategoryBinding((LinearLayout) rootView, tvCatCountM, tvCatNameM,
          vCatAccent);
    }
    // id is left at the lookup that failed. If the count and name are found but the accent is not,
    // the message names R.id.vCatAccent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
