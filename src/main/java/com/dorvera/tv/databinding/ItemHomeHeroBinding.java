/*
 * Gives typed access to the home screen hero item: one image plus genre, rating and title texts
 * inside a FrameLayout root. inflate builds the views from item_home_hero and passes the root to
 * bind. bind returns a binding only when all four children exist, and throws otherwise.
 */
package com.dorvera.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvera.tv.R;

public final class ItemHomeHeroBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivHero;

  @NonNull
  public final TextView tvHeroGenre;

  @NonNull
  public final TextView tvHeroRating;

  @NonNull
  public final TextView tvHeroTitle;

  /**
   * Only bind calls this, after checking that each view argument is non-null.
   */
  private ItemHomeHeroBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivHero,
      @NonNull TextView tvHeroGenre, @NonNull TextView tvHeroRating,
      @NonNull TextView tvHeroTitle) {
    this.rootView = rootView;
    this.ivHero = ivHero;
    this.tvHeroGenre = tvHeroGenre;
    this.tvHeroRating = tvHeroRating;
    this.tvHeroTitle = tvHeroTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHomeHeroBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the hero root is detached and gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHomeHeroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the hero root needed by bind. The parent only
    // supplies layout params, and addView attaches the root afterwards when asked, which requires
    // parent to be non-null.
    View root = inflater.inflate(R.layout.item_home_hero, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHomeHeroBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; a missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.ivHero;
      ImageView ivHero = ViewBindings.findChildViewById(rootView, id);
      if (ivHero == null) {
        break missingId;
      }

      id = R.id.tvHeroGenre;
      TextView tvHeroGenre = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroGenre == null) {
        break missingId;
      }

      id = R.id.tvHeroRating;
      TextView tvHeroRating = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroRating == null) {
        break missingId;
      }

      id = R.id.tvHeroTitle;
      TextView tvHeroTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroTitle == null) {
        break missingId;
      }

      return new ItemHomeHeroBinding((FrameLayout) rootView, ivHero, tvHeroGenre, tvHeroRating,
          tvHeroTitle);
    }
    // id is whichever lookup broke out first; with only the rating missing, the message names
    // R.id.tvHeroRating.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
