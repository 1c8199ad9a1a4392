/*
 * Wraps one inflated channel list item so callers reach its logo, playing indicator, name, number
 * and live-dot views as typed fields instead of repeated lookups. Both inflate overloads end in
 * bind, and bind is the only place an instance is built. bind either returns a binding with every
 * field filled or throws, so no field of a returned object is ever null.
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

public final class ItemChannelClassicBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivChannelLogo;

  @NonNull
  public final ImageView ivPlayingIndicator;

  @NonNull
  public final TextView tvChannelName;

  @NonNull
  public final TextView tvChannelNum;

  @NonNull
  public final View viewLiveDot;

  /**
   * Private, so the null checks in bind cover every instance that exists.
   */
  private ItemChannelClassicBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivChannelLogo, @NonNull ImageView ivPlayingIndicator,
      @NonNull TextView tvChannelName, @NonNull TextView tvChannelNum,
      @NonNull View viewLiveDot) {
    this.rootView = rootView;
    this.ivChannelLogo = ivChannelLogo;
    this.ivPlayingIndicator = ivPlayingIndicator;
    this.tvChannelName = tvChannelName;
    this.tvChannelNum = tvChannelNum;
    this.viewLiveDot = viewLiveDot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChannelClassicBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChannelClassicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching is asked for, so inflate returns the item root
    // itself rather than the parent, which bind needs. The parent only supplies layout params
    // here, and addView does the attaching after, which requires a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_channel_classic, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChannelClassicBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; a missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.ivChannelLogo;
      ImageView ivChannelLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivChannelLogo == null) {
        break missingId;
      }

      id = R.id.ivPlayingIndicator;
      ImageView ivPlayingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (ivPlayingIndicator == null) {
        break missingId;
      }

      id = R.id.tvChannelName;
      TextView tvChannelName = ViewBindings.findChildViewById(rootView, id);
      if (tvChannelName == null) {
        break missingId;
      }

      id = R.id.tvChannelNum;
      TextView tvChannelNum = ViewBindings.findChildViewById(rootView, id);
      if (tvChannelNum == null) {
        break missingId;
      }

      id = R.id.viewLiveDot;
      View viewLiveDot = ViewBindings.findChildViewById(rootView, id);
      if (viewLiveDot == null) {
        break missingId;
      }

      return new ItemChannelClassicBinding((LinearLayout) rootView, ivChannelLogo,
          ivPlayingIndicator, tvChannelName, tvChannelNum, viewLiveDot);
    }
    // id still holds the first lookup that failed. For example, if the logo is found but the
    // playing indicator is not, id is R.id.ivPlayingIndicator and the message names that resource;
    // views later in the order are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
