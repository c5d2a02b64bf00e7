/*
 * Feeds WebView load progress into Compose state and routes page file-chooser requests to a picker
 * launched through abrirSeletor. The pending upload callback is kept in callbackArquivosState,
 * which is shared with the code that built this client. A new request first answers any older
 * callback with null, so at most one callback is stored at a time. Every path returns true, so
 * WebView always treats the request as handled here.
 */
package com.example.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File

// ─────────────────────────────────────────────────────────────────────────────
// WebChromeClient — upload de arquivos (<input type="file">)
// ─────────────────────────────────────────────────────────────────────────────
internal class PainelNavegadorWebChromeClient(
    private val progressoState: MutableIntState,
    private val ctx: Context,
    private val callbackArquivosState: MutableState<ValueCallback<Array<Uri>>?>,
    private val context: Context,
    private val seletor: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val fotoArquivoState: MutableState<File?>,
    private val fotoUriState: MutableState<Uri?>
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        progressoState.intValue = newProgress
    }

    override fun onShowFileChooser(
        view: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // Cancelling the older callback with null keeps it from being left unanswered when it is
        // replaced.
        callbackArquivosState.value?.onReceiveValue(null) // cancela escolha anterior, se houver
        callbackArquivosState.value = filePathCallback
        // Without params there is nothing to open, so the new callback is cancelled at once and
        // the stored reference is cleared.
        if (fileChooserParams == null) {
            filePathCallback?.onReceiveValue(null)
            callbackArquivosState.value = null
            return true
        }
        return try {
            abrirSeletor(context, seletor, fotoArquivoState, fotoUriState, fileChooserParams)
            true
        } catch (e: Exception) {
            // If the picker cannot open, the stored callback is cancelled and cleared, so a later
            // request starts with no pending callback.
            callbackArquivosState.value?.onReceiveValue(null)
            callbackArquivosState.value = null
            Toast.makeText(ctx, "Não foi possível abrir a escolha de arquivos.", Toast.LENGTH_SHORT).show()
            true
        }
    }
}
