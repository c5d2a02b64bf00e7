package com.example.data

import kotlinx.coroutines.flow.FlowCollector

/** Fim do horário de silêncio: sem valor salvo vale "08:00", como em QuietHoursEndCollector. */
class AuthRepositoryMapCollector(
    private val downstream: FlowCollector<String>,
    private val repository: AuthRepository
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        downstream.emit(value ?: "08:00")
    }
}
