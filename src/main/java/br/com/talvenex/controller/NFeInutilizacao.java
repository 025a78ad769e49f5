/*
 * Sends a signed NF-e number-voiding request to a state tax web service and turns the reply into a
 * status message. gerarInutilizacao reads the environment flag, state code and certificate alias
 * from CarregaXml and picks an endpoint through webServiceProducao or webService. It takes the
 * client certificate and key from the Windows certificate store and registers a process-wide
 * "https" Protocol backed by them. It then posts the XML through the Axis2 stub, saves the reply,
 * and pulls cStat and xMotivo out of the reply text by splitting strings. The bean properties
 * below are not read by gerarInutilizacao.
 */
package br.com.talvenex.controller;

import Aplicacao.CarregaXml;

import br.com.talvenex.util.StringUtil;
import br.inf.portalfiscal.www.nfe.wsdl.inutilizacao.NfeInutilizacao2Stub;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.logging.Level;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.commons.httpclient.protocol.Protocol;

public class NFeInutilizacao {

    private String savePath;
    private String path;
    private String protocolo;
    /**
     * Written only when the alias loop finds a match; the request itself uses the local privateKey
     * read further down.
     */
    private PrivateKey privateKey;

    /**
     * Package-private, unlike the other fields, so classes in this package can reach it without
     * the accessors.
     */
    String xmlAssinado = null;

    /**
     * Signs nothing itself: reads the already signed "-ass.xml" file next to the given path, sends
     * it, saves the reply as "-ret.xml" and returns the result message. Every exception is caught,
     * logged and returned as an error message.
     */
    public String gerarInutilizacao(String caminhoArquivo) {
        try {
            // replace rewrites every ".xml" in the path, not only the extension: "c:/nf/inut.xml"
            // becomes "c:/nf/inut-ass.xml". This copy is only logged, because the body sent later
            // is read again from the same file.
            String xml = NFeAutorizacao.lerXML(caminhoArquivo.replace(".xml", "-ass.xml"));

            info("| XML Inultilização: " + xml);

            // Encodes with the platform default charset and decodes as UTF-8, so the text comes
            // back unchanged only when that default is UTF-8 or the XML is plain ASCII.
            byte[] ptext = xml.getBytes();
            try {
                xml = new String(ptext, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                // Every JVM supports UTF-8, so this branch is not expected to run; if it did, xml
                // would keep its previous value.
                java.util.logging.Logger.getLogger(NFeInutilizacao.class.getName()).log(Level.SEVERE, null, ex);
            }
            // The same string serves as the int key for the endpoint tables and as the cUF value
            // in the SOAP header. A non-numeric value makes parseInt throw, which the outer catch
            // turns into an error message.
            String codigoDoEstado = CarregaXml.UfNfe;
            String servidor = "";
            // "1" selects the production table and "2" the homologation table. Any other value, or
            // a state code missing from the chosen table, leaves servidor as "", and new URL("")
            // then throws, which ends in the outer catch.
            if (CarregaXml.Ambiente.equals("1")) {
                servidor = webServiceProducao(Integer.parseInt(codigoDoEstado));
            } else if (CarregaXml.Ambiente.equals("2")) {
                servidor = webService(Integer.parseInt(codigoDoEstado));
            }
            URL url = new URL(servidor);

            // Pega o caminho onde está o certificado do contribuinte e o arquivo de
            // cacerts
            // gerado a partir do script para cada estado
            String arquivoCacertsGeradoParaCadaEstado = "keystore/NFeCacerts";

            File file = new File(arquivoCacertsGeradoParaCadaEstado);

            // When keystore/NFeCacerts is missing, the "keystore" directory is created and the
            // cacerts path is taken from NFeBuildAllCacerts instead of the fixed one.
            if (!file.isFile()) {
                file.getParentFile().mkdirs();
                NFeBuildAllCacerts cacerts = new NFeBuildAllCacerts();
                arquivoCacertsGeradoParaCadaEstado = cacerts.caminho();
            }

            // Senha do certificado digitial do contribuinte
            String senhaDoCertificadoDoCliente = "1234";

            // Carrega o repositório de certificados do Windows
            KeyStore ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
            try {
                // The Windows store is loaded from a null stream, and an IOException here is
                // reported as a wrong password or an invalid certificate. On a JVM without the
                // SunMSCAPI provider, getInstance has already thrown.
                ks.load(null, senhaDoCertificadoDoCliente.toCharArray());
            } catch (IOException e) {
                // Caso a senha do certificado esteja incorreta
                throw new Exception("Senha do Certificado Digital incorreta ou Certificado inválido.");
            }

            KeyStore.PrivateKeyEntry pkEntry = null;
            Enumeration<String> aliasesEnum = ks.aliases();
            String alias = "";
            // Matches the configured alias ignoring case. With no match, alias keeps the last name
            // listed, or "" for an empty store, and the lookups below the loop read that entry.
            while (aliasesEnum.hasMoreElements()) {
                alias = aliasesEnum.nextElement();
                if (alias.equalsIgnoreCase(CarregaXml.CertAlias)) {
                    // Works only if the matching entry is a private-key entry; any other entry
                    // type makes the cast throw.
                    pkEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(alias,
                            new KeyStore.PasswordProtection(senhaDoCertificadoDoCliente.toCharArray()));
                    this.privateKey = pkEntry.getPrivateKey();
                    break;
                }
            }

            // Porta do Servidor da NFe
            int SSL_PORT = 443;

            // Both lookups use whatever alias the loop left, not pkEntry. KeyStore.getCertificate
            // returns null for an alias it does not hold. The local privateKey hides the field of
            // the same name.
            X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
            PrivateKey privateKey = (PrivateKey) ks.getKey(alias, senhaDoCertificadoDoCliente.toCharArray());

            // Fully qualified, so this is the util package's SocketFactoryDinamico, not the empty
            // class of the same name in this package.
            br.com.talvenex.util.SocketFactoryDinamico socketFactoryDinamico = new br.com.talvenex.util.SocketFactoryDinamico(certificate,
                    privateKey);
            socketFactoryDinamico.setFileCacerts(arquivoCacertsGeradoParaCadaEstado);

            Protocol protocol = new Protocol("https", socketFactoryDinamico, SSL_PORT);

            // registerProtocol is a static commons-httpclient registry, so from here on every
            // "https" connection in the JVM that uses it presents this certificate. It must run
            // before the stub call below.
            Protocol.registerProtocol("https", protocol);

            String xmlEnvNFe = NFeAutorizacao.lerXML(caminhoArquivo.replace(".xml", "-ass.xml"));
            // Malformed XML in the signed file makes this throw, and the outer catch returns the
            // error message.
            OMElement ome = AXIOMUtil.stringToOM(xmlEnvNFe);

            NfeInutilizacao2Stub.NfeDadosMsg dadosMsg = new NfeInutilizacao2Stub.NfeDadosMsg();
            dadosMsg.setExtraElement(ome);

            NfeInutilizacao2Stub.NfeCabecMsg nfeCabecMsg = new NfeInutilizacao2Stub.NfeCabecMsg();
            nfeCabecMsg.setCUF(codigoDoEstado);
            // The data version is fixed at "3.10" for every state and environment.
            nfeCabecMsg.setVersaoDados("3.10");

            NfeInutilizacao2Stub.NfeCabecMsgE nfeCabecMsgE = new NfeInutilizacao2Stub.NfeCabecMsgE();
            nfeCabecMsgE.setNfeCabecMsg(nfeCabecMsg);

            NfeInutilizacao2Stub stub = new NfeInutilizacao2Stub(url.toString());

            NfeInutilizacao2Stub.NfeInutilizacaoNF2Result result = stub.nfeInutilizacaoNF2(dadosMsg, nfeCabecMsgE);

            // Resultado da requisição
            info(result.getExtraElement().toString());
            System.out.println("Retorno Inutilização: " + result.getExtraElement().toString());

            // Accents are removed only from the saved copy; the status and reason below are parsed
            // from the unmodified reply.
            String xmlRet = StringUtil.removerAcentos(result.getExtraElement().toString());

            // The piece before the first ".xml": "c:/nf/inut.xml" gives "c:/nf/inut-ret.xml".
            String[] caminho = caminhoArquivo.split("\\.xml");

            // If the path has no ".xml", split returns the whole path, so "c:/nf/inut" gives
            // "c:/nf/inut-ret.xml".
            NFeAutorizacao.salvarArquivo(caminho[0] + "-ret.xml", xmlRet);

            String Status = "";
            String inut = result.getExtraElement().toString();
            // ret[1] is the text between the first and second "cStat": for "<cStat>102</cStat>" it
            // is ">102</", and stripping '>', '<' and '/' leaves "102". A reply without cStat
            // makes ret[1] throw ArrayIndexOutOfBoundsException, which the outer catch reports.
            String[] ret = inut.split("cStat");
            Status = ret[1].replaceAll(">", "");
            Status = Status.replaceAll("<", "");
            Status = Status.replaceAll("/", "");
            System.out.println("Status = " + Status);

            inut = result.getExtraElement().toString();
            // Parsed the same way as cStat, so any '/' inside the reason text is removed as well.
            ret = inut.split("xMotivo");
            String xMotivo = ret[1].replaceAll(">", "");
            xMotivo = xMotivo.replaceAll("<", "");
            xMotivo = xMotivo.replaceAll("/", "");
            String retorno = "";
            // Success is decided by either test. The phrase is compared without accents and in
            // lower case. For example, Status "102" gives "Inutilização de número homologada 102",
            // while Status "241" with reason "X" gives "X( cStat: 241)".
            if (xMotivo.toLowerCase()
                    .contains(StringUtil.removerAcentos("Inutilizacao de numero homologado").toLowerCase())
                    || Status.equals("102")) {
                retorno = "Inutilização de número homologada " + Status;
            } else {
                retorno = xMotivo + "( cStat: " + Status + ")";

            }
            System.out.println(retorno);
            return retorno;

        } catch (Exception ex) {
            // getMessage can be null, giving "Erro Inutilização: null".
            java.util.logging.Logger.getLogger(NFeInutilizacao.class.getName()).log(Level.SEVERE, null, ex);
            return "Erro Inutilização: " + ex.getMessage();
        }
    }

    /**
     * Maps a numeric state code to its homologation endpoint; several codes share the same
     * shared-authority URL. Any code not listed returns "", which gerarInutilizacao cannot turn
     * into a URL.
     */
    public static String webService(int estado) {
        String servidor = "";
        switch (estado) {
            case 12: // Acre
                servidor = "https://homologacao.nfe.sefazvirtual.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao2.asmx";
                break;
            case 27:
                servidor = "https://homologacao.nfe.sefazvirtual.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao2.asmx";
                break;
            case 16:
                servidor = "https://homologacao.nfe.sefazvirtual.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao2.asmx";
                break;
            case 13: // Amazonas
                servidor = "https://homnfe.sefaz.am.gov.br/services2/services/NfeInutilizacao2";
                break;
            case 29: // Bahia
                servidor = "https://hnfe.sefaz.ba.gov.br/webservices/NfeInutilizacao/NfeInutilizacao.asmx";
                break;
            case 23: // Ceará
                servidor = "https://nfeh.sefaz.ce.gov.br/nfe2/services/NfeInutilizacao2?wsdl";
                break;
            case 53: // Distrito Federal
                servidor = "https://homologacao.nfe.sefazvirtual.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao2.asmx";
                break;
            case 32:
                servidor = "https://homologacao.nfe.sefazvirtual.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao2.asmx";
                break;
            case 52: // Goiás
                servidor = "https://homolog.sefaz.go.gov.br/nfe/services/v2/NfeInutilizacao2?wsdl";
                break;
            case 21: // Maranhão
                servidor = "https://hom.sefazvirtual.fazenda.gov.br/NfeInutilizacao2/NfeInutilizacao2.asmx";
                break;
            case 31: // Minas Gerais
                servidor = "https://hnfe.fazenda.mg.gov.br/nfe2/services/NfeInutilizacao2";
                break;
            case 50: // Mato Grosso do Sul
                servidor = "https://homologacao.nfe.ms.gov.br/homologacao/services2/NfeInutilizacao2";
                break;
            case 51: // Mato Grosso
                servidor = "https://homologacao.sefaz.mt.gov.br/nfews/v2/services/NfeInutilizacao2?wsdl";
                break;
            case 11: // Rondônia
                servidor = "https://homologacao.nfe.sefazvirtual.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao2.asmx";
                break;
            case 26: // Pernambuco
                servidor = "https://nfehomolog.sefaz.pe.gov.br/nfe-service/services/NfeInutilizacao2";
                break;
            case 22: // Piauí
                servidor = "https://nfe-homologacao.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao2.asmx";
                break;
            case 41: // Paraná
                servidor = "https://homologacao.nfe.fazenda.pr.gov.br/nfe/NFeInutilizacao3?wsdl";
                break;
            case 33: // Rio de Janeiro
                servidor = "https://homologacao.nfe.sefazvirtual.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao2.asmx";
                break;
            case 24: // Rio Grande do Norte
                servidor = "https://homologacao.nfe.sefazvirtual.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao2.asmx";
                break;
            case 43: // Rio Grande do Sul
                servidor = "https://homologacao.nfe.sefaz.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao2.asmx";
                break;
            case 14: // Roraima
                servidor = "https://homologacao.nfe.sefazvirtual.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao2.asmx";
                break;
            case 42: // Santa Catarina
                servidor = "https://homologacao.nfe.sefazvirtual.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao2.asmx";
                break;
            case 28:
                servidor = "https://nfe-homologacao.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao2.asmx";
                break;
            case 25: // Paraíba
                servidor = "https://homologacao.nfe.sefazvirtual.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao2.asmx";
                break;
            case 35: // São Paulo
                servidor = "https://homologacao.nfe.fazenda.sp.gov.br/ws/nfeinutilizacao2.asmx";
                break;
            case 17: // Tocantins
                servidor = "https://homologacao.nfe.sefazvirtual.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao2.asmx";
                break;
            case 15:
                servidor = "https://hom.sefazvirtual.fazenda.gov.br/NfeInutilizacao2/NfeInutilizacao2.asmx";
                break;
        }
        return servidor;
    }

    /**
     * Production counterpart of webService with the same set of state codes; an unlisted code
     * likewise returns "".
     */
    public static String webServiceProducao(int estado) {
        String servidor = "";
        switch (estado) {
            case 12: // Acre
                servidor = "https://nfe.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao2.asmx";
                break;
            case 27:
                servidor = "https://nfe.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao2.asmx";
                break;
            case 16:
                servidor = "https://nfe.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao2.asmx";
                break;
            case 13: // Amazonas
                servidor = "https://nfe.sefaz.am.gov.br/services2/services/NfeInutilizacao2";
                break;
            case 29: // Bahia
                servidor = "https://nfe.sefaz.ba.gov.br/webservices/NfeInutilizacao/NfeInutilizacao.asmx";
                break;
            case 23: // Ceará
                servidor = "https://nfe.sefaz.ce.gov.br/nfe2/services/NfeInutilizacao2?wsdl";
                break;
            case 53: // Distrito Federal
                servidor = "https://nfe.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao2.asmx";
                break;
            case 32:
                servidor = "https://nfe.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao2.asmx";
                break;
            case 52: // Goiás
                servidor = "https://nfe.sefaz.go.gov.br/nfe/services/v2/NfeInutilizacao2?wsdl";
                break;
            case 21: // Maranhão
                servidor = "https://www.sefazvirtual.fazenda.gov.br/NfeInutilizacao2/NfeInutilizacao2.asmx";
                break;
            case 31: // Minas Gerais
                servidor = "https://nfe.fazenda.mg.gov.br/nfe2/services/NfeInutilizacao2";
                break;
            case 50: // Mato Grosso do Sul
                servidor = "https://nfe.fazenda.ms.gov.br/producao/services2/NfeInutilizacao2";
                break;
            case 51: // Mato Grosso
                servidor = "https://nfe.sefaz.mt.gov.br/nfews/v2/services/NfeInutilizacao2?wsdl";
                break;
            case 11: // Rondônia
                servidor = "https://nfe.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao2.asmx";
                break;
            case 26: // Pernambuco
                servidor = "https://nfe.sefaz.pe.gov.br/nfe-service/services/NfeInutilizacao2";
                break;
            case 41: // Paraná
                servidor = "https://nfe.fazenda.pr.gov.br/nfe/NFeInutilizacao3?wsdl";
                break;
            case 22: // Piauí
                servidor = "https://nfe.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao2.asmx";
                break;
            case 33: // Rio de Janeiro
                servidor = "https://nfe.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao2.asmx";
                break;
            case 24: // Rio Grande do Norte
                servidor = "https://nfe.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao2.asmx";
                break;
            case 43: // Rio Grande do Sul
                servidor = "https://nfe.sefazrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao2.asmx";
                break;
            case 14: // Roraima
                servidor = "https://nfe.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao2.asmx";
                break;
            case 42: // Santa Catarina
                servidor = "https://nfe.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao2.asmx";
                break;
            case 28:
                servidor = "https://nfe.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao2.asmx";
                break;
            case 25: // Paraíba
                servidor = "https://nfe.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao2.asmx";
                break;
            case 35: // São Paulo
                servidor = "https://nfe.fazenda.sp.gov.br/ws/nfeinutilizacao2.asmx";
                break;
            case 17: // Tocantins
                servidor = "https://nfe.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao2.asmx";
                break;
            case 15:
                servidor = "https://www.sefazvirtual.fazenda.gov.br/NfeInutilizacao2/NfeInutilizacao2.asmx";
                break;
        }
        return servidor;
    }

    /**
     * savePath, path, protocolo and xmlAssinado are only reached through these accessors;
     * gerarInutilizacao neither reads nor writes them.
     */
    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getProtocolo() {
        return protocolo;
    }

    public void setProtocolo(String protocolo) {
        this.protocolo = protocolo;
    }

    public String getXmlAssinado() {
        return xmlAssinado;
    }

    public void setXmlAssinado(String xmlAssinado) {
        this.xmlAssinado = xmlAssinado;
    }

    /**
     * Writes to standard output, unlike the exception paths, which go through java.util.logging.
     */
    private static void info(String info) {
        System.out.println("INFO: " + info);
    }

}
