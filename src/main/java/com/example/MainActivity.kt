/*
 * Hosts the app's Compose UI and routes incoming intents to the view models. The theme comes from
 * the view model's preference or the system setting, and the edge-to-edge bars are restyled to
 * match. The screen shown depends on the auth view model's login state. Each intent, whether at
 * creation or from onNewIntent, goes through handleIntent, which opens links and handles WhatsApp
 * API actions via MainViewModel, then removes the extras it used. If the intent carries FCM
 * markers, it also saves the notification as a SyncItem on a background thread.
 */
package com.example

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.lifecycleScope
import com.example.data.SyncItem
import com.example.ui.LoginScreen
import com.example.ui.MainScreen
import com.example.ui.theme.MyApplicationTheme
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * The application must be a VpsSyncApplication or the cast throws. The factory lambda runs
     * only when the view model is first created, and that instance outlives configuration changes.
     */
    private val mainViewModel: MainViewModel by viewModels {
        val app = application as VpsSyncApplication
        MainViewModelFactory(app.repository, app.authRepository)
    }

    /**
     * Both view models get the same app.authRepository instance.
     */
    private val authViewModel: AuthViewModel by viewModels {
        val app = application as VpsSyncApplication
        AuthViewModelFactory(app.authRepository)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before setContent, so a link from a launching notification reaches the view model
        // before any screen is composed.
        handleIntent(intent)

        setContent {
            val themePreference by mainViewModel.themePreference.collectAsState()
            val systemDark = isSystemInDarkTheme()
            // "dark" forces dark and "light" forces light even if the system is dark. Any other
            // value follows isSystemInDarkTheme.
            val useDarkTheme = when (themePreference) {
                "dark" -> true
                "light" -> false
                else -> systemDark
            }

            // Dynamically update edge-to-edge system bars based on theme choice
            DisposableEffect(useDarkTheme) {
                // Both styles use transparent scrims, so only the bar icon contrast changes
                // between the two.
                val style = if (useDarkTheme) {
                    SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
                } else {
                    SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT)
                }
                enableEdgeToEdge(
                    statusBarStyle = style,
                    navigationBarStyle = style
                )
                // There is nothing to undo, since the next theme change applies a new style.
                onDispose {}
            }

            MyApplicationTheme(darkTheme = useDarkTheme) {
                // Solicita permissão POST_NOTIFICATIONS no Android 13+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val notificationPermissionState = rememberPermissionState(Manifest.permission.POST_NOTIFICATIONS)
                    // Keyed on Unit, so the request fires once when this enters composition, not
                    // on every recomposition.
                    LaunchedEffect(Unit) {
                        if (!notificationPermissionState.status.isGranted) {
                            notificationPermissionState.launchPermissionRequest()
                        }
                    }
                }
                val isLoggedIn by authViewModel.isLoggedIn.collectAsState()

                // isLoggedIn is a nullable Boolean, with null meaning the login state is not yet
                // known.
                when (isLoggedIn) {
                    true -> {
                        MainScreen(viewModel = mainViewModel)
                    }
                    false -> {
                        LoginScreen(viewModel = authViewModel, isDarkTheme = useDarkTheme)
                    }
                    null -> {
                        // Loading state: nothing is shown
                    }
                }
            }
        }
    }

    /**
     * This does not call setIntent, so the activity's stored intent stays the one it was created
     * with.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Força o registro / sincronização do token FCM toda vez que o app abre ou volta do background
        mainViewModel.sincronizarTokenFcm()
    }

    /**
     * The three branches are exclusive and tried in order: WhatsApp action, then action_url, then
     * crm_url. Used extras are removed so a later pass over the same Intent object does not repeat
     * the action.
     */
    private fun handleIntent(intent: Intent?) {
        // Read before the branches below remove crm_url, so the saved notice keeps its link.
        val extrasRecebidos = intent?.extras
        if (intent != null) {
            if (intent.action == "ACTION_WHATSAPP_API") {
                // Missing extras become empty strings, and only an empty idatendimento skips the
                // call.
                val idAtendimento = intent.getStringExtra("idatendimento") ?: ""
                val idProduto = intent.getStringExtra("idproduto") ?: ""
                val idFonte = intent.getStringExtra("idfonte") ?: ""
                val ddi = intent.getStringExtra("ddi") ?: ""
                val fallbackUrl = intent.getStringExtra("crm_url_fallback") ?: ""
                if (idAtendimento.isNotEmpty()) {
                    mainViewModel.handleWhatsAppApiAction(
                        idatendimento = idAtendimento,
                        idproduto = idProduto,
                        idfonte = idFonte,
                        ddi = ddi,
                        crmUrlFallback = fallbackUrl,
                        context = this
                    )
                }
                // The action and id are cleared even when the call was skipped, so the intent is
                // not treated as a WhatsApp action again.
                intent.action = null
                intent.removeExtra("idatendimento")
            } else if (intent.hasExtra("action_url")) {
                val actionUrl = intent.getStringExtra("action_url")
                // An empty or null action_url opens nothing, but the extra is still removed.
                if (!actionUrl.isNullOrEmpty()) {
                    mainViewModel.openUrl(actionUrl)
                }
                intent.removeExtra("action_url")
            } else if (intent.hasExtra("crm_url")) {
                val crmUrl = intent.getStringExtra("crm_url")
                if (!crmUrl.isNullOrEmpty()) {
                    mainViewModel.openUrl(crmUrl)
                }
                intent.removeExtra("crm_url")
            }
        }

        // Salva notificações FCM quando o app é aberto do background
        extrasRecebidos?.let { extras ->
            if (extras.containsKey("google.sent_time") || extras.containsKey("google.message_id")) {
                // Falls back in order: "title", then "gcm.notification.title", then the default
                // text.
                val title = extras.getString("title")
                    ?: extras.getString("gcm.notification.title")
                    ?: "⚠️ Notificação do VPS"
                val body = extras.getString("body")
                    ?: extras.getString("gcm.notification.body")
                    ?: "Vários dados alterados"
                // crm_url wins over url. With neither, the item is stored with an empty url.
                val url = extras.getString("crm_url")
                    ?: extras.getString("url")
                    ?: ""
                
                val payloadMap = mutableMapOf<String, String>()
                for (key in extras.keySet()) {
                    // Skips FCM metadata and the keys already stored in the title, message and url
                    // fields, plus the whatsapp and api link keys.
                    if (!key.startsWith("google.") && !key.startsWith("gcm.") && key != "title" && key != "body" && key != "url" && key != "crm_url" && key != "whatsapp_url" && key != "api_url") {
                        // A key whose value is null is stored as an empty string.
                        payloadMap[key] = extras.get(key)?.toString() ?: ""
                    }
                }
                
                // Entries keep the bundle's key order. For example, extras a=1 and b=2 become
                // "a=1, b=2".
                val originalPayloadStr = payloadMap.entries.joinToString(", ") { "${it.key}=${it.value}" }
                
                // Limpa a marcação do extra
                intent.removeExtra("google.message_id")
                intent.removeExtra("google.sent_time")
                
                val app = application as VpsSyncApplication
                // The insert runs on the IO dispatcher inside lifecycleScope, so it is cancelled
                // if the activity is destroyed first.
                lifecycleScope.launch(Dispatchers.IO) {
                    app.repository.insert(
                        SyncItem(
                            title = title,
                            message = body,
                            payload = originalPayloadStr,
                            url = url
                        )
                    )
                }
            }
        }
    }
}
