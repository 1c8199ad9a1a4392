/*
 * Holds typed references to the twenty child views of the activity_player layout: the video
 * surface, the playback and channel buttons, the seek bar, the channel panel with its list, and
 * the status texts. Callers use these fields instead of looking views up by id. Either inflate
 * overload builds the layout and passes its root to bind. bind resolves every view in one pass and
 * either returns a complete binding or throws with the missing view's resource name. All fields
 * are final and set once in the private constructor, so a binding always describes exactly one
 * inflated layout.
 */
package com.dorvera.tv.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvera.tv.R;

public final class ActivityPlayerBinding implements ViewBinding {
  /**
   * Top view of the layout. bind casts the view it receives to FrameLayout, so a binding can only
   * exist for a root of that class, and getRoot returns it unchanged.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnAspect;

  @NonNull
  public final ImageButton btnAudio;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnChannelList;

  @NonNull
  public final ImageButton btnClosePanel;

  @NonNull
  public final ImageButton btnEpg;

  @NonNull
  public final ImageButton btnNextChannel;

  @NonNull
  public final ImageButton btnPlayPause;

  @NonNull
  public final ImageButton btnPrevChannel;

  @NonNull
  public final LinearLayout controlsLayout;

  @NonNull
  public final FrameLayout layoutChannelPanel;

  @NonNull
  public final ProgressBar progressLive;

  @NonNull
  public final RecyclerView rvPanelChannels;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final SurfaceView surfaceView;

  @NonNull
  public final TextView tvAspect;

  @NonNull
  public final TextView tvPanelTitle;

  @NonNull
  public final TextView tvReconnecting;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so instances come only from bind, which has already checked every argument against
   * null; this constructor does no checks of its own and only stores each reference.
   */
  private ActivityPlayerBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnAspect,
      @NonNull ImageButton btnAudio, @NonNull ImageButton btnBack,
      @NonNull ImageButton btnChannelList, @NonNull ImageButton btnClosePanel,
      @NonNull ImageButton btnEpg, @NonNull ImageButton btnNextChannel,
      @NonNull ImageButton btnPlayPause, @NonNull ImageButton btnPrevChannel,
      @NonNull LinearLayout controlsLayout, @NonNull FrameLayout layoutChannelPanel,
      @NonNull ProgressBar progressLive, @NonNull RecyclerView rvPanelChannels,
      @NonNull SeekBar seekBar, @NonNull SurfaceView surfaceView, @NonNull TextView tvAspect,
      @NonNull TextView tvPanelTitle, @NonNull TextView tvReconnecting, @NonNull TextView tvTime,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnAspect = btnAspect;
    this.btnAudio = btnAudio;
    this.btnBack = btnBack;
    this.btnChannelList = btnChannelList;
    this.btnClosePanel = btnClosePanel;
    this.btnEpg = btnEpg;
    this.btnNextChannel = btnNextChannel;
    this.btnPlayPause = btnPlayPause;
    this.btnPrevChannel = btnPrevChannel;
    this.controlsLayout = controlsLayout;
    this.layoutChannelPanel = layoutChannelPanel;
    this.progressLive = progressLive;
    this.rvPanelChannels = rvPanelChannels;
    this.seekBar = seekBar;
    this.surfaceView = surfaceView;
    this.tvAspect = tvAspect;
    this.tvPanelTitle = tvPanelTitle;
    this.tvReconnecting = tvReconnecting;
    this.tvTime = tvTime;
    this.tvTitle = tvTitle;
  }

  /**
   * Returns the root exactly as it was passed to bind, typed as FrameLayout rather than View so
   * callers need no cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflated root receives no layout parameters from a parent container.
   */
  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attachToParent is true. A non-null parent is used only to build the
    // root's layout parameters, and attaching is done separately below, so the view handed to bind
    // is always the layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    // attachToParent may only be true when parent is non-null, because parent is dereferenced here
    // without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attaching, so if bind throws, the inflated root has already been added to
    // parent.
    return bind(root);
  }

  /**
   * Looks up each required view by id in a fixed order and builds the binding in a single
   * constructor call only when all twenty are found; a miss throws instead of returning a partial
   * binding.
   */
  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then holds the id that was not found.
    int id;
    // The labelled block gives an early exit: any failed lookup breaks out of it, skipping the
    // return and landing on the exception code that follows the block.
    missingId: {
      id = R.id.btnAspect;
      // findChildViewById has a generic result type. If the view with this id is of another class,
      // the assignment fails with ClassCastException rather than yielding null.
      ImageButton btnAspect = ViewBindings.findChildViewById(rootView, id);
      if (btnAspect == null) {
        break missingId;
      }

      id = R.id.btnAudio;
      ImageButton btnAudio = ViewBindings.findChildViewById(rootView, id);
      if (btnAudio == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnChannelList;
      ImageButton btnChannelList = ViewBindings.findChildViewById(rootView, id);
      if (btnChannelList == null) {
        break missingId;
      }

      id = R.id.btnClosePanel;
      ImageButton btnClosePanel = ViewBindings.findChildViewById(rootView, id);
      if (btnClosePanel == null) {
        break missingId;
      }

      id = R.id.btnEpg;
      ImageButton btnEpg = ViewBindings.findChildViewById(rootView, id);
      if (btnEpg == null) {
        break missingId;
      }

      id = R.id.btnNextChannel;
      ImageButton btnNextChannel = ViewBindings.findChildViewById(rootView, id);
      if (btnNextChannel == null) {
        break missingId;
      }

      id = R.id.btnPlayPause;
      ImageButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.btnPrevChannel;
      ImageButton btnPrevChannel = ViewBindings.findChildViewById(rootView, id);
      if (btnPrevChannel == null) {
        break missingId;
      }

      id = R.id.controlsLayout;
      LinearLayout controlsLayout = ViewBindings.findChildViewById(rootView, id);
      if (controlsLayout == null) {
        break missingId;
      }

      id = R.id.layoutChannelPanel;
      FrameLayout layoutChannelPanel = ViewBindings.findChildViewById(rootView, id);
      if (layoutChannelPanel == null) {
        break missingId;
      }

      id = R.id.progressLive;
      ProgressBar progressLive = ViewBindings.findChildViewById(rootView, id);
      if (progressLive == null) {
        break missingId;
      }

      id = R.id.rvPanelChannels;
      RecyclerView rvPanelChannels = ViewBindings.findChildViewById(rootView, id);
      if (rvPanelChannels == null) {
        break missingId;
      }

      id = R.id.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.surfaceView;
      SurfaceView surfaceView = ViewBindings.findChildViewById(rootView, id);
      if (surfaceView == null) {
        break missingId;
      }

      id = R.id.tvAspect;
      TextView tvAspect = ViewBindings.findChildViewById(rootView, id);
      if (tvAspect == null) {
        break missingId;
      }

      id = R.id.tvPanelTitle;
      TextView tvPanelTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPanelTitle == null) {
        break missingId;
      }

      id = R.id.tvReconnecting;
      TextView tvReconnecting = ViewBindings.findChildViewById(rootView, id);
      if (tvReconnecting == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only after all twenty lookups return non-null. The cast throws ClassCastException
      // if bind was called on a root that is not a FrameLayout.
      return new ActivityPlayerBinding((FrameLayout) rootView, btnAspect, btnAudio, btnBack,
          btnChannelList, btnClosePanel, btnEpg, btnNextChannel, btnPlayPause, btnPrevChannel,
          controlsLayout, layoutChannelPanel, progressLive, rvPanelChannels, seekBar, surfaceView,
          tvAspect, tvPanelTitle, tvReconnecting, tvTime, tvTitle);
    }
    // Converts the numeric id into its full resource name. For example, if only tvTime is absent,
    // the message ends in com.dorvera.tv:id/tvTime.
    String missingId = rootView.getResources().getResourceName(id);
    // Because the lookups run in a fixed order, only the first absent id in that order is reported
    // when several views are missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
