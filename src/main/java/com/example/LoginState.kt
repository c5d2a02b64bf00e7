package com.example

sealed class LoginState {
    object Idle : LoginState()
    object Loading : LoginState()
    object Success : LoginState()
    data class Error(val message: String) : LoginState()

    // o login pede um código de verificação; erro traz a mensagem, se houver
    data class CodigoNecessario(val emailMascarado: String, val erro: String? = null) : LoginState()
    /**
     * Carries the mask so an error can return to the code screen.
     */
    data class LoadingCodigo(val emailMascarado: String) : LoginState()
}
