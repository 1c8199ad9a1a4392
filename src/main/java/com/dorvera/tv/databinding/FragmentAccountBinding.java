/*
 * Maps the fragment_account layout, whose root is a ScrollView, onto fourteen typed view fields:
 * four LinearLayout rows, two images, a progress bar and seven text views. Callers get an instance
 * from either inflate overload, which inflates and then calls bind. They can also call bind on an
 * existing tree. bind checks the children in a fixed order and either returns a fully populated
 * holder or throws on the first id it cannot find. All fields are final, so the holder never
 * changes after bind returns.
 */
package com.dorvera.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvera.tv.R;

public final class FragmentAccountBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout btnLogout;

  @NonNull
  public final LinearLayout btnSwitchProfile;

  @NonNull
  public final LinearLayout btnUiStyleM;

  @NonNull
  public final LinearLayout btnUpdateList;

  @NonNull
  public final ImageView ivAccountLogo;

  @NonNull
  public final ImageView ivProfileRowAvatar;

  @NonNull
  public final ProgressBar progressUpdate;

  @NonNull
  public final TextView tvAccountConnections;

  @NonNull
  public final TextView tvAccountExpiry;

  @NonNull
  public final TextView tvAccountName;

  @NonNull
  public final TextView tvAccountServer;

  @NonNull
  public final TextView tvAccountStatus;

  @NonNull
  public final TextView tvProfileNameRow;

  @NonNull
  public final TextView tvUiStyleValueM;

  /**
   * The constructor only stores its arguments, and bind is its sole caller. Adding a view to the
   * layout means adding a parameter here, a field, and a lookup in bind, in matching order.
   */
  private FragmentAccountBinding(@NonNull ScrollView rootView, @NonNull LinearLayout btnLogout,
      @NonNull LinearLayout btnSwitchProfile, @NonNull LinearLayout btnUiStyleM,
      @NonNull LinearLayout btnUpdateList, @NonNull ImageView ivAccountLogo,
      @NonNull ImageView ivProfileRowAvatar, @NonNull ProgressBar progressUpdate,
      @NonNull TextView tvAccountConnections, @NonNull TextView tvAccountExpiry,
      @NonNull TextView tvAccountName, @NonNull TextView tvAccountServer,
      @NonNull TextView tvAccountStatus, @NonNull TextView tvProfileNameRow,
      @NonNull TextView tvUiStyleValueM) {
    this.rootView = rootView;
    this.btnLogout = btnLogout;
    this.btnSwitchProfile = btnSwitchProfile;
    this.btnUiStyleM = btnUiStyleM;
    this.btnUpdateList = btnUpdateList;
    this.ivAccountLogo = ivAccountLogo;
    this.ivProfileRowAvatar = ivProfileRowAvatar;
    this.progressUpdate = progressUpdate;
    this.tvAccountConnections = tvAccountConnections;
    this.tvAccountExpiry = tvAccountExpiry;
    this.tvAccountName = tvAccountName;
    this.tvAccountServer = tvAccountServer;
    this.tvAccountStatus = tvAccountStatus;
    this.tvProfileNameRow = tvProfileNameRow;
    this.tvUiStyleValueM = tvUiStyleValueM;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAccountBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is not attached, and its layout_ attributes are not turned into
    // layout parameters because no container exists to create them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout parameters, with attaching left to the next step. A
    // null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.fragment_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAccountBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block lets any failed lookup jump straight to the error path below. id always
    // holds the value set just before the failing search. The lookups run in the order written, so
    // when two views are missing, the earlier one is reported; with both btnUiStyleM and
    // tvAccountName absent, the message names btnUiStyleM.
    missingId: {
      id = R.id.btnLogout;
      LinearLayout btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnSwitchProfile;
      LinearLayout btnSwitchProfile = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchProfile == null) {
        break missingId;
      }

      id = R.id.btnUiStyleM;
      LinearLayout btnUiStyleM = ViewBindings.findChildViewById(rootView, id);
      if (btnUiStyleM == null) {
        break missingId;
      }

      id = R.id.btnUpdateList;
      LinearLayout btnUpdateList = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateList == null) {
        break missingId;
      }

      id = R.id.ivAccountLogo;
      ImageView ivAccountLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivAccountLogo == null) {
        break missingId;
      }

      id = R.id.ivProfileRowAvatar;
      ImageView ivProfileRowAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivProfileRowAvatar == null) {
        break missingId;
      }

      id = R.id.progressUpdate;
      ProgressBar progressUpdate = ViewBindings.findChildViewById(rootView, id);
      if (progressUpdate == null) {
        break missingId;
      }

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

      id = R.id.tvAccountName;
      TextView tvAccountName = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountName == null) {
        break missingId;
      }

      id = R.id.tvAccountServer;
      TextView tvAccountServer = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountServer == null) {
        break missingId;
      }

      id = R.id.tvAccountStatus;
      TextView tvAccountStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountStatus == null) {
        break missingId;
      }

      id = R.id.tvProfileNameRow;
      TextView tvProfileNameRow = ViewBindings.findChildViewById(rootView, id);
      if (tvProfileNameRow == null) {
        break missingId;
      }

      id = R.id.tvUiStyleValueM;
      TextView tvUiStyleValueM = ViewBindings.findChildViewById(rootView, id);
      if (tvUiStyleValueM == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the view handed to bind is not a ScrollView, even
      // though every child lookup succeeded.
      return new FragmentAccountBinding((ScrollView) rootView, btnLogout, btnSwitchProfile,
          btnUiStyleM, btnUpdateList, ivAccountLogo, ivProfileRowAvatar, progressUpdate,
          tvAccountConnections, tvAccountExpiry, tvAccountName, tvAccountServer, tvAccountStatus,
          tvProfileNameRow, tvUiStyleValueM);
    }
    // getResourceName turns the int id into a name of the form package:id/entry, such as one
    // ending in id/progressUpdate when the progress bar is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
