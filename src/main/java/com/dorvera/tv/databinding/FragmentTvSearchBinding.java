/*
 * Binds the fragment_tv_search layout, whose root is a LinearLayout, to eleven typed views: a
 * search EditText, a results RecyclerView, two state containers, result and query labels, and a
 * row of four tab TextViews inside their own LinearLayout. The inflate overloads inflate the
 * layout without attaching, add it to the parent by hand when requested, then call bind. bind
 * resolves every child in declaration order and either builds the holder or throws a
 * NullPointerException naming the first ID it could not find. Nothing here sets text, visibility
 * or listeners; all of that belongs to whoever holds the binding.
 */
package com.dorvera.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvera.tv.R;

/**
 * A pure view holder: the private constructor only stores references, so every instance comes from
 * a successful bind.
 */
public final class FragmentTvSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * tvSearchEmptyState and tvSearchNoResults are separate containers, and both are required to
   * exist; which one is visible at any time is not decided here.
   */
  @NonNull
  public final LinearLayout tvSearchEmptyState;

  @NonNull
  public final EditText tvSearchInput;

  @NonNull
  public final LinearLayout tvSearchNoResults;

  @NonNull
  public final TextView tvSearchNoResultsQuery;

  @NonNull
  public final TextView tvSearchResultCount;

  /**
   * Bound as a plain RecyclerView, so an adapter and layout manager must be set by the caller
   * before results show.
   */
  @NonNull
  public final RecyclerView tvSearchResults;

  /**
   * The four tab TextViews are bound individually, and the container holding them is bound
   * separately as tvSearchTabs, so a caller can change either a single tab or the whole row.
   */
  @NonNull
  public final TextView tvSearchTabAll;

  @NonNull
  public final TextView tvSearchTabLive;

  @NonNull
  public final TextView tvSearchTabMovies;

  @NonNull
  public final TextView tvSearchTabSeries;

  @NonNull
  public final LinearLayout tvSearchTabs;

  private FragmentTvSearchBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout tvSearchEmptyState, @NonNull EditText tvSearchInput,
      @NonNull LinearLayout tvSearchNoResults, @NonNull TextView tvSearchNoResultsQuery,
      @NonNull TextView tvSearchResultCount, @NonNull RecyclerView tvSearchResults,
      @NonNull TextView tvSearchTabAll, @NonNull TextView tvSearchTabLive,
      @NonNull TextView tvSearchTabMovies, @NonNull TextView tvSearchTabSeries,
      @NonNull LinearLayout tvSearchTabs) {
    this.rootView = rootView;
    this.tvSearchEmptyState = tvSearchEmptyState;
    this.tvSearchInput = tvSearchInput;
    this.tvSearchNoResults = tvSearchNoResults;
    this.tvSearchNoResultsQuery = tvSearchNoResultsQuery;
    this.tvSearchResultCount = tvSearchResultCount;
    this.tvSearchResults = tvSearchResults;
    this.tvSearchTabAll = tvSearchTabAll;
    this.tvSearchTabLive = tvSearchTabLive;
    this.tvSearchTabMovies = tvSearchTabMovies;
    this.tvSearchTabSeries = tvSearchTabSeries;
    this.tvSearchTabs = tvSearchTabs;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTvSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTvSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent but with attach set to false keeps the returned view equal to
    // the layout root, which bind needs in order to cast it to LinearLayout.
    View root = inflater.inflate(R.layout.fragment_tv_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTvSearchBinding bind(@NonNull View rootView) {
    int id;
    // Each of the eleven steps assigns id before its lookup, so after any break the code below can
    // report exactly which view was absent; with all present, control returns from inside this
    // block.
    missingId: {
      id = R.id.tvSearchEmptyState;
      LinearLayout tvSearchEmptyState = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchEmptyState == null) {
        break missingId;
      }

      id = R.id.tvSearchInput;
      EditText tvSearchInput = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchInput == null) {
        break missingId;
      }

      id = R.id.tvSearchNoResults;
      LinearLayout tvSearchNoResults = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchNoResults == null) {
        break missingId;
      }

      id = R.id.tvSearchNoResultsQuery;
      TextView tvSearchNoResultsQuery = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchNoResultsQuery == null) {
        break missingId;
      }

      id = R.id.tvSearchResultCount;
      TextView tvSearchResultCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchResultCount == null) {
        break missingId;
      }

      id = R.id.tvSearchResults;
      RecyclerView tvSearchResults = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchResults == null) {
        break missingId;
      }

      id = R.id.tvSearchTabAll;
      TextView tvSearchTabAll = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchTabAll == null) {
        break missingId;
      }

      id = R.id.tvSearchTabLive;
      TextView tvSearchTabLive = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchTabLive == null) {
        break missingId;
      }

      id = R.id.tvSearchTabMovies;
      TextView tvSearchTabMovies = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchTabMovies == null) {
        break missingId;
      }

      id = R.id.tvSearchTabSeries;
      TextView tvSearchTabSeries = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchTabSeries == null) {
        break missingId;
      }

      id = R.id.tvSearchTabs;
      LinearLayout tvSearchTabs = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchTabs == null) {
        break missingId;
      }

      // The cast to LinearLayout requires the layout's root element to be one; otherwise
      // ClassCastException is thrown here, after all eleven lookups have succeeded.
      return new FragmentTvSearchBinding((LinearLayout) rootView, tvSearchEmptyState, tvSearchInput,
          tvSearchNoResults, tvSearchNoResultsQuery, tvSearchResultCount, tvSearchResults,
          tvSearchTabAll, tvSearchTabLive, tvSearchTabMovies, tvSearchTabSeries, tvSearchTabs);
    }
    // Only a failed lookup reaches this point; the numeric id is turned into its resource name,
    // for instance one ending in id/tvSearchTabLive when that tab was missing, before the
    // exception is thrown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
