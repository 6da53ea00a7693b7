/*
 * Immutable record of a watched or favorited item, which Store persists through toJson and
 * fromJson. toJson writes a missing id or embed as JSON null. fromJson turns blank or literal
 * "null" strings back into null, so a round trip keeps them null.
 */
package com.zalleno.mobile.data

import org.json.JSONObject

data class Title(
    val kind: Kind,
    val id: String?,
    val name: String,
    val img: String = "",
    val year: String = "",
    val category: String = "",
    val embed: String? = null,
    val position: Long = 0,
    val duration: Long = 0,
    val episodeLabel: String = ""
) {
    /**
     * Uses the first non-null of id, embed and name. For example, with no id and no embed, the key
     * is kind.key, a colon, then name.
     */
    val key: String get() = "${kind.key}:${id ?: embed ?: name}"
    /**
     * Null unless embed parses as a URL on the player host with a path starting "/e/".
     */
    val embedPath: String? get() = StreamLink.pathOf(embed)

    fun toJson(): JSONObject = JSONObject()
        .put("kind", kind.key)
        .put("id", id ?: JSONObject.NULL)
        .put("name", name)
        .put("img", img)
        .put("year", year)
        .put("category", category)
        .put("embed", embed ?: JSONObject.NULL)
        .put("position", position)
        .put("duration", duration)
        .put("episodeLabel", episodeLabel)

    companion object {
        // A missing name becomes "Sin título". Missing position and duration read as 0.
        fun fromJson(json: JSONObject) = Title(
            kind = Kind.of(json.optString("kind")),
            id = json.optString("id").takeIf { it.isNotBlank() && it != "null" },
            name = json.optString("name", "Sin título"),
            img = json.optString("img"),
            year = json.optString("year"),
            category = json.optString("category"),
            embed = json.optString("embed").takeIf { it.isNotBlank() && it != "null" },
            position = json.optLong("position"),
            duration = json.optLong("duration"),
            episodeLabel = json.optString("episodeLabel")
        )
    }
}
