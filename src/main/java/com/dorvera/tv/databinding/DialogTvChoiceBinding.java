/*
 * Binds a two-option choice dialog to typed fields. Each option has a LinearLayout container, a
 * label, a description and a check image, with suffix 1 or 2, and a shared title and subtitle sit
 * above them. inflate builds the view tree from the layout resource and passes it to bind. bind
 * resolves all ten children in a fixed order and builds the instance only when every one is
 * present. The fields are final, so the pairing between option and its label, description and
 * check stays as bound for the life of the object.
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

public final class DialogTvChoiceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The check images are bound on their own, not found inside their option container, so showing
   * or hiding a check never needs a search through tvChoiceOption1 or tvChoiceOption2.
   */
  @NonNull
  public final ImageView tvChoiceCheck1;

  @NonNull
  public final ImageView tvChoiceCheck2;

  @NonNull
  public final TextView tvChoiceDesc1;

  @NonNull
  public final TextView tvChoiceDesc2;

  @NonNull
  public final TextView tvChoiceLabel1;

  @NonNull
  public final TextView tvChoiceLabel2;

  /**
   * The option containers are typed as LinearLayout; a different view class at this ID fails in
   * bind with a ClassCastException, not with the missing-view message.
   */
  @NonNull
  public final LinearLayout tvChoiceOption1;

  @NonNull
  public final LinearLayout tvChoiceOption2;

  @NonNull
  public final TextView tvChoiceSubtitle;

  @NonNull
  public final TextView tvChoiceTitle;

  /**
   * Private, so an instance only comes from bind, after all ten views have been found non-null.
   */
  private DialogTvChoiceBinding(@NonNull LinearLayout rootView, @NonNull ImageView tvChoiceCheck1,
      @NonNull ImageView tvChoiceCheck2, @NonNull TextView tvChoiceDesc1,
      @NonNull TextView tvChoiceDesc2, @NonNull TextView tvChoiceLabel1,
      @NonNull TextView tvChoiceLabel2, @NonNull LinearLayout tvChoiceOption1,
      @NonNull LinearLayout tvChoiceOption2, @NonNull TextView tvChoiceSubtitle,
      @NonNull TextView tvChoiceTitle) {
    this.rootView = rootView;
    this.tvChoiceCheck1 = tvChoiceCheck1;
    this.tvChoiceCheck2 = tvChoiceCheck2;
    this.tvChoiceDesc1 = tvChoiceDesc1;
    this.tvChoiceDesc2 = tvChoiceDesc2;
    this.tvChoiceLabel1 = tvChoiceLabel1;
    this.tvChoiceLabel2 = tvChoiceLabel2;
    this.tvChoiceOption1 = tvChoiceOption1;
    this.tvChoiceOption2 = tvChoiceOption2;
    this.tvChoiceSubtitle = tvChoiceSubtitle;
    this.tvChoiceTitle = tvChoiceTitle;
  }

  /**
   * Returns the LinearLayout root that bind cast and stored, the same view callers place in the
   * dialog.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root keeps no container layout params and is not attached.
   */
  @NonNull
  public static DialogTvChoiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTvChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here; the attach below is the only one, so the root is added at
    // most once, and a null parent with attachToParent true throws a NullPointerException.
    View root = inflater.inflate(R.layout.dialog_tv_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTvChoiceBinding bind(@NonNull View rootView) {
    int id;
    // Before each lookup id is set to the ID being searched. The first view not found ends the
    // block with id naming it, and the remaining views are skipped.
    missingId: {
      id = R.id.tvChoiceCheck1;
      ImageView tvChoiceCheck1 = ViewBindings.findChildViewById(rootView, id);
      if (tvChoiceCheck1 == null) {
        break missingId;
      }

      id = R.id.tvChoiceCheck2;
      ImageView tvChoiceCheck2 = ViewBindings.findChildViewById(rootView, id);
      if (tvChoiceCheck2 == null) {
        break missingId;
      }

      id = R.id.tvChoiceDesc1;
      TextView tvChoiceDesc1 = ViewBindings.findChildViewById(rootView, id);
      if (tvChoiceDesc1 == null) {
        break missingId;
      }

      id = R.id.tvChoiceDesc2;
      TextView tvChoiceDesc2 = ViewBindings.findChildViewById(rootView, id);
      if (tvChoiceDesc2 == null) {
        break missingId;
      }

      id = R.id.tvChoiceLabel1;
      TextView tvChoiceLabel1 = ViewBindings.findChildViewById(rootView, id);
      if (tvChoiceLabel1 == null) {
        break missingId;
      }

      id = R.id.tvChoiceLabel2;
      TextView tvChoiceLabel2 = ViewBindings.findChildViewById(rootView, id);
      if (tvChoiceLabel2 == null) {
        break missingId;
      }

      id = R.id.tvChoiceOption1;
      LinearLayout tvChoiceOption1 = ViewBindings.findChildViewById(rootView, id);
      if (tvChoiceOption1 == null) {
        break missingId;
      }

      id = R.id.tvChoiceOption2;
      LinearLayout tvChoiceOption2 = ViewBindings.findChildViewById(rootView, id);
      if (tvChoiceOption2 == null) {
        break missingId;
      }

      id = R.id.tvChoiceSubtitle;
      TextView tvChoiceSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvChoiceSubtitle == null) {
        break missingId;
      }

      id = R.id.tvChoiceTitle;
      TextView tvChoiceTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvChoiceTitle == null) {
        break missingId;
      }

      // Reached only when all ten lookups return views; the cast throws ClassCastException if the
      // layout's root is not a LinearLayout.
      return new DialogTvChoiceBinding((LinearLayout) rootView, tvChoiceCheck1, tvChoiceCheck2,
          tvChoiceDesc1, tvChoiceDesc2, tvChoiceLabel1, tvChoiceLabel2, tvChoiceOption1,
          tvChoiceOption2, tvChoiceSubtitle, tvChoiceTitle);
    }
    // Converts the numeric ID to its full resource name for the message, e.g.
    // com.dorvera.tv:id/tvChoiceOption2.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception type is NullPointerException, not an IllegalStateException, so a caller that
    // catches it must catch NullPointerException.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
