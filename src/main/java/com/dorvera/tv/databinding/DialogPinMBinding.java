/*
 * Binds the PIN dialog layout to typed fields: a text field for the PIN, an avatar, title and
 * error text, and two LinearLayout controls. inflate creates the tree and passes it to bind. bind
 * finds all six children by ID before constructing the instance, or throws naming the first one it
 * cannot find.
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

public final class DialogPinMBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout btnPinCancelM;

  @NonNull
  public final LinearLayout btnPinOkM;

  /**
   * Typed as EditText, so reading or clearing the entered PIN goes through this field; the binding
   * itself sets no input type, length or listener.
   */
  @NonNull
  public final EditText etPinM;

  @NonNull
  public final ImageView ivPinAvatarM;

  @NonNull
  public final TextView tvPinErrorM;

  @NonNull
  public final TextView tvPinTitleM;

  /**
   * Private, so bind is the only way to get an instance, and every argument it passes has already
   * been checked for null.
   */
  private DialogPinMBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout btnPinCancelM,
      @NonNull LinearLayout btnPinOkM, @NonNull EditText etPinM, @NonNull ImageView ivPinAvatarM,
      @NonNull TextView tvPinErrorM, @NonNull TextView tvPinTitleM) {
    this.rootView = rootView;
    this.btnPinCancelM = btnPinCancelM;
    this.btnPinOkM = btnPinOkM;
    this.etPinM = etPinM;
    this.ivPinAvatarM = ivPinAvatarM;
    this.tvPinErrorM = tvPinErrorM;
    this.tvPinTitleM = tvPinTitleM;
  }

  /**
   * The root of this layout is a LinearLayout, unlike the FrameLayout roots of the screen layouts.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPinMBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPinMBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching; when attachToParent is true, parent is then added to explicitly,
    // so a null parent in that case throws a NullPointerException.
    View root = inflater.inflate(R.layout.dialog_pin_m, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPinMBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup, so after a break it holds the ID that was not found;
    // lookups stop at the first failure.
    missingId: {
      id = R.id.btnPinCancelM;
      LinearLayout btnPinCancelM = ViewBindings.findChildViewById(rootView, id);
      if (btnPinCancelM == null) {
        break missingId;
      }

      id = R.id.btnPinOkM;
      LinearLayout btnPinOkM = ViewBindings.findChildViewById(rootView, id);
      if (btnPinOkM == null) {
        break missingId;
      }

      id = R.id.etPinM;
      EditText etPinM = ViewBindings.findChildViewById(rootView, id);
      if (etPinM == null) {
        break missingId;
      }

      id = R.id.ivPinAvatarM;
      ImageView ivPinAvatarM = ViewBindings.findChildViewById(rootView, id);
      if (ivPinAvatarM == null) {
        break missingId;
      }

      id = R.id.tvPinErrorM;
      TextView tvPinErrorM = ViewBindings.findChildViewById(rootView, id);
      if (tvPinErrorM == null) {
        break missingId;
      }

      id = R.id.tvPinTitleM;
      TextView tvPinTitleM = ViewBindings.findChildViewById(rootView, id);
      if (tvPinTitleM == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root element is not a LinearLayout.
      return new DialogPinMBinding((LinearLayout) rootView, btnPinCancelM, btnPinOkM, etPinM,
          ivPinAvatarM, tvPinErrorM, tvPinTitleM);
    }
    // For example, a layout lacking etPinM breaks at the third lookup and reports the resource
    // name of R.id.etPinM.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
