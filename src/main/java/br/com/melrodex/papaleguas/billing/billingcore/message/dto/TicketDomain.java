/*
 * Holds one semicolon-separated record as 22 string fields and builds it from a raw line, mapping
 * each field by position with no type conversion or validation.
 */
package br.com.melrodex.papaleguas.billing.billingcore.message.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class TicketDomain implements Serializable
{
    private String fluxo;
    private String data;
    private String hora_inicio;
    private String duracao;
    private String numero_ramal;
    private String numero_origem;
    private String numero_discado;
    private String rota_entrada;
    private String linha_entrada;
    private String rota_saida;
    private String linha_saida;
    private String senha;
    private String projeto;
    private String mcdu;
    private String bytes;
    private String ring;
    private String vdn;
    private String central_interno;
    private String call_manager_conference;
    private String nr_call_manager_key_dest;
    private String nr_call_manager_key_orig;
    private String id_center;

    public static TicketDomain of(String line) {
        // The limit of -1 keeps trailing empty fields, so "a;;" yields three items instead of one,
        // and empty last columns still reach their setters.
        String[] itens = line.split(";", -1);

        TicketDomain ticketDomain = new TicketDomain();
        // Positions are fixed: a line needs at least 22 fields or indexing throws
        // ArrayIndexOutOfBoundsException, and any fields past index 21 are ignored.
        ticketDomain.setFluxo(itens[0]);
        ticketDomain.setData(itens[1]);
        ticketDomain.setHora_inicio(itens[2]);
        ticketDomain.setDuracao(itens[3]);
        ticketDomain.setNumero_ramal(itens[4]);
        ticketDomain.setNumero_origem(itens[5]);
        ticketDomain.setNumero_discado(itens[6]);
        ticketDomain.setRota_entrada(itens[7]);
        ticketDomain.setLinha_entrada(itens[8]);
        ticketDomain.setRota_saida(itens[9]);
        ticketDomain.setLinha_saida(itens[10]);
        ticketDomain.setSenha(itens[11]);
        ticketDomain.setProjeto(itens[12]);
        ticketDomain.setMcdu(itens[13]);
        ticketDomain.setBytes(itens[14]);
        ticketDomain.setRing(itens[15]);
        ticketDomain.setVdn(itens[16]);
        ticketDomain.setCentral_interno(itens[17]);
        ticketDomain.setCall_manager_conference(itens[18]);
        ticketDomain.setNr_call_manager_key_dest(itens[19]);
        ticketDomain.setNr_call_manager_key_orig(itens[20]);
        ticketDomain.setId_center(itens[21]);
        return ticketDomain;
    }
}
