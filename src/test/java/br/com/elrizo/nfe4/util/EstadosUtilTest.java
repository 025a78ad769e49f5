/*
 * Checks that EstadosUtil.getEstadoEnum turns two-digit state codes into EstadosEnum values, gives
 * null for an unknown code or a letter pair, and throws NullPointerException when given null.
 */
package br.com.elrizo.nfe4.util;

import static org.junit.jupiter.api.Assertions.*;

import br.com.swconsultoria.nfe.dom.enuns.EstadosEnum;

import org.junit.jupiter.api.Test;

class EstadosUtilTest {

    @Test
    void mapeiaCodigoDoEstado() {
        assertEquals(EstadosEnum.SP, EstadosUtil.getEstadoEnum("35"));
        assertEquals(EstadosEnum.RO, EstadosUtil.getEstadoEnum("11"));
        assertEquals(EstadosEnum.DF, EstadosUtil.getEstadoEnum("53"));
    }

    @Test
    void codigoDesconhecidoENulo() {
        assertNull(EstadosUtil.getEstadoEnum("34"));
        assertNull(EstadosUtil.getEstadoEnum("SP"));
        assertThrows(NullPointerException.class, () -> EstadosUtil.getEstadoEnum(null));
    }
}
