/*
 * Binds the views of the vdo_fragment_bottomsheet_clear_storage layout to typed final fields, so
 * callers reach them without their own lookups. inflate creates the layout and hands the root to
 * bind, which looks up each required child by id in a fixed order and either builds the binding or
 * throws, naming the first id it could not find. The constructor only stores what bind found, so
 * every public field is non-null once an instance exists.
 */
package com.ralronia.aegis.core.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBindings;

import com.ralronia.aegis.R;

/**
 * For Clear Storage Bottom - vdo_fragment_bottomsheet_clear_storage
 */
public final class ClearStorageBottomSheetBinding {
  /**
   * The layout's root view, cast to LinearLayout by bind; getRoot and getRootLayout both return
   * it.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The four image views come from ic_close and the three ic_delete_ ids.
   */
  @NonNull
  public final AppCompatImageView icClose;

  @NonNull
  public final AppCompatImageView icDeleteAll;

  @NonNull
  public final AppCompatImageView icDeleteLast7;

  @NonNull
  public final AppCompatImageView icDeleteLastOneMonth;

  /**
   * Bound from ll_statistics, the only container among the bound children.
   */
  @NonNull
  public final LinearLayout llStatistics;

  /**
   * The eleven text views that follow each map to the tv_ id of the same name in snake case, for
   * example tvVideoSize7 to tv_video_size_7.
   */
  @NonNull
  public final AppCompatTextView tvDeleteAllVideos;

  @NonNull
  public final AppCompatTextView tvFilesCount;

  @NonNull
  public final AppCompatTextView tvLastMonthCount;

  @NonNull
  public final AppCompatTextView tvLastSevenDaysCount;

  @NonNull
  public final AppCompatTextView tvSavedFilesCount;

  @NonNull
  public final AppCompatTextView tvSubtitle;

  @NonNull
  public final AppCompatTextView tvTitle;

  @NonNull
  public final AppCompatTextView tvTotalSize;

  @NonNull
  public final AppCompatTextView tvVideoSize7;

  @NonNull
  public final AppCompatTextView tvVideoSizeAll;

  @NonNull
  public final AppCompatTextView tvVideoSizeOneMonth;

  /**
   * Only bind calls this private constructor, and only after checking that each argument is
   * non-null.
   */
  private ClearStorageBottomSheetBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView icClose, @NonNull AppCompatImageView icDeleteAll,
      @NonNull AppCompatImageView icDeleteLast7, @NonNull AppCompatImageView icDeleteLastOneMonth,
      @NonNull LinearLayout llStatistics, @NonNull AppCompatTextView tvDeleteAllVideos,
      @NonNull AppCompatTextView tvFilesCount, @NonNull AppCompatTextView tvLastMonthCount,
      @NonNull AppCompatTextView tvLastSevenDaysCount,
      @NonNull AppCompatTextView tvSavedFilesCount, @NonNull AppCompatTextView tvSubtitle,
      @NonNull AppCompatTextView tvTitle, @NonNull AppCompatTextView tvTotalSize,
      @NonNull AppCompatTextView tvVideoSize7, @NonNull AppCompatTextView tvVideoSizeAll,
      @NonNull AppCompatTextView tvVideoSizeOneMonth) {
    this.rootView = rootView;
    this.icClose = icClose;
    this.icDeleteAll = icDeleteAll;
    this.icDeleteLast7 = icDeleteLast7;
    this.icDeleteLastOneMonth = icDeleteLastOneMonth;
    this.llStatistics = llStatistics;
    this.tvDeleteAllVideos = tvDeleteAllVideos;
    this.tvFilesCount = tvFilesCount;
    this.tvLastMonthCount = tvLastMonthCount;
    this.tvLastSevenDaysCount = tvLastSevenDaysCount;
    this.tvSavedFilesCount = tvSavedFilesCount;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
    this.tvTotalSize = tvTotalSize;
    this.tvVideoSize7 = tvVideoSize7;
    this.tvVideoSizeAll = tvVideoSizeAll;
    this.tvVideoSizeOneMonth = tvVideoSizeOneMonth;
  }

  @NonNull
  public LinearLayout getRootLayout() {
    return rootView;
  }

  /**
   * Returns the same object as getRootLayout, typed as a plain View for code that needs only that.
   */
  @NonNull
  public View getRoot() {
    return getRootLayout();
  }

  @NonNull
  public static ClearStorageBottomSheetBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false to the inflater still lets parent supply layout parameters; the root is then
    // added by hand when asked, which requires a non-null parent.
    View root = inflater.inflate(R.layout.vdo_fragment_bottomsheet_clear_storage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ClearStorageBottomSheetBinding bind(@NonNull View rootView) {
    // id always holds the last id tried, so after a break it names the view that was missing.
    int id;
    missingId: {
      // ViewBindings.findChildViewById searches only the root's children, never the root itself,
      // and its generic return means a view of the wrong type under a listed id throws
      // ClassCastException at this assignment.
      id = R.id.ic_close;
      AppCompatImageView icClose = ViewBindings.findChildViewById(rootView, id);
      if (icClose == null) {
        break missingId;
      }

      id = R.id.ic_delete_all;
      AppCompatImageView icDeleteAll = ViewBindings.findChildViewById(rootView, id);
      if (icDeleteAll == null) {
        break missingId;
      }

      id = R.id.ic_delete_last_7;
      AppCompatImageView icDeleteLast7 = ViewBindings.findChildViewById(rootView, id);
      if (icDeleteLast7 == null) {
        break missingId;
      }

      id = R.id.ic_delete_last_one_month;
      AppCompatImageView icDeleteLastOneMonth = ViewBindings.findChildViewById(rootView, id);
      if (icDeleteLastOneMonth == null) {
        break missingId;
      }

      // Lookups run in declaration order, so if both this view and a later one are missing, the
      // error names ll_statistics.
      id = R.id.ll_statistics;
      LinearLayout llStatistics = ViewBindings.findChildViewById(rootView, id);
      if (llStatistics == null) {
        break missingId;
      }

      id = R.id.tv_delete_all_videos;
      AppCompatTextView tvDeleteAllVideos = ViewBindings.findChildViewById(rootView, id);
      if (tvDeleteAllVideos == null) {
        break missingId;
      }

      id = R.id.tv_files_count;
      AppCompatTextView tvFilesCount = ViewBindings.findChildViewById(rootView, id);
      if (tvFilesCount == null) {
        break missingId;
      }

      id = R.id.tv_last_month_count;
      AppCompatTextView tvLastMonthCount = ViewBindings.findChildViewById(rootView, id);
      if (tvLastMonthCount == null) {
        break missingId;
      }

      id = R.id.tv_last_seven_days_count;
      AppCompatTextView tvLastSevenDaysCount = ViewBindings.findChildViewById(rootView, id);
      if (tvLastSevenDaysCount == null) {
        break missingId;
      }

      id = R.id.tv_saved_files_count;
      AppCompatTextView tvSavedFilesCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSavedFilesCount == null) {
        break missingId;
      }

      id = R.id.tv_subtitle;
      AppCompatTextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_title;
      AppCompatTextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_total_size;
      AppCompatTextView tvTotalSize = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalSize == null) {
        break missingId;
      }

      id = R.id.tv_video_size_7;
      AppCompatTextView tvVideoSize7 = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoSize7 == null) {
        break missingId;
      }

      id = R.id.tv_video_size_all;
      AppCompatTextView tvVideoSizeAll = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoSizeAll == null) {
        break missingId;
      }

      // Getting past this check means all sixteen children were found.
      id = R.id.tv_video_size_one_month;
      AppCompatTextView tvVideoSizeOneMonth = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoSizeOneMonth == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a layout with a different root type fails with
      // ClassCastException rather than the missing-id error.
      return new ClearStorageBottomSheetBinding((LinearLayout) rootView, icClose, icDeleteAll,
          icDeleteLast7, icDeleteLastOneMonth, llStatistics, tvDeleteAllVideos, tvFilesCount,
          tvLastMonthCount, tvLastSevenDaysCount, tvSavedFilesCount, tvSubtitle, tvTitle,
          tvTotalSize, tvVideoSize7, tvVideoSizeAll, tvVideoSizeOneMonth);
    }
    // getResourceName gives the full package:type/entry form, so a missing tv_title yields a
    // message ending in "id/tv_title".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
