/*
 * Forwards each Preferences snapshot downstream as just its domain value, or null when it is
 * absent; DomainFlow creates one per collection.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class DomainFlowCollector(
    private val collector: FlowCollector<String?>,
    private val repository: AuthRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[repository.DOMAIN_KEY])
    }
}
