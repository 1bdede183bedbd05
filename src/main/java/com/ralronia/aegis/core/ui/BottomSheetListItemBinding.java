/*
 * Gives typed access to the bottom-sheet list item layout. inflate builds it from its layout
 * resource, and bind looks up the icon and title views, throwing a NullPointerException that names
 * the first ID not found.
 */
package com.ralronia.aegis.core.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralronia.aegis.R;

import androidx.viewbinding.ViewBindings;

public final class BottomSheetListItemBinding {
  private final LinearLayout rootView;

  public final ImageView icon;

  public final TextView textTitle;

  private BottomSheetListItemBinding(LinearLayout rootView, ImageView icon,
      TextView textTitle) {
    this.rootView = rootView;
    this.icon = icon;
    this.textTitle = textTitle;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static BottomSheetListItemBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached and then added by hand, so parent may be null only when
    // attachToParent is false.
    View root = inflater.inflate(R.layout.vdo_fragment_bottomsheet_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static BottomSheetListItemBinding bind(View rootView) {
    int id;
    missingId:
    {
      // Each lookup stores its ID in id before its null check, so breaking out of the block leaves
      // the missing view's ID for the message below.
      id = R.id.icon;
      ImageView icon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.textTitle;
      TextView textTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      return new BottomSheetListItemBinding((LinearLayout) rootView, icon, textTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
