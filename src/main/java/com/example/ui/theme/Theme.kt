package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Cores de res/values/colors.xml.
private val Roxo200 = Color(0xFFBB86FC)
private val Roxo500 = Color(0xFF6200EE)
private val Roxo700 = Color(0xFF3700B3)
private val Verde200 = Color(0xFF03DAC5)
private val Verde700 = Color(0xFF018786)

private val EsquemaClaro = lightColorScheme(
    primary = Roxo500,
    onPrimary = Color.White,
    primaryContainer = Roxo200,
    onPrimaryContainer = Color.Black,
    secondary = Verde700,
    onSecondary = Color.White,
    secondaryContainer = Verde200,
    onSecondaryContainer = Color.Black,
    tertiary = Roxo700,
    onTertiary = Color.White,
)

private val EsquemaEscuro = darkColorScheme(
    primary = Roxo200,
    onPrimary = Color.Black,
    primaryContainer = Roxo700,
    onPrimaryContainer = Color.White,
    secondary = Verde200,
    onSecondary = Color.Black,
    secondaryContainer = Verde700,
    onSecondaryContainer = Color.White,
    tertiary = Roxo500,
    onTertiary = Color.White,
)

@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) EsquemaEscuro else EsquemaClaro,
        content = content,
    )
}
