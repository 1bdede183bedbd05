package com.ralronia.aegis.core.download2;

import android.content.Context;

import androidx.media3.exoplayer.offline.DownloadHelper;

import com.ralronia.aegis.core.dash.CoreUtils;
import com.ralronia.aegis.core.network.PlayerUtils;
import com.ralronia.aegis.core.download.CaptionUtils;
import com.ralronia.aegis.media.Track;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import t0.e1_2;
import t0.f0_2;
import t0.l1_2;
import t0.z_2;

/**
 * Prepares a DownloadHelper for one media url and reports the usable tracks to the listener once.
 * Calling prepare again replaces the stored context, url and listener.
 */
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
                        new f0_2.c_2().n(mediaUrl).a(),
                        CaptionUtils.createRenderersFactory(context),
                        CaptionUtils.createDataSourceFactory()
                );
        helper.prepare(this);
    }

    @Override
    public void onPrepareError(DownloadHelper helper, IOException e) {
        // Live content only changes the logged text. The listener always gets the original
        // exception.
        String err = e instanceof DownloadHelper.LiveContentUnsupportedException ? "Downloading live content unsupported" : "Failed to start download";
        CoreUtils.logInfo("VdoTrackExtractor", err);
        listener.onError(e);
    }

    @Override
    public void onPrepared(DownloadHelper helper) {
        List<Track> trackList = new ArrayList<Track>();

        // collect the tracks of the first period
        Iterator groups = helper.v(0).d().l_3();
        // Counts every group, including those that yield no tracks, so a track's group index
        // matches its position in the helper.
        int groupIndex = 0;
        while (groups.hasNext()) {
            l1_2.a_2 group = (l1_2.a_2) groups.next();
            e1_2 g = group.e();
            int t = group.b();
            String id = g.b;
            for (int i = 0; i < g.a; i++) {
                z_2 format = g.e(i);
                // 3: text track, 2: video track
                if (t == 3 && format.b == null) continue;
                if (t == 2 && format.i <= 0) continue;
                Track track = CoreUtils.createTrack(groupIndex, id, i, t, format);
                // Only video tracks are checked for support; tracks of every other type are always
                // kept.
                if (t != 2 || PlayerUtils.INSTANCE.isFormatSupported(context, format)) {
                    trackList.add(track);
                }
            }
            groupIndex++;
        }

        TrackList tracks = new TrackList(trackList.toArray(new Track[0]));

        // The url serves as the media id. An empty list still arrives here rather than through
        // onError.
        listener.onTracksReady(mediaUrl, tracks);
    }
}
