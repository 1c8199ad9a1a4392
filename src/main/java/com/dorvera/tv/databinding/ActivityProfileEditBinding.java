/*
 * Gives typed access to the eight child views of the activity_profile_edit layout: two EditText
 * fields, one RecyclerView, three TextViews and two LinearLayouts (btnDeleteM, btnSaveM). inflate
 * builds the layout and passes its root to bind. bind resolves each view by id and returns a
 * binding only when all are present; otherwise it throws with the missing view's resource name.
 */
package com.dorvera.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvera.tv.R;

public final class ActivityProfileEditBinding implements ViewBinding {
  /**
   * The layout's top view is a ScrollView, so bind accepts only a root of that class and getRoot
   * returns it typed as ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout btnDeleteM;

  @NonNull
  public final LinearLayout btnSaveM;

  @NonNull
  public final EditText etEditNameM;

  @NonNull
  public final EditText etEditPinM;

  @NonNull
  public final RecyclerView rvAvatarsM;

  @NonNull
  public final TextView tvEditPinHintM;

  @NonNull
  public final TextView tvEditSubtitleM;

  @NonNull
  public final TextView tvEditTitleM;

  /**
   * Stores the references without checking them; only bind calls it, after every lookup has
   * succeeded.
   */
  private ActivityProfileEditBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout btnDeleteM, @NonNull LinearLayout btnSaveM,
      @NonNull EditText etEditNameM, @NonNull EditText etEditPinM,
      @NonNull RecyclerView rvAvatarsM, @NonNull TextView tvEditPinHintM,
      @NonNull TextView tvEditSubtitleM, @NonNull TextView tvEditTitleM) {
    this.rootView = rootView;
    this.btnDeleteM = btnDeleteM;
    this.btnSaveM = btnSaveM;
    this.etEditNameM = etEditNameM;
    this.etEditPinM = etEditPinM;
    this.rvAvatarsM = rvAvatarsM;
    this.tvEditPinHintM = tvEditPinHintM;
    this.tvEditSubtitleM = tvEditSubtitleM;
    this.tvEditTitleM = tvEditTitleM;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProfileEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfileEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and attaches manually afterwards, so bind always receives the
    // layout's own root even when a parent is given.
    View root = inflater.inflate(R.layout.activity_profile_edit, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true, since no null check guards
      // this call.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each id is looked up under rootView, and a null result breaks out of the labelled block,
   * skipping the constructor call.
   */
  @NonNull
  public static ActivityProfileEditBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then holds the id that was not found.
    int id;
    missingId: {
      id = R.id.btnDeleteM;
      // The layout must declare a LinearLayout under this id; a view of another class would fail
      // this assignment with ClassCastException.
      LinearLayout btnDeleteM = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteM == null) {
        break missingId;
      }

      id = R.id.btnSaveM;
      LinearLayout btnSaveM = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveM == null) {
        break missingId;
      }

      id = R.id.etEditNameM;
      EditText etEditNameM = ViewBindings.findChildViewById(rootView, id);
      if (etEditNameM == null) {
        break missingId;
      }

      id = R.id.etEditPinM;
      EditText etEditPinM = ViewBindings.findChildViewById(rootView, id);
      if (etEditPinM == null) {
        break missingId;
      }

      id = R.id.rvAvatarsM;
      RecyclerView rvAvatarsM = ViewBindings.findChildViewById(rootView, id);
      if (rvAvatarsM == null) {
        break missingId;
      }

      id = R.id.tvEditPinHintM;
      TextView tvEditPinHintM = ViewBindings.findChildViewById(rootView, id);
      if (tvEditPinHintM == null) {
        break missingId;
      }

      id = R.id.tvEditSubtitleM;
      TextView tvEditSubtitleM = ViewBindings.findChildViewById(rootView, id);
      if (tvEditSubtitleM == null) {
        break missingId;
      }

      id = R.id.tvEditTitleM;
      TextView tvEditTitleM = ViewBindings.findChildViewById(rootView, id);
      if (tvEditTitleM == null) {
        break missingId;
      }

      // Reached only after all eight lookups return non-null. The root must be a ScrollView, or
      // this cast throws.
      return new ActivityProfileEditBinding((ScrollView) rootView, btnDeleteM, btnSaveM,
          etEditNameM, etEditPinM, rvAvatarsM, tvEditPinHintM, tvEditSubtitleM, tvEditTitleM);
    }
    // Reached only through a break, so id holds the first missing id; for etEditPinM, the message
    // would end in com.dorvera.tv:id/etEditPinM.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
