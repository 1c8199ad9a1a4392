/*
 * Inflates or wraps the item_profile layout and keeps typed references to its LinearLayout root,
 * two ImageViews and a TextView. Both inflate overloads end in bind, which resolves each child by
 * ID in turn. It throws a NullPointerException naming the first one missing; otherwise it returns
 * an instance whose three view fields are all set.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvera.tv.R;

public final class ItemProfileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivProfileAvatar;

  @NonNull
  public final ImageView ivProfileLock;

  @NonNull
  public final TextView tvProfileLabel;

  private ItemProfileBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivProfileAvatar,
      @NonNull ImageView ivProfileLock, @NonNull TextView tvProfileLabel) {
    this.rootView = rootView;
    this.ivProfileAvatar = ivProfileAvatar;
    this.ivProfileLock = ivProfileLock;
    this.tvProfileLabel = tvProfileLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form passes no parent, so the root gets no layout params from a container
    // and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProfileBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view and reports its ID.
    int id;
    // Order of lookups is ivProfileAvatar, ivProfileLock, tvProfileLabel. id is reassigned before
    // each, so the failure path below reads the one that was not found.
    missingId: {
      id = R.id.ivProfileAvatar;
      ImageView ivProfileAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivProfileAvatar == null) {
        break missingId;
      }

      id = R.id.ivProfileLock;
      ImageView ivProfileLock = ViewBindings.findChildViewById(rootView, id);
      if (ivProfileLock == null) {
        break missingId;
      }

      id = R.id.tvProfileLabel;
      TextView tvProfileLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvProfileLabel == null) {
        break missingId;
      }

      return new ItemProfileBinding((LinearLayout) rootView, ivProfileAvatar, ivProfileLock,
          tvProfileLabel);
    }
    // getResourceName turns the numeric id into its package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
