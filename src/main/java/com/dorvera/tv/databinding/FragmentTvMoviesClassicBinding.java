/*
 * Binds the fragment_tv_movies_classic layout, whose root is a LinearLayout, to eight typed
 * fields: two VerticalGridView lists, two EditText search fields, three TextViews and a nested
 * LinearLayout. Both inflate overloads inflate without attaching, optionally add the result to the
 * parent, and pass it to bind. bind resolves each child by ID in declaration order, stops at the
 * first absent one with a NullPointerException naming it, and otherwise returns a holder whose
 * final fields all refer to live views inside the root.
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
import androidx.leanback.widget.VerticalGridView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvera.tv.R;

/**
 * Every field is public and final, and the constructor is private, so the only source of instances
 * is bind, after all eight lookups pass.
 */
public final class FragmentTvMoviesClassicBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The binding only locates this grid; adapters, focus handling and item layout are left to the
   * code that uses the fields.
   */
  @NonNull
  public final VerticalGridView tvClassicCatList;

  /**
   * Both EditText fields are plain references; no text watcher or listener is attached here, so
   * any filtering behaviour must be wired up by the caller.
   */
  @NonNull
  public final EditText tvClassicCatSearch;

  @NonNull
  public final TextView tvClassicContentCount;

  @NonNull
  public final EditText tvClassicContentSearch;

  @NonNull
  public final TextView tvClassicContentTitle;

  @NonNull
  public final VerticalGridView tvClassicGrid;

  @NonNull
  public final TextView tvClassicTotal;

  @NonNull
  public final LinearLayout tvClassicWelcome;

  private FragmentTvMoviesClassicBinding(@NonNull LinearLayout rootView,
      @NonNull VerticalGridView tvClassicCatList, @NonNull EditText tvClassicCatSearch,
      @NonNull TextView tvClassicContentCount, @NonNull EditText tvClassicContentSearch,
      @NonNull TextView tvClassicContentTitle, @NonNull VerticalGridView tvClassicGrid,
      @NonNull TextView tvClassicTotal, @NonNull LinearLayout tvClassicWelcome) {
    this.rootView = rootView;
    this.tvClassicCatList = tvClassicCatList;
    this.tvClassicCatSearch = tvClassicCatSearch;
    this.tvClassicContentCount = tvClassicContentCount;
    this.tvClassicContentSearch = tvClassicContentSearch;
    this.tvClassicContentTitle = tvClassicContentTitle;
    this.tvClassicGrid = tvClassicGrid;
    this.tvClassicTotal = tvClassicTotal;
    this.tvClassicWelcome = tvClassicWelcome;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTvMoviesClassicBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTvMoviesClassicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A null parent is allowed only when attachToParent is false; the parent is otherwise used
    // both for LayoutParams and for the manual addView below.
    View root = inflater.inflate(R.layout.fragment_tv_movies_classic, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTvMoviesClassicBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run top to bottom and each one sets id before it can fail, so if tvClassicGrid and
    // tvClassicWelcome were both absent, the message would name tvClassicGrid, the earlier one.
    missingId: {
      id = R.id.tvClassicCatList;
      VerticalGridView tvClassicCatList = ViewBindings.findChildViewById(rootView, id);
      if (tvClassicCatList == null) {
        break missingId;
      }

      id = R.id.tvClassicCatSearch;
      EditText tvClassicCatSearch = ViewBindings.findChildViewById(rootView, id);
      if (tvClassicCatSearch == null) {
        break missingId;
      }

      id = R.id.tvClassicContentCount;
      TextView tvClassicContentCount = ViewBindings.findChildViewById(rootView, id);
      if (tvClassicContentCount == null) {
        break missingId;
      }

      id = R.id.tvClassicContentSearch;
      EditText tvClassicContentSearch = ViewBindings.findChildViewById(rootView, id);
      if (tvClassicContentSearch == null) {
        break missingId;
      }

      id = R.id.tvClassicContentTitle;
      TextView tvClassicContentTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvClassicContentTitle == null) {
        break missingId;
      }

      id = R.id.tvClassicGrid;
      VerticalGridView tvClassicGrid = ViewBindings.findChildViewById(rootView, id);
      if (tvClassicGrid == null) {
        break missingId;
      }

      id = R.id.tvClassicTotal;
      TextView tvClassicTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvClassicTotal == null) {
        break missingId;
      }

      id = R.id.tvClassicWelcome;
      LinearLayout tvClassicWelcome = ViewBindings.findChildViewById(rootView, id);
      if (tvClassicWelcome == null) {
        break missingId;
      }

      // Casting the root to LinearLayout means bind throws ClassCastException if handed a view of
      // another type, even when it contains all eight IDs.
      return new FragmentTvMoviesClassicBinding((LinearLayout) rootView, tvClassicCatList,
          tvClassicCatSearch, tvClassicContentCount, tvClassicContentSearch, tvClassicContentTitle,
          tvClassicGrid, tvClassicTotal, tvClassicWelcome);
    }
    // Reached only after a break, so id always holds the failing lookup; getResourceName converts
    // it to a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
