/*
 * Exposes the theme preference as a String flow, and each collect runs its own upstream collection
 * through a new ThemeCollector.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThemeFlow(private val upstream: Flow<Preferences>, private val repository: AuthRepository) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ThemeCollector(collector, repository))
    }
}
