/*
 * Binds a program-guide row layout with a time text and a title text under a LinearLayout root.
 * Both inflate overloads feed the inflated root to bind, which checks each child and either builds
 * the binding or throws naming the missing view.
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

public final class ItemEpgRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvEpgRowTime;

  @NonNull
  public final TextView tvEpgRowTitle;

  private ItemEpgRowBinding(@NonNull LinearLayout rootView, @NonNull TextView tvEpgRowTime,
      @NonNull TextView tvEpgRowTitle) {
    this.rootView = rootView;
    this.tvEpgRowTime = tvEpgRowTime;
    this.tvEpgRowTitle = tvEpgRowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEpgRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so no container layout params apply and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEpgRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the row itself for bind. If attachToParent is true, addView
    // attaches it and parent must then be non-null.
    View root = inflater.inflate(R.layout.item_epg_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEpgRowBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; a missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.tvEpgRowTime;
      TextView tvEpgRowTime = ViewBindings.findChildViewById(rootView, id);
      if (tvEpgRowTime == null) {
        break missingId;
      }

      id = R.id.tvEpgRowTitle;
      TextView tvEpgRowTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvEpgRowTitle == null) {
        break missingId;
      }

      return new ItemEpgRowBinding((LinearLayout) rootView, tvEpgRowTime, tvEpgRowTitle);
    }
    // id names the failed lookup. If the time view is present but the title is not, the message
    // names R.id.tvEpgRowTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
