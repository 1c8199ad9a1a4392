/*
 * Binds the view_movie_category_detail layout, a LinearLayout with a back ImageView, a search
 * EditText, the layoutDetailEmpty container, a ProgressBar, a RecyclerView and two TextViews.
 * inflate creates the views and calls bind on the root. bind looks up the seven children by id in
 * a fixed order and throws with the resource name of the first one absent. After that, callers
 * work through the public fields. No other state is kept.
 */
package com.dorvera.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvera.tv.R;

public final class ViewMovieCategoryDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * An ImageView, not a Button, so any click handling is attached by the caller.
   */
  @NonNull
  public final ImageView btnBackDetail;

  @NonNull
  public final EditText etDetailSearch;

  @NonNull
  public final LinearLayout layoutDetailEmpty;

  @NonNull
  public final ProgressBar progressDetail;

  /**
   * A RecyclerView shows nothing until a layout manager and adapter are set, and neither is set
   * here.
   */
  @NonNull
  public final RecyclerView rvDetailMovies;

  @NonNull
  public final TextView tvDetailCategory;

  @NonNull
  public final TextView tvDetailCount;

  private ViewMovieCategoryDetailBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnBackDetail, @NonNull EditText etDetailSearch,
      @NonNull LinearLayout layoutDetailEmpty, @NonNull ProgressBar progressDetail,
      @NonNull RecyclerView rvDetailMovies, @NonNull TextView tvDetailCategory,
      @NonNull TextView tvDetailCount) {
    this.rootView = rootView;
    this.btnBackDetail = btnBackDetail;
    this.etDetailSearch = etDetailSearch;
    this.layoutDetailEmpty = layoutDetailEmpty;
    this.progressDetail = progressDetail;
    this.rvDetailMovies = rvDetailMovies;
    this.tvDetailCategory = tvDetailCategory;
    this.tvDetailCount = tvDetailCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMovieCategoryDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the root carries no layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewMovieCategoryDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the returned view is the layout root, which bind casts. The
    // parent, if given, only shapes the layout params.
    View root = inflater.inflate(R.layout.view_movie_category_detail, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewMovieCategoryDetailBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // The lookups run from btnBackDetail to tvDetailCount, and that order decides which missing
      // view gets reported.
      id = R.id.btnBackDetail;
      ImageView btnBackDetail = ViewBindings.findChildViewById(rootView, id);
      if (btnBackDetail == null) {
        break missingId;
      }

      id = R.id.etDetailSearch;
      EditText etDetailSearch = ViewBindings.findChildViewById(rootView, id);
      if (etDetailSearch == null) {
        break missingId;
      }

      id = R.id.layoutDetailEmpty;
      LinearLayout layoutDetailEmpty = ViewBindings.findChildViewById(rootView, id);
      if (layoutDetailEmpty == null) {
        break missingId;
      }

      id = R.id.progressDetail;
      ProgressBar progressDetail = ViewBindings.findChildViewById(rootView, id);
      if (progressDetail == null) {
        break missingId;
      }

      id = R.id.rvDetailMovies;
      RecyclerView rvDetailMovies = ViewBindings.findChildViewById(rootView, id);
      if (rvDetailMovies == null) {
        break missingId;
      }

      id = R.id.tvDetailCategory;
      TextView tvDetailCategory = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailCategory == null) {
        break missingId;
      }

      id = R.id.tvDetailCount;
      TextView tvDetailCount = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailCount == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout; otherwise it throws ClassCastException.
      return new ViewMovieCategoryDetailBinding((LinearLayout) rootView, btnBackDetail,
          etDetailSearch, layoutDetailEmpty, progressDetail, rvDetailMovies, tvDetailCategory,
          tvDetailCount);
    }
    // id names the lookup that broke out. For example, if progressDetail is absent, the first
    // three lookups succeed and the message names progressDetail.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
