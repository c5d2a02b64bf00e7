package com.example.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Grava nas preferências o novo token FCM deste aparelho e a nova sessão.
 */
internal class AtualizarTokenFcmEdit(
    private val repository: AuthRepository,
    private val novo: String,
    private val sessaoNova: String,
) : suspend (MutablePreferences) -> Unit {
    /**
     * Token and session are written in one edit, so readers never see the new token paired with
     * the old session.
     */
    override suspend fun invoke(p: MutablePreferences) {
        p[repository.FCM_TOKEN_KEY] = novo
        p[repository.SESSAO_KEY] = sessaoNova
    }
}
