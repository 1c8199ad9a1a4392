/*
 * Inflates the view_series layout and collects ten of its child views into final fields. These are
 * two EditTexts, an ImageView, a ProgressBar, three RecyclerViews and three TextViews. Both
 * inflate overloads feed the inflated root to bind. bind resolves each id below that root in a
 * fixed order, throws at the first one missing, and only then invokes the private constructor.
 * Callers use getRoot for the LinearLayout root and the public fields for the children.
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

/** ViewBinding for view_series.xml */
public final class ViewSeriesBinding implements ViewBinding {

    /**
     * Set once by the constructor from views bind has already checked, so none is null on an
     * existing instance.
     */
    public final EditText etSearchSeries;
    public final EditText etSearchSeriesCategory;
    public final ImageView ivSeriesHero;
    public final ProgressBar progressSeries;
    public final RecyclerView rvSeriesCategories;
    public final RecyclerView rvSeriesRows;
    public final RecyclerView rvSeriesSearch;
    public final TextView tvSeriesHeroGenre;
    public final TextView tvSeriesHeroRating;
    public final TextView tvSeriesHeroTitle;

    /**
     * Kept as LinearLayout, matching the cast bind applies to the root before construction.
     */
    private final LinearLayout rootView;

    /**
     * Private, so bind is the sole entry point and all ten arguments are verified before they are
     * stored.
     */
    private ViewSeriesBinding(LinearLayout rootView,
            EditText etSearchSeries, EditText etSearchSeriesCategory,
            ImageView ivSeriesHero, ProgressBar progressSeries,
            RecyclerView rvSeriesCategories, RecyclerView rvSeriesRows,
            RecyclerView rvSeriesSearch,
            TextView tvSeriesHeroGenre, TextView tvSeriesHeroRating,
            TextView tvSeriesHeroTitle) {
        this.rootView = rootView;
        this.etSearchSeries = etSearchSeries;
        this.etSearchSeriesCategory = etSearchSeriesCategory;
        this.ivSeriesHero = ivSeriesHero;
        this.progressSeries = progressSeries;
        this.rvSeriesCategories = rvSeriesCategories;
        this.rvSeriesRows = rvSeriesRows;
        this.rvSeriesSearch = rvSeriesSearch;
        this.tvSeriesHeroGenre = tvSeriesHeroGenre;
        this.tvSeriesHeroRating = tvSeriesHeroRating;
        this.tvSeriesHeroTitle = tvSeriesHeroTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        // Returns the LinearLayout type rather than View, which spares callers a cast.
        return rootView;
    }

    @NonNull
    public static ViewSeriesBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the root lacks container LayoutParams and stays detached until
        // the caller adds it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewSeriesBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches here. This keeps the return value equal to the layout root
        // for bind, while a non-null parent still supplies LayoutParams.
        View root = inflater.inflate(R.layout.view_series, parent, false);
        if (attachToParent) {
            // A true attachToParent assumes a non-null parent, since addView is called on it
            // directly.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewSeriesBinding bind(@NonNull View rootView) {
        int id;
        id = R.id.etSearchSeries;
        // Null when no descendant of rootView has this id; a view of a different class under the
        // id throws ClassCastException at this assignment.
        EditText etSearchSeries = ViewBindings.findChildViewById(rootView, id);
        if (etSearchSeries == null) {
            // The message carries the resource name of the missing id. Only the first miss is
            // reported: with etSearchSeriesCategory and tvSeriesHeroRating both absent, the error
            // names etSearchSeriesCategory, which is resolved earlier.
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.etSearchSeriesCategory;
        EditText etSearchSeriesCategory = ViewBindings.findChildViewById(rootView, id);
        if (etSearchSeriesCategory == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.ivSeriesHero;
        ImageView ivSeriesHero = ViewBindings.findChildViewById(rootView, id);
        if (ivSeriesHero == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.progressSeries;
        ProgressBar progressSeries = ViewBindings.findChildViewById(rootView, id);
        if (progressSeries == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.rvSeriesCategories;
        RecyclerView rvSeriesCategories = ViewBindings.findChildViewById(rootView, id);
        if (rvSeriesCategories == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.rvSeriesRows;
        RecyclerView rvSeriesRows = ViewBindings.findChildViewById(rootView, id);
        if (rvSeriesRows == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.rvSeriesSearch;
        RecyclerView rvSeriesSearch = ViewBindings.findChildViewById(rootView, id);
        if (rvSeriesSearch == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvSeriesHeroGenre;
        TextView tvSeriesHeroGenre = ViewBindings.findChildViewById(rootView, id);
        if (tvSeriesHeroGenre == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvSeriesHeroRating;
        TextView tvSeriesHeroRating = ViewBindings.findChildViewById(rootView, id);
        if (tvSeriesHeroRating == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvSeriesHeroTitle;
        TextView tvSeriesHeroTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvSeriesHeroTitle == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The root cast runs after all ten lookups; a root that is not a LinearLayout throws
        // ClassCastException here instead of a missing-view error.
        return new ViewSeriesBinding((LinearLayout) rootView,
                etSearchSeries, etSearchSeriesCategory, ivSeriesHero,
                progressSeries, rvSeriesCategories, rvSeriesRows,
                rvSeriesSearch,
                tvSeriesHeroGenre, tvSeriesHeroRating, tvSeriesHeroTitle);
    }
}
