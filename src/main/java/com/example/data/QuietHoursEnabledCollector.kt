package com.example.data

class QuietHoursEnabledCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Boolean>,
    private val repository: AuthRepository
) : kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences> {
    override suspend fun emit(value: androidx.datastore.preferences.core.Preferences) {
        // Quiet hours stay off until the key is written; a missing key reads false.
        downstream.emit(value[repository.QUIET_HOURS_ENABLED_KEY] ?: false)
    }
}
