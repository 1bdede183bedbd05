/*
 * Gives typed access to the option-selector bottom sheet and the buttons, radio groups, layouts
 * and text views it contains. inflate builds the layout from its resource and then calls bind.
 * bind looks up eleven required children by ID in a fixed order and constructs the binding only
 * when every one is found. Otherwise it throws a NullPointerException naming the first absent ID.
 */
package com.ralronia.aegis.core.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.ralronia.aegis.R;

import androidx.viewbinding.ViewBindings;

public final class BottomSheetOptionSelectorBinding {
  private final LinearLayout rootView;

  public final AppCompatImageButton closeButton;

  public final AppCompatButton downloadButton;

  public final LinearLayout progressLayout;

  public final RadioGroup audioGroup;

  public final RadioGroup videoGroup;

  /**
   * A child LinearLayout whose ID is root; it is distinct from rootView, the inflated root
   * returned by getRoot.
   */
  public final LinearLayout rootLayout;

  public final ScrollView scrollView;

  public final AppCompatTextView audioTracksText;

  public final AppCompatTextView messageText;

  public final AppCompatTextView titleText;

  public final AppCompatTextView videoTracksText;

  private BottomSheetOptionSelectorBinding(LinearLayout rootView,
      AppCompatImageButton closeButton, AppCompatButton downloadButton,
      LinearLayout progressLayout, RadioGroup audioGroup,
      RadioGroup videoGroup, LinearLayout rootLayout,
      ScrollView scrollView, AppCompatTextView audioTracksText,
      AppCompatTextView messageText, AppCompatTextView titleText,
      AppCompatTextView videoTracksText) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.downloadButton = downloadButton;
    this.progressLayout = progressLayout;
    this.audioGroup = audioGroup;
    this.videoGroup = videoGroup;
    this.rootLayout = rootLayout;
    this.scrollView = scrollView;
    this.audioTracksText = audioTracksText;
    this.messageText = messageText;
    this.titleText = titleText;
    this.videoTracksText = videoTracksText;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static BottomSheetOptionSelectorBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached and added by hand afterwards, so parent may be null only
    // when attachToParent is false. bind runs in either case.
    View root = inflater.inflate(R.layout.vdo_fragment_bottomsheet_option_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static BottomSheetOptionSelectorBinding bind(View rootView) {
    // Holds the ID being looked up. Each lookup assigns it before its null check, so a break
    // leaves the failing ID. If both btn_close and tv_msg were absent, only btn_close would be
    // reported.
    int id;
    missingId:
    {
      id = R.id.btn_close;
      // The cast is not checked against the layout, so a view with this ID but of a different
      // class throws ClassCastException here rather than the missing-view error.
      AppCompatImageButton closeButton = (AppCompatImageButton) ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.btn_download;
      AppCompatButton downloadButton = (AppCompatButton) ViewBindings.findChildViewById(rootView, id);
      if (downloadButton == null) {
        break missingId;
      }

      id = R.id.llProgress;
      LinearLayout progressLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }

      id = R.id.rg_audio;
      RadioGroup audioGroup = (RadioGroup) ViewBindings.findChildViewById(rootView, id);
      if (audioGroup == null) {
        break missingId;
      }

      id = R.id.rg_video;
      RadioGroup videoGroup = (RadioGroup) ViewBindings.findChildViewById(rootView, id);
      if (videoGroup == null) {
        break missingId;
      }

      id = R.id.root;
      // findChildViewById skips rootView itself, so this ID must belong to a descendant, even
      // though rootView is also a LinearLayout.
      LinearLayout rootLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (rootLayout == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      ScrollView scrollView = (ScrollView) ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.tv_audio_tracks;
      AppCompatTextView audioTracksText = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
      if (audioTracksText == null) {
        break missingId;
      }

      id = R.id.tv_msg;
      AppCompatTextView messageText = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.tv_title;
      AppCompatTextView titleText = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.tv_video_tracks;
      AppCompatTextView videoTracksText = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
      if (videoTracksText == null) {
        break missingId;
      }

      // rootView is cast to LinearLayout, so binding a view tree whose root has another type fails
      // here with ClassCastException.
      return new BottomSheetOptionSelectorBinding((LinearLayout) rootView, closeButton,
          downloadButton, progressLayout, audioGroup, videoGroup, rootLayout, scrollView,
          audioTracksText, messageText, titleText, videoTracksText);
    }
    // getResourceName turns the numeric ID into its full resource name in package:type/entry form,
    // so the message names the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
