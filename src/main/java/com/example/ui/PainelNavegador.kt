/*
 * Hosts the user's remote admin site in a WebView inside a Compose screen, with a progress bar,
 * pull-to-refresh, back handling and a bottom bar of shortcuts. Navigation from the bottom bar
 * goes through abrirTela into carregar, and the initial url goes straight to carregar. carregar
 * checks each target with AuthRepository.linkDoSite, records the requested path in destinoPedido
 * and then loads it. File inputs reach abrirSeletor through the chrome client; it fills
 * fotoArquivo/fotoUri and launches the chooser, and the seletor callback reads those states,
 * returns URIs to the page and clears them. Downloads go to baixar, which enqueues same-site files
 * and hands other links to abrirFora.
 */
package com.example.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.FormatListNumbered
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.MainViewModel
import com.example.data.AuthRepository
import java.io.File
import java.util.Locale

/** Painel do site carregado dentro do app, com cara de app (sem barra de navegador). */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun PainelNavegador(
    viewModel: MainViewModel,
    url: String,
    dominio: String?,
    homeUrl: String?,
    onFechar: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null until the AndroidView factory runs, which is why the LaunchedEffect below is keyed on
    // it.
    val webView = remember { mutableStateOf<WebView?>(null) }
    // Layout do "puxar para recarregar".
    val swipe = remember { mutableStateOf<SwipeRefreshLayout?>(null) }
    // Page load percentage shared with the chrome client; the bar is drawn only while it is
    // between 1 and 99, so both 0 and 100 hide it.
    val progresso = remember { mutableIntStateOf(0) }
    val menuNovo = remember { mutableStateOf(false) }
    // Handed to PainelNavegadorWebViewClient together with destinoPedido and is not read anywhere
    // in this file.
    val ssoTentado = remember { mutableStateOf(false) }
    // Destino pedido ao painel (caminho?consulta).
    val destinoPedido = remember { mutableStateOf("/editar/adminpage/realestate/index.php") }
    // Arquivos do <input type="file"> precisam voltar ao site pelo seletor do Android.
    val fileCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    // Camera output target: abrirSeletor sets it when it offers the camera, and the seletor
    // callback reads it once and then resets it.
    val fotoUri = remember { mutableStateOf<Uri?>(null) }
    val fotoArquivo = remember { mutableStateOf<File?>(null) }

    // Picks the result in priority order: clipData items (multi-select), then the single data Uri,
    // then the camera file. If the result is not OK or nothing is found, null goes back to the
    // page, which the WebView treats as a cancelled choice.
    val seletor = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val cb = fileCallback.value
        // Cleared before delivering, so the holder never keeps a callback that has already been
        // answered.
        fileCallback.value = null
        var uris: Array<Uri>? = null
        if (res.resultCode == Activity.RESULT_OK) {
            val lista = mutableListOf<Uri>()
            res.data?.clipData?.let { cd -> for (i in 0 until cd.itemCount) lista += cd.getItemAt(i).uri }
            if (lista.isEmpty()) res.data?.data?.let { lista += it }
            if (lista.isEmpty()) {
                val f = fotoArquivo.value
                // A camera capture returns no data Uri, so the file is checked instead. A missing
                // or zero-length file means no photo was taken, and it is not sent.
                if (f != null && fotoUri.value != null && f.exists() && f.length() > 0) lista += fotoUri.value!!
            }
            if (lista.isNotEmpty()) uris = lista.toTypedArray()
        }
        // Reset on every outcome, including cancel, so a later chooser never picks up an old
        // photo.
        fotoUri.value = null
        fotoArquivo.value = null
        cb?.onReceiveValue(uris)
    }

    // Botão "Voltar" do celular funciona dentro do painel.
    BackHandler {
        val wv = webView.value
        // Walks back through the page history first, and only closes the panel when there is none.
        // Closing goes through fechar so cookies are flushed.
        if (wv != null && wv.canGoBack()) wv.goBack() else fechar(onFechar)
    }

    // Carrega a URL pedida quando muda.
    LaunchedEffect(url, webView.value) {
        // The first run sees a null WebView and skips. The run triggered when the factory
        // publishes the WebView loads the initial url, and later url changes reload it.
        if (webView.value != null) carregar(dominio, homeUrl, webView, destinoPedido, url)
    }

    Column(modifier = Modifier.fillMaxSize().systemBarsPadding()) {
        if (progresso.intValue in 1..99) {
            LinearProgressIndicator(
                progress = { progresso.intValue / 100f },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Box(modifier = Modifier.weight(1f)) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    WebView(ctx).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // Segurança: arquivos e mídia do aparelho bloqueados no painel remoto.
                        settings.allowFileAccess = false
                        settings.allowContentAccess = false
                        // An https page here cannot pull in http subresources.
                        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        CookieManager.getInstance().setAcceptCookie(true)
                        // Only third-party cookies are refused for this view; the site's own
                        // session cookies are still stored.
                        CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                        // The client gets the swipe holder even though it is still null here; the
                        // holder is filled a few lines later in the factory.
                        webViewClient = PainelNavegadorWebViewClient(dominio, scope, ssoTentado, destinoPedido, viewModel, swipe)
                        webChromeClient = PainelNavegadorWebChromeClient(progresso, ctx, fileCallback, context, seletor, fotoArquivo, fotoUri)
                        setDownloadListener { dUrl, userAgent, contentDisposition, mimetype, _ ->
                            baixar(ctx, dUrl, userAgent, contentDisposition, mimetype, dominio)
                        }
                        // Publishing the instance restarts the LaunchedEffect above, which
                        // performs the first load.
                        webView.value = this
                    }.let { webView ->
                        SwipeRefreshLayout(ctx).apply {
                            addView(webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                            // Pull-to-refresh reloads the current page rather than the originally
                            // requested url.
                            setOnRefreshListener { webView.reload() }
                            // Só puxa para recarregar quando a página já está no topo.
                            setOnChildScrollUpCallback { _, _ -> webView.scrollY > 0 }
                            // Kept in state because PainelNavegadorWebViewClient receives this holder.
                            swipe.value = this
                        }
                    }
                },
            )
        }

        // Barra inferior com atalhos.
        NavigationBar {
            // Shortcuts pass only a page name; abrirTela prefixes the domain and PAINEL.
            NavigationBarItem(selected = false, onClick = { abrirTela(dominio, homeUrl, webView, destinoPedido, "atendimento_index.php") },
                icon = { Icon(Icons.Default.FormatListNumbered, null) }, label = { Text("Atendimentos") })
            NavigationBarItem(selected = false, onClick = { abrirTela(dominio, homeUrl, webView, destinoPedido, "index.php") },
                icon = { Icon(Icons.Default.SwapHoriz, null) }, label = { Text("Transações") })
            // The "Novo" item only opens the dropdown. The menu is anchored in the Box inside the
            // icon so it appears at this item.
            NavigationBarItem(
                selected = false,
                onClick = { menuNovo.value = true },
                icon = {
                    Box {
                        Icon(Icons.Default.AddCircle, null)
                        DropdownMenu(expanded = menuNovo.value, onDismissRequest = { menuNovo.value = false }) {
                            // Each pair is a label shown after "Novo(a)" and a page name under
                            // PAINEL.
                            ATALHOS_NOVO.forEach { (rotulo, tela) ->
                                DropdownMenuItem(
                                    text = { Text("Novo(a) $rotulo") },
                                    onClick = { menuNovo.value = false; abrirTela(dominio, homeUrl, webView, destinoPedido, tela) },
                                )
                            }
                        }
                    }
                },
                label = { Text("Novo") },
            )
            NavigationBarItem(selected = false, onClick = { abrirTela(dominio, homeUrl, webView, destinoPedido, "pessoa_index.php") },
                icon = { Icon(Icons.Default.Person, null) }, label = { Text("Clientes") })
            // Leaving goes through fechar, so the session cookies are written before onFechar
            // runs.
            NavigationBarItem(selected = false, onClick = { fechar(onFechar) },
                icon = { Icon(Icons.AutoMirrored.Filled.Logout, null) }, label = { Text("Sair") })
        }
    }
}

/**
 * Label-to-page pairs for the "Novo" menu; the page names are relative to PAINEL.
 */
private val ATALHOS_NOVO = listOf(
    "Lead" to "atendimento_adicionar_area.php",
    "Pessoa" to "pessoa_adicionar_area.php",
    "Imóvel" to "adicionar_produto_area.php",
    "Condomínio" to "condominio_adicionar_area.php",
    "Locação" to "aluguel_adicionar_area.php",
)

/**
 * Joined after the domain by abrirTela, and carregar uses it with "index.php" when a URL has an
 * empty path.
 */
private const val PAINEL = "/editar/adminpage/realestate/"

/**
 * Abre o seletor de arquivos do Android para o <input type="file"> do site,
 * oferecendo também a câmera quando o campo aceita imagens.
 */
internal fun abrirSeletor(
    context: Context,
    seletor: ManagedActivityResultLauncher<Intent, ActivityResult>,
    fotoArquivo: MutableState<File?>,
    fotoUri: MutableState<Uri?>,
    params: WebChromeClient.FileChooserParams,
) {
    // createIntent can throw, for example on accept types the system cannot express. The fallback
    // is a generic openable picker for any type.
    val conteudo = try {
        params.createIntent()
    } catch (e: Exception) {
        Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
    }
    if (params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
        conteudo.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
    }
    val aceita = params.acceptTypes.joinToString(",").lowercase(Locale.ROOT)
    val extras = mutableListOf<Intent>()
    if (aceita.isBlank() || "image" in aceita || "*" in aceita) {
        try {
            val dir = File(context.cacheDir, "camera")
            dir.mkdirs()
            // Apaga fotos com mais de um dia.
            dir.listFiles()?.forEach { if (it.lastModified() < System.currentTimeMillis() - 86_400_000L) it.delete() }
            val f = File(dir, "foto_" + System.currentTimeMillis() + ".jpg")
            // getUriForFile throws if no provider with this authority is configured. The catch
            // then leaves the chooser without a camera option.
            val u = FileProvider.getUriForFile(context, context.packageName + ".arquivos", f)
            // Stored before launching so the seletor callback can find the photo, since the camera
            // returns no Uri.
            fotoArquivo.value = f
            fotoUri.value = u
            extras += Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, u)
                // Lets the camera app write to, and read, the content Uri it receives.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
        } catch (_: Exception) { /* sem câmera, segue só com o seletor */ }
    }
    val escolha = Intent.createChooser(conteudo, "Escolher arquivo")
    // Adds the camera next to the content picker inside the same chooser.
    if (extras.isNotEmpty()) escolha.putExtra(Intent.EXTRA_INITIAL_INTENTS, extras.toTypedArray())
    seletor.launch(escolha)
}

/** Carrega um endereço no painel, só se for do site do usuário. */
private fun carregar(
    dominio: String?,
    homeUrl: String?,
    webView: MutableState<WebView?>,
    destinoPedido: MutableState<String>,
    alvo: String,
) {
    // Does nothing before the WebView exists. The target is used only if linkDoSite accepts it.
    // Otherwise homeUrl is used if it passes the same check, and if neither passes nothing loads
    // and destinoPedido is left unchanged.
    val wv = webView.value ?: return
    // Garante que ficamos no site do usuário (anti open-redirect).
    val url = if (AuthRepository.linkDoSite(alvo, dominio)) alvo
        else homeUrl?.takeIf { AuthRepository.linkDoSite(it, dominio) } ?: return
    // Lembra o caminho pedido (caminho?consulta).
    val verdadeiro = Uri.parse(url)
    // For example, ".../realestate/pessoa_index.php?id=3" becomes
    // "/editar/adminpage/realestate/pessoa_index.php?id=3". A URL with an empty path becomes
    // PAINEL + "index.php" plus any query.
    destinoPedido.value = (verdadeiro.encodedPath?.takeIf { it.isNotEmpty() } ?: PAINEL + "index.php") +
        (verdadeiro.encodedQuery?.let { "?$it" } ?: "")
    wv.loadUrl(url)
}

/** Abre uma tela do painel pelo caminho curto. */
private fun abrirTela(
    dominio: String?,
    homeUrl: String?,
    webView: MutableState<WebView?>,
    destinoPedido: MutableState<String>,
    caminho: String,
) {
    // Without a domain no shortcut opens. The target is the plain concatenation dominio + PAINEL +
    // caminho, so a dominio ending in "/" yields a double slash.
    val site = dominio ?: return
    carregar(dominio, homeUrl, webView, destinoPedido, "$site$PAINEL$caminho")
}

private fun fechar(onFechar: () -> Unit) {
    // Grava os cookies da sessão antes de fechar, para ficar logado na próxima vez.
    CookieManager.getInstance().flush()
    // Called only after the flush, so the saved session survives even if the caller tears down the
    // screen.
    onFechar()
}

/**
 * Abre fora do app um link que o painel não carrega:
 *  - "intent://" → app indicado, ou o fallback https se não houver app.
 *  - esquemas comuns (https/http, tel, mailto, WhatsApp, mapas, SMS) → navegador/app.
 *  - qualquer outro esquema → ignorado.
 */
internal fun abrirFora(ctx: Context, uri: Uri, urlStr: String) {
    // Any failure, such as a malformed intent URI or no app for the link, is swallowed silently.
    try {
        when {
            urlStr.startsWith("intent://") -> {
                // Só respeita o fallback https.
                val intent = Intent.parseUri(urlStr, Intent.URI_INTENT_SCHEME)
                // Requiring BROWSABLE and clearing component and selector stops the link from
                // naming a specific activity. It is then resolved only among activities that
                // accept browsable intents.
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.setComponent(null)
                intent.setSelector(null)
                try {
                    ctx.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // When no app handles the intent, only an https fallback is opened; otherwise
                    // nothing happens.
                    val fallback = intent.getStringExtra("browser_fallback_url")
                        ?.takeIf { it.startsWith("https://") }
                    if (fallback != null) ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fallback)))
                }
            }
            // Links with these schemes open in whatever app handles them, still restricted to
            // browsable activities.
            uri.scheme in listOf("https", "http", "tel", "mailto", "whatsapp", "geo", "sms") -> {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, uri).apply { addCategory(Intent.CATEGORY_BROWSABLE) })
            }
            // Outros esquemas: ignora.
            else -> {}
        }
    } catch (_: Exception) { /* link inválido — ignora */ }
}

/**
 * Checks run in order: generated blob:/data: URLs are refused with a message, off-site links are
 * passed to abrirFora, and only same-site files reach DownloadManager.
 */
private fun baixar(ctx: Context, dUrl: String, userAgent: String?, contentDisposition: String?, mimetype: String?, dominio: String?) {
    // Arquivo gerado na hora (blob:/data:) não dá para baixar por aqui — avisa o usuário.
    if (dUrl.startsWith("blob:") || dUrl.startsWith("data:")) {
        Toast.makeText(ctx, "Este arquivo é gerado na hora e não dá para baixar pelo app. Use o painel no navegador do celular.", Toast.LENGTH_LONG).show()
        return
    }
    // Não é link do site do usuário → abre fora, nunca dispara download silencioso.
    if (!AuthRepository.linkDoSite(dUrl, dominio)) {
        abrirFora(ctx, Uri.parse(dUrl), dUrl)
        return
    }
    try {
        // Derives the name from Content-Disposition, the URL and the MIME type, and it is reused
        // as the title and file name.
        val nome = URLUtil.guessFileName(dUrl, contentDisposition, mimetype)
        val req = DownloadManager.Request(Uri.parse(dUrl))
        if (!mimetype.isNullOrBlank()) req.setMimeType(mimetype)
        // DownloadManager makes its own request, so the WebView's cookies and user agent are
        // copied to keep the logged-in session.
        CookieManager.getInstance().getCookie(dUrl)?.let { req.addRequestHeader("Cookie", it) }
        if (!userAgent.isNullOrBlank()) req.addRequestHeader("User-Agent", userAgent)
        req.setTitle(nome)
        req.setDescription("Imob System")
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // From Android Q the file goes to the public Downloads folder. Earlier versions use the
        // app's own external Downloads directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nome)
        } else {
            req.setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS, nome)
        }
        (ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
        Toast.makeText(ctx, "Baixando $nome… toque na notificação para abrir.", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        // Any failure while building or enqueuing the request ends in a short message instead of a
        // crash.
        Toast.makeText(ctx, "Não foi possível baixar este arquivo.", Toast.LENGTH_SHORT).show()
    }
}
