/*
 * Holds the program settings as public static fields that the whole program shares and may
 * overwrite. The static block runs once, when the class is first used, and reads the config.xml
 * resource with Properties.loadFromXML. A read or format error becomes an IllegalStateException,
 * so the class fails to initialize. A key missing from the file leaves its field null.
 */
package Aplicacao;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Configurações do programa, lidas do arquivo XML /Aplicacao/config.xml do classpath ao carregar a
 * classe.
 */
public class CarregaXml {

    /**
     * Acao, NumeroNF and Processo are status text, not read from the file; they start as empty
     * strings.
     */
    public static String Acao = "";
    public static String ChaveAcesso;
    public static String NumeroNF = "";
    public static String Processo = "";
    public static String SvrGeral;
    public static String EndPoint;
    public static String Tempo;
    public static String TempoRestante;
    public static String Versao;
    public static String VersaoNFe;
    public static String CertAlias;
    public static String UfNfe;
    public static String Ambiente;

    static {
        Properties config = new Properties();
        try (InputStream xml = CarregaXml.class.getResourceAsStream("/Aplicacao/config.xml")) {
            config.loadFromXML(xml);
        } catch (IOException ex) {
            throw new IllegalStateException("Arquivo de configuração inválido: " + ex.getMessage(), ex);
        }
        ChaveAcesso = config.getProperty("ChaveAcesso");
        SvrGeral = config.getProperty("SvrGeral");
        EndPoint = config.getProperty("EndPoint");
        Tempo = config.getProperty("Tempo");
        // A contagem começa parada: TempoRestante igual a Tempo mostra "Aguardando...".
        TempoRestante = Tempo;
        Versao = config.getProperty("Versao");
        VersaoNFe = config.getProperty("VersaoNFe");
        CertAlias = config.getProperty("CertAlias");
        UfNfe = config.getProperty("UfNfe");
        Ambiente = config.getProperty("Ambiente");
    }
}
