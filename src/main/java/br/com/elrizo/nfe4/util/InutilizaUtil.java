package br.com.elrizo.nfe4.util;

import br.com.swconsultoria.nfe.dom.ConfiguracoesNfe;
import br.com.swconsultoria.nfe.dom.enuns.DocumentoEnum;
import br.com.swconsultoria.nfe.schema_4.inutNFe.TInutNFe;
import br.com.swconsultoria.nfe.util.InutilizacaoUtil;

import java.time.LocalDateTime;

public class InutilizaUtil {

    /**
     * Monta o pedido de inutilização da faixa que o Id descreve: "ID" + cUF (2) + ano (2) + CNPJ
     * (14) + modelo (2) + série (3) + número inicial (9) + número final (9). O cUF vem da
     * configuração; tipoDocumento é "NFe" ou "NFCe".
     */
    public static TInutNFe criaObjetoInutiliza(String idInutilizacao, String motivo, String tipoDocumento, ConfiguracoesNfe config) {
        // With "ID" removed the offsets count from cUF. For example, 35 yy 12345678000195 55 001
        // 000000050 000000060 gives série 1 and numbers 50 to 60. The modelo at 18..20 is not
        // read.
        String id = idInutilizacao.replace("ID", "");
        // The Id holds only two year digits, so ano is always 2000 to 2099. The request date keeps
        // the current time with that year.
        int ano = 2000 + Integer.parseInt(id.substring(2, 4));
        String cnpj = id.substring(4, 18);
        // parseInt drops the leading zeros ("001" becomes 1). Non-digits throw
        // NumberFormatException, and an Id shorter than 41 digits throws
        // StringIndexOutOfBoundsException.
        int serie = Integer.parseInt(id.substring(20, 23));
        int numeroInicial = Integer.parseInt(id.substring(23, 32));
        int numeroFinal = Integer.parseInt(id.substring(32, 41));
        return InutilizacaoUtil.montaInutilizacao(DocumentoEnum.getByTipo(tipoDocumento), cnpj, serie, numeroInicial, numeroFinal,
                motivo, LocalDateTime.now().withYear(ano), config);
    }
}
