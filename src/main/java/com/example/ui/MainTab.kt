/*
 * Enumerates three tabs, in declaration order starting with Monitor.
 */
package com.example.ui

enum class MainTab {
    Monitor, Logs, Settings
}
