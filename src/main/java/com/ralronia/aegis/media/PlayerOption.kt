/*
 * Bundles media metadata, chapters, captions, posters and player configuration; the lists start
 * empty, and the nullable fields default to empty or zero values rather than null.
 */
package com.ralronia.aegis.media

import com.ralronia.aegis.core.meta.PlayerConfig

data class PlayerOption(
    val mediaId: String? = "",
    val title: String? = "",
    val duration: Long? = 0L,
    val aspectRatio: Double? = 0.0,
    val audioOnly: Boolean = false,
    val chapters: ArrayList<Chapter> = ArrayList(),
    val captions: ArrayList<Caption> = ArrayList(),
    val posters: ArrayList<Posters> = ArrayList(),
    val playerConfig: PlayerConfig? = PlayerConfig()
)
