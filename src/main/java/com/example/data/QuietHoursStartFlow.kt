/*
 * Exposes the quiet-hours start as a String flow, and each collect runs its own upstream
 * collection through a new QuietHoursStartCollector.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class QuietHoursStartFlow(private val upstream: Flow<Preferences>, private val repository: AuthRepository) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(QuietHoursStartCollector(collector, repository))
    }
}
