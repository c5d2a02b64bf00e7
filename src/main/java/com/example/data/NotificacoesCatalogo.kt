/*
 * Holds the fixed catalogue of notification categories and alert types, and maps an incoming alert
 * to a category. Each Tipo points at a Categoria by its id string. porId indexes the types once so
 * that categoriaDe can look a type up; it trusts the type's category over the category the push
 * carried, and falls back to "outros" when neither is known. canalDe turns a category id into an
 * Android channel id.
 */
package com.example.data

object NotificacoesCatalogo {
    /**
     * One user-facing group. Its id is the key that Tipo.categoria, categoriaDe and canalDe all
     * work with.
     */
    data class Categoria(
        val id: String,
        val nome: String,
        val descricao: String,
    )

    /**
     * categoria must equal some Categoria id for categoriaDe to return a real category. Every
     * entry in tipos meets this.
     */
    data class Tipo(
        val id: String,
        val categoria: String,
        val nome: String,
    )

    /** Canal do Android de uma categoria: "imob_" + categoria. */
    fun canalDe(categoria: String): String = "imob_$categoria"

    /**
     * A fixed channel id that does not follow the "imob_" prefix scheme of canalDe.
     */
    const val CANAL_SILENCIOSO = "vps_sync_channel_silent"

    val categorias: List<Categoria> = listOf(
        Categoria("leads", "Leads", "Novos contatos, leads sem resposta e follow-ups"),
        Categoria("alugueis", "Aluguéis", "Pagamentos, atrasos, contratos e repasses"),
        Categoria("financeiro", "Financeiro", "Contas a pagar e a receber"),
        Categoria("rotina", "Rotina", "Resumo da manhã, tarefas e aniversários"),
        Categoria("sistema", "Sistema", "Integrações, fatura e segurança da conta"),
        Categoria("outros", "Outros", "Avisos que ainda não têm categoria"),
    )

    /** Tipos de aviso conhecidos, cada um com a sua categoria. */
    val tipos: List<Tipo> = listOf(
        Tipo("atendimento", "leads", "Novo lead"),
        Tipo("lead_voltou", "leads", "Lead voltou a fazer contato"),
        Tipo("lead_sem_resposta", "leads", "Lead sem resposta (30 min / 1 h)"),
        Tipo("lembrete_crm", "leads", "Follow-ups do dia"),
        Tipo("lead_parado", "leads", "Leads parados (régua de relacionamento)"),
        Tipo("cadastro_imovel_site", "leads", "Imóvel cadastrado por visitante no site"),
        Tipo("ficha_inquilino", "leads", "Ficha de inquilino recebida"),
        Tipo("depoimento", "leads", "Novo depoimento no site"),
        Tipo("aluguel_pago", "alugueis", "Aluguel pago"),
        Tipo("aluguel_vencido", "alugueis", "Aluguel vencido e não pago"),
        Tipo("contrato_vencendo", "alugueis", "Contrato de locação vencendo"),
        Tipo("reajuste_proximo", "alugueis", "Reajuste anual chegando"),
        Tipo("repasse_pendente", "alugueis", "Repasse ao proprietário pendente"),
        Tipo("nao_renovacao", "alugueis", "Inquilino não vai renovar"),
        Tipo("interesse_renovar", "alugueis", "Inquilino quer renovar"),
        Tipo("rescisao_antecipada", "alugueis", "Rescisão antecipada"),
        Tipo("cancelou_pedido_saida", "alugueis", "Inquilino desistiu de sair"),
        Tipo("conta_pagar", "financeiro", "Contas a pagar do dia"),
        Tipo("conta_receber", "financeiro", "Contas a receber do dia"),
        Tipo("resumo_diario", "rotina", "Resumo da manhã (8h)"),
        Tipo("checklist", "rotina", "Tarefas do checklist"),
        Tipo("aniversario", "rotina", "Aniversariantes do dia"),
        Tipo("integracao_erro", "sistema", "Integração com problema (Órulo, DWV, portais…)"),
        Tipo("fatura_imobsystem", "sistema", "Fatura do Imob System"),
        Tipo("2fa_desligado", "sistema", "Verificação em duas etapas desligada"),
    )

    /**
     * Built once from tipos. If two types ever shared an id, associateBy would keep the last one.
     */
    private val porId: Map<String, Tipo> = tipos.associateBy { it.id }

    /** Tipos de aviso com ações de lead. */
    val tiposComAcoesDeLead: Set<String> = setOf("atendimento", "lead_voltou", "lead_sem_resposta")

    /** Categoria de um aviso, conhecendo o tipo (fonte da verdade) ou só a
     *  categoria que veio no aviso. Categoria desconhecida cai em "outros". */
    fun categoriaDe(tipo: String?, categoriaDoPush: String?): String {
        // A null or unlisted tipo finds nothing here, and only then does the push's own category
        // count.
        val achado = porId[tipo]
        if (achado != null) return achado.categoria
        val cat = categoriaDoPush.orEmpty()
        // Worked cases: ("aluguel_pago", "leads") gives "alugueis" because the type wins; ("novo",
        // "financeiro") gives "financeiro"; (null, "promo") and (null, null) both give "outros".
        return if (categorias.any { it.id == cat }) cat else "outros"
    }
}
