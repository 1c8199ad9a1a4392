/*
 * Binds the fragment_tv_account layout, a FrameLayout root with fourteen child views: text fields,
 * two images, a status view and four LinearLayout rows. The inflate overloads inflate the layout
 * and pass the root to bind, and bind can also wrap an existing tree. bind checks each id in turn
 * and either returns a holder with every field set or throws, naming the first id that was not
 * found.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvera.tv.R;

public final class FragmentTvAccountBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView tvAccountConnections;

  @NonNull
  public final TextView tvAccountExpiry;

  @NonNull
  public final ImageView tvAccountLogo;

  @NonNull
  public final ImageView tvAccountProfileAvatar;

  @NonNull
  public final TextView tvAccountProfileName;

  @NonNull
  public final TextView tvAccountServerUrl;

  @NonNull
  public final TextView tvAccountStatus;

  /**
   * Declared as plain View, so the lookup accepts any view class under this id, and callers get no
   * type-specific methods.
   */
  @NonNull
  public final View tvAccountStatusDot;

  @NonNull
  public final TextView tvAccountUserName;

  @NonNull
  public final LinearLayout tvBtnLogout;

  @NonNull
  public final LinearLayout tvBtnSwitchProfile;

  @NonNull
  public final LinearLayout tvBtnUiStyle;

  @NonNull
  public final LinearLayout tvBtnUpdateList;

  @NonNull
  public final TextView tvUiStyleValue;

  /**
   * bind is the only caller, passing the views in the same order as the fields. Keeping that order
   * matters because several adjacent parameters share a type and would compile if swapped.
   */
  private FragmentTvAccountBinding(@NonNull FrameLayout rootView,
      @NonNull TextView tvAccountConnections, @NonNull TextView tvAccountExpiry,
      @NonNull ImageView tvAccountLogo, @NonNull ImageView tvAccountProfileAvatar,
      @NonNull TextView tvAccountProfileName, @NonNull TextView tvAccountServerUrl,
      @NonNull TextView tvAccountStatus, @NonNull View tvAccountStatusDot,
      @NonNull TextView tvAccountUserName, @NonNull LinearLayout tvBtnLogout,
      @NonNull LinearLayout tvBtnSwitchProfile, @NonNull LinearLayout tvBtnUiStyle,
      @NonNull LinearLayout tvBtnUpdateList, @NonNull TextView tvUiStyleValue) {
    this.rootView = rootView;
    this.tvAccountConnections = tvAccountConnections;
    this.tvAccountExpiry = tvAccountExpiry;
    this.tvAccountLogo = tvAccountLogo;
    this.tvAccountProfileAvatar = tvAccountProfileAvatar;
    this.tvAccountProfileName = tvAccountProfileName;
    this.tvAccountServerUrl = tvAccountServerUrl;
    this.tvAccountStatus = tvAccountStatus;
    this.tvAccountStatusDot = tvAccountStatusDot;
    this.tvAccountUserName = tvAccountUserName;
    this.tvBtnLogout = tvBtnLogout;
    this.tvBtnSwitchProfile = tvBtnSwitchProfile;
    this.tvBtnUiStyle = tvBtnUiStyle;
    this.tvBtnUpdateList = tvBtnUpdateList;
    this.tvUiStyleValue = tvUiStyleValue;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTvAccountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTvAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here, and attaching happens separately below.
    // With attachToParent true, parent must not be null.
    View root = inflater.inflate(R.layout.fragment_tv_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTvAccountBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step assigns id before its search, so a break out of this block leaves id on the first
    // view that was not found, and the lookups after it never run.
    missingId: {
      id = R.id.tvAccountConnections;
      TextView tvAccountConnections = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountConnections == null) {
        break missingId;
      }

      id = R.id.tvAccountExpiry;
      TextView tvAccountExpiry = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountExpiry == null) {
        break missingId;
      }

      id = R.id.tvAccountLogo;
      ImageView tvAccountLogo = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountLogo == null) {
        break missingId;
      }

      id = R.id.tvAccountProfileAvatar;
      ImageView tvAccountProfileAvatar = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountProfileAvatar == null) {
        break missingId;
      }

      id = R.id.tvAccountProfileName;
      TextView tvAccountProfileName = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountProfileName == null) {
        break missingId;
      }

      id = R.id.tvAccountServerUrl;
      TextView tvAccountServerUrl = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountServerUrl == null) {
        break missingId;
      }

      id = R.id.tvAccountStatus;
      TextView tvAccountStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountStatus == null) {
        break missingId;
      }

      // This lookup checks only that the id exists under rootView; any view type satisfies it,
      // unlike the typed lookups around it.
      id = R.id.tvAccountStatusDot;
      View tvAccountStatusDot = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountStatusDot == null) {
        break missingId;
      }

      id = R.id.tvAccountUserName;
      TextView tvAccountUserName = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountUserName == null) {
        break missingId;
      }

      id = R.id.tvBtnLogout;
      LinearLayout tvBtnLogout = ViewBindings.findChildViewById(rootView, id);
      if (tvBtnLogout == null) {
        break missingId;
      }

      id = R.id.tvBtnSwitchProfile;
      LinearLayout tvBtnSwitchProfile = ViewBindings.findChildViewById(rootView, id);
      if (tvBtnSwitchProfile == null) {
        break missingId;
      }

      id = R.id.tvBtnUiStyle;
      LinearLayout tvBtnUiStyle = ViewBindings.findChildViewById(rootView, id);
      if (tvBtnUiStyle == null) {
        break missingId;
      }

      id = R.id.tvBtnUpdateList;
      LinearLayout tvBtnUpdateList = ViewBindings.findChildViewById(rootView, id);
      if (tvBtnUpdateList == null) {
        break missingId;
      }

      id = R.id.tvUiStyleValue;
      TextView tvUiStyleValue = ViewBindings.findChildViewById(rootView, id);
      if (tvUiStyleValue == null) {
        break missingId;
      }

      // The FrameLayout cast is checked only after all fourteen lookups succeed, so a root of
      // another type throws ClassCastException here rather than the missing-view exception.
      return new FragmentTvAccountBinding((FrameLayout) rootView, tvAccountConnections,
          tvAccountExpiry, tvAccountLogo, tvAccountProfileAvatar, tvAccountProfileName,
          tvAccountServerUrl, tvAccountStatus, tvAccountStatusDot, tvAccountUserName, tvBtnLogout,
          tvBtnSwitchProfile, tvBtnUiStyle, tvBtnUpdateList, tvUiStyleValue);
    }
    // The message combines the fixed prefix with the resource name of id. For example, if
    // tvBtnUiStyle is absent, the message ends with the name of R.id.tvBtnUiStyle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
