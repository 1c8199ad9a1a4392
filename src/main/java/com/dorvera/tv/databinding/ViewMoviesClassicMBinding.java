/*
 * Inflates the view_movies_classic_m layout and binds thirteen of its child views to typed fields.
 * These are two ImageViews, two EditTexts, a nested LinearLayout, a ProgressBar, two RecyclerViews
 * and five TextViews. Calls flow from either inflate overload into bind. bind resolves each id
 * under the root in declaration order, aborts with an exception naming the first id it cannot
 * find, and only then hands everything to the private constructor. Instances never change after
 * construction; callers read the public final fields and the LinearLayout returned by getRoot.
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

/** ViewBinding for view_movies_classic_m.xml */
public final class ViewMoviesClassicMBinding implements ViewBinding {

    /**
     * Assigned once by the private constructor from values bind has already null-checked, so every
     * field is non-null on a constructed instance.
     */
    public final ImageView btnClassicMBack;
    public final EditText etClassicMCatSearch;
    public final EditText etClassicMContentSearch;
    public final ImageView ivClassicMLogo;
    /**
     * Held as a LinearLayout child view; bind requires the view under this id to be a
     * LinearLayout, or the assignment there throws ClassCastException.
     */
    public final LinearLayout llClassicMWelcome;
    public final ProgressBar pbClassicMContent;
    public final RecyclerView rvClassicMCategories;
    public final RecyclerView rvClassicMGrid;
    public final TextView tvClassicMAppName;
    public final TextView tvClassicMContentCount;
    public final TextView tvClassicMContentTitle;
    public final TextView tvClassicMTitle;
    public final TextView tvClassicMTotal;

    /**
     * Root of the inflated tree, typed as LinearLayout because bind casts the root to that type.
     */
    private final LinearLayout rootView;

    /**
     * Private, which leaves bind as the only creator and keeps the non-null guarantee on all
     * fields.
     */
    private ViewMoviesClassicMBinding(LinearLayout rootView,
            ImageView btnClassicMBack, EditText etClassicMCatSearch,
            EditText etClassicMContentSearch,
            ImageView ivClassicMLogo, LinearLayout llClassicMWelcome,
            ProgressBar pbClassicMContent,
            RecyclerView rvClassicMCategories, RecyclerView rvClassicMGrid,
            TextView tvClassicMAppName, TextView tvClassicMContentCount,
            TextView tvClassicMContentTitle, TextView tvClassicMTitle,
            TextView tvClassicMTotal) {
        this.rootView = rootView;
        this.btnClassicMBack = btnClassicMBack;
        this.etClassicMCatSearch = etClassicMCatSearch;
        this.etClassicMContentSearch = etClassicMContentSearch;
        this.ivClassicMLogo = ivClassicMLogo;
        this.llClassicMWelcome = llClassicMWelcome;
        this.pbClassicMContent = pbClassicMContent;
        this.rvClassicMCategories = rvClassicMCategories;
        this.rvClassicMGrid = rvClassicMGrid;
        this.tvClassicMAppName = tvClassicMAppName;
        this.tvClassicMContentCount = tvClassicMContentCount;
        this.tvClassicMContentTitle = tvClassicMContentTitle;
        this.tvClassicMTitle = tvClassicMTitle;
        this.tvClassicMTotal = tvClassicMTotal;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        // Covariant override: ViewBinding declares View, and this returns the narrower
        // LinearLayout so callers avoid a cast.
        return rootView;
    }

    @NonNull
    public static ViewMoviesClassicMBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with no parent and no attach, so the returned root has no container
        // LayoutParams until the caller adds it somewhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewMoviesClassicMBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps the inflater from attaching and makes it return the layout root
        // itself. The parent is still used to derive LayoutParams, and attaching happens
        // separately below.
        View root = inflater.inflate(R.layout.view_movies_classic_m, parent, false);
        if (attachToParent) {
            // Precondition: parent must be non-null when attachToParent is true, as addView is
            // called on it without a check.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewMoviesClassicMBinding bind(@NonNull View rootView) {
        // Shared across all lookups so each failure branch reports the id currently being
        // resolved.
        int id;
        id = R.id.btnClassicMBack;
        // findChildViewById searches the descendants of rootView and returns null if nothing
        // matches. Its generic result is cast to ImageView at this assignment.
        ImageView btnClassicMBack = ViewBindings.findChildViewById(rootView, id);
        if (btnClassicMBack == null) {
            // NullPointerException with the missing id's resource name; lookups stop at the first
            // miss. For example, if both etClassicMCatSearch and tvClassicMTotal were absent, only
            // etClassicMCatSearch would appear in the message, because it is checked second and
            // tvClassicMTotal last.
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.etClassicMCatSearch;
        EditText etClassicMCatSearch = ViewBindings.findChildViewById(rootView, id);
        if (etClassicMCatSearch == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.etClassicMContentSearch;
        EditText etClassicMContentSearch = ViewBindings.findChildViewById(rootView, id);
        if (etClassicMContentSearch == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.ivClassicMLogo;
        ImageView ivClassicMLogo = ViewBindings.findChildViewById(rootView, id);
        if (ivClassicMLogo == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.llClassicMWelcome;
        // The same generic lookup serves container views: the type comes from the variable, so
        // only a LinearLayout under this id passes.
        LinearLayout llClassicMWelcome = ViewBindings.findChildViewById(rootView, id);
        if (llClassicMWelcome == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.pbClassicMContent;
        ProgressBar pbClassicMContent = ViewBindings.findChildViewById(rootView, id);
        if (pbClassicMContent == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.rvClassicMCategories;
        RecyclerView rvClassicMCategories = ViewBindings.findChildViewById(rootView, id);
        if (rvClassicMCategories == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.rvClassicMGrid;
        RecyclerView rvClassicMGrid = ViewBindings.findChildViewById(rootView, id);
        if (rvClassicMGrid == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvClassicMAppName;
        TextView tvClassicMAppName = ViewBindings.findChildViewById(rootView, id);
        if (tvClassicMAppName == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvClassicMContentCount;
        TextView tvClassicMContentCount = ViewBindings.findChildViewById(rootView, id);
        if (tvClassicMContentCount == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvClassicMContentTitle;
        TextView tvClassicMContentTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvClassicMContentTitle == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvClassicMTitle;
        TextView tvClassicMTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvClassicMTitle == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvClassicMTotal;
        TextView tvClassicMTotal = ViewBindings.findChildViewById(rootView, id);
        if (tvClassicMTotal == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // Reached only when all thirteen lookups succeeded; a root of another type fails here with
        // ClassCastException, not with a missing-view message.
        return new ViewMoviesClassicMBinding((LinearLayout) rootView,
                btnClassicMBack, etClassicMCatSearch, etClassicMContentSearch,
                ivClassicMLogo, llClassicMWelcome, pbClassicMContent,
                rvClassicMCategories, rvClassicMGrid, tvClassicMAppName,
                tvClassicMContentCount, tvClassicMContentTitle,
                tvClassicMTitle, tvClassicMTotal);
    }
}
