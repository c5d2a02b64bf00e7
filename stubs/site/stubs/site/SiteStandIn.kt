// Stand-in for the real-estate agency's site API (not the real site): a small HTTPS server on
// 127.0.0.1 that answers the app's /api/*.php calls and /editar/app_entrar.php, computing every
// answer from the request and its own accounts and leads (Dados.kt).
// Run alone (from /work/main, after test-compile; the keystore comes from the build):
//   mvn -B -o -q exec:java -Dexec.mainClass=stubs.site.SiteStandInKt -Dexec.classpathScope=test -Dexec.args=8443
//   curl -sk --resolve imobiliaria.test:8443:127.0.0.1 https://imobiliaria.test:8443/api/app_auth.php \
//        -d email=corretor@imobiliaria.test -d password=senha123 -d fcm_token=x
package stubs.site

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Starts at once on 127.0.0.1:[portaPedida] (0 = any free port; see [porta]). Stop with [parar].
 * Codes "sent" by e-mail are appended to [arquivoEmails] as "<email> <code>" lines.
 */
class SiteStandIn(
    portaPedida: Int = 0,
    keystore: String = System.getProperty("site.keystore") ?: "target/site/servidor.p12",
    private val arquivoEmails: File = File(System.getProperty("site.emails") ?: "target/site/emails.txt"),
) {
    private class Sessao(val email: String, val fcm: String)
    private class Codigo(val valor: String, val criadoEm: Long)
    private class Sso(val sessao: String, val criadoEm: Long)
    private class Resposta(val status: Int, val corpo: Map<String, Any?>, val local: String? = null)

    // Every map is touched only inside synchronized(this), so one request's checks and changes
    // happen together.
    private fun <V> mapa() = HashMap<String, V>()
    private val sessoes = mapa<Sessao>() // sessao -> owner
    private val codigos = mapa<Codigo>() // e-mail -> pending code
    private val enviados = mapa<String>() // e-mail -> last code sent
    private val erros = mapa<Int>() // e-mail -> wrong codes in a row
    private val bloqueadoAte = mapa<Long>()
    private val ssoTokens = mapa<Sso>() // one-time tokens
    private val aleatorio = SecureRandom()
    private val execucao = Executors.newCachedThreadPool { Thread(it, "site-stand-in").apply { isDaemon = true } }
    private val servidor: HttpsServer

    private fun relogio() = System.currentTimeMillis()

    init {
        val senha = SENHA.toCharArray()
        val chaves = KeyStore.getInstance("PKCS12").apply { FileInputStream(keystore).use { load(it, senha) } }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(chaves, senha) }
        val ssl = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        servidor = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), portaPedida), 0)
        servidor.httpsConfigurator = HttpsConfigurator(ssl)
        servidor.executor = execucao
        servidor.createContext("/") { atender(it) }
        servidor.start()
    }

    /** The port actually listened on. */
    val porta: Int get() = servidor.address.port

    /** The last code e-mailed to [email] (null if none was ever sent). */
    fun ultimoCodigo(email: String): String? = synchronized(this) { enviados[email.trim().lowercase()] }

    fun sessaoAtiva(sessao: String): Boolean = synchronized(this) { sessoes.containsKey(sessao) }

    /** The FCM token [sessao] is bound to, or null if the session is not active. */
    fun tokenDaSessao(sessao: String): String? = synchronized(this) { sessoes[sessao]?.fcm }

    fun parar() {
        servidor.stop(0)
        execucao.shutdownNow()
    }

    private fun atender(ex: HttpExchange) {
        try {
            val host = ex.requestHeaders.getFirst("Host")?.takeIf { it.matches(Regex("[A-Za-z0-9.:\\[\\]-]+")) }
                ?: "imobiliaria.test:$porta"
            val texto = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val caminho = ex.requestURI.path
            val campos = if (caminho == "/api/crm_whatsapp.php") lerJson(texto) else lerForm(texto)
            responder(ex, if (ex.requestMethod != "POST") Resposta(405, erro("method_not_allowed"))
                else synchronized(this) { rota(caminho, campos, "https://$host") })
        } catch (e: Exception) {
            runCatching { responder(ex, Resposta(500, erro("server_error"))) }
        } finally { ex.close() }
    }

    private fun responder(ex: HttpExchange, r: Resposta) {
        val bytes = js(r.corpo).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        if (r.local != null) {
            ex.responseHeaders.add("Location", r.local)
            ex.responseHeaders.add("Set-Cookie", "PHPSESSID=${novoId()}; Path=/; Secure; HttpOnly")
        }
        ex.sendResponseHeaders(r.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun rota(caminho: String, f: Map<String, String>, base: String): Resposta { return when (caminho) {
        "/api/app_auth.php" -> entrar(f, base)
        "/api/app_token.php" -> {
            val (id, s) = sessaoDe(f) ?: return naoAutorizado()
            val novo = f["fcm_token_novo"].orEmpty().trim()
            if (novo.isEmpty()) return Resposta(400, erro("invalid_fcm_token"))
            sessoes.remove(id)
            Resposta(200, mapOf("success" to true, "sessao" to abrirSessao(s.email, novo)))
        }
        "/api/app_sso.php" -> {
            val (id, _) = sessaoDe(f) ?: return naoAutorizado()
            val token = novoId()
            ssoTokens[token] = Sso(id, relogio())
            Resposta(200, mapOf("success" to true, "url" to "$base/editar/app_entrar.php", "token" to token))
        }
        "/editar/app_entrar.php" -> {
            // One use only; it also dies with its session and after 5 minutes.
            val sso = ssoTokens.remove(f["t"].orEmpty())
            if (sso == null || !sessoes.containsKey(sso.sessao) || relogio() - sso.criadoEm > CINCO_MIN) {
                naoAutorizado()
            } else {
                val destino = f["destino"].orEmpty().takeIf { it.startsWith("/") && !it.startsWith("//") }
                    ?: CAMINHO_INICIO
                Resposta(302, mapOf("success" to true), local = base + destino)
            }
        }
        "/api/app_logout.php" -> sessaoDe(f)?.let { sessoes.remove(it.first); Resposta(200, mapOf("success" to true)) }
            ?: naoAutorizado()
        "/api/crm_whatsapp.php" -> whatsapp(f)
        else -> Resposta(404, erro("not_found"))
    } }

    private fun entrar(f: Map<String, String>, base: String): Resposta {
        val fcm = f["fcm_token"].orEmpty().trim()
        if (fcm.isEmpty()) return Resposta(400, erro("invalid_fcm_token"))
        val email = f["email"].orEmpty().trim().lowercase()
        val conta = CONTAS.find { it.email == email }
        if (conta == null || conta.senha != f["password"]) return Resposta(401, erro("invalid_credentials"))
        if (conta.doisPassos) {
            val agora = relogio()
            if ((bloqueadoAte[email] ?: 0L) > agora) return Resposta(429, erro("too_many_attempts"))
            val codigo = f["codigo"].orEmpty().trim()
            if (codigo.isEmpty()) {
                val novo = "%06d".format(aleatorio.nextInt(1_000_000))
                codigos[email] = Codigo(novo, agora) // replaces any older code
                enviados[email] = novo
                arquivoEmails.absoluteFile.parentFile?.mkdirs()
                arquivoEmails.appendText("$email $novo\n")
                return Resposta(200, mapOf("success" to false, "message" to "2fa_required", "email" to mascarar(email)))
            }
            val pendente = codigos[email]
            if (pendente == null || pendente.valor != codigo || agora - pendente.criadoEm > DEZ_MIN) {
                val n = (erros[email] ?: 0) + 1
                if (n < MAX_ERROS) return Resposta(401, erro("2fa_invalid")).also { erros[email] = n }
                erros.remove(email); codigos.remove(email)
                bloqueadoAte[email] = agora + QUINZE_MIN
                return Resposta(429, erro("too_many_attempts"))
            }
            codigos.remove(email); erros.remove(email)
        }
        sessoes.values.removeIf { it.fcm == fcm } // a new login on this device replaces its old session
        val user = mapOf("id" to conta.id, "name" to conta.nome, "type" to conta.tipo, "admin" to conta.admin)
        return Resposta(200, mapOf("success" to true, "sessao" to abrirSessao(email, fcm), "user" to user,
            "home_url" to base + CAMINHO_INICIO))
    }

    private fun whatsapp(f: Map<String, String>): Resposta {
        val (_, s) = sessaoDe(f) ?: return naoAutorizado()
        val id = f["idatendimento"]?.trim()?.toIntOrNull()
        val lead = LEADS.find { it.idatendimento == id } ?: return Resposta(404, erro("lead_nao_encontrado"))
        if (lead.corretor != s.email) return Resposta(403, erro("atendimento_de_outro_corretor"))
        val fone = lead.telefone.filter(Char::isDigit)
        if (fone.isEmpty()) return Resposta(422, erro("lead_sem_telefone"))
        val ddi = lead.ddi.ifBlank { f["ddi"].orEmpty() }.filter(Char::isDigit)
        return Resposta(200, mapOf("success" to true, "whatsapp_url" to "https://wa.me/$ddi$fone"))
    }

    /** The (sessao, owner) pair when sessao exists and is bound to the sent fcm_token. */
    private fun sessaoDe(f: Map<String, String>): Pair<String, Sessao>? {
        val id = f["sessao"].orEmpty()
        val s = sessoes[id] ?: return null
        return if (s.fcm == f["fcm_token"].orEmpty().trim()) id to s else null
    }

    private fun abrirSessao(email: String, fcm: String): String = novoId().also { sessoes[it] = Sessao(email, fcm) }

    private fun novoId(): String = ByteArray(16).also(aleatorio::nextBytes).joinToString("") { "%02x".format(it) }

    private fun naoAutorizado() = Resposta(401, erro("invalid_session"))

    private fun erro(mensagem: String) = mapOf("success" to false, "message" to mensagem)

    private fun mascarar(email: String) = email.take(1) + "*****@" + email.substringAfter('@')

    companion object {
        const val SENHA = "stubsite"
        private const val CAMINHO_INICIO = "/editar/adminpage/realestate/index.php"
        private const val MAX_ERROS = 5
        private const val CINCO_MIN = 5 * 60_000L
        private const val DEZ_MIN = 10 * 60_000L
        private const val QUINZE_MIN = 15 * 60_000L
        private val CAMPO_JSON = Regex(
            "\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?[0-9.eE+]+|true|false|null))",
        )

        private fun lerForm(texto: String): Map<String, String> = texto.split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

        /** Flat JSON object only (all the app sends): every value becomes its text. */
        private fun lerJson(texto: String): Map<String, String> = CAMPO_JSON.findAll(texto).associate { m ->
            desescapar(m.groupValues[1]) to (m.groups[2]?.let { desescapar(it.value) } ?: m.groupValues[3])
        }

        private fun desescapar(s: String) = Regex("\\\\(u[0-9a-fA-F]{4}|.)").replace(s) { m ->
            val c = m.groupValues[1]
            when (c) {
                "n" -> "\n"; "t" -> "\t"; "r" -> "\r"; "b" -> "\b"; "f" -> "\u000c"
                else -> if (c.length == 5) c.drop(1).toInt(16).toChar().toString() else c
            }
        }

        private fun js(v: Any?): String = when (v) {
            null -> "null"
            is Boolean, is Number -> v.toString()
            is Map<*, *> -> v.entries.joinToString(",", "{", "}") { js(it.key.toString()) + ":" + js(it.value) }
            else -> v.toString().fold(StringBuilder("\"")) { sb, c ->
                when {
                    c == '"' || c == '\\' -> sb.append('\\').append(c)
                    c < ' ' -> sb.append("\\u%04x".format(c.code))
                    else -> sb.append(c)
                }
            }.append('"').toString()
        }
    }
}

/** Standalone start: args = [port], default 8443. Blocks until the process is stopped. */
fun main(args: Array<String>) {
    val site = SiteStandIn(args.firstOrNull()?.toIntOrNull() ?: 8443)
    println("Site stand-in on https://imobiliaria.test:${site.porta} (127.0.0.1)")
    Thread.currentThread().join()
}
