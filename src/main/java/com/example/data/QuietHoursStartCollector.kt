package com.example.data

class QuietHoursStartCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<String>,
    private val repository: AuthRepository
) : kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences> {
    override suspend fun emit(value: androidx.datastore.preferences.core.Preferences) {
        // An unset start yields "22:00"; stored strings pass through without format checks.
        downstream.emit(value[repository.QUIET_HOURS_START_KEY] ?: "22:00")
    }
}
