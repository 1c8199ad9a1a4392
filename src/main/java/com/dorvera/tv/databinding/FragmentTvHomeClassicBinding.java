/*
 * Gives typed access to the views of the fragment_tv_home_classic layout, so callers don't have to
 * look each one up by ID. Callers get an instance from inflate, which builds the view tree and
 * hands it to bind, or they call bind directly on a tree they already inflated. bind finds every
 * required child by ID and then either builds the binding or throws, so no half-filled instance
 * can exist. The root is a FrameLayout, and each public field keeps pointing at a view under that
 * root for as long as the tree lives.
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

public final class FragmentTvHomeClassicBinding implements ViewBinding {
  /**
   * The layout's own root view, returned by getRoot. bind fills it by casting the view it is given
   * to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView tvClassicAppName;

  @NonNull
  public final WebView tvClassicBg;

  @NonNull
  public final LinearLayout tvClassicBtnAccount;

  @NonNull
  public final LinearLayout tvClassicBtnLive;

  @NonNull
  public final LinearLayout tvClassicBtnMovies;

  @NonNull
  public final LinearLayout tvClassicBtnSearch;

  @NonNull
  public final LinearLayout tvClassicBtnSeries;

  @NonNull
  public final LinearLayout tvClassicBtnSync;

  @NonNull
  public final TextView tvClassicClock;

  @NonNull
  public final ImageView tvClassicLogo;

  /**
   * The constructor is private, so only bind creates instances, and it passes arguments only after
   * it has checked that each one is non-null.
   */
  private FragmentTvHomeClassicBinding(@NonNull FrameLayout rootView,
      @NonNull TextView tvClassicAppName, @NonNull WebView tvClassicBg,
      @NonNull LinearLayout tvClassicBtnAccount, @NonNull LinearLayout tvClassicBtnLive,
      @NonNull LinearLayout tvClassicBtnMovies, @NonNull LinearLayout tvClassicBtnSearch,
      @NonNull LinearLayout tvClassicBtnSeries, @NonNull LinearLayout tvClassicBtnSync,
      @NonNull TextView tvClassicClock, @NonNull ImageView tvClassicLogo) {
    this.rootView = rootView;
    this.tvClassicAppName = tvClassicAppName;
    this.tvClassicBg = tvClassicBg;
    this.tvClassicBtnAccount = tvClassicBtnAccount;
    this.tvClassicBtnLive = tvClassicBtnLive;
    this.tvClassicBtnMovies = tvClassicBtnMovies;
    this.tvClassicBtnSearch = tvClassicBtnSearch;
    this.tvClassicBtnSeries = tvClassicBtnSeries;
    this.tvClassicBtnSync = tvClassicBtnSync;
    this.tvClassicClock = tvClassicClock;
    this.tvClassicLogo = tvClassicLogo;
  }

  /**
   * Narrows the return type of ViewBinding.getRoot to FrameLayout, so callers can use FrameLayout
   * methods on the root without a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false). With no parent, the layout_ attributes on the XML root
   * are not turned into layout params.
   */
  @NonNull
  public static FragmentTvHomeClassicBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTvHomeClassicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout's own root, which bind needs, rather than
    // the parent. Passing parent still lets the inflater build matching layout params. Attaching
    // is done separately just below.
    View root = inflater.inflate(R.layout.fragment_tv_home_classic, parent, false);
    // If attachToParent is true, parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each required child of rootView, in the order of the field names. It throws
   * NullPointerException naming the first ID it does not find. It throws ClassCastException if
   * rootView itself is not a FrameLayout.
   */
  @NonNull
  public static FragmentTvHomeClassicBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step sets id before it searches, so a break leaves id holding the ID that failed. The
    // success path returns from inside the block, so the code after the block runs only on
    // failure.
    missingId: {
      id = R.id.tvClassicAppName;
      // ViewBindings.findChildViewById searches the children of rootView and their descendants,
      // not rootView itself. The result is cast to the declared type at this assignment.
      TextView tvClassicAppName = ViewBindings.findChildViewById(rootView, id);
      if (tvClassicAppName == null) {
        break missingId;
      }

      id = R.id.tvClassicBg;
      WebView tvClassicBg = ViewBindings.findChildViewById(rootView, id);
      if (tvClassicBg == null) {
        break missingId;
      }

      id = R.id.tvClassicBtnAccount;
      LinearLayout tvClassicBtnAccount = ViewBindings.findChildViewById(rootView, id);
      if (tvClassicBtnAccount == null) {
        break missingId;
      }

      id = R.id.tvClassicBtnLive;
      LinearLayout tvClassicBtnLive = ViewBindings.findChildViewById(rootView, id);
      if (tvClassicBtnLive == null) {
        break missingId;
      }

      id = R.id.tvClassicBtnMovies;
      LinearLayout tvClassicBtnMovies = ViewBindings.findChildViewById(rootView, id);
      if (tvClassicBtnMovies == null) {
        break missingId;
      }

      id = R.id.tvClassicBtnSearch;
      LinearLayout tvClassicBtnSearch = ViewBindings.findChildViewById(rootView, id);
      if (tvClassicBtnSearch == null) {
        break missingId;
      }

      id = R.id.tvClassicBtnSeries;
      LinearLayout tvClassicBtnSeries = ViewBindings.findChildViewById(rootView, id);
      if (tvClassicBtnSeries == null) {
        break missingId;
      }

      id = R.id.tvClassicBtnSync;
      LinearLayout tvClassicBtnSync = ViewBindings.findChildViewById(rootView, id);
      if (tvClassicBtnSync == null) {
        break missingId;
      }

      id = R.id.tvClassicClock;
      TextView tvClassicClock = ViewBindings.findChildViewById(rootView, id);
      if (tvClassicClock == null) {
        break missingId;
      }

      id = R.id.tvClassicLogo;
      ImageView tvClassicLogo = ViewBindings.findChildViewById(rootView, id);
      if (tvClassicLogo == null) {
        break missingId;
      }

      return new FragmentTvHomeClassicBinding((FrameLayout) rootView, tvClassicAppName, tvClassicBg,
          tvClassicBtnAccount, tvClassicBtnLive, tvClassicBtnMovies, tvClassicBtnSearch,
          tvClassicBtnSeries, tvClassicBtnSync, tvClassicClock, tvClassicLogo);
    }
    // Example: if tvClassicAppName and tvClassicBg are found but tvClassicBtnAccount is not, id
    // still holds R.id.tvClassicBtnAccount. The message then ends with that ID's full resource
    // name, in the package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
