package com.example.service

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.example.BuildConfig
import com.example.MainActivity
import com.example.R
import com.example.VpsSyncApplication
import com.example.data.AuthRepository
import com.example.data.NotificacoesCatalogo
import com.example.data.SyncItem
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.util.Calendar
import java.util.UUID

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class VpsMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Lemos o payload ANTES de qualquer filtro, pra saber o `tipo` e a
        // categoria da notificação. O item é registrado no histórico mesmo
        // quando os filtros abaixo impedem a exibição.
        val data = remoteMessage.data
        // Fallback order: notification block first, then data payload, then a fixed default.
        val title = remoteMessage.notification?.title ?: data["title"] ?: "Imob System"
        val body = remoteMessage.notification?.body ?: data["body"] ?: "Você tem uma nova notificação"
        // Vem do data payload do FCM; "crm_url" tem preferência sobre "url"
        val crmUrl = data["crm_url"]?.takeIf { it.isNotEmpty() } ?: data["url"] ?: ""
        val tipo = data["tipo"] ?: ""
        val categoria = NotificacoesCatalogo.categoriaDe(tipo, data["categoria"])
        // Keys holding URLs, the text fields and the phone number are left out of the stored
        // payload.
        val payload = data.entries
            .filter { it.key !in setOf("url", "crm_url", "whatsapp_url", "api_url", "body", "title", "telefone") }
            .joinToString(", ") { "${it.key}=${it.value}" }

        if (BuildConfig.DEBUG) Log.d("VpsMessaging", "Push recebido: $tipo")

        val application = application as VpsSyncApplication
        val appRepository = application.repository
        val authRepository = application.authRepository

        // Blocks until the credential read, the insert and the filters finish, so all of that
        // happens before onMessageReceived returns.
        runBlocking {
            // 1) Usuário não está logado? Não fazemos nada
            val cred = authRepository.credenciais()
            // Pushes that arrive with no one logged in are dropped completely, with no history
            // entry.
            if (cred == null) {
                // Sem credenciais = ninguém logado no app. Não persiste nem mostra.
                return@runBlocking
            }

            // 2) Persiste SEMPRE no histórico local, antes dos filtros de exibição.
            appRepository.insert(
                SyncItem(
                    title = title,
                    message = body,
                    payload = payload,
                    url = crmUrl
                )
            )

            // 3) Push global desligado? Stop aqui — não mostra heads-up
            if (!authRepository.pushEnabledFlow.first()) {
                // The item is already in the history here, so every return below only skips
                // display.
                return@runBlocking
            }

            // 4) Categoria específica desligada pelo usuário? Stop aqui.
            if (tipo.isNotEmpty() && authRepository.silenciadosFlow.first().contains(tipo)) {
                return@runBlocking
            }

            // 5) Verificar dia habilitado e horário de silêncio
            val (podeMostrar, silenciosa) = horarioPermite(authRepository)
            if (!podeMostrar) return@runBlocking

            showNotification(title, body, silenciosa, categoria, crmUrl, data)
        }
    }

    /**
     * Decide se a notificação pode ser exibida agora (primeira posição) e se
     * deve chegar silenciosa (segunda posição). Lê os valores diretamente dos flows.
     */
    suspend fun horarioPermite(authRepository: AuthRepository): Pair<Boolean, Boolean> {
        val cal = Calendar.getInstance()
        val diaAtual = when (cal.get(Calendar.DAY_OF_WEEK)) {
            Calendar.MONDAY -> "MONDAY"
            Calendar.TUESDAY -> "TUESDAY"
            Calendar.WEDNESDAY -> "WEDNESDAY"
            Calendar.THURSDAY -> "THURSDAY"
            Calendar.FRIDAY -> "FRIDAY"
            Calendar.SATURDAY -> "SATURDAY"
            Calendar.SUNDAY -> "SUNDAY"
            else -> "SATURDAY"
        }
        // Dia da semana não está habilitado → nem mostra
        if (diaAtual !in authRepository.quietHoursDaysFlow.first()) {
            return Pair(false, false)
        }
        // Horário não está configurado → mostra com som
        if (!authRepository.quietHoursEnabledFlow.first()) return Pair(true, false)
        val inicio = authRepository.quietHoursStartFlow.first().split(":")
        val fim = authRepository.quietHoursEndFlow.first().split(":")
        if (inicio.size != 2 || fim.size != 2) return Pair(true, false)

        // Dentro do horário de silêncio a notificação é exibida, mas sem som.
        return try {
            val horaAtualMin = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
            val inicioMin = inicio[0].toInt() * 60 + inicio[1].toInt()
            val fimMin = fim[0].toInt() * 60 + fim[1].toInt()

            // Both ends are inclusive. If start equals end, the else branch is true for every
            // minute, so the whole day is silent. Example for 22:00→07:00: start 1320 and end 420;
            // 23:30 = 1410 ≥ 1320 is silent, and 06:00 = 360 ≤ 420 is silent.
            val dentroDoHorario = if (inicioMin < fimMin) {
                horaAtualMin in inicioMin..fimMin
            } else {
                // Cruza meia-noite (ex: 22:00 → 07:00)
                horaAtualMin >= inicioMin || horaAtualMin <= fimMin
            }

            // Sempre `true` (mostra na central de notificações); `true` na
            // segunda posição indica "silencioso", ou seja, dentro do horário
            // de silêncio.
            Pair(true, dentroDoHorario)
        } catch (e: Exception) {
            // A non-numeric part such as "ab" throws NumberFormatException, and the push is then
            // shown with sound. Hours are not range-checked, so "25:00" gives 1500.
            Pair(true, false)
        }
    }

    override fun onNewToken(token: String) {
        // Repassa o token novo ao AuthRepository
        val authRepository = (application as VpsSyncApplication).authRepository
        // Waits for the repository to take the new token before returning.
        runBlocking { authRepository.atualizarTokenFcm(token) }
    }

    /**
     * Cria os canais de notificação (um por categoria, com som) e o canal
     * silencioso, e remove o canal antigo "vps_sync_channel_v2".
     */
    private fun garantirCanais(nm: NotificationManager) {
        // Below O there are no channels, and the setPriority call in showNotification controls how
        // the notification is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val audioAttrs = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()
        val som = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // 1 canal por categoria — usuário configura cada um individualmente em Settings
        NotificacoesCatalogo.categorias.forEach { cat ->
            val canal = NotificationChannel(
                NotificacoesCatalogo.canalDe(cat.id),
                cat.nome,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = cat.descricao
                setSound(som, audioAttrs)
            }
            // On a channel that already exists, this call does not change its sound or importance.
            // Those changes need a new channel id.
            nm.createNotificationChannel(canal)
        }

        // Canal silencioso usado durante o horário de silêncio (importance LOW).
        val canalSilent = NotificationChannel(
            NotificacoesCatalogo.CANAL_SILENCIOSO,
            "Horário de silêncio",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Avisos que chegam durante o horário de silêncio configurado no app"
        }
        nm.createNotificationChannel(canalSilent)

        // Remove o canal v2 antigo
        nm.deleteNotificationChannel("vps_sync_channel_v2")
    }

    /**
     * Mostra a notificação na central de bandeja com toques contextuais para leads.
     *
     * @param silenciosa quando `true`, usa o canal silencioso e prioridade baixa:
     * chega na central, sem som, sem heads-up.
     */
    fun showNotification(
        title: String,
        message: String,
        silenciosa: Boolean,
        categoria: String,
        link: String,
        data: Map<String, String>
    ) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        garantirCanais(nm)

        // Without the permission on 33+, channels are still created and the item stays in the
        // history. Only the display is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                if (BuildConfig.DEBUG) Log.d("VpsMessaging", "Permissão POST_NOTIFICATIONS não concedida")
                return
            }
        }

        val channelId = if (silenciosa) NotificacoesCatalogo.CANAL_SILENCIOSO else NotificacoesCatalogo.canalDe(categoria)
        // Grupo de notificações: agrupa por categoria, evitando spam visual
        val groupKey = "imob_grupo_$categoria"
        // Each push gets a new random id, so notifications never replace one another. The +1 and
        // +2 request codes below keep the three PendingIntents apart: the click and "Ver no CRM"
        // intents differ only in extras, which PendingIntent matching ignores, so a shared code
        // would let FLAG_UPDATE_CURRENT overwrite one with the other.
        val notificationId = UUID.randomUUID().hashCode()
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        // Abre a MainActivity numa task nova, levando a URL do CRM como extra.
        val clickIntent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TASK together with NEW_TASK discards any existing task of the app before
            // MainActivity opens.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            if (link.isNotEmpty()) putExtra("crm_url", link)
        }
        val clickPendingIntent = PendingIntent.getActivity(this, notificationId, clickIntent, pendingFlags)

        val priority = if (silenciosa) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_HIGH
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setContentIntent(clickPendingIntent)
            .setAutoCancel(true)
            .setGroup(groupKey)
            .setPriority(priority)
            .apply { if (silenciosa) setSilent(true) }

        // Ações contextuais para leads: CRM / WhatsApp — apenas se houver atendimento
        val idatendimento = data["idatendimento"]
        // Lead actions need a listed `tipo` and a non-empty idatendimento. The WhatsApp action is
        // added even when `link` is empty, and then it carries an empty fallback.
        if ((data["tipo"] ?: "") in NotificacoesCatalogo.tiposComAcoesDeLead && !idatendimento.isNullOrEmpty()) {

            // Botão "Ver no CRM"
            if (link.isNotEmpty()) {
                val actionIntent = Intent(this, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    putExtra("action_url", link)
                }
                val actionPending = PendingIntent.getActivity(this, notificationId + 1, actionIntent, pendingFlags)
                builder.addAction(0, "Ver no CRM", actionPending)
            }

            // Botão "Enviar WhatsApp": repassa os dados do atendimento à MainActivity
            val whatsIntent = Intent(this, MainActivity::class.java).apply {
                action = "ACTION_WHATSAPP_API"
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                putExtra("idatendimento", idatendimento)
                putExtra("idproduto", data["idproduto"])
                putExtra("idfonte", data["idfonte"])
                putExtra("ddi", data["ddi"])
                putExtra("crm_url_fallback", link)
            }
            val whatsPending = PendingIntent.getActivity(this, notificationId + 2, whatsIntent, pendingFlags)
            builder.addAction(0, "Enviar WhatsApp", whatsPending)
        }

        val notificationManager = NotificationManagerCompat.from(this)
        notificationManager.notify(notificationId, builder.build())

        // Notificação de resumo (summary) do grupo da categoria.
        // Feita silenciosa: a primeira já captou atenção, o resumo é só
        // organização na central.
        val label = NotificacoesCatalogo.categorias.firstOrNull { it.id == categoria }?.nome ?: "Imob System"
        // The summary uses the current message's channel, so during quiet hours it also goes to
        // the silent channel.
        val summaryNotification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(label)
            .setStyle(
                NotificationCompat.InboxStyle()
                    .setSummaryText(label)
            )
            .setGroup(groupKey)
            .setGroupSummary(true)
            .setAutoCancel(true)
            .setSilent(true)
            .build()
        // The summary id depends only on the category, so each new push replaces that category's
        // single summary instead of adding another.
        notificationManager.notify(groupKey.hashCode(), summaryNotification)
    }
}
