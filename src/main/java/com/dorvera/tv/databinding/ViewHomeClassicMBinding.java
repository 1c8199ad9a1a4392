/*
 * Binds the view_home_classic_m layout, a FrameLayout holding five LinearLayout entries (account,
 * live, movies, series, sync), a logo ImageView, two TextViews and a WebView. inflate builds the
 * views and sends the root to bind. bind finds all nine children by id in declaration order and
 * throws, naming the resource, at the first one absent. The binding only stores these references.
 * Click handling, the clock text and what the WebView loads are all left to whoever holds it.
 */
package com.dorvera.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvera.tv.R;

public final class ViewHomeClassicMBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * The five homeClassic entries are LinearLayouts rather than buttons, so any focus or click
   * listeners must be set on them by the caller.
   */
  @NonNull
  public final LinearLayout homeClassicAccount;

  @NonNull
  public final LinearLayout homeClassicLive;

  @NonNull
  public final LinearLayout homeClassicMovies;

  @NonNull
  public final LinearLayout homeClassicSeries;

  @NonNull
  public final LinearLayout homeClassicSync;

  @NonNull
  public final ImageView ivHomeClassicLogo;

  @NonNull
  public final TextView tvHomeClassicAppName;

  /**
   * Only referenced here; the binding never updates its text.
   */
  @NonNull
  public final TextView tvHomeClassicClock;

  /**
   * The binding holds only the reference; nothing here loads content into it.
   */
  @NonNull
  public final WebView webHomeClassicBg;

  private ViewHomeClassicMBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout homeClassicAccount, @NonNull LinearLayout homeClassicLive,
      @NonNull LinearLayout homeClassicMovies, @NonNull LinearLayout homeClassicSeries,
      @NonNull LinearLayout homeClassicSync, @NonNull ImageView ivHomeClassicLogo,
      @NonNull TextView tvHomeClassicAppName, @NonNull TextView tvHomeClassicClock,
      @NonNull WebView webHomeClassicBg) {
    this.rootView = rootView;
    this.homeClassicAccount = homeClassicAccount;
    this.homeClassicLive = homeClassicLive;
    this.homeClassicMovies = homeClassicMovies;
    this.homeClassicSeries = homeClassicSeries;
    this.homeClassicSync = homeClassicSync;
    this.ivHomeClassicLogo = ivHomeClassicLogo;
    this.tvHomeClassicAppName = tvHomeClassicAppName;
    this.tvHomeClassicClock = tvHomeClassicClock;
    this.webHomeClassicBg = webHomeClassicBg;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHomeClassicMBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent there are no parent-derived layout params, which matters if the root is
    // later added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHomeClassicMBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false, so the inflater returns the FrameLayout root itself; the
    // parent only supplies layout params.
    View root = inflater.inflate(R.layout.view_home_classic_m, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHomeClassicMBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // The homeClassic lookups run first, so a layout lacking several views reports the earliest
      // one in this order.
      id = R.id.homeClassicAccount;
      LinearLayout homeClassicAccount = ViewBindings.findChildViewById(rootView, id);
      if (homeClassicAccount == null) {
        break missingId;
      }

      id = R.id.homeClassicLive;
      LinearLayout homeClassicLive = ViewBindings.findChildViewById(rootView, id);
      if (homeClassicLive == null) {
        break missingId;
      }

      id = R.id.homeClassicMovies;
      LinearLayout homeClassicMovies = ViewBindings.findChildViewById(rootView, id);
      if (homeClassicMovies == null) {
        break missingId;
      }

      id = R.id.homeClassicSeries;
      LinearLayout homeClassicSeries = ViewBindings.findChildViewById(rootView, id);
      if (homeClassicSeries == null) {
        break missingId;
      }

      id = R.id.homeClassicSync;
      LinearLayout homeClassicSync = ViewBindings.findChildViewById(rootView, id);
      if (homeClassicSync == null) {
        break missingId;
      }

      id = R.id.ivHomeClassicLogo;
      ImageView ivHomeClassicLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivHomeClassicLogo == null) {
        break missingId;
      }

      id = R.id.tvHomeClassicAppName;
      TextView tvHomeClassicAppName = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeClassicAppName == null) {
        break missingId;
      }

      id = R.id.tvHomeClassicClock;
      TextView tvHomeClassicClock = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeClassicClock == null) {
        break missingId;
      }

      // This is the ninth and final lookup; reaching the return means every child was found under
      // this root.
      id = R.id.webHomeClassicBg;
      WebView webHomeClassicBg = ViewBindings.findChildViewById(rootView, id);
      if (webHomeClassicBg == null) {
        break missingId;
      }

      // The cast needs view_home_classic_m's root to be a FrameLayout; a different root type
      // throws ClassCastException.
      return new ViewHomeClassicMBinding((FrameLayout) rootView, homeClassicAccount,
          homeClassicLive, homeClassicMovies, homeClassicSeries, homeClassicSync, ivHomeClassicLogo,
          tvHomeClassicAppName, tvHomeClassicClock, webHomeClassicBg);
    }
    // id is whatever the last assignment before the break set. For example, if only
    // webHomeClassicBg is absent, eight lookups succeed and the message names webHomeClassicBg.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
