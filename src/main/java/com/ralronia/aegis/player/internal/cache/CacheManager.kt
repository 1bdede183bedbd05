/*
 * Builds one shared media3 disk cache and a chain of data source factories around it, then hands
 * out the cache-aware factory. getInstance returns the stored instance or calls createInstance
 * with the application context and a default BufferConfig. createInstance builds everything once
 * and keeps it in companion fields. On a cache miss, reads go to the HTTP factory and the fetched
 * bytes are written back through the sink. Least-recently-used entries are evicted once the cache
 * passes config.maxSizeBytes.
 */
package com.ralronia.aegis.player.internal.cache

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.cache.CacheDataSink
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import com.ralronia.aegis.core.buffer.BufferConfig
import java.io.File

class CacheManager (private val context: Context) {
    /**
     * Reads the companion field, so every instance returns the same factory; because that field is
     * lateinit, reading it before createInstance assigns it throws.
     */
    val cacheDataSource : CacheDataSource.Factory
        get() = mCacheDataSource

    companion object {
        private var instance : CacheManager? = null
        private var config : BufferConfig? = null
        private lateinit var mHttpDataSourceFactory: HttpDataSource.Factory
        private lateinit var mDefaultDataSourceFactory: DefaultDataSource.Factory
        private lateinit var mDataSinkFactory: CacheDataSink.Factory
        private lateinit var mCacheDataSource: CacheDataSource.Factory
        private var simpleCache: SimpleCache? = null

        @JvmStatic
        fun getInstance(context: Context): CacheManager? {
            if (instance != null) {
                return instance
            }
            // Passing the application context ties the cache and its database to the application
            // rather than to the caller's Activity or Service.
            return createInstance(
                context = context.applicationContext,
                config = BufferConfig()
            )
        }

        /**
         * Creates the singleton instance, or returns the existing one.
         */
        fun createInstance(
            context: Context,
            config : BufferConfig
        ) : CacheManager? {
            if (instance != null) {
                return instance
            }

            instance = CacheManager(context)
            this.config = config
            val downloadContentDirectory = File(context.cacheDir, "media")
            // Cache size
            simpleCache = SimpleCache(
                downloadContentDirectory, LeastRecentlyUsedCacheEvictor(config.maxSizeBytes),
                StandaloneDatabaseProvider(context)
                )

            // Default data source factory + HTTP data source factory
            mHttpDataSourceFactory = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
            // Create an HTTP data source
            mHttpDataSourceFactory.createDataSource()

            // This factory is set below as the cache read factory; DefaultDataSource opens file
            // URIs itself and hands http and https URIs to the HTTP factory.
            mDefaultDataSourceFactory = DefaultDataSource.Factory(
                context,
                mHttpDataSourceFactory
            )
            // Create a default data source
            mDefaultDataSourceFactory.createDataSource()

            // Data sink for buffer-to-cache
            mDataSinkFactory = CacheDataSink.Factory()
                .setCache(simpleCache as SimpleCache)
                .setBufferSize(20480)
            // Fetched bytes are buffered in 20480-byte chunks before reaching the SimpleCache,
            // which the cache data source below also uses.
            mDataSinkFactory.createDataSink()

            // Cache data source factory
            mCacheDataSource = CacheDataSource.Factory()
                .setCache(simpleCache as SimpleCache)
                .setCacheWriteDataSinkFactory(mDataSinkFactory)
                .setCacheReadDataSourceFactory(mDefaultDataSourceFactory)
                .setUpstreamDataSourceFactory(mHttpDataSourceFactory)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
            // With FLAG_IGNORE_CACHE_ON_ERROR, a cache read or write error makes a source skip the
            // cache and read upstream for the rest of that request.
            mCacheDataSource.createDataSource()
            return instance
        }
    }
}
