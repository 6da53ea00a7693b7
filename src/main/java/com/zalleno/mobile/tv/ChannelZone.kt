/*
 * Names the three focus areas of the channels screen: category chips, channel list and preview.
 */
package com.zalleno.mobile.tv

enum class ChannelZone { CHIPS, LIST, PREVIEW }
