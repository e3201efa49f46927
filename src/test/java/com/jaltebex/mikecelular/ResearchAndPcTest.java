/*
 * Checks, through the screen, that questions are researched online, saved, and then answered from
 * the saved source once the network is gone. It also checks that requests sent to the PC reach the
 * worker only with the right token and a private address.
 */
package com.jaltebex.mikecelular;

import static com.jaltebex.mikecelular.MikeTesting.open;
import static com.jaltebex.mikecelular.MikeTesting.screen;
import static com.jaltebex.mikecelular.MikeTesting.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltebex.mikecelular.stubs.PcWorkerStandIn;
import com.jaltebex.mikecelular.stubs.ResearchStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResearchAndPcTest {
    private ResearchStandIn research;
    private PcWorkerStandIn pc;

    @Before
    public void setUp() throws Exception {
        // The research object is installed first and handed to the PC worker, which listens on a
        // local port until tearDown closes it; the network starts online.
        research = new ResearchStandIn().install();
        pc = new PcWorkerStandIn("segredo", research);
        MikeTesting.network(true);
    }

    @After
    public void tearDown() {
        pc.close();
        research.close();
    }

    @Test
    public void questionsAreResearchedOnlineSavedAndAnsweredOffline() {
        // The trailing "(consultada " is matched as a prefix, leaving out the consultation time
        // that follows it.
        String saturn = "Fonte: Saturno — https://pt.wikipedia.org/wiki/Saturno (consultada ";
        waitForText(open("Fale sobre Saturno"), "Saturno é o sexto planeta");
        // With the network off, the same question must show the saved source at once, without
        // waiting.
        MikeTesting.network(false);
        assertTrue(screen(open("Fale sobre Saturno")).contains(saturn));

        MikeTesting.network(true);
        // A different question asked online still reaches the saved answer, shown by the same
        // source line.
        waitForText(open("Qual planeta tem anéis?"), saturn);

        MikeAgentRegistry.Route route = MikeAgentRegistry.route("quem inventou o xadrez?");
        waitForText(open("Quem inventou o xadrez?"),
                "não encontrei um resumo confiável para esta busca\n" + route.offlineFallback);
    }

    @Test
    public void pcWorkerAnswersOnlyWithTheTokenAndAPrivateAddress() {
        MikeTesting.context().getSharedPreferences("mike", 0).edit()
                .putString("pc_address", "127.0.0.1:" + pc.port()).putString("pc_token", "segredo").apply();
        // The address is loopback plus the worker's port, and the reply must carry both the origin
        // and the source list.
        waitForText(open("resuma no pc o planeta Saturno"), "O PC recebeu seu pedido (6 palavras): resuma no pc o planeta "
                + "Saturno\nOrigem: pc-local\nFontes:\n- Saturno — https://pt.wikipedia.org/wiki/Saturno");

        MikeTesting.context().getSharedPreferences("mike", 0).edit().putString("pc_token", "errado").apply();
        waitForText(open("resuma no pc o planeta Saturno"), "PC respondeu HTTP 401");
        // The count is two because the request with the wrong token still reached the worker,
        // which answered 401.
        assertEquals(2, pc.requests());

        MikeTesting.context().getSharedPreferences("mike", 0).edit().putString("pc_address", "example.com").apply();
        assertTrue(screen(open("resuma no pc o planeta Saturno")).contains("Endereço PC não permitido."));
        // A public host is refused before any request is made, so the count stays at 2.
        assertEquals(2, pc.requests());
    }
}
