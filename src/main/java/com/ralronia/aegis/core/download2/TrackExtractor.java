/*
 * Lists the tracks of a media URL for download selection. prepare stores the context, URL and
 * listener, builds a DownloadHelper with the caption renderers and data source, and starts
 * preparation, which later calls back onPrepared or onPrepareError. onPrepared walks the track
 * groups of the first period, drops unusable formats, wraps the rest in a TrackList, releases the
 * helper and passes the list to the listener with the URL as id. onPrepareError logs, releases the
 * helper and forwards the exception. The callbacks read the stored fields, so a second prepare
 * before a callback replaces what they see.
 */
package com.ralronia.aegis.core.download2;

import android.content.Context;

import androidx.media3.exoplayer.offline.DownloadHelper;

import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.network.PlayerUtils;
import com.ralronia.aegis.core.download.CaptionUtils;
import com.ralronia.aegis.media.Track;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;

public class TrackExtractor implements DownloadHelper.Callback {

    private Context context;
    private String mediaUrl;
    private Listener listener;

    interface Listener {
        void onTracksReady(String mediaId, TrackList tracks);
        void onError(IOException e);
    }

    public void prepare(Context context, String mediaUrl, Listener listener) {
        this.listener = listener;
        this.mediaUrl = mediaUrl;
        this.context = context;

        DownloadHelper helper =
                DownloadHelper.forMediaItem(
                        context,
                        new MediaItem.Builder().setUri(mediaUrl).build(),
                        CaptionUtils.createRenderersFactory(context),
                        CaptionUtils.createDataSourceFactory()
                );
        helper.prepare(this);
    }

    @Override
    public void onPrepareError(DownloadHelper helper, IOException e) {
        // This message is only logged; the listener receives the original exception.
        String err = e instanceof DownloadHelper.LiveContentUnsupportedException ? "Downloading live content unsupported" : "Failed to start download";
        VdoUtils.logInfo("VdoTrackExtractor", err);
        helper.release();
        listener.onError(e);
    }

    @Override
    public void onPrepared(DownloadHelper helper, boolean tracksInfoAvailable) {
        List<Track> trackList = new ArrayList<Track>();

        // collect the tracks of the first period
        Iterator groups = helper.getTracks(0).getGroups().iterator();
        // Counts every group, including those where no format is kept, so it stays equal to the
        // group's position in the list.
        int groupIndex = 0;
        while (groups.hasNext()) {
            Tracks.Group group = (Tracks.Group) groups.next();
            TrackGroup trackGroup = group.getMediaTrackGroup();
            int type = group.getType();
            String id = trackGroup.id;
            for (int i = 0; i < trackGroup.length; i++) {
                Format format = trackGroup.getFormat(i);
                // Text formats without a label and video formats with a bitrate of zero or less
                // are skipped. Remaining video formats must also pass the device support check,
                // while audio and other types are kept as they are. In a video group with bitrates
                // 0, 500000 and 1000000, the first is dropped and the others keep their original
                // indexes 1 and 2.
                if (type == C.TRACK_TYPE_TEXT && format.label == null) continue;
                if (type == C.TRACK_TYPE_VIDEO && format.bitrate <= 0) continue;
                Track track = VdoUtils.createTrack(groupIndex, id, i, type, format);
                if (type != C.TRACK_TYPE_VIDEO || PlayerUtils.INSTANCE.isFormatSupported(context, format)) {
                    trackList.add(track);
                }
            }
            groupIndex++;
        }

        TrackList tracks = new TrackList(trackList.toArray(new Track[0]));
        // The helper is released only after every format has been read from it.
        helper.release();

        listener.onTracksReady(mediaUrl, tracks);
    }
}
