/*
 * Names the focus areas of the info screen: actions, seasons and episodes.
 */
package com.zalleno.mobile.tv

enum class InfoZone { ACTIONS, SEASONS, EPISODES }
