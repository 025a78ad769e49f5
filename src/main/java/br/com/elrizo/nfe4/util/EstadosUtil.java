/*
 * Converts a two-digit numeric state code, given as a string, into the library's EstadosEnum
 * constant for MDFeController's configuration. Matching is an exact string comparison: "35" gives
 * SP, but "035" or " 35" falls to the default. Any code not listed also yields null, so callers
 * get null, not an exception, and must check for it.
 */
package br.com.elrizo.nfe4.util;

import br.com.swconsultoria.nfe.dom.enuns.EstadosEnum;

public class EstadosUtil {

    public static EstadosEnum getEstadoEnum(String codEstado) {
        // A switch on a String calls hashCode first, so a null codEstado throws
        // NullPointerException and does not reach the default.
        switch (codEstado) {
            case "11":
                return EstadosEnum.RO;
            case "12":
                return EstadosEnum.AC;
            case "13":
                return EstadosEnum.AM;
            case "14":
                return EstadosEnum.RR;
            case "15":
                return EstadosEnum.PA;
            case "16":
                return EstadosEnum.AP;
            case "17":
                return EstadosEnum.TO;
            case "21":
                return EstadosEnum.MA;
            case "22":
                return EstadosEnum.PI;
            case "23":
                return EstadosEnum.CE;
            case "24":
                return EstadosEnum.RN;
            case "25":
                return EstadosEnum.PB;
            case "26":
                return EstadosEnum.PE;
            case "27":
                return EstadosEnum.AL;
            case "28":
                return EstadosEnum.SE;
            case "29":
                return EstadosEnum.BA;
            case "31":
                return EstadosEnum.MG;
            case "32":
                return EstadosEnum.ES;
            case "33":
                return EstadosEnum.RJ;
            case "35":
                return EstadosEnum.SP;
            case "41":
                return EstadosEnum.PR;
            case "42":
                return EstadosEnum.SC;
            case "43":
                return EstadosEnum.RS;
            case "50":
                return EstadosEnum.MS;
            case "51":
                return EstadosEnum.MT;
            case "52":
                return EstadosEnum.GO;
            case "53":
                return EstadosEnum.DF;
            default:
                return null;
        }
    }
}
