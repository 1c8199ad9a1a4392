/*
 * Inflates or wraps the item_movie_row layout and keeps typed references to its LinearLayout root,
 * an ImageView, a RecyclerView and a TextView. Both inflate overloads end in bind, which resolves
 * each child by ID and throws on the first one absent. The private constructor is reached only
 * from bind, so every instance holds all three views.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvera.tv.R;

public final class ItemMovieRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnRowMore;

  @NonNull
  public final RecyclerView rvRowMovies;

  @NonNull
  public final TextView tvRowCategory;

  private ItemMovieRowBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnRowMore,
      @NonNull RecyclerView rvRowMovies, @NonNull TextView tvRowCategory) {
    this.rootView = rootView;
    this.btnRowMore = btnRowMore;
    this.rvRowMovies = rvRowMovies;
    this.tvRowCategory = tvRowCategory;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMovieRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMovieRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent false the inflater returns the layout's own root, which the next step
    // adds to parent when asked; parent must then be non-null.
    View root = inflater.inflate(R.layout.item_movie_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMovieRowBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view and reports its ID.
    int id;
    // Checks run btnRowMore, rvRowMovies, tvRowCategory; with rvRowMovies and tvRowCategory both
    // absent, the exception names rvRowMovies.
    missingId: {
      id = R.id.btnRowMore;
      ImageView btnRowMore = ViewBindings.findChildViewById(rootView, id);
      if (btnRowMore == null) {
        break missingId;
      }

      id = R.id.rvRowMovies;
      RecyclerView rvRowMovies = ViewBindings.findChildViewById(rootView, id);
      if (rvRowMovies == null) {
        break missingId;
      }

      id = R.id.tvRowCategory;
      TextView tvRowCategory = ViewBindings.findChildViewById(rootView, id);
      if (tvRowCategory == null) {
        break missingId;
      }

      // The cast needs the layout's root to be a LinearLayout; getRoot then returns it with that
      // type.
      return new ItemMovieRowBinding((LinearLayout) rootView, btnRowMore, rvRowMovies,
          tvRowCategory);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
