/*
 * Maps each Preferences snapshot to the quiet-hours-enabled flag and emits it downstream, once per
 * snapshot.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class QuietHoursEnabledCollector(
    private val downstream: FlowCollector<Boolean>,
    private val repository: AuthRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key emits false, so quiet hours stay off until true is stored.
        downstream.emit(value[repository.QUIET_HOURS_ENABLED_KEY] ?: false)
    }
}
