/*
 * Emits the stored theme string for each Preferences snapshot, falling back to "system" when the
 * key is absent.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ThemeCollector(
    private val downstream: FlowCollector<String>,
    private val repository: AuthRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Any stored string passes through unchanged, with no check against known theme names.
        downstream.emit(value[repository.THEME_PREFERENCE_KEY] ?: "system")
    }
}
