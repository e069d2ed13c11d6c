/*
 * Immutable value holding one alert's key, channel, title, details and share text, compared by
 * value.
 */
package com.selvarel.traid.customers

data class TradeAlert(
    val key:String,
    val channel:String,
    val title:String,
    val details:String,
    val share:String
)
