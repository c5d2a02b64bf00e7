/*
 * Runs a sign-in flow that may need a verification code, turning repository results into
 * LoginState values for the screen. login checks the fields and keeps domain, email and password
 * in memory. confirmarCodigo and reenviarCodigo reuse those stored values, so login must run
 * first. Every attempt goes through executar, which sets a loading state, awaits repository.login
 * and maps the result. isLoggedIn mirrors the repository's session flow.
 */
package com.example

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AuthRepository
import com.example.data.LoginResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AuthViewModel(private val repository: AuthRepository) : ViewModel() {
    /**
     * Null means no value has arrived yet. The upstream stays subscribed for 5 s after the last
     * collector leaves.
     */
    val isLoggedIn = repository.isLoggedInFlow.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = null
    )

    private val _loginState = MutableStateFlow<LoginState>(LoginState.Idle)
    val loginState: StateFlow<LoginState> = _loginState.asStateFlow()

    // senha/usuário só na memória, pra reusar no fluxo do código
    private var ultDominio = ""
    private var ultEmail = ""
    private var ultSenha = ""

    init {
        // sessão marcada como logada mas sem credenciais: limpa os dados locais
        viewModelScope.launch {
            // first() reads one value, once, when the ViewModel is created.
            if (repository.isLoggedInFlow.first()) {
                if (repository.credenciais() == null) repository.limparLocal()
            }
        }
    }

    fun login(domain: String, email: String, password: String) {
        if (domain.isBlank() || email.isBlank() || password.isBlank()) {
            _loginState.value = LoginState.Error("Preencha todos os campos")
            return
        }
        ultDominio = domain
        ultEmail = email
        ultSenha = password
        // An empty code means a first attempt made without a code.
        executar(codigo = "")
    }

    // confirma o código de verificação; exige ao menos 6 dígitos
    fun confirmarCodigo(codigo: String) {
        // Only the digit count is checked, and more than 6 is accepted. The raw string, with any
        // other characters, is what gets sent.
        val digitos = codigo.filter { it.isDigit() }
        if (digitos.length < 6) {
            // Stays on the code screen and keeps the masked email from the current state.
            _loginState.value = LoginState.CodigoNecessario(
                emailMascarado = emailAtual(),
                erro = "Digite os 6 números do código."
            )
            return
        }
        executar(codigo = codigo)
    }

    // pede um código novo
    fun reenviarCodigo() {
        executar(codigo = "")
    }

    // desiste do código, apaga a senha e volta pro estado inicial
    fun cancelarCodigo() {
        // Domain and email are kept. Only the password is cleared.
        ultSenha = ""
        _loginState.value = LoginState.Idle
    }

    /**
     * The masked email exists only in the two code states. Any other state gives "".
     */
    private fun emailAtual(): String = when (val s = _loginState.value) {
        is LoginState.CodigoNecessario -> s.emailMascarado
        is LoginState.LoadingCodigo -> s.emailMascarado
        else -> ""
    }

    private fun executar(codigo: String) {
        viewModelScope.launch {
            // Both values are read before the state is replaced below, because after that
            // emailAtual could return "".
            val emailMask = emailAtual()
            // For example, CodigoNecessario("a***@x") becomes LoadingCodigo("a***@x"), while Idle
            // or Error becomes Loading.
            val etapaCodigo = _loginState.value is LoginState.CodigoNecessario
            _loginState.value = if (etapaCodigo) LoginState.LoadingCodigo(emailMask)
                                 else LoginState.Loading
            when (val r = repository.login(ultDominio, ultEmail, ultSenha, codigo)) {
                is LoginResult.Ok -> {
                    // The password is kept only until the login succeeds.
                    ultSenha = ""
                    _loginState.value = LoginState.Success
                }
                is LoginResult.CodigoNecessario -> {
                    _loginState.value = LoginState.CodigoNecessario(r.emailMascarado)
                }
                is LoginResult.Erro -> {
                    // se já estava no fluxo do código volta pra tela do código
                    _loginState.value = if (codigo.isNotEmpty())
                        // A non-empty code means this was a code attempt, so the error stays on
                        // the code screen with the earlier masked email.
                        LoginState.CodigoNecessario(emailMask, r.mensagem)
                    else
                        LoginState.Error(r.mensagem)
                }
            }
        }
    }

    fun logout() {
        viewModelScope.launch { repository.logout() }
    }
}
