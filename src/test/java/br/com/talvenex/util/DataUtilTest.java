/*
 * Checks DataUtil's conversions between Date, formatted strings and longs that pack a date as
 * yyMMdd or yyMMddHHmmss, and its day and month arithmetic.
 */
package br.com.talvenex.util;

import static org.junit.jupiter.api.Assertions.*;

import br.com.talvenex.util.DataUtil.tipoData;

import java.util.Date;

import org.junit.jupiter.api.Test;

class DataUtilTest {

    @Test
    void converteLongEmDataFormatada() {
        // 240315093000 reads as 24-03-15 09:30:00; a six-digit 240315 is a date alone.
        assertEquals("15/03/2024", DataUtil.longToStringFormatada(240315093000L, tipoData.data4Ano));
        assertEquals("15/03/2024 09:30:00", DataUtil.longToStringFormatada(240315093000L, tipoData.dataHoraComp));
        assertEquals("2024-03-15", DataUtil.longToStringFormatada(240315L, tipoData.dataIss));
    }

    @Test
    void valoresInvalidosDaoVazio() {
        assertEquals("", DataUtil.longToStringFormatada(null, tipoData.data4Ano));
        assertEquals("", DataUtil.longToStringFormatada(0L, tipoData.data4Ano));
        // Seven digits fit neither packed form, so the result is empty, as it is for null and 0.
        assertEquals("", DataUtil.longToStringFormatada(2403150L, tipoData.data4Ano));
        assertNull(DataUtil.longToDate(0L));
        assertEquals(0L, DataUtil.dataToLong(null, tipoData.dataHora));
    }

    @Test
    void idaEVoltaEntreLongEData() {
        Date d = DataUtil.longToDate(240315093000L);
        assertEquals(240315093000L, DataUtil.dataToLong(d, tipoData.dataHora));
        assertEquals(240315L, DataUtil.dataToLong(d, tipoData.data4Ano));
        // dataBoleto gives the same day reordered as ddMMyyyy, 15032024.
        assertEquals(15032024L, DataUtil.dataBoleto(d, tipoData.data4Ano));
    }

    @Test
    void datasDaNfeERemessa() {
        assertEquals(180518173415L, DataUtil.nfeToLong("2018-05-18T17:34:15-03:00", tipoData.dataHora));
        assertNull(DataUtil.nfeToLong("2018-05-18", tipoData.dataHora));
        // The remittance date 150324 is read as day, month, year and comes back as 240315.
        assertEquals(240315L, DataUtil.dataRetornoRemessa("150324"));
    }

    @Test
    void contasComDiasEMeses() {
        // One second past midnight already counts as one day, and an end before the start gives 0
        // rather than a negative count.
        assertEquals(1, DataUtil.contarDias(DataUtil.longToDate(240315000000L), DataUtil.longToDate(240315000001L)));
        assertEquals(0, DataUtil.contarDias(DataUtil.longToDate(240316L), DataUtil.longToDate(240315L)));
        // Adding three months to November 2024 crosses into February 2025.
        assertEquals(250215L, DataUtil.mudarMes(241115L, 3, tipoData.data2Ano));
        assertEquals(240401L, DataUtil.dataToLong(DataUtil.somarDias(240330L, 2), tipoData.data2Ano));
    }
}
