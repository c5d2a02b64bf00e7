/*
 * Turns a Preferences flow into a flow of quiet hours day names. Each collect call starts its own
 * upstream collection through a new days collector.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class QuietHoursDaysFlow(
    private val upstream: Flow<Preferences>,
    private val repository: AuthRepository
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(
            QuietHoursDaysCollector(collector, repository)
        )
    }
}
