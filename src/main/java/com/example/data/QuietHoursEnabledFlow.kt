/*
 * Exposes the quiet-hours-enabled flag as a Boolean flow, and each collect runs its own upstream
 * collection through a new QuietHoursEnabledCollector.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class QuietHoursEnabledFlow(private val upstream: Flow<Preferences>, private val repository: AuthRepository) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(QuietHoursEnabledCollector(collector, repository))
    }
}
