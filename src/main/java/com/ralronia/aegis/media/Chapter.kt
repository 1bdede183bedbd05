/*
 * Chapter title and start time, stored as text, Java-serializable.
 */
package com.ralronia.aegis.media

import java.io.Serializable

data class Chapter(
    var title: String,
    var startTime: String
) : Serializable
