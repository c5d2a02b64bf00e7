package com.example.data

class PushEnabledCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Boolean>,
    private val repository: AuthRepository
) : kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences> {
    override suspend fun emit(value: androidx.datastore.preferences.core.Preferences) {
        // A missing key reads as true, so push defaults to enabled.
        downstream.emit(value[repository.PUSH_ENABLED_KEY] ?: true)
    }
}
