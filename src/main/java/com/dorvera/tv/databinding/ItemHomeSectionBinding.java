/*
 * Binds a home screen section: a "more" button image, a RecyclerView of items and a title text
 * under a LinearLayout root. The inflate overloads inflate item_home_section and pass the root to
 * bind. bind returns a binding only when all three children are found, so a section is never
 * half-bound.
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

public final class ItemHomeSectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnSectionMore;

  @NonNull
  public final RecyclerView rvSectionItems;

  @NonNull
  public final TextView tvSectionTitle;

  private ItemHomeSectionBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnSectionMore, @NonNull RecyclerView rvSectionItems,
      @NonNull TextView tvSectionTitle) {
    this.rootView = rootView;
    this.btnSectionMore = btnSectionMore;
    this.rvSectionItems = rvSectionItems;
    this.tvSectionTitle = tvSectionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHomeSectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so nothing is attached and no container layout params are applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHomeSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the section root as the return value for bind. attachToParent true
    // attaches it through addView, which fails if parent is null.
    View root = inflater.inflate(R.layout.item_home_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHomeSectionBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; a missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.btnSectionMore;
      ImageView btnSectionMore = ViewBindings.findChildViewById(rootView, id);
      if (btnSectionMore == null) {
        break missingId;
      }

      id = R.id.rvSectionItems;
      // Assigned to RecyclerView, so a view with this id of another class throws
      // ClassCastException instead of reaching the missing-view path.
      RecyclerView rvSectionItems = ViewBindings.findChildViewById(rootView, id);
      if (rvSectionItems == null) {
        break missingId;
      }

      id = R.id.tvSectionTitle;
      TextView tvSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSectionTitle == null) {
        break missingId;
      }

      return new ItemHomeSectionBinding((LinearLayout) rootView, btnSectionMore, rvSectionItems,
          tvSectionTitle);
    }
    // id holds the failing lookup. If the button is found but the list is not, the message names
    // R.id.rvSectionItems.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
