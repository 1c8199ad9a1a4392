/*
 * Binds the fragment_tv_movies layout: a FrameLayout root and four required children, namely two
 * panels, a RecyclerView list and a leanback VerticalGridView. inflate inflates the layout against
 * the optional parent without attaching, attaches it by hand when asked, and then delegates to
 * bind. bind resolves the children in order and either builds the immutable holder or throws for
 * the first ID it cannot find.
 */
package com.dorvera.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvera.tv.R;

public final class FragmentTvMoviesBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout tvMoviesCatDetailPanel;

  @NonNull
  public final RecyclerView tvMoviesCategoryList;

  @NonNull
  public final LinearLayout tvMoviesCategoryPanel;

  /**
   * VerticalGridView is a RecyclerView subclass, so like tvMoviesCategoryList it shows nothing
   * until an adapter is set elsewhere.
   */
  @NonNull
  public final VerticalGridView tvMoviesContent;

  private FragmentTvMoviesBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout tvMoviesCatDetailPanel, @NonNull RecyclerView tvMoviesCategoryList,
      @NonNull LinearLayout tvMoviesCategoryPanel, @NonNull VerticalGridView tvMoviesContent) {
    this.rootView = rootView;
    this.tvMoviesCatDetailPanel = tvMoviesCatDetailPanel;
    this.tvMoviesCategoryList = tvMoviesCategoryList;
    this.tvMoviesCategoryPanel = tvMoviesCategoryPanel;
    this.tvMoviesContent = tvMoviesContent;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTvMoviesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTvMoviesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent without attaching yields correct LayoutParams while keeping the returned
    // view equal to the layout root, which bind then casts.
    View root = inflater.inflate(R.layout.fragment_tv_movies, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTvMoviesBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block allows a single exit for failures: any null breaks out with id still set
    // to the failing lookup.
    missingId: {
      id = R.id.tvMoviesCatDetailPanel;
      FrameLayout tvMoviesCatDetailPanel = ViewBindings.findChildViewById(rootView, id);
      if (tvMoviesCatDetailPanel == null) {
        break missingId;
      }

      id = R.id.tvMoviesCategoryList;
      RecyclerView tvMoviesCategoryList = ViewBindings.findChildViewById(rootView, id);
      if (tvMoviesCategoryList == null) {
        break missingId;
      }

      id = R.id.tvMoviesCategoryPanel;
      LinearLayout tvMoviesCategoryPanel = ViewBindings.findChildViewById(rootView, id);
      if (tvMoviesCategoryPanel == null) {
        break missingId;
      }

      id = R.id.tvMoviesContent;
      VerticalGridView tvMoviesContent = ViewBindings.findChildViewById(rootView, id);
      if (tvMoviesContent == null) {
        break missingId;
      }

      // The cast assumes the layout root is a FrameLayout, matching the private field and the
      // getRoot return type.
      return new FragmentTvMoviesBinding((FrameLayout) rootView, tvMoviesCatDetailPanel,
          tvMoviesCategoryList, tvMoviesCategoryPanel, tvMoviesContent);
    }
    // Only a failed lookup gets here; the message carries the resource name rather than the raw
    // integer, which makes the absent view easy to find in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
