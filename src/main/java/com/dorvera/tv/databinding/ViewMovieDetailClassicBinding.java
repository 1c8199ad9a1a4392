/*
 * Inflates the view_movie_detail_classic layout and holds typed references to thirteen of its
 * child views, so callers can fill them without repeated id lookups. Both inflate overloads end in
 * bind. bind resolves every id under the given root in a fixed order and stops with an exception
 * at the first one it cannot find. Only after all lookups succeed does it build the instance
 * through the private constructor. The only state is the set of final fields assigned once there,
 * which callers read through getRoot and the public fields.
 */
package com.dorvera.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvera.tv.R;

/** ViewBinding for view_movie_detail_classic.xml */
public final class ViewMovieDetailClassicBinding implements ViewBinding {

    /**
     * Root of the inflated tree, typed as FrameLayout because bind casts the root to that type
     * before constructing; it is exposed only through getRoot.
     */
    private final FrameLayout rootView;

    /**
     * Child views resolved by bind. Each is final and is non-null on any constructed instance,
     * because bind throws before reaching the constructor if a lookup returns null.
     */
    public final ImageView btnDetailBack;
    public final ImageView btnDetailFavorite;
    public final LinearLayout btnDetailPlay;
    public final ImageView ivDetailBackdrop;
    public final LinearLayout layoutDetailRating;
    public final RecyclerView rvDetailSimilar;
    public final TextView tvDetailGenre;
    public final TextView tvDetailPlayLabel;
    public final TextView tvDetailPlot;
    public final TextView tvDetailRating;
    public final TextView tvDetailSimilarTitle;
    public final TextView tvDetailTitle;
    public final TextView tvDetailYear;

    /**
     * Private, so bind is the only path that creates an instance, which keeps the rule that every
     * argument was checked before it is stored.
     */
    private ViewMovieDetailClassicBinding(FrameLayout rootView,
            ImageView btnDetailBack,
            ImageView btnDetailFavorite,
            LinearLayout btnDetailPlay,
            ImageView ivDetailBackdrop,
            LinearLayout layoutDetailRating,
            RecyclerView rvDetailSimilar,
            TextView tvDetailGenre,
            TextView tvDetailPlayLabel,
            TextView tvDetailPlot,
            TextView tvDetailRating,
            TextView tvDetailSimilarTitle,
            TextView tvDetailTitle,
            TextView tvDetailYear) {
        this.rootView = rootView;
        this.btnDetailBack = btnDetailBack;
        this.btnDetailFavorite = btnDetailFavorite;
        this.btnDetailPlay = btnDetailPlay;
        this.ivDetailBackdrop = ivDetailBackdrop;
        this.layoutDetailRating = layoutDetailRating;
        this.rvDetailSimilar = rvDetailSimilar;
        this.tvDetailGenre = tvDetailGenre;
        this.tvDetailPlayLabel = tvDetailPlayLabel;
        this.tvDetailPlot = tvDetailPlot;
        this.tvDetailRating = tvDetailRating;
        this.tvDetailSimilarTitle = tvDetailSimilarTitle;
        this.tvDetailTitle = tvDetailTitle;
        this.tvDetailYear = tvDetailYear;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        // Narrows the ViewBinding return type from View to FrameLayout, so callers can use
        // FrameLayout methods on the root without a cast.
        return rootView;
    }

    @NonNull
    public static ViewMovieDetailClassicBinding inflate(@NonNull LayoutInflater inflater) {
        // No-parent form: the root gets no LayoutParams from a container and is attached nowhere,
        // so the caller must place getRoot() into a hierarchy itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewMovieDetailClassicBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false here even when attachToParent is true. The parent is passed only
        // so the inflater can build LayoutParams for the root from it. Attaching is done
        // separately below so that inflate returns the layout's own root and not the parent, and
        // bind then searches the right tree.
        View root = inflater.inflate(R.layout.view_movie_detail_classic, parent, false);
        if (attachToParent) {
            // Requires a non-null parent whenever attachToParent is true, since addView is called
            // on it directly.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewMovieDetailClassicBinding bind(@NonNull View rootView) {
        // A single variable is reused for every lookup so the failure branch can report whichever
        // id was being resolved at that moment.
        int id;
        id = R.id.btnDetailBack;
        // findChildViewById searches the descendants of rootView for the id and yields null when
        // none matches. The generic result is cast to ImageView at this assignment, so a view of
        // another type under this id would raise ClassCastException here instead.
        ImageView btnDetailBack = ViewBindings.findChildViewById(rootView, id);
        if (btnDetailBack == null) {
            // Failure is reported as NullPointerException carrying the resource name of the
            // missing id. Lookups stop at the first miss: if tvDetailPlot and tvDetailYear were
            // both absent, only tvDetailPlot would be named, because it is checked first.
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.btnDetailFavorite;
        ImageView btnDetailFavorite = ViewBindings.findChildViewById(rootView, id);
        if (btnDetailFavorite == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.btnDetailPlay;
        LinearLayout btnDetailPlay = ViewBindings.findChildViewById(rootView, id);
        if (btnDetailPlay == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.ivDetailBackdrop;
        ImageView ivDetailBackdrop = ViewBindings.findChildViewById(rootView, id);
        if (ivDetailBackdrop == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.layoutDetailRating;
        LinearLayout layoutDetailRating = ViewBindings.findChildViewById(rootView, id);
        if (layoutDetailRating == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.rvDetailSimilar;
        RecyclerView rvDetailSimilar = ViewBindings.findChildViewById(rootView, id);
        if (rvDetailSimilar == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvDetailGenre;
        TextView tvDetailGenre = ViewBindings.findChildViewById(rootView, id);
        if (tvDetailGenre == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvDetailPlayLabel;
        TextView tvDetailPlayLabel = ViewBindings.findChildViewById(rootView, id);
        if (tvDetailPlayLabel == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvDetailPlot;
        TextView tvDetailPlot = ViewBindings.findChildViewById(rootView, id);
        if (tvDetailPlot == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvDetailRating;
        TextView tvDetailRating = ViewBindings.findChildViewById(rootView, id);
        if (tvDetailRating == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvDetailSimilarTitle;
        TextView tvDetailSimilarTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvDetailSimilarTitle == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvDetailTitle;
        TextView tvDetailTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvDetailTitle == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvDetailYear;
        TextView tvDetailYear = ViewBindings.findChildViewById(rootView, id);
        if (tvDetailYear == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The cast runs only after all thirteen lookups have succeeded, so a root that is not a
        // FrameLayout fails here with ClassCastException rather than with a missing-view message.
        return new ViewMovieDetailClassicBinding((FrameLayout) rootView, btnDetailBack, btnDetailFavorite,
                btnDetailPlay, ivDetailBackdrop, layoutDetailRating,
                rvDetailSimilar, tvDetailGenre, tvDetailPlayLabel,
                tvDetailPlot, tvDetailRating, tvDetailSimilarTitle,
                tvDetailTitle, tvDetailYear);
    }
}
