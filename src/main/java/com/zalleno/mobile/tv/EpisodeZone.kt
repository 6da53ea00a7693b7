/*
 * Names the focus areas of an episode picker: seasons or episodes.
 */
package com.zalleno.mobile.tv

enum class EpisodeZone { SEASONS, EPISODES }
