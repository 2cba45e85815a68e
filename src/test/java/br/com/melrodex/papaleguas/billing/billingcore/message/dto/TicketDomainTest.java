/*
 * Checks that TicketDomain.of reads a semicolon-separated line by position, counting empty fields,
 * so flow, dialed number, outgoing line, MCDU and center come from fields 1, 7, 11, 14 and 22.
 */
package br.com.melrodex.papaleguas.billing.billingcore.message.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TicketDomainTest {

    @Test
    void putsEachFieldOfTheLineWhereItBelongs() {
        TicketDomain ticket = TicketDomain.of("SAIDA;10/03/2026;10:00:00;00:02:00;2001;;33445566;;;R1;T1;;;7001;;;;;;;;1");

        assertEquals("SAIDA", ticket.getFluxo());
        assertEquals("33445566", ticket.getNumero_discado());
        assertEquals("T1", ticket.getLinha_saida());
        assertEquals("7001", ticket.getMcdu());
        assertEquals("1", ticket.getId_center());
    }
}
