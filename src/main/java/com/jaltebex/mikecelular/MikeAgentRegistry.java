/*
 * Picks a specialist agent for a user's text by substring keyword matching, and builds the prompt
 * for that agent. A route only changes the prompt text: every prompt carries the same action ban
 * and the MikePromptSafety boundary, with the user request passed through MikePromptSafety.wrap.
 * Routes are rebuilt on every lookup from fixed strings, so there is no shared mutable state. Any
 * text that matches no keyword gets the general-local route.
 */
package com.jaltebex.mikecelular;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Keyword routing to specialist agents; a route selects prompt context only. */
public final class MikeAgentRegistry {
    /**
     * An immutable description of one agent. The label, goal, fallback, handoff and instruction
     * fields are placed into the prompt text by promptFor.
     */
    public static final class Route {
        public final String id;
        public final String label;
        public final String instruction;
        public final String goal;
        public final String offlineFallback;
        public final String handoff;
        Route(String id, String label, String instruction, String goal, String offlineFallback, String handoff) {
            this.id = id; this.label = label; this.instruction = instruction; this.goal = goal;
            this.offlineFallback = offlineFallback; this.handoff = handoff;
        }
        /**
         * Builds the prompt in a fixed order: agent persona, goal, offline fallback, handoff,
         * instruction, the shared limit, the data boundary, and last the wrapped user request.
         */
        public String promptFor(String userRequest) {
            return "Você é o agente local '" + label + "' da Mike.\n"
                    + "Meta: " + goal + "\n"
                    + "Fallback offline: " + offlineFallback + "\n"
                    + "Próxima camada autorizada: " + handoff + "\n"
                    + "Instrução: " + instruction + "\n"
                    + "Limite: " + SAFETY + "\n"
                    + "Fronteira de dados: " + MikePromptSafety.SYSTEM + "\n"
                    + "Pedido do usuário:\n"
                    + MikePromptSafety.wrap(userRequest);
        }
    }

    /**
     * Included as the "Limite" line in every route's prompt, whichever agent is chosen.
     */
    private static final String SAFETY = "Nunca execute ações do aparelho e nunca produza Intent, URI, shell ou toque executável.";
    private MikeAgentRegistry() {}

    public static Route route(String text) {
        // A null input becomes empty text and falls through to general-local. Lowercasing with
        // Locale.ROOT gives the same matching on every device locale.
        String input = text == null ? "" : text.toLowerCase(Locale.ROOT);
        // Checks run in this order and the first match wins. For example, "ligar a lanterna e
        // tirar foto" goes to device-actions, because that check comes before creative.
        if (containsAny(input, "notificação", "notificacao", "mensagem recebida", "idoso", "ler mensagem")) return byId("elder-assist");
        if (containsAny(input, "timer", "alarme", "lanterna", "volume", "câmera", "camera", "mapa", "ligar para", "enviar mensagem")) return byId("device-actions");
        // Terms match as substrings, not whole words, so short terms such as "pc" also match
        // inside longer words.
        if (containsAny(input, "pc", "código", "codigo", "programar", "script", "projeto")) return byId("pc-connect");
        if (containsAny(input, "imagem", "arte", "foto", "vídeo", "video", "áudio", "audio")) return byId("creative");
        if (containsAny(input, "senha", "privacidade", "segurança", "seguranca", "golpe", "pix")) return byId("security-privacy");
        return byId("general-local");
    }

    /**
     * Returns all six routes in a fixed order. The returned list cannot be modified.
     */
    public static List<Route> all() {
        return Collections.unmodifiableList(Arrays.asList(
                byId("general-local"), byId("elder-assist"), byId("device-actions"),
                byId("pc-connect"), byId("creative"), byId("security-privacy")));
    }

    /**
     * Creates a new Route on every call. Any unknown id gets the general-local route instead of
     * null.
     */
    private static Route byId(String id) {
        if ("elder-assist".equals(id)) return new Route(id, "Auxílio idoso",
                "Priorize linguagem curta e clara; nunca revele conteúdo sensível sem consentimento.",
                "Ajudar a pessoa a entender notificações e tarefas com segurança.",
                "Resumir localmente e orientar a abertura manual da mensagem.",
                "notification-policy");
        if ("device-actions".equals(id)) return new Route(id, "Ações do aparelho",
                "Descreva a intenção e encaminhe somente uma ação tipada ao registry/policy.",
                "Resolver tarefas determinísticas do celular com confirmação proporcional ao risco.",
                "Informar o estado e oferecer passos manuais; não fingir que executou.",
                "DeviceActionRegistry + Policy Engine");
        if ("pc-connect".equals(id)) return new Route(id, "PC e programação",
                "O PC é opcional; informe sempre o destino e preserve fallback local.",
                "Delegar trabalho pesado somente a um worker privado autorizado.",
                "Continuar no aparelho ou explicar que o worker está desligado.",
                "PcWorkerClient com host privado e token opcional");
        if ("creative".equals(id)) return new Route(id, "Criação",
                "Separe criação local de APIs opcionais e não invente arquivos, preços ou fontes.",
                "Criar ou planejar mídia respeitando origem, consentimento e limites de custo.",
                "Produzir plano/prompt local e deixar a geração pesada para depois.",
                "Imagem/Studio por integração autorizada");
        if ("security-privacy".equals(id)) return new Route(id, "Segurança e privacidade",
                "Priorize pausa, confirmação e nenhum envio automático em situação de risco.",
                "Reduzir golpes, exposição de dados e ações irreversíveis.",
                "Orientar medidas locais e pedir confirmação humana.",
                "Policy Engine; sem executor automático");
        return new Route("general-local", "Mike local",
                "Responda em português, de forma útil, breve e honesta sobre limites offline.",
                "Ajudar com conhecimento local e diagnóstico sem depender da internet.",
                "Usar manual local, estado do aparelho e ações seguras disponíveis.",
                "Local runtime ou manual determinístico");
    }

    /**
     * Returns true as soon as any one term appears anywhere in the input. With no terms it returns
     * false.
     */
    private static boolean containsAny(String input, String... terms) {
        for (String term : terms) if (input.contains(term)) return true;
        return false;
    }
}
