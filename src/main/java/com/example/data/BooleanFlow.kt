/*
 * Adapts a Preferences stream into a Boolean stream: each collect call wraps the caller's
 * collector in a new BooleanCollector.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BooleanFlow(private val upstream: Flow<Preferences>, private val repository: AuthRepository) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(BooleanCollector(collector, repository))
    }
}
