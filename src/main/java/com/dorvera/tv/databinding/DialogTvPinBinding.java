/*
 * Keeps typed references to the six views of the dialog_tv_pin layout, so callers reach them
 * without repeated id lookups. Both inflate overloads build the view tree and pass it to bind.
 * bind can also wrap a tree that was inflated elsewhere. bind finds every required child by id and
 * builds the holder. If any lookup fails, construction stops with an exception naming the first
 * absent id, so a returned instance always has all six fields set.
 */
package com.dorvera.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvera.tv.R;

public final class DialogTvPinBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView tvPinAvatar;

  @NonNull
  public final LinearLayout tvPinCancel;

  @NonNull
  public final TextView tvPinError;

  @NonNull
  public final EditText tvPinInput;

  @NonNull
  public final LinearLayout tvPinOk;

  @NonNull
  public final TextView tvPinTitle;

  /**
   * The constructor is private, so every instance comes from bind, and only after all six lookups
   * have found their views.
   */
  private DialogTvPinBinding(@NonNull LinearLayout rootView, @NonNull ImageView tvPinAvatar,
      @NonNull LinearLayout tvPinCancel, @NonNull TextView tvPinError,
      @NonNull EditText tvPinInput, @NonNull LinearLayout tvPinOk,
      @NonNull TextView tvPinTitle) {
    this.rootView = rootView;
    this.tvPinAvatar = tvPinAvatar;
    this.tvPinCancel = tvPinCancel;
    this.tvPinError = tvPinError;
    this.tvPinInput = tvPinInput;
    this.tvPinOk = tvPinOk;
    this.tvPinTitle = tvPinTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTvPinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTvPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops the inflater from attaching the view, but a non-null parent still
    // supplies layout parameters for the root. Attaching happens on the next lines so the caller
    // chooses. When attachToParent is true, parent must not be null, or addView throws.
    View root = inflater.inflate(R.layout.dialog_tv_pin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTvPinBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id before searching, so breaking out of this block leaves id holding
    // the first missing view. For example, if tvPinError is absent, the avatar and cancel lookups
    // succeed, id becomes R.id.tvPinError, and the exception message ends with that id's resource
    // name.
    missingId: {
      id = R.id.tvPinAvatar;
      ImageView tvPinAvatar = ViewBindings.findChildViewById(rootView, id);
      if (tvPinAvatar == null) {
        break missingId;
      }

      id = R.id.tvPinCancel;
      LinearLayout tvPinCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvPinCancel == null) {
        break missingId;
      }

      id = R.id.tvPinError;
      TextView tvPinError = ViewBindings.findChildViewById(rootView, id);
      if (tvPinError == null) {
        break missingId;
      }

      id = R.id.tvPinInput;
      EditText tvPinInput = ViewBindings.findChildViewById(rootView, id);
      if (tvPinInput == null) {
        break missingId;
      }

      id = R.id.tvPinOk;
      LinearLayout tvPinOk = ViewBindings.findChildViewById(rootView, id);
      if (tvPinOk == null) {
        break missingId;
      }

      id = R.id.tvPinTitle;
      TextView tvPinTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPinTitle == null) {
        break missingId;
      }

      return new DialogTvPinBinding((LinearLayout) rootView, tvPinAvatar, tvPinCancel, tvPinError,
          tvPinInput, tvPinOk, tvPinTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
