/*
 * Reads the quiet hours day names from each Preferences snapshot and passes them on. When nothing
 * is stored it falls back to all seven day names in upper case.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class QuietHoursDaysCollector(
    private val downstream: FlowCollector<Set<String>>,
    private val repository: AuthRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        emitQuietHoursDays(downstream, repository, value)
    }

    private suspend fun emitQuietHoursDays(
        downstream: FlowCollector<Set<String>>,
        repository: AuthRepository,
        prefs: Preferences
    ) {
        // Only null triggers the fallback. A stored empty set is emitted as is, so it means no
        // quiet days, not all of them.
        val days = prefs[repository.QUIET_HOURS_DAYS_KEY]
            // Without a stored selection, quiet hours apply to every day of the week.
            ?: setOf("MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY")
        // One set is emitted for each snapshot, including snapshots where only other keys changed.
        downstream.emit(days)
    }
}
