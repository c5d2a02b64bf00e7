// Stand-in for the real-estate agency's site API (not the real site): the stand-in's own small
// data, the accounts that can sign in and the CRM leads the WhatsApp action looks up.
package stubs.site

/** An account of the site; [doisPassos] = the login asks for the e-mailed 6-digit code. */
data class Conta(
    val id: Int,
    val email: String,
    val senha: String,
    val nome: String,
    val tipo: String,
    val admin: Boolean,
    val doisPassos: Boolean,
)

/** A CRM lead (atendimento): the broker's e-mail, the country code and the phone as typed. */
data class Lead(val idatendimento: Int, val corretor: String, val ddi: String, val telefone: String)

val CONTAS = listOf(
    Conta(1, "gerente@imobiliaria.test", "senha123", "Gerente Teste", "gerente", admin = true, doisPassos = true),
    Conta(2, "corretor@imobiliaria.test", "senha123", "Corretor Teste", "corretor", admin = false, doisPassos = false),
)

val LEADS = listOf(
    Lead(101, "corretor@imobiliaria.test", "55", "(11) 98765-4321"), // the broker's own, with phone
    Lead(102, "gerente@imobiliaria.test", "55", "(21) 99876-5432"), // another broker's
    Lead(103, "corretor@imobiliaria.test", "55", ""), // no phone
    Lead(104, "corretor@imobiliaria.test", "", "(48) 3333-2222"), // no ddi: the request's is used
)
