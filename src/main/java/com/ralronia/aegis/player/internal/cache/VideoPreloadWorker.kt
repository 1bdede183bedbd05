package com.ralronia.aegis.player.internal.cache

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.StreamKey
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.dash.DashUtil
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.dash.offline.DashDownloader
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.ralronia.aegis.core.buffer.BufferConfig
import com.ralronia.aegis.core.download2.DashTrackParser
import com.ralronia.aegis.core.dash.VdoUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Companion state is shared by every worker instance in the process, not kept per job.
 */
@Suppress("OPT_IN_USAGE")
class VideoPreloadWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {
    companion object {
        private var simpleCache: SimpleCache? = null
        /** The cache of CacheManager, which the player reads through; set by each job. */
        private lateinit var mCacheDataSource: CacheDataSource.Factory
        private var config = BufferConfig()
        private var preloadTracks: ArrayList<StreamKey> = ArrayList()
    }

    private var preloadJob: Job? = null


    // Load the DASH manifest from the given URL
    private fun loadManifest(manifestUrl: String): DashManifest {
        // A fresh factory per call, so the manifest is fetched over HTTP without going through the
        // cache.
        val dataSourceFactory: DataSource.Factory = DefaultHttpDataSource.Factory().setUserAgent("OpF")
        val uri = Uri.parse(manifestUrl)

        // Blocking network read; doWork already runs on a WorkManager background thread.
        return DashUtil.loadManifest(dataSourceFactory.createDataSource(), uri)
    }


    // Start preloading media data
    private fun startPreload(videoURL : String?) {
        //Only start media pre load when cache doesn't exist
        try
        {
            // Skip preloading when the first minSizeBytes bytes under this URL key are already
            // cached.
            val isCached = simpleCache?.isCached(videoURL.toString(), 0, config.minSizeBytes)
            // A null result means no cache was set, which counts as not cached.
            if (isCached != null && isCached) return
            // Start a new preload job in the IO dispatcher
            preloadJob = GlobalScope.launch(Dispatchers.IO) {

                // Build the media item for the stream to preload
                val mediaItem = MediaItem.Builder()
                    .setStreamKeys(preloadTracks)
                    .setUri(videoURL)
                    .build()
                // A DashDownloader fetches the manifest and the segments of the chosen stream keys
                val downloader = DashDownloader(
                    mediaItem,
                    mCacheDataSource
                )

                // Download while listening to the progress updates
                downloader.download { contentLength: Long,
                                             bytesCached: Long,
                                             percentDownloaded: Float ->

                    // Stop once the configured minimum number of bytes has been cached
                    if (bytesCached >= config.minSizeBytes) {
                        // Progress is reported per chunk, so the cached bytes may end somewhat
                        // above minSizeBytes.
                        downloader.cancel()
                    }

                }
            }
        }
        catch (e: Exception) {
            // The error is logged and swallowed, so doWork still returns success.
            Log.d("Crash", e.toString())
        }
    }

    // Main method executed by the WorkManager framework when the worker is started
    override fun doWork(): Result {
        try{
            mCacheDataSource = CacheManager.getInstance(applicationContext)!!.cacheDataSource
            // Null when the input key is missing; the manifest is then null too.
            val manifestUrl = inputData.getString("manifest_url")

            // Load the manifest file from the given URL
            val manifest = manifestUrl?.let { loadManifest(it) }
            val parser = DashTrackParser()
            val trackList = parser.parse(manifest)
            val tracks = trackList.tracks
            var minQualityIndex: StreamKey? = null
            var audioTrackIndex: StreamKey? = null
            // Only video tracks within 1000 of the target can be picked; e.g. a 2,150,400 bps
            // track gives 2100, distance 1100, and is never chosen.
            var closestDistance = 1000

            // Pick the video track whose bitrate is closest to 1000 kbps and the last audio track.
            // The result we obtain here may be variable on the basis of Tracks per content
            for (i in tracks.indices) {
                val groupIndex: Int = VdoUtils.unpackGroup(tracks[i].id)
                val mediaType: Int = tracks[i].type
                if (mediaType == C.TRACK_TYPE_VIDEO) {
                    val bitrate: Int = tracks[i].bitrate
                    // Integer division truncates, e.g. 1,048,576 bps gives 1024 and a distance of
                    // 24.
                    val distance = abs(bitrate / 1024 - 1000)
                    // Strict "<" keeps the first track among equal distances.
                    if (distance < closestDistance) {
                        minQualityIndex = StreamKey(groupIndex, tracks[i].streamIndex)
                        closestDistance = distance
                    }
                } else if (mediaType == C.TRACK_TYPE_AUDIO) {
                    // Overwritten on every audio track, so the last one wins.
                    audioTrackIndex = StreamKey(groupIndex, tracks[i].streamIndex)
                }
            }

            // Both tracks are required; an empty list sets no stream keys on the media item.
            preloadTracks = if (minQualityIndex != null && audioTrackIndex != null) arrayListOf(
                audioTrackIndex,
                minQualityIndex) else ArrayList()

            // Start the preloading process for the video stream
            startPreload(manifestUrl)
            // Returned right after launching, so the preload keeps running after the worker
            // finishes.
            return Result.success()
        }
        catch (e: Exception) {
            // Any failure while loading or parsing the manifest ends the work as failed.
            return Result.failure()
        }

    }
}
