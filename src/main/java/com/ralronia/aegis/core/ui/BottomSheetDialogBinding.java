package com.ralronia.aegis.core.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.ralronia.aegis.R;

/**
 * for Bottom Sheet Dialog -vdo_fragment_bottomsheet_dialog
 */
public final class BottomSheetDialogBinding {
  /**
   * The layout's top-level LinearLayout; bind casts the root view to it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView list;

  /**
   * Private constructor; reached only from bind once the list has been found.
   */
  private BottomSheetDialogBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView list) {
    this.rootView = rootView;
    this.list = list;
  }

  @NonNull
  public LinearLayout getRootLayout() {
    return rootView;
  }

  /**
   * Root View
   */
  @NonNull
  public View getRoot() {
    return getRootLayout();
  }

  /**
   * Inflates a {@link BottomSheetDialogBinding}
   * @param inflater The LayoutInflater instance to be used to inflate the View.
   * @param parent The parent the inflated view is added to when attachToParent is true.
   * @param attachToParent Whether to attach the inflated hierarchy to the parent.
   * @return A new instance of the binding class.
   */
  @NonNull
  public static BottomSheetDialogBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always false here and done manually afterwards. parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.vdo_fragment_bottomsheet_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * @param rootView The root view of the inflated hierarchy
   * @return A new binding
   */
  @NonNull
  public static BottomSheetDialogBinding bind(@NonNull View rootView) {
    int id;
    // A missing list breaks out of this block to the error path.
    missingId: {
      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // Throws ClassCastException if the root view is not a LinearLayout.
      return new BottomSheetDialogBinding((LinearLayout) rootView, list);
    }
    // Reached only when the list is absent. The message names the resource in "package:type/name"
    // form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
