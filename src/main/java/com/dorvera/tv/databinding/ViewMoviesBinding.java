/*
 * Inflates the view_movies layout and gathers ten of its child views into one object: two
 * EditTexts, an ImageView, a ProgressBar, three RecyclerViews and three TextViews. Each inflate
 * overload leads into bind. bind looks up each id beneath the root in a fixed order and throws on
 * the first miss, before the private constructor stores the views in final fields. Callers then
 * work through getRoot and those fields.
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

/** ViewBinding for view_movies.xml */
public final class ViewMoviesBinding implements ViewBinding {

    /**
     * Filled once by bind. None can be null on a constructed instance, because bind throws before
     * construction if any lookup fails.
     */
    public final EditText etSearchMovieCategory;
    public final EditText etSearchMovies;
    public final ImageView ivHero;
    public final ProgressBar progressMovies;
    public final RecyclerView rvMovieCategories;
    public final RecyclerView rvMovieRows;
    public final RecyclerView rvMoviesSearch;
    public final TextView tvHeroGenre;
    public final TextView tvHeroRating;
    public final TextView tvHeroTitle;

    /**
     * Typed as LinearLayout to match the cast bind applies to the root; it is reachable only
     * through getRoot.
     */
    private final LinearLayout rootView;

    /**
     * Private, so every instance comes from bind and has passed all ten null checks.
     */
    private ViewMoviesBinding(LinearLayout rootView,
            EditText etSearchMovieCategory, EditText etSearchMovies,
            ImageView ivHero, ProgressBar progressMovies,
            RecyclerView rvMovieCategories, RecyclerView rvMovieRows,
            RecyclerView rvMoviesSearch,
            TextView tvHeroGenre, TextView tvHeroRating, TextView tvHeroTitle) {
        this.rootView = rootView;
        this.etSearchMovieCategory = etSearchMovieCategory;
        this.etSearchMovies = etSearchMovies;
        this.ivHero = ivHero;
        this.progressMovies = progressMovies;
        this.rvMovieCategories = rvMovieCategories;
        this.rvMovieRows = rvMovieRows;
        this.rvMoviesSearch = rvMoviesSearch;
        this.tvHeroGenre = tvHeroGenre;
        this.tvHeroRating = tvHeroRating;
        this.tvHeroTitle = tvHeroTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        // Returns the root as LinearLayout rather than View, so callers need no cast to use
        // LinearLayout methods.
        return rootView;
    }

    @NonNull
    public static ViewMoviesBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent the root is inflated without container LayoutParams and left
        // detached; the caller has to add getRoot() to a hierarchy.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewMoviesBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attachment is deferred: passing false keeps the return value equal to the layout root,
        // while the parent, if any, still supplies LayoutParams for it.
        View root = inflater.inflate(R.layout.view_movies, parent, false);
        if (attachToParent) {
            // A true attachToParent needs a non-null parent, because addView is invoked on it
            // without a check.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewMoviesBinding bind(@NonNull View rootView) {
        int id;
        id = R.id.etSearchMovieCategory;
        // Returns null when no descendant of rootView carries this id. A view of a different class
        // under the id would fail with ClassCastException at this assignment.
        EditText etSearchMovieCategory = ViewBindings.findChildViewById(rootView, id);
        if (etSearchMovieCategory == null) {
            // The message names the missing id through its resource name. Checking halts at the
            // first miss: with both tvHeroGenre and tvHeroTitle absent, only tvHeroGenre is
            // reported, since it is looked up earlier.
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.etSearchMovies;
        EditText etSearchMovies = ViewBindings.findChildViewById(rootView, id);
        if (etSearchMovies == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.ivHero;
        ImageView ivHero = ViewBindings.findChildViewById(rootView, id);
        if (ivHero == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.progressMovies;
        ProgressBar progressMovies = ViewBindings.findChildViewById(rootView, id);
        if (progressMovies == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.rvMovieCategories;
        RecyclerView rvMovieCategories = ViewBindings.findChildViewById(rootView, id);
        if (rvMovieCategories == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.rvMovieRows;
        RecyclerView rvMovieRows = ViewBindings.findChildViewById(rootView, id);
        if (rvMovieRows == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.rvMoviesSearch;
        RecyclerView rvMoviesSearch = ViewBindings.findChildViewById(rootView, id);
        if (rvMoviesSearch == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvHeroGenre;
        TextView tvHeroGenre = ViewBindings.findChildViewById(rootView, id);
        if (tvHeroGenre == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvHeroRating;
        TextView tvHeroRating = ViewBindings.findChildViewById(rootView, id);
        if (tvHeroRating == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvHeroTitle;
        TextView tvHeroTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvHeroTitle == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The root cast happens after all lookups; a root that is not a LinearLayout throws
        // ClassCastException here rather than a missing-view error.
        return new ViewMoviesBinding((LinearLayout) rootView,
                etSearchMovieCategory, etSearchMovies, ivHero,
                progressMovies, rvMovieCategories, rvMovieRows,
                rvMoviesSearch,
                tvHeroGenre, tvHeroRating, tvHeroTitle);
    }
}
