package com.example.data

class ThemeCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<String>,
    private val repository: AuthRepository
) : kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences> {
    override suspend fun emit(value: androidx.datastore.preferences.core.Preferences) {
        // With no stored theme, downstream gets "system" rather than null or empty.
        downstream.emit(value[repository.THEME_PREFERENCE_KEY] ?: "system")
    }
}
