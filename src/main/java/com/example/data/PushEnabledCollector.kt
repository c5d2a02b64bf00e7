/*
 * Maps each Preferences snapshot to the push-enabled flag and emits it downstream, once per
 * snapshot, even if unchanged.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PushEnabledCollector(
    private val downstream: FlowCollector<Boolean>,
    private val repository: AuthRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key emits true, so push counts as enabled until false is stored.
        downstream.emit(value[repository.PUSH_ENABLED_KEY] ?: true)
    }
}
