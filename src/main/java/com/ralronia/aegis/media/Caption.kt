/*
 * Represents one caption track and converts it to and from org.json objects. fromJSON reads each
 * key with a default when absent, and toJSON writes each property back under the same key.
 */
package com.ralronia.aegis.media

import org.json.JSONException
import org.json.JSONObject

data class Caption(
    val url: String? = null,
    val lang: String? = null,
    val label: String? = null,
    val isDefault: Boolean? = null,
    val captionName: String? = null
) {

    companion object {
        /**
         * optString yields an empty string for a missing key and isDefault falls back to false, so
         * every field is non-null when it is built from JSON.
         */
        fun fromJSON(jsonObject: JSONObject): Caption {
            return Caption(
                jsonObject.optString("url"),
                jsonObject.optString("lang"),
                jsonObject.optString("label"),
                jsonObject.optBoolean("isDefault", false),
                jsonObject.optString("captionName")
            )
        }

        @Throws(JSONException::class)
        fun toJSON(captionsInfo: Caption): JSONObject {
            return JSONObject().apply {
                // put with a null value removes the key, so a Caption with null url omits "url";
                // fromJSON then reads it back as "".
                put("url", captionsInfo.url)
                put("lang", captionsInfo.lang)
                put("label", captionsInfo.label)
                put("isDefault", captionsInfo.isDefault)
                put("captionName", captionsInfo.captionName)
            }
        }
    }
}
