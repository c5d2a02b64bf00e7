/*
 * Holds one synced record; timestamp defaults to creation time in milliseconds.
 */
package com.example.data

data class SyncItem(
    val id: Int = 0,
    val title: String,
    val message: String,
    val payload: String = "",
    val url: String = "",
    val timestamp: Long = System.currentTimeMillis()
)
