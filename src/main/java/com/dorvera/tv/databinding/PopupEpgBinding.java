/*
 * Binds the popup_epg layout, a LinearLayout holding five tvEpg text views, two progress bars and
 * the layoutEpgList container. inflate creates the views and hands the root to bind. bind resolves
 * the nine children by id, in the order the fields are declared, and stops at the first absent
 * one, throwing with its resource name. Once bind returns, callers set text and progress through
 * the public fields. The binding keeps no state beyond these final references.
 */
package com.dorvera.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvera.tv.R;

public final class PopupEpgBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Only this container is looked up. Any views a caller adds inside it are not tracked by the
   * binding.
   */
  @NonNull
  public final LinearLayout layoutEpgList;

  /**
   * A separate id from progressEpg below, so the layout must provide both bars for bind to
   * succeed.
   */
  @NonNull
  public final ProgressBar progressCurrentProg;

  @NonNull
  public final ProgressBar progressEpg;

  @NonNull
  public final TextView tvEpgChannel;

  @NonNull
  public final TextView tvEpgCurrent;

  @NonNull
  public final TextView tvEpgDesc;

  @NonNull
  public final TextView tvEpgNext;

  @NonNull
  public final TextView tvEpgNextTime;

  @NonNull
  public final TextView tvEpgTime;

  private PopupEpgBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout layoutEpgList,
      @NonNull ProgressBar progressCurrentProg, @NonNull ProgressBar progressEpg,
      @NonNull TextView tvEpgChannel, @NonNull TextView tvEpgCurrent, @NonNull TextView tvEpgDesc,
      @NonNull TextView tvEpgNext, @NonNull TextView tvEpgNextTime, @NonNull TextView tvEpgTime) {
    this.rootView = rootView;
    this.layoutEpgList = layoutEpgList;
    this.progressCurrentProg = progressCurrentProg;
    this.progressEpg = progressEpg;
    this.tvEpgChannel = tvEpgChannel;
    this.tvEpgCurrent = tvEpgCurrent;
    this.tvEpgDesc = tvEpgDesc;
    this.tvEpgNext = tvEpgNext;
    this.tvEpgNextTime = tvEpgNextTime;
    this.tvEpgTime = tvEpgTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupEpgBinding inflate(@NonNull LayoutInflater inflater) {
    // Use the three-argument overload when the view goes into a container, so that layout params
    // come from that parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupEpgBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is kept false because otherwise the inflater would return the parent instead of
    // the popup root that bind casts.
    View root = inflater.inflate(R.layout.popup_epg, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupEpgBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.layoutEpgList;
      LinearLayout layoutEpgList = ViewBindings.findChildViewById(rootView, id);
      if (layoutEpgList == null) {
        break missingId;
      }

      id = R.id.progressCurrentProg;
      ProgressBar progressCurrentProg = ViewBindings.findChildViewById(rootView, id);
      if (progressCurrentProg == null) {
        break missingId;
      }

      id = R.id.progressEpg;
      ProgressBar progressEpg = ViewBindings.findChildViewById(rootView, id);
      if (progressEpg == null) {
        break missingId;
      }

      id = R.id.tvEpgChannel;
      TextView tvEpgChannel = ViewBindings.findChildViewById(rootView, id);
      if (tvEpgChannel == null) {
        break missingId;
      }

      id = R.id.tvEpgCurrent;
      TextView tvEpgCurrent = ViewBindings.findChildViewById(rootView, id);
      if (tvEpgCurrent == null) {
        break missingId;
      }

      id = R.id.tvEpgDesc;
      TextView tvEpgDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvEpgDesc == null) {
        break missingId;
      }

      id = R.id.tvEpgNext;
      TextView tvEpgNext = ViewBindings.findChildViewById(rootView, id);
      if (tvEpgNext == null) {
        break missingId;
      }

      id = R.id.tvEpgNextTime;
      TextView tvEpgNextTime = ViewBindings.findChildViewById(rootView, id);
      if (tvEpgNextTime == null) {
        break missingId;
      }

      // This is the last of the nine lookups. Only when all of them succeed does control reach the
      // constructor call.
      id = R.id.tvEpgTime;
      TextView tvEpgTime = ViewBindings.findChildViewById(rootView, id);
      if (tvEpgTime == null) {
        break missingId;
      }

      // The cast requires popup_epg's root to be a LinearLayout, or it throws ClassCastException.
      return new PopupEpgBinding((LinearLayout) rootView, layoutEpgList, progressCurrentProg,
          progressEpg, tvEpgChannel, tvEpgCurrent, tvEpgDesc, tvEpgNext, tvEpgNextTime, tvEpgTime);
    }
    // id holds the lookup that broke out. For example, if tvEpgDesc is absent, the five lookups
    // before it succeed and the message names tvEpgDesc.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
