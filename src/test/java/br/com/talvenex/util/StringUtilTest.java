/*
 * Checks StringUtil's accent removal and upper-casing, the format codes by which
 * toUpperCaseSansAccent pads and cuts numbers, and CEP formatting.
 */
package br.com.talvenex.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StringUtilTest {

    /** As the controllers clean a justification or correction text. */
    @Test
    void normalizaTextoFiscal() {
        assertEquals("CORRECAO DO ENDERECO: RUA SAO JOAO, 10.5",
                StringUtil.toUpperCaseSansAccent("", StringUtil.removerAcentos2(StringUtil.removerAcentos("Correção do endereço: Rua São João, 10.5"))));
        assertEquals("ACAO", StringUtil.toUpperCaseSansAccent(null, "ação"));
        assertEquals("Inutilizacao", StringUtil.removerAcentos("Inutilização"));
        assertEquals("ab", StringUtil.removerAcentos2("a€b"));
    }

    @Test
    void textoVazioDaNulo() {
        // The literal text null counts as empty too.
        assertNull(StringUtil.toUpperCaseSansAccent("", null));
        assertNull(StringUtil.toUpperCaseSansAccent("", "null"));
        assertNull(StringUtil.toUpperCaseSansAccent("", " "));
    }

    @Test
    void regrasDeTamanho() {
        // 13v2 pads to two decimals; 11v0-4 keeps at most four, cutting 12.345678 to 12.3456
        // without rounding.
        assertEquals("12.50", StringUtil.toUpperCaseSansAccent("13v2", "12.5"));
        assertEquals("12.3456", StringUtil.toUpperCaseSansAccent("11v0-4", "12.345678"));
        // 3.2 zero-pads the whole part to three digits; 8 and 4-6 keep only the whole part,
        // cutting rather than rounding, so 12.9 gives 0012.
        assertEquals("007.50", StringUtil.toUpperCaseSansAccent("3.2", "7.5"));
        assertEquals("00000123", StringUtil.toUpperCaseSansAccent("8", "123.45"));
        assertEquals("0012", StringUtil.toUpperCaseSansAccent("4-6", "12.9"));
        // Too long is only reported; the value goes on unchanged.
        assertEquals("123456", StringUtil.toUpperCaseSansAccent("4", "123456"));
    }

    @Test
    void formataCep() {
        assertEquals("12.345-678", StringUtil.formataCep("12345678"));
        // A four-digit input throws instead of being formatted.
        assertThrows(StringIndexOutOfBoundsException.class, () -> StringUtil.formataCep("1234"));
    }
}
