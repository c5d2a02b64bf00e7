/*
 * A cold Flow<String> that, on each collect, subscribes to the Preferences upstream through a
 * QuietHoursEndCollector wrapping the downstream collector and the repository.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class QuietHoursEndFlow(private val upstream: Flow<Preferences>, private val repository: AuthRepository) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(QuietHoursEndCollector(collector, repository))
    }
}
