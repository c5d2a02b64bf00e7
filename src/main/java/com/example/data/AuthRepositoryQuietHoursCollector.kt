package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AuthRepositoryQuietHoursCollector(
    private val downstream: FlowCollector<Set<String>>,
    private val repository: AuthRepository
) : FlowCollector<Any> {
    override suspend fun emit(value: Any): Unit {
        // The cast throws ClassCastException for anything but Preferences. The paired flow
        // forwards only Preferences.
        return emitQuietHoursDays(this@AuthRepositoryQuietHoursCollector.downstream, this@AuthRepositoryQuietHoursCollector.repository, value as Preferences)
    }

    private suspend fun emitQuietHoursDays(
        downstream: FlowCollector<Set<String>>,
        repository: AuthRepository,
        prefs: Preferences
    ): Unit {
        // A stored empty set is kept as is, so it means no days rather than every day.
        val daysStr = prefs[repository.QUIET_HOURS_DAYS_KEY]
        // Without a stored selection, quiet hours apply to every day of the week.
        val days = daysStr ?: setOf<String>("MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY")
        return downstream.emit(days)
    }
}
