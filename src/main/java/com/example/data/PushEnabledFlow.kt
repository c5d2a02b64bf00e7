/*
 * Exposes push-enabled as a Boolean flow, and each collect runs its own upstream collection
 * through a new PushEnabledCollector.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PushEnabledFlow(private val upstream: Flow<Preferences>, private val repository: AuthRepository) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(PushEnabledCollector(collector, repository))
    }
}
