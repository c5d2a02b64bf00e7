/*
 * Turns a preferences flow into a flow of the stored domain, emitting null for each snapshot that
 * lacks the domain key.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DomainFlow(
    private val flow: Flow<Preferences>,
    private val repository: AuthRepository,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(DomainFlowCollector(collector, repository))
    }
}
