package br.com.elrizo.controller;

import static org.junit.jupiter.api.Assertions.*;

import Aplicacao.frmGerenciador;

import br.com.elrizo.model.Nfe;
import br.com.elrizo.nfe4.util.CertificadoUtil;

import com.google.gson.Gson;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Ambiente;

class TransmiteNfeControllerTest {

    @BeforeAll
    static void inicia() throws Exception {
        Ambiente.inicia();
        CertificadoUtil.iniciaCertificado();
    }

    @Test
    void enviaLoteAutorizaEPostaRetornos() throws Exception {
        TransmiteNfeController.enviarLoteXML4(new Gson().fromJson("{\"id\":1,\"ambiente\":\"2\",\"estado\":\"35\"}", Nfe.class));
        System.out.println(frmGerenciador.frame.logArea.getText());
        assertTrue(frmGerenciador.frame.logArea.getText().contains("Autorizado o uso da NF-e"));
        assertTrue(Ambiente.retorno(1, "xmlConsulta").contains("<cStat>100</cStat>"));
    }
}
