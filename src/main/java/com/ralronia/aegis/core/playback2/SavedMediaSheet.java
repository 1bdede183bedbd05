/*
 * Bottom sheet that shows how much offline media is stored and lets the user delete items last
 * played more than 7 days ago, more than 30 days ago, or all of them. onViewCreated starts an
 * asynchronous chain of two download-manager queries whose results are merged, after which
 * updateSummary builds a SavedMediaSummary and fills the text views, and only then are the delete
 * buttons bound. The fields mediaIds, pendingIds and summary keep the state that each delete
 * reuses. Deleting the item that is currently playing is put off to a delayed background worker.
 */
package com.ralronia.aegis.core.playback2;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.download2.ApiUsageTracker;
import com.ralronia.aegis.core.ui.ClearStorageBottomSheetBinding;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.workers.DeleteOfflineMediaWorker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SavedMediaSheet extends BottomSheetDialogFragment {

    /**
     * Ids counted in the current summary, after updateSummary has dropped those in the tracker's
     * saved-id list; deleted ids are taken out of it.
     */
    private final List mediaIds = new ArrayList<>();
    /**
     * Despite its name, holds the DownloadStatus objects last passed to updateSummary, so a delete
     * can summarize again without a new query.
     */
    private final List pendingIds = new ArrayList<>();

    private VdoDownloadManager downloadManager;
    private ClearStorageBottomSheetBinding binding;

    /**
     * Null until the first updateSummary, and the delete handlers do nothing while it is null.
     */
    private SavedMediaSummary summary;
    /**
     * Read from the sheet's arguments; when the key is absent it stays null and every selected id
     * is removed at once.
     */
    private String currentMediaId;

    private List loadSavedIds() {
        return ApiUsageTracker.getInstance(requireContext()).getSavedMediaIds();
    }

    /**
     * Called from onStatusesLoaded after the first summary exists, so the buttons have no effect
     * before data has loaded.
     */
    public void bindListeners() {
        binding.icDeleteLast7.setOnClickListener(this::onDeleteWeekClick);
        binding.icDeleteLastOneMonth.setOnClickListener(this::onDeleteMonthClick);
        binding.icDeleteAll.setOnClickListener(this::onDeleteAllClick);
    }

    public void loadSavedMedia() {
        // The callback hands its result to loadStatuses, which issues the second query; the
        // summary is built only once both have answered.
        downloadManager.getSavedMediaItems(new VdoDownloadManager.Query(), mediaItemSaveInfos -> {
            loadStatuses(mediaItemSaveInfos);
        });
    }

    private void onDeleteWeekClick(View v) {
        if (summary != null) {
            deleteMediaIds(summary.getWeekOldIds());
        }
    }

    private void onDeleteMonthClick(View v) {
        if (summary != null) {
            deleteMediaIds(summary.getMonthOldIds());
        }
    }

    private void onDeleteAllClick(View v) {
        if (summary != null) {
            deleteMediaIds(summary.getAllIds());
        }
    }

    public void deleteMedia(String mediaId) {
        // Only records the id in the usage tracker with markDeleted; no files are removed here.
        ApiUsageTracker.getInstance(requireContext()).markDeleted(mediaId, true);
    }

    public void scheduleDeletion(String mediaId) {
        // The id is recorded right away, while the worker runs no earlier than 30 minutes later.
        deleteMedia(mediaId);
        // No constraints are set, so only the initial delay holds the work back.
        Constraints constraints = new Constraints.Builder()
                .build();
        Data data = new Data.Builder()
                .putString("media_id", mediaId)
                .build();
        // The worker gets the id under the key media_id, and a retry waits 30 minutes, growing
        // linearly with each attempt; each call enqueues a separate request because no unique-work
        // name is used.
        OneTimeWorkRequest wr = new OneTimeWorkRequest.Builder(DeleteOfflineMediaWorker.class)
                .addTag(String.format("deletingSavedMedia_%s", mediaId))
                .setConstraints(constraints)
                .setInputData(data)
                .setInitialDelay(30, TimeUnit.MINUTES)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.MINUTES)
                .build();
        WorkManager.getInstance(requireContext()).enqueue(wr);
    }

    public void deleteMediaIds(List toBeDeleted) {
        // the media currently playing is deleted later by a background worker
        if (currentMediaId != null && toBeDeleted.contains(currentMediaId)) {
            toBeDeleted.remove(currentMediaId);
            scheduleDeletion(currentMediaId);
        }
        // The remaining ids are removed at once through the download manager; the raw List is
        // copied into a String array, so each element must be a String.
        downloadManager.remove((String[])toBeDeleted.toArray(new String[0]));
        mediaIds.removeAll(toBeDeleted);
        // Copies are passed because updateSummary clears this.mediaIds and this.pendingIds before
        // refilling them from its arguments, and passing the fields themselves would empty them.
        // Example: ids [a, b, c] with b deleted leave [a, c], which are summarized against the
        // same statuses.
        updateSummary(new ArrayList(mediaIds), new ArrayList(pendingIds));
    }

    private void onStatusesLoaded(List savedItems, List statuses ) {
        // Collects the ids of both result lists in order, with no check for duplicates.
        List savedIds = new ArrayList();
        Iterator savedIterator = savedItems.iterator();
        while (savedIterator.hasNext()) {
            DownloadStatus item = (DownloadStatus)savedIterator.next();
            savedIds.add(item.mediaInfo.mediaId);
        }
        Iterator statusIterator = statuses.iterator();

        while(statusIterator.hasNext()) {
            DownloadStatus item = (DownloadStatus)statusIterator.next();
            savedIds.add(item.mediaInfo.mediaId);
        }

        // Appends the second query's statuses to the list from the first callback, so summarize
        // sees both.
        savedItems.addAll(statuses);
        updateSummary(savedIds, savedItems);
        bindListeners();
    }

    private void loadStatuses(List savedItems) {
        downloadManager.query(new VdoDownloadManager.Query(), statuses -> {
            onStatusesLoaded(savedItems, statuses);
        });
    }

    public void updateSummary(List mediaIds, List statuses) {
        // Ids in the tracker's saved list are dropped from the argument list, which is changed in
        // place, before it becomes this.mediaIds, so those ids appear in no count or size.
        List savedIds = this.loadSavedIds();
        mediaIds.removeAll(savedIds);
        this.mediaIds.clear();
        this.mediaIds.addAll(mediaIds);
        this.pendingIds.clear();
        this.pendingIds.addAll(statuses);
        String[] ids = (String[])this.mediaIds.toArray(new String[0]);
        // Only ids still listed are looked up; an id missing from the returned map counts toward
        // the total but toward neither age group.
        Map mediaIdLastPlayedTimeMap = this.downloadManager.getMediaIdLastPlayedTimeMap(ids);
        this.summary = new SavedMediaSummary(mediaIdLastPlayedTimeMap);
        // Only statuses whose id is in this.mediaIds are counted.
        this.summary.summarize(statuses, this.mediaIds);
        binding.tvVideoSize7.setText(summary.getWeekOldSize());
        binding.tvVideoSizeOneMonth.setText(summary.getMonthOldSize());
        binding.tvVideoSizeAll.setText(summary.getTotalSize());
        // tvVideoSizeAll and tvTotalSize both show the total size.
        binding.tvTotalSize.setText(summary.getTotalSize());
        binding.tvSavedFilesCount.setText(String.format("%s", summary.allIds.size()));
        int val = summary.weekOldIds.size();
        // Singular only for exactly one: 1 gives "1 Video", while 0 and 2 give "0 Videos" and "2
        // Videos".
        binding.tvLastSevenDaysCount.setText(String.format("%s %s", val,  val == 1? "Video":"Videos"));
        val = summary.monthOldIds.size();
        binding.tvLastMonthCount.setText(String.format("%s %s", val, val == 1? "Video":"Videos"));
        val = summary.allIds.size();
        binding.tvFilesCount.setText(String.format("%s %s", val, val == 1? "Video":"Videos"));
        binding.tvDeleteAllVideos.setText(R.string.vdo_delete_all_saved_videos);
    }

    private void onDismissClick(View v) {
        dismiss();
    }

    @Override
    public int getTheme() {
        return R.style.NoBackgroundDialogTheme;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog dlg = new BottomSheetDialog(requireContext(), getTheme());
        // Opens fully expanded instead of peeking.
        dlg.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        return dlg;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        binding = ClearStorageBottomSheetBinding.inflate(inflater, container, false);
        // Copies the activity window's layout direction onto the sheet so that right-to-left
        // layouts mirror the same way.
        int direction = requireActivity().getWindow().getDecorView().getLayoutDirection();
        binding.getRootLayout().setBackgroundResource(R.drawable.vdo_rounded_dialog);
        binding.getRootLayout().setLayoutDirection(direction);
        return binding.getRootLayout();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Throws for SDK levels up to and including LOLLIPOP, before the download manager is
        // touched.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            throw new RuntimeException("Downloads not supported below Lollipop (API level 21)");
        }
        downloadManager = VdoDownloadManager.getInstance(requireContext());
        binding.icClose.setOnClickListener(v -> {
            onDismissClick(v);
        });
        // requireArguments throws if the fragment has no arguments; a missing key leaves
        // currentMediaId null.
        currentMediaId = requireArguments().getString("current_playing_media_id");
        loadSavedMedia();
    }

    /**
     * Splits download statuses into all, more-than-7-days and more-than-30-days groups, keeping
     * each group's ids and summed bytesDownloaded; an item older than 30 days lands in both age
     * groups.
     */
    private static class SavedMediaSummary {
        private final List allIds = new ArrayList();
        private final List weekOldIds = new ArrayList();
        private final List monthOldIds = new ArrayList();

        private long totalBytes = 0L;
        private long weekOldBytes = 0L;
        private long monthOldBytes = 0L;

        private final Map lastPlayedTimes;

        /**
         * Formats the current time to whole seconds and parses it back, which drops milliseconds;
         * if parsing fails the result is Integer.MAX_VALUE, which puts the item in both age
         * groups.
         */
        private long daysSince(Date lastPlayedAt) {
            Calendar currentDate = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String cur = dateFormat.format(currentDate.getTime());

            Date currentTime;
            try {
                currentTime = dateFormat.parse(cur);
            } catch (ParseException e) {
                String info = Log.getStackTraceString(e);
                VdoUtils.logInfo("csbsf", info);
                currentTime = null;
            }

            // Counts whole days by integer division: 8 days 20 hours gives 8, which passes the
            // 7-day test but not the 30-day one.
            return currentTime == null ? Integer.MAX_VALUE : (currentTime.getTime() - lastPlayedAt.getTime()) / 1000 / 60 / 60 / 24;
        }

        public List getAllIds() {
            return this.allIds;
        }

        public List getWeekOldIds() {
            return this.weekOldIds;
        }

        public List getMonthOldIds() {
            return this.monthOldIds;
        }

        public String formatSize(long sizeInBytes) {
            // The largest unit with a whole one in it, rounded to a tenth: 1,600,000,000 bytes gives
            // "1.5 GB" and 600 MB "600.0 MB"; under 1 KB shows in KB, e.g. "0.5 KB".
            double kb = (double)sizeInBytes / 1024;
            double mb = kb / 1024;
            double gb = mb / 1024;
            return gb >= 1 ? Math.round(gb * 10) / 10.0 + " GB" : (mb >= 1 ? Math.round(mb * 10) / 10.0 + " MB" : Math.round(kb * 10) / 10.0 + " KB");
        }

        /**
         * Each call adds to the running totals, and updateSummary builds a fresh instance for
         * every summary; items with no last-played time count only toward the total.
         */
        public void summarize(List downloadStatuses, List mediaIds) {
            for (Object item : downloadStatuses) {
                DownloadStatus downloadStatus = (DownloadStatus) item;
                if (!mediaIds.contains(downloadStatus.mediaInfo.mediaId)) {
                    continue;
                }
                Date lastPlayedAt = (Date)this.lastPlayedTimes.get(downloadStatus.mediaInfo.mediaId);
                if (lastPlayedAt != null) {
                    long daysSince = this.daysSince(lastPlayedAt);
                    // The test is strictly greater, so exactly 7 days is not counted and 8 is.
                    if (daysSince > 7L) {
                        this.weekOldBytes += downloadStatus.bytesDownloaded;
                        this.weekOldIds.add(downloadStatus.mediaInfo.mediaId);
                    }

                    if (daysSince > 30L) {
                        this.monthOldBytes += downloadStatus.bytesDownloaded;
                        this.monthOldIds.add(downloadStatus.mediaInfo.mediaId);
                    }
                }

                this.totalBytes += downloadStatus.bytesDownloaded;
                this.allIds.add(downloadStatus.mediaInfo.mediaId);
            }
        }

        /**
         * Maps each media id to its last-played Date, as returned by the download manager.
         */
        public SavedMediaSummary(Map lastPlayedTimes) {
            this.lastPlayedTimes = lastPlayedTimes;
        }

        public String getTotalSize() {
            return this.formatSize(this.totalBytes);
        }

        public String getWeekOldSize() {
            return this.formatSize(this.weekOldBytes);
        }

        public String getMonthOldSize() {
            return this.formatSize(this.monthOldBytes);
        }
    }
}
