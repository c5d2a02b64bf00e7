package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.AuthViewModel
import com.example.LoginState

@Composable
fun LoginScreen(viewModel: AuthViewModel, isDarkTheme: Boolean) {
    val estado by viewModel.loginState.collectAsState()
    // Site e e-mail ficam aqui, fora das etapas, para continuarem preenchidos depois do código.
    val dominio = rememberSaveable { mutableStateOf("") }
    val email = rememberSaveable { mutableStateOf("") }
    // No escuro o fundo fica no tom de superfície; no claro, um tom levemente colorido.
    val fundo = if (isDarkTheme) MaterialTheme.colorScheme.surface
        else MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.25f)

    Surface(modifier = Modifier.fillMaxSize(), color = fundo) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Imob System", style = MaterialTheme.typography.headlineMedium)
            when (val s = estado) {
                is LoginState.CodigoNecessario -> EtapaCodigo(viewModel, s.emailMascarado, s.erro, carregando = false)
                is LoginState.LoadingCodigo -> EtapaCodigo(viewModel, s.emailMascarado, null, carregando = true)
                else -> EtapaLogin(
                    viewModel, dominio, email,
                    carregando = s is LoginState.Loading,
                    erro = (s as? LoginState.Error)?.message,
                )
            }
        }
    }
}

@Composable
private fun ColumnScope.EtapaLogin(
    viewModel: AuthViewModel,
    dominioState: MutableState<String>,
    emailState: MutableState<String>,
    carregando: Boolean,
    erro: String?,
) {
    var dominio by dominioState
    var email by emailState
    var senha by rememberSaveable { mutableStateOf("") }

    OutlinedTextField(
        value = dominio, onValueChange = { dominio = it }, label = { Text("Endereço do site") },
        singleLine = true, enabled = !carregando, modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
    )
    OutlinedTextField(
        value = email, onValueChange = { email = it }, label = { Text("E-mail") },
        singleLine = true, enabled = !carregando, modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
    )
    OutlinedTextField(
        value = senha, onValueChange = { senha = it }, label = { Text("Senha") },
        singleLine = true, enabled = !carregando, modifier = Modifier.fillMaxWidth(),
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
    if (erro != null) Text(erro, color = MaterialTheme.colorScheme.error)
    if (carregando) CircularProgressIndicator()
    Button(
        onClick = { viewModel.login(dominio, email, senha) },
        enabled = !carregando,
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Entrar") }
}

@Composable
private fun ColumnScope.EtapaCodigo(viewModel: AuthViewModel, mascara: String, erro: String?, carregando: Boolean) {
    var codigo by rememberSaveable { mutableStateOf("") }

    Text("Enviamos um código para $mascara")
    OutlinedTextField(
        value = codigo, onValueChange = { codigo = it }, label = { Text("Código") },
        singleLine = true, enabled = !carregando, modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
    )
    if (erro != null) Text(erro, color = MaterialTheme.colorScheme.error)
    if (carregando) CircularProgressIndicator()
    Button(
        onClick = { viewModel.confirmarCodigo(codigo) },
        enabled = !carregando,
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Confirmar") }
    TextButton(onClick = { viewModel.reenviarCodigo() }, enabled = !carregando) { Text("Reenviar código") }
    TextButton(onClick = { viewModel.cancelarCodigo() }, enabled = !carregando) { Text("Cancelar") }
}
