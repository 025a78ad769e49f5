/*
 * Normalizes text for fixed-width fields. toUpperCaseSansAccent first fits a numeric string to a
 * rule, padding with zeros or cutting decimals, then uppercases it and swaps each character listed
 * in one table for the character at the same index in the other. Rule breaches are only printed to
 * standard output, and the text is still returned. Two Normalizer-based helpers strip diacritics
 * in different ways, and formataCep adds separators to an eight-digit code.
 */
package br.com.talvenex.util;

import java.text.Normalizer;

import org.apache.commons.lang.StringUtils;

public class StringUtil {

    /**
     * Index-aligned with UPPERCASE_UNICODE; each string has 30 characters, so the lookup at the
     * same position always exists.
     */
    private static final String UPPERCASE_ASCII = "AEIOUAEIOUYAEIOUYAONAEIOUYACOU";

    private static final String UPPERCASE_UNICODE = "\u00c0\u00c8\u00cc\u00d2\u00d9\u00c1\u00c9\u00cd\u00d3\u00da\u00dd\u00c2\u00ca\u00ce\u00d4\u00db\u0176\u00c3\u00d5\u00d1\u00c4\u00cb\u00cf\u00d6\u00dc\u0178\u00c5\u00c7\u0150\u0170";

    private StringUtil() {
    }

    /**
     * Returns null for null, "null", a single space or "". A rule of the form "NvD" or "NvD-x"
     * applies only when the text is two all-digit parts joined by one dot. The integer part is
     * limited to N digits, and the decimals are cut or right-padded to D: "123.5" under "13v2"
     * gives "123.50".
     */
    public static String toUpperCaseSansAccent(String regra, String txt) {
        if (txt == null || txt.equals("null") || txt.equals(" ") || txt.equals("")) {
            return null;
        }
        txt = txt.trim();
        String result[] = txt.split("\\.");
        String error = "| ERROR: " + txt + " - Campo mal formatado de acordo com a regra " + regra;
        if (regra != null) {
            if (result.length == 2 && result[0].matches("\\d+") && result[1].matches("\\d+")) {

                // Regras específicas
                if (regra.equals("11v0-4")) {
                    if (result[0].length() > 11) {
                        error(error);
                    }
                    if (result[1].length() > 4) {
                        result[1] = result[1].substring(0, 4);
                    } else {
                        result[1] = StringUtils.rightPad(result[1], 4, "0");
                    }
                    txt = result[0] + "." + result[1];
                }
                if (regra.equals("11v0-10")) {
                    if (result[0].length() > 11) {
                        error(error);
                    }
                    if (result[1].length() > 10) {
                        result[1] = result[1].substring(0, 10);
                    } else {
                        result[1] = StringUtils.rightPad(result[1], 10, "0");
                    }
                    txt = result[0] + "." + result[1];
                }
                if (regra.equals("12v0-4")) {
                    if (result[0].length() > 12) {
                        error(error);
                    }
                    if (result[1].length() > 4) {
                        result[1] = result[1].substring(0, 4);
                    } else {
                        result[1] = StringUtils.rightPad(result[1], 4, "0");
                    }
                    txt = result[0] + "." + result[1];
                }
                if (regra.equals("13v2")) {
                    if (result[0].length() > 13) {
                        error(error);
                    }
                    if (result[1].length() > 2) {
                        result[1] = result[1].substring(0, 2);
                    } else {
                        result[1] = StringUtils.rightPad(result[1], 2, "0");
                    }
                    txt = result[0] + "." + result[1];
                }

                if (regra.equals("12v3")) {
                    if (result[0].length() > 12) {
                        error(error);
                    }
                    if (result[1].length() > 3) {
                        result[1] = result[1].substring(0, 3);
                    } else {
                        result[1] = StringUtils.rightPad(result[1], 3, "0");
                    }
                    txt = result[0] + "." + result[1];
                }

                if (regra.equals("3v2-4")) {
                    if (result[0].length() > 3) {
                        error(error);
                    }
                    if (result[1].length() > 2) {
                        result[1] = result[1].substring(0, 2);
                    } else {
                        result[1] = StringUtils.rightPad(result[1], 2, "0");
                    }
                    txt = result[0] + "." + result[1];
                }

                // Regras gerais
                if (regra.matches("\\d+\\.\\d+")) {
                    String tam[] = regra.split("\\.");
                    if (Integer.parseInt(tam[0]) > result[0].length()) {
                        result[0] = StringUtils.leftPad(result[0], Integer.parseInt(tam[0]), "0");
                    } else if (result[0].length() > Integer.parseInt(tam[0])) {
                        error(error);
                    }
                    if (Integer.parseInt(tam[1]) > result[1].length()) {
                        result[1] = StringUtils.rightPad(result[1], Integer.parseInt(tam[1]), "0");
                    } else if (result[1].length() > Integer.parseInt(tam[1])) {
                        error(error);
                    }
                    txt = result[0] + "." + result[1];
                }
            }
            // Keeps only the integer part and left-pads it to the first size. The second size is
            // checked only when no padding happened, so "1234.56" under "3-5" gives "1234". Runs
            // even when the text did not split into two numeric parts.
            if (regra.matches("\\d+-\\d+")) { // Regra com tamanhos separados por "-", ficando somente a parte inteira
                txt = result[0];
                String tam[] = regra.split("-");
                if (Integer.parseInt(tam[0]) > txt.length()) {
                    txt = StringUtils.leftPad(result[0], Integer.parseInt(tam[0]), "0");
                } else if (txt.length() > Integer.parseInt(tam[1])) {
                    error(error);
                }
            }
            // A bare number rule works like the dash rule, with one size used for both the padding
            // and the check.
            if (regra.matches("\\d+")) { // Somente com parte inteira
                txt = result[0];
                if (Integer.parseInt(regra) > txt.length()) {
                    txt = StringUtils.leftPad(result[0], Integer.parseInt(regra), "0");
                } else if (txt.length() > Integer.parseInt(regra)) {
                    error(error);
                }
            }
        }
        String txtUpper = txt.toUpperCase();
        StringBuilder sb = new StringBuilder();
        int n = txtUpper.length();
        // Characters missing from the table pass through unchanged after uppercasing.
        for (int i = 0; i < n; i++) {
            char c = txtUpper.charAt(i);
            int pos = UPPERCASE_UNICODE.indexOf(c);
            if (pos > -1) {
                sb.append(UPPERCASE_ASCII.charAt(pos));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * NFKD splits characters into base plus combining marks, and only the marks are removed. Other
     * non-ASCII characters remain, and compatibility forms such as ligatures are decomposed as
     * well.
     */
    public static String removerAcentos(String acentuada) {
        CharSequence cs = new StringBuilder(acentuada);
        String desAcentuada = Normalizer.normalize(cs, Normalizer.Form.NFKD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        return desAcentuada;
    }

    /**
     * NFD then removes every non-ASCII character, so letters without an ASCII base disappear
     * entirely.
     */
    public static String removerAcentos2(String str) {
        return Normalizer.normalize(str, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
    }

    /**
     * Only prints the message; callers go on with the unaltered value.
     */
    private static void error(String erro) {
        System.out.println(erro);
    }
    
     /**
      * Needs at least eight characters and ignores any beyond eight: "12345678" becomes
      * "12.345-678".
      */
     public static String formataCep(String cep){
        return cep.substring(0, 2)+"."+cep.substring(2, 5)+"-"+cep.substring(5, 8);
    
    }

}
