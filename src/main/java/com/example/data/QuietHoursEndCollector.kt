package com.example.data

class QuietHoursEndCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<String>,
    private val repository: AuthRepository
) : kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences> {
    override suspend fun emit(value: androidx.datastore.preferences.core.Preferences) {
        // An unset end yields "08:00", which is earlier than the default start of "22:00".
        downstream.emit(value[repository.QUIET_HOURS_END_KEY] ?: "08:00")
    }
}
