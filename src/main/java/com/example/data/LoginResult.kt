package com.example.data

/** Resultado de uma tentativa de login no app. */
sealed class LoginResult {
    /** Logado. */
    object Ok : LoginResult()

    /** É preciso informar um código de verificação; traz o e-mail mascarado. */
    data class CodigoNecessario(val emailMascarado: String) : LoginResult()

    /** Falhou, com a mensagem do erro. */
    data class Erro(val mensagem: String) : LoginResult()
}
