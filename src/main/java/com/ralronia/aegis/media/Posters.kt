/*
 * Poster image URL with height; height defaults to 0.
 */
package com.ralronia.aegis.media

data class Posters(
    val url: String? = null,
    val height: Int? = 0
)
