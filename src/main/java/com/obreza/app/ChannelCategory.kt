/*
 * Groups channels under one name, and equality compares both name and list.
 */
package com.obreza.app

data class ChannelCategory(val name: String, val channels: List<Channel>)
