/*
 * Gives typed access to the children of the vdo_custom_expended_ui_controller layout, including a
 * CastSeekBar from the Google Cast framework. The inflate overloads create the layout, and bind
 * finds each of seventeen required children by id, stopping at the first absent one with a
 * NullPointerException that names it. Because the constructor is private and reached only from
 * bind, every field of a returned binding is set.
 */
package com.ralronia.aegis.core.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.cast.framework.media.widget.CastSeekBar;
import com.ralronia.aegis.R;

/**
 * custom class for binding the vdo_custom_expended_ui_controller.xml file
 */
public final class ExpandedControllerBinding {
  /**
   * Root of the inflated layout, which bind requires to be a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Seven image buttons start here, from ivBackWard through ivPlayPause; ivThumbnail after them is
   * a plain image view.
   */
  @NonNull
  public final AppCompatImageButton ivBackWard;

  @NonNull
  public final AppCompatImageButton ivCaptionSearch;

  @NonNull
  public final AppCompatImageButton ivCaptions;

  @NonNull
  public final AppCompatImageButton ivChapters;

  @NonNull
  public final AppCompatImageButton ivForward;

  @NonNull
  public final AppCompatImageButton ivMuteUnmute;

  @NonNull
  public final AppCompatImageButton ivPlayPause;

  @NonNull
  public final AppCompatImageView ivThumbnail;

  /**
   * llButton and llTitle are the two layout containers, one a LinearLayout and the other a
   * LinearLayoutCompat, and bind looks each up with its own type.
   */
  @NonNull
  public final LinearLayout llButton;

  @NonNull
  public final LinearLayoutCompat llTitle;

  /**
   * Typed as the Cast framework's CastSeekBar, so the view under seek_bar must be of that class.
   */
  @NonNull
  public final CastSeekBar seekBar;

  @NonNull
  public final AppCompatTextView tvDeviceName;

  @NonNull
  public final AppCompatTextView tvSeekTime;

  @NonNull
  public final AppCompatTextView tvSubTitle;

  @NonNull
  public final AppCompatTextView tvTitle;

  @NonNull
  public final AppCompatTextView tvTotalTime;

  /**
   * vdoSpeed is a text view despite lacking the tv prefix, bound from vdo_speed.
   */
  @NonNull
  public final AppCompatTextView vdoSpeed;

  /**
   * Stores the seventeen views bind found, in the same order as bind's lookups.
   */
  private ExpandedControllerBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageButton ivBackWard, @NonNull AppCompatImageButton ivCaptionSearch,
      @NonNull AppCompatImageButton ivCaptions, @NonNull AppCompatImageButton ivChapters,
      @NonNull AppCompatImageButton ivForward, @NonNull AppCompatImageButton ivMuteUnmute,
      @NonNull AppCompatImageButton ivPlayPause, @NonNull AppCompatImageView ivThumbnail,
      @NonNull LinearLayout llButton, @NonNull LinearLayoutCompat llTitle,
      @NonNull CastSeekBar seekBar, @NonNull AppCompatTextView tvDeviceName,
      @NonNull AppCompatTextView tvSeekTime, @NonNull AppCompatTextView tvSubTitle,
      @NonNull AppCompatTextView tvTitle, @NonNull AppCompatTextView tvTotalTime,
      @NonNull AppCompatTextView vdoSpeed) {
    this.rootView = rootView;
    this.ivBackWard = ivBackWard;
    this.ivCaptionSearch = ivCaptionSearch;
    this.ivCaptions = ivCaptions;
    this.ivChapters = ivChapters;
    this.ivForward = ivForward;
    this.ivMuteUnmute = ivMuteUnmute;
    this.ivPlayPause = ivPlayPause;
    this.ivThumbnail = ivThumbnail;
    this.llButton = llButton;
    this.llTitle = llTitle;
    this.seekBar = seekBar;
    this.tvDeviceName = tvDeviceName;
    this.tvSeekTime = tvSeekTime;
    this.tvSubTitle = tvSubTitle;
    this.tvTitle = tvTitle;
    this.tvTotalTime = tvTotalTime;
    this.vdoSpeed = vdoSpeed;
  }

  @NonNull
  public ConstraintLayout getRootLayout() {
    return rootView;
  }

  @NonNull
  public View getRoot() {
    return getRootLayout();
  }

  /**
   * Shorthand for inflating with no parent and no attaching.
   */
  @NonNull
  public static ExpandedControllerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ExpandedControllerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root itself; attaching happens through addView afterwards,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.vdo_custom_expended_ui_controller, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExpandedControllerBinding bind(@NonNull View rootView) {
    // Holds the id of the current lookup, so a break out of the labelled block leaves it naming
    // the missing view.
    int id;
    missingId: {
      // The R.id names match the layout XML exactly and mix camelCase, such as ivBackWard, with
      // snake_case, such as iv_caption_search, so renaming an id in the XML needs the matching
      // change here.
      id = R.id.ivBackWard;
      AppCompatImageButton ivBackWard = ViewBindings.findChildViewById(rootView, id);
      if (ivBackWard == null) {
        break missingId;
      }

      // Each lookup searches the root's descendants through its direct children only, so an id set
      // on the root itself is never found.
      id = R.id.iv_caption_search;
      AppCompatImageButton ivCaptionSearch = ViewBindings.findChildViewById(rootView, id);
      if (ivCaptionSearch == null) {
        break missingId;
      }

      id = R.id.iv_captions;
      AppCompatImageButton ivCaptions = ViewBindings.findChildViewById(rootView, id);
      if (ivCaptions == null) {
        break missingId;
      }

      id = R.id.iv_chapters;
      AppCompatImageButton ivChapters = ViewBindings.findChildViewById(rootView, id);
      if (ivChapters == null) {
        break missingId;
      }

      id = R.id.ivForward;
      AppCompatImageButton ivForward = ViewBindings.findChildViewById(rootView, id);
      if (ivForward == null) {
        break missingId;
      }

      id = R.id.iv_mute_unmute;
      AppCompatImageButton ivMuteUnmute = ViewBindings.findChildViewById(rootView, id);
      if (ivMuteUnmute == null) {
        break missingId;
      }

      id = R.id.iv_play_pause;
      AppCompatImageButton ivPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (ivPlayPause == null) {
        break missingId;
      }

      id = R.id.iv_thumbnail;
      AppCompatImageView ivThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (ivThumbnail == null) {
        break missingId;
      }

      id = R.id.ll_button;
      LinearLayout llButton = ViewBindings.findChildViewById(rootView, id);
      if (llButton == null) {
        break missingId;
      }

      id = R.id.llTitle;
      LinearLayoutCompat llTitle = ViewBindings.findChildViewById(rootView, id);
      if (llTitle == null) {
        break missingId;
      }

      // If seek_bar holds a view of another type, the assignment throws ClassCastException instead
      // of taking the missing-id path.
      id = R.id.seek_bar;
      CastSeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.tvDeviceName;
      AppCompatTextView tvDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceName == null) {
        break missingId;
      }

      id = R.id.tvSeekTime;
      AppCompatTextView tvSeekTime = ViewBindings.findChildViewById(rootView, id);
      if (tvSeekTime == null) {
        break missingId;
      }

      id = R.id.tv_sub_title;
      AppCompatTextView tvSubTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubTitle == null) {
        break missingId;
      }

      id = R.id.tv_title;
      AppCompatTextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvTotalTime;
      AppCompatTextView tvTotalTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalTime == null) {
        break missingId;
      }

      // vdo_speed is checked last, so it is reported only when all sixteen earlier views exist.
      id = R.id.vdo_speed;
      AppCompatTextView vdoSpeed = ViewBindings.findChildViewById(rootView, id);
      if (vdoSpeed == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout fails this cast with ClassCastException.
      return new ExpandedControllerBinding((ConstraintLayout) rootView, ivBackWard, ivCaptionSearch,
          ivCaptions, ivChapters, ivForward, ivMuteUnmute, ivPlayPause, ivThumbnail, llButton,
          llTitle, seekBar, tvDeviceName, tvSeekTime, tvSubTitle, tvTitle, tvTotalTime, vdoSpeed);
    }
    // For example, a layout without tvTotalTime ends with the message "Missing required view with
    // ID: " followed by a resource name ending in "id/tvTotalTime".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
