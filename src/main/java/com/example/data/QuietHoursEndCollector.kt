/*
 * Emits the stored quiet-hours end string for each Preferences snapshot, falling back to "08:00"
 * when the key is absent.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class QuietHoursEndCollector(
    private val downstream: FlowCollector<String>,
    private val repository: AuthRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The value is passed on unparsed, with no check of its time format.
        downstream.emit(value[repository.QUIET_HOURS_END_KEY] ?: "08:00")
    }
}
