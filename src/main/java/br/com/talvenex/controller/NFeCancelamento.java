/*
 * Sends a signed NF-e cancellation event to the state event-reception web service and turns the
 * reply into a status message. principal picks the endpoint from the configured state code and
 * environment, ensures a cacerts file exists, and reads the configured certificate from the
 * Windows key store. It then registers an https socket factory built from that certificate, reads
 * the signed event XML from disk, calls the Axis2 stub, saves the reply next to the input file and
 * parses its cStat and xMotivo fields. Every failure is caught and turned into a returned message
 * rather than thrown. The two static tables map a numeric state code to an endpoint for each
 * environment.
 */
package br.com.talvenex.controller;

import Aplicacao.CarregaXml;

import br.com.talvenex.util.StringUtil;
import br.inf.portalfiscal.www.nfe.wsdl.recepcaoevento.RecepcaoEventoStub;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import java.rmi.RemoteException;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axis2.AxisFault;
import org.apache.commons.httpclient.protocol.Protocol;

public class NFeCancelamento {

    /**
     * Set in principal from the entry whose alias matches the configured one; stays null while no
     * alias has matched.
     */
    private PrivateKey privateKey;

    /**
     * Takes the path of the unsigned event XML, but reads and sends the "-ass.xml" file beside it.
     * Returns the success text when both xMotivo checks pass, an error text with cStat and event
     * xMotivo otherwise, or a catch-block message.
     */
    public String principal(String fileCancNFe) {

        String Mensagem = "";

        try {

            // The state code is used twice: parsed as an int to choose the endpoint, and passed as
            // text into the cUF header.
            String codigoDoEstado = CarregaXml.UfNfe;

            String servidor = "";
            // "1" selects the webServiceCancelamentoProducao table and "2" the other one. Any
            // other value, or an unlisted state code, leaves servidor empty, so new URL("") throws
            // and the generic catch returns the "NOTA NÃO CANCELADA" message.
            if (CarregaXml.Ambiente.equals("1")) {
                servidor = webServiceCancelamentoProducao(Integer.parseInt(codigoDoEstado));
            } else if (CarregaXml.Ambiente.equals("2")) {
                servidor = webServiceCancelamento(Integer.parseInt(codigoDoEstado));
            }

            // Integer.parseInt above throws NumberFormatException for a non-numeric state code,
            // which also lands in the generic catch.
            URL url = new URL(servidor);

            String arquivoCacertsGeradoParaCadaEstado = "keystore/NFeCacerts";
            File file = new File(arquivoCacertsGeradoParaCadaEstado);
            // When the cacerts file is missing, its parent folder is created and
            // NFeBuildAllCacerts builds a new one. From then on the path returned by caminho() is
            // used instead of the default.
            if (!file.isFile()) {
                file.getParentFile().mkdirs();

                NFeBuildAllCacerts cacerts = new NFeBuildAllCacerts();
                arquivoCacertsGeradoParaCadaEstado = cacerts.caminho();
            }

            // The same password is used to load the store and to read the entry and the key below.
            String senhaDoCertificadoDoCliente = "1234";

            // The Windows personal certificate store is opened through the SunMSCAPI provider, so
            // this only runs where that provider is present. load with a null stream reads the
            // store itself rather than a file.
            KeyStore ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");

            try {
                // An IOException here is rethrown as a plain Exception. The generic catch then
                // logs it and returns the fixed "NOTA NÃO CANCELADA" text, not this message.
                ks.load(null, senhaDoCertificadoDoCliente.toCharArray());
            } catch (IOException e) {
                throw new Exception("Senha do Certificado Digital incorreta ou Certificado inválido.");
            }
            KeyStore.PrivateKeyEntry pkEntry = null;
            Enumeration<String> aliasesEnum = ks.aliases();
            String alias = "";
            // Aliases are compared with CarregaXml.CertAlias, ignoring case, and the loop stops at
            // the first match. The break leaves alias holding that entry for the certificate and
            // key lookups below.
            while (aliasesEnum.hasMoreElements()) {
                alias = aliasesEnum.nextElement();
                // SELECIONA O CERTIFICADO CONFIGURADO
                if (alias.equalsIgnoreCase(CarregaXml.CertAlias)) {
                    // The cast assumes the matching entry holds a private key; any other entry
                    // type throws ClassCastException into the generic catch.
                    pkEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(alias, new KeyStore.PasswordProtection(senhaDoCertificadoDoCliente.toCharArray()));
                    this.privateKey = pkEntry.getPrivateKey();
                    break;
                }
            }

            int SSL_PORT = 443;
            // Certificate and key are read again by alias. The local privateKey, not the field, is
            // what goes to the socket factory.
            X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
            PrivateKey privateKey = (PrivateKey) ks.getKey(alias, senhaDoCertificadoDoCliente.toCharArray());

            // The factory receives the client certificate and key, then the cacerts path chosen
            // above, before it is registered.
            br.com.talvenex.util.SocketFactoryDinamico socketFactoryDinamico = new br.com.talvenex.util.SocketFactoryDinamico(certificate, privateKey);

            socketFactoryDinamico.setFileCacerts(arquivoCacertsGeradoParaCadaEstado);

            Protocol protocol = new Protocol("https", socketFactoryDinamico, SSL_PORT);
            // registerProtocol replaces the https handler in commons-httpclient's static registry
            // for the whole JVM, not just this call. It must run before the stub call so the
            // request uses this certificate; later https connections through that library also get
            // this factory.
            Protocol.registerProtocol("https", protocol);

            // The path is derived by replacing every ".xml" with "-ass.xml", so "canc.xml" becomes
            // "canc-ass.xml". An XMLStreamException from stringToOM just below goes to its own
            // catch.
            String xmlEnvNFe = NFeAutorizacao.lerXML(fileCancNFe.replace(".xml", "-ass.xml"));

            //Elemento base
            OMElement ome = AXIOMUtil.stringToOM(xmlEnvNFe);

            //Passando o objeto de envio
            RecepcaoEventoStub.NfeDadosMsg dadosMsg = new RecepcaoEventoStub.NfeDadosMsg();
            // The parsed event XML is carried as the message body's extra element, unchanged.
            dadosMsg.setExtraElement(ome);

            //Objeto com a versão dos dados
            //NfeCabecMsg - Cria cabeçalho da comunicação - versão da mensagem passada para o webService.
            RecepcaoEventoStub.NfeCabecMsg nfeCabecMsg = new RecepcaoEventoStub.NfeCabecMsg();
            nfeCabecMsg.setCUF(codigoDoEstado);
            // The header's data version is fixed at "1.00", whatever the event XML declares.
            nfeCabecMsg.setVersaoDados("1.00");

            //NfeCabecMsgE - Cria cabeçalho ENVIO comunicação - adiciona objeto NfeCabecMsg.
            RecepcaoEventoStub.NfeCabecMsgE nfeCabecMsgE = new RecepcaoEventoStub.NfeCabecMsgE();
            nfeCabecMsgE.setNfeCabecMsg(nfeCabecMsg);

            //Consultando o serviço de cancelamento.
            RecepcaoEventoStub stub = new RecepcaoEventoStub(url.toString());
            // This is the blocking SOAP call. AxisFault and other RemoteException failures are
            // handled by the catches below.
            RecepcaoEventoStub.NfeRecepcaoEventoResult result = stub.nfeRecepcaoEvento(dadosMsg, nfeCabecMsgE);
            info(result.getExtraElement().toString());

            System.out.println("Retorno Cancelamento: " + result.getExtraElement().toString());
            // Accents are stripped only from the copy written to disk; the checks below parse the
            // untouched reply in canc.
            String xmlRet = StringUtil.removerAcentos(result.getExtraElement().toString());
            // caminho[0] is the path up to the first ".xml". The result file is that prefix plus
            // "-ret.xml".
            String[] caminho = fileCancNFe.split("\\.xml");
            // For "nota.xml" the reply is written to "nota-ret.xml". An existing file of that name
            // is left to salvarArquivo to handle.
            NFeAutorizacao.salvarArquivo(caminho[0] + "-ret.xml", xmlRet);

            String canc = result.getExtraElement().toString();
            // A reply with fewer than two cStat elements has no ret[3], and the
            // ArrayIndexOutOfBoundsException goes to the generic catch.
            String[] ret = canc.split("cStat");
            // The response is split on the tag name, so ret[1] is the batch's cStat and ret[3] the
            // event's. For "<cStat>135</cStat>" the pieces are "...<", ">135</" and ">...", and
            // stripping '>', '<' and '/' leaves "135".
            String infCanc = ret[3].replaceAll(">", "");
            infCanc = infCanc.replaceAll("<", "");
            infCanc = infCanc.replaceAll("/", "");
            System.out.println("infCanc = " + infCanc);

            // Same split trick as for cStat: ret2[1] holds the batch xMotivo and ret2[3] the
            // event's. Every '/' is removed, including any inside the text itself.
            String[] ret2 = canc.split("xMotivo");
            String xMotivo = ret2[1].replaceAll(">", "");
            String xMotivoReal = ret2[3].replaceAll(">", "");
            xMotivo = xMotivo.replaceAll("<", "");
            xMotivo = xMotivo.replaceAll("/", "");
            xMotivoReal = xMotivoReal.replaceAll("<", "");
            xMotivoReal = xMotivoReal.replaceAll("/", "");

            // Because && binds tighter than ||, the batch text must contain "Lote de Evento
            // Processado" in both branches. The event text must show either a
            // registered-and-linked event or an out-of-deadline approved cancellation.
            if (xMotivoReal.contains("Evento registrado e vinculado")
                    && xMotivo.contains("Lote de Evento Processado")
                    || xMotivoReal.contains("Cancelamento homologado fora de prazo")
                    && xMotivo.contains("Lote de Evento Processado")) {

                info("| NOTA CANCELADA COM SUCESSO!!");

                return Mensagem = "| NOTA CANCELADA COM SUCESSO!!";
            } else {
                // Any other reason, for example a rejection, is reported with the event cStat and
                // event xMotivo.
                System.out.println("FALHA NO CANCELAMENTO : inf. Canc " + xMotivoReal);
                System.out.println("Erro Cancelamento - cStat " + infCanc + ": " + xMotivoReal);
                return Mensagem = "Erro Cancelamento - cStat " + infCanc + ": " + xMotivoReal;
            }

        } catch (XMLStreamException ex) {
            // For XML and remote errors the exception is logged and its message returned.
            Logger.getLogger(XMLStreamException.class.getName()).log(Level.SEVERE, null, ex);
            // The throw is caught at once, so Mensagem becomes "Problemas com o web service: "
            // followed by the original message.
            try {
                throw new Exception("Problemas com o web service: " + ex.getMessage());
            } catch (Exception ex1) {
                Logger.getLogger(NFeCancelamento.class.getName()).log(Level.SEVERE, null, ex1);
                Mensagem = ex1.getMessage();
            }
        } catch (AxisFault ex) {
            System.out.println("Servidor consumido de forma desenfreada. Intervalo entre consultas (delay) de no mínimo 3 minutos");
            Mensagem = "Probelma de consumo do servidor";
            Logger.getLogger(AxisFault.class.getName()).log(Level.SEVERE, null, ex);
        } catch (RemoteException ex) {
            Logger.getLogger(RemoteException.class.getName()).log(Level.SEVERE, null, ex);
            try {
                throw new Exception("Problemas com o web service: " + ex.getMessage());
            } catch (Exception ex1) {
                Logger.getLogger(NFeCancelamento.class.getName()).log(Level.SEVERE, null, ex1);
                Mensagem = ex1.getMessage();
            }
        } catch (Exception e) {
            // Catches everything not handled above, including a bad state code, keystore or URL
            // errors and a short reply. It logs the exception and returns a fixed text without the
            // cause.
            Logger.getLogger(NFeCancelamento.class.getName()).log(Level.SEVERE, null, e);
            System.out.println("*********NOTA NÃO CANCELADA*********");
            Mensagem = "*********NOTA NÃO CANCELADA*********";
        }

        // Reached only from the catch blocks, since both branches of the try return directly.
        return Mensagem;

    }

    /**
     * Maps the numeric state code to the endpoint for ambiente "2", using the UF labels in the
     * case comments (for example 35 for SP). Several codes share one endpoint, and any code not
     * listed, such as 34 or 0, returns an empty string.
     */
    public static String webServiceCancelamento(int estado) {

        String servidor = "";

        // Each case only assigns and breaks, so adding a state means adding a case with the same
        // shape.
        switch (estado) {

            case 11:
                // "RO"
                servidor = "https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
                break;
            case 12:
                // "AC"
                servidor = "https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
                break;
            case 13:
                // "AM"
                servidor = "https://homnfe.sefaz.am.gov.br/services2/services/RecepcaoEvento";
                break;
            case 14:
                // "RR"
                servidor = "https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
                break;
            case 15:
                // "PA"
                servidor = "https://hom.sefazvirtual.fazenda.gov.br/RecepcaoEvento/RecepcaoEvento.asmx";
                break;
            case 16:
                // "AP"
                servidor = "https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
                break;
            case 17:
                // "TO"
                servidor = "https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
                break;
            case 21:
                // "MA"
                servidor = "https://hom.sefazvirtual.fazenda.gov.br/RecepcaoEvento/RecepcaoEvento.asmx";
                break;
            case 22:
                // "PI"
                servidor = "https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
                break;
            case 23:
                // "CE"
                servidor = "https://nfeh.sefaz.ce.gov.br/nfe2/services/RecepcaoEvento?wsdl";
                break;
            case 24:
                // "RN"
                servidor = "https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
                break;
            case 25:
                // "PB"
                servidor = "https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
                break;
            case 26:
                // "PE"
                servidor = "https://nfehomolog.sefaz.pe.gov.br/nfe-service/services/RecepcaoEvento";
                break;
            case 27:
                // "AL"
                servidor = "https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
                break;
            case 28:
                // "SE"
                servidor = "https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
                break;
            case 29:
                // "BA"
                servidor = "https://hnfe.sefaz.ba.gov.br/webservices/sre/recepcaoevento.asmx";
                break;
            case 31:
                // "MG"
                servidor = "https://hnfe.fazenda.mg.gov.br/nfe2/services/RecepcaoEvento";
                break;
            case 32:
                // "ES"
                servidor = "https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
                break;
            case 33:
                // "RJ"
                servidor = "https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
                break;
            case 35:
                // "SP"
                servidor = "https://homologacao.nfe.fazenda.sp.gov.br/ws/recepcaoevento.asmx";
                break;
            case 41:
                // "PR"
                servidor = "https://homologacao.nfe2.fazenda.pr.gov.br/nfe-evento/NFeRecepcaoEvento?wsdl";
                break;
            case 42:
                // "SC"
                servidor = "https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
                break;
            case 43:
                // "RS"
                servidor = "https://homologacao.nfe.sefaz.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
                break;
            case 50:
                // "MS"
                servidor = "https://homologacao.nfe.ms.gov.br/homologacao/services2/RecepcaoEvento";
                break;
            case 51:
                // "MT"
                servidor = "https://homologacao.sefaz.mt.gov.br/nfews/v2/services/RecepcaoEvento?wsdl";
                break;
            case 52:
                // "GO"
                servidor = "https://homolog.sefaz.go.gov.br/nfe/services/v2/RecepcaoEvento?wsdl";
                break;
            case 53:
                // "DF"
                servidor = "https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
                break;
            // An empty result is not checked here; it fails later in principal, when the URL is
            // built.
            default:
                break;
        }

        return servidor;

    }

    /**
     * Same mapping as webServiceCancelamento, but for ambiente "1", with the same set of codes and
     * the same empty string for unlisted ones. A state added to one table needs a matching case in
     * the other.
     */
    public static String webServiceCancelamentoProducao(int estado) {

        String servidor = "";

        // Codes missing here fall to default, and principal then fails at new URL("").
        switch (estado) {

            case 11:
                // "RO"
                servidor = "https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
                break;
            case 12:
                // "AC"
                servidor = "https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
                break;
            case 13:
                // "AM"
                servidor = "https://nfe.sefaz.am.gov.br/services2/services/RecepcaoEvento";
                break;
            case 14:
                // "RR"
                servidor = "https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
                break;
            case 15:
                // "PA"
                servidor = "https://www.sefazvirtual.fazenda.gov.br/RecepcaoEvento/RecepcaoEvento.asmx";
                break;
            case 16:
                // "AP"
                servidor = "https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
                break;
            case 17:
                // "TO"
                servidor = "https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
                break;
            case 21:
                // "MA"
                servidor = "https://nfce.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
                break;
            case 22:
                // "PI"
                servidor = "https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
                break;
            case 23:
                // "CE"
                servidor = "https://nfe.sefaz.ce.gov.br/nfe2/services/RecepcaoEvento?wsdl";
                break;
            case 24:
                // "RN"
                servidor = "https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
                break;
            case 25:
                // "PB"
                servidor = "https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
                break;
            case 26:
                // "PE"
                servidor = "https://nfe.sefaz.pe.gov.br/nfe-service/services/RecepcaoEvento";
                break;
            case 27:
                // "AL"
                servidor = "https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
                break;
            case 28:
                // "SE"
                servidor = "https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
                break;
            case 29:
                // "BA"
                servidor = "https://nfe.sefaz.ba.gov.br/webservices/sre/recepcaoevento.asmx";
                break;
            case 31:
                // "MG"
                servidor = "https://nfe.fazenda.mg.gov.br/nfe2/services/RecepcaoEvento";
                break;
            case 32:
                // "ES"
                servidor = "https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
                break;
            case 33:
                // "RJ"
                servidor = "https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
                break;
            case 35:
                // "SP"
                servidor = "https://nfe.fazenda.sp.gov.br/ws/recepcaoevento.asmx";
                break;
            case 41:
                // "PR"
                servidor = "https://nfe.fazenda.pr.gov.br/nfe/NFeRecepcaoEvento?wsdl";
                break;
            case 42:
                // "SC"
                servidor = "https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
                break;
            case 43:
                // "RS"
                servidor = "https://nfe.sefazrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
                break;
            case 50:
                // "MS"
                servidor = "https://nfe.fazenda.ms.gov.br/producao/services2/RecepcaoEvento";
                break;
            case 51:
                // "MT"
                servidor = "https://nfe.sefaz.mt.gov.br/nfews/v2/services/RecepcaoEvento?wsdl";
                break;
            case 52:
                // "GO"
                servidor = "https://nfe.sefaz.go.gov.br/nfe/services/v2/RecepcaoEvento?wsdl";
                break;
            case 53:
                // "DF"
                servidor = "https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
                break;
            default:
                break;
        }

        return servidor;

    }

    /**
     * Writes to standard output with an "INFO: " prefix rather than through the Logger used in the
     * catch blocks.
     */
    private static void info(String info) {
        System.out.println("INFO: " + info);
    }

    /**
     * Same as info, but with an "ERROR: " prefix.
     */
    private static void error(String error) {
        System.out.println("ERROR: " + error);
    }

}
