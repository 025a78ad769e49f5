/*
 * Shared URL parts; endPoint is copied from CarregaXml.EndPoint once, at class initialisation.
 */
package br.com.elrizo.nfe4.util;

public class APIUtil {

    public static String endPoint = Aplicacao.CarregaXml.EndPoint;
    public static String NFe = "nfe/";
    public static String NFCe = "nfce/";
    public static String MDFe = "mdfe/";
    public static String Padrao = "a3/";
}
