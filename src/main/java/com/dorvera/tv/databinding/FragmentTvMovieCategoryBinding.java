/*
 * Gives typed access to the views of the fragment_tv_movie_category layout: a FrameLayout root
 * holding a back image, a count and a title, a search field and a Leanback VerticalGridView.
 * inflate builds the tree and passes it to bind. bind checks that all five child IDs exist and
 * then creates the binding, or throws on the first ID it cannot find.
 */
package com.dorvera.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.VerticalGridView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvera.tv.R;

public final class FragmentTvMovieCategoryBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView tvMoviesCatBtnBack;

  @NonNull
  public final TextView tvMoviesCatCount;

  /**
   * A Leanback VerticalGridView. Only the lookup happens here, so the caller must set its adapter
   * and any column settings.
   */
  @NonNull
  public final VerticalGridView tvMoviesCatGrid;

  @NonNull
  public final EditText tvMoviesCatSearch;

  @NonNull
  public final TextView tvMoviesCatTitle;

  /**
   * Only bind calls this, after it has confirmed that all five views are non-null.
   */
  private FragmentTvMovieCategoryBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView tvMoviesCatBtnBack, @NonNull TextView tvMoviesCatCount,
      @NonNull VerticalGridView tvMoviesCatGrid, @NonNull EditText tvMoviesCatSearch,
      @NonNull TextView tvMoviesCatTitle) {
    this.rootView = rootView;
    this.tvMoviesCatBtnBack = tvMoviesCatBtnBack;
    this.tvMoviesCatCount = tvMoviesCatCount;
    this.tvMoviesCatGrid = tvMoviesCatGrid;
    this.tvMoviesCatSearch = tvMoviesCatSearch;
    this.tvMoviesCatTitle = tvMoviesCatTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTvMovieCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTvMovieCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the return value is the layout's root, which bind requires.
    // parent is still used to build the root's layout params.
    View root = inflater.inflate(R.layout.fragment_tv_movie_category, parent, false);
    // parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Fails with NullPointerException naming the first missing ID, checked in field-name order.
   * Fails with ClassCastException if rootView is not a FrameLayout.
   */
  @NonNull
  public static FragmentTvMovieCategoryBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Because id is assigned just before each search, a break leaves id naming the failing view.
    // For example, a missing tvMoviesCatGrid leaves id set to R.id.tvMoviesCatGrid.
    missingId: {
      id = R.id.tvMoviesCatBtnBack;
      ImageView tvMoviesCatBtnBack = ViewBindings.findChildViewById(rootView, id);
      if (tvMoviesCatBtnBack == null) {
        break missingId;
      }

      id = R.id.tvMoviesCatCount;
      TextView tvMoviesCatCount = ViewBindings.findChildViewById(rootView, id);
      if (tvMoviesCatCount == null) {
        break missingId;
      }

      id = R.id.tvMoviesCatGrid;
      VerticalGridView tvMoviesCatGrid = ViewBindings.findChildViewById(rootView, id);
      if (tvMoviesCatGrid == null) {
        break missingId;
      }

      id = R.id.tvMoviesCatSearch;
      EditText tvMoviesCatSearch = ViewBindings.findChildViewById(rootView, id);
      if (tvMoviesCatSearch == null) {
        break missingId;
      }

      id = R.id.tvMoviesCatTitle;
      TextView tvMoviesCatTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMoviesCatTitle == null) {
        break missingId;
      }

      // Casting here means the root's type is checked only after all five children have been
      // found.
      return new FragmentTvMovieCategoryBinding((FrameLayout) rootView, tvMoviesCatBtnBack,
          tvMoviesCatCount, tvMoviesCatGrid, tvMoviesCatSearch, tvMoviesCatTitle);
    }
    // Runs only when a break left the block. getResourceName turns the stored ID into a readable
    // name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
