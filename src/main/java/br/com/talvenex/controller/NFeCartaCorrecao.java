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

public class NFeCartaCorrecao {

    private PrivateKey privateKey;

    /**
     * Sends a correction letter event whose unsigned XML path is nfecce and returns a status text.
     * The result is the success banner when the reply text matches, the failure banner on
     * AxisFault or any other exception, and an empty string when the event is rejected or an
     * XML/RemoteException occurs.
     */
    public String principal(String fileCCeNFe) {
        String mensagem = "";
        try {

            info("| XML CCe: " + fileCCeNFe);

            String codigoDoEstado = CarregaXml.UfNfe;
            String servidor = "";

            // Only "1" (production) and "2" (homologation) pick a server. Any other value, or a
            // state code missing from the tables, leaves servidor empty, so new URL throws and the
            // final catch returns the failure banner.
            if (CarregaXml.Ambiente.equals("1")) {
                // A non-numeric state code throws NumberFormatException here, which the final
                // catch handles.
                servidor = webServiceCCeProducao(Integer.parseInt(codigoDoEstado));
            } else if (CarregaXml.Ambiente.equals("2")) {
                servidor = webServiceCCe(Integer.parseInt(codigoDoEstado));
            }

            URL url = new URL(servidor);
            String arquivoCacertsGeradoParaCadaEstado = "keystore/NFeCacerts";
            //verificamos se o certificado cacerts de todos os estados existe
            File file = new File(arquivoCacertsGeradoParaCadaEstado);
            // When the cacerts file is absent it is generated, and the path returned by caminho()
            // replaces the default for the TLS trust setup below.
            if (!file.isFile()) {
                file.getParentFile().mkdirs();
                NFeBuildAllCacerts cacerts = new NFeBuildAllCacerts();
                arquivoCacertsGeradoParaCadaEstado = cacerts.caminho();
            }

            final String senhaDoCertificadoDoCliente = "1234";

            KeyStore ks = null;
            // This reads the Windows user certificate store through the SunMSCAPI provider, so it
            // only works on Windows. load is then called with a null stream because that store has
            // no file.
            ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");

            try {
                ks.load(null, senhaDoCertificadoDoCliente.toCharArray());
            } catch (IOException e) {
                throw new Exception("Senha do Certificado Digital incorreta ou Certificado inválido.");
            }

            KeyStore.PrivateKeyEntry pkEntry = null;
            Enumeration<String> aliasesEnum = ks.aliases();
            String alias = "";
            // Aliases are compared ignoring case. If none matches, the loop ends with alias
            // holding the last alias listed, or "" when the store is empty, and the
            // lookups below the loop use that value.
            while (aliasesEnum.hasMoreElements()) {
                alias = aliasesEnum.nextElement();
                if (alias.equalsIgnoreCase(CarregaXml.CertAlias)) {
                    pkEntry = (KeyStore.PrivateKeyEntry) ks
                            .getEntry(alias,
                                    new KeyStore.PasswordProtection(senhaDoCertificadoDoCliente.toCharArray()));
                    privateKey = pkEntry.getPrivateKey();
                    break;
                }
            }

            final int SSL_PORT = 443;
            // The client certificate and key given to the socket factory come from this alias, not
            // from the field set in the loop.
            X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
            PrivateKey privateKey = (PrivateKey) ks.getKey(alias, senhaDoCertificadoDoCliente.toCharArray());

            // The socket factory presents the client certificate and key and trusts the cacerts
            // file set on the next line.
            br.com.talvenex.util.SocketFactoryDinamico socketFactoryDinamico = new br.com.talvenex.util.SocketFactoryDinamico(certificate, privateKey);
            //Settando certificado Cacerts de cada estado
            socketFactoryDinamico.setFileCacerts(arquivoCacertsGeradoParaCadaEstado);

            // Registering "https" replaces the handler for every later commons-httpclient https
            // connection in the JVM. It must run before the stub call so that call uses the client
            // certificate.
            Protocol protocol = new Protocol("https", socketFactoryDinamico, SSL_PORT);
            Protocol.registerProtocol("https", protocol);

            // The signed file must already exist beside the input, named by replacing ".xml" with
            // "-ass.xml", for example "cce.xml" becomes "cce-ass.xml".
            String xmlEnvNFe = NFeAutorizacao.lerXML(fileCCeNFe.replace(".xml", "-ass.xml"));
            // The signed XML is parsed into an element. Malformed content throws
            // XMLStreamException, caught below.
            OMElement ome = AXIOMUtil.stringToOM(xmlEnvNFe);

            RecepcaoEventoStub.NfeDadosMsg dadosMsg = new RecepcaoEventoStub.NfeDadosMsg();
            dadosMsg.setExtraElement(ome);

            RecepcaoEventoStub.NfeCabecMsg nfeCabecMsg = new RecepcaoEventoStub.NfeCabecMsg();
            // The header state code is the same UF value used to choose the endpoint.
            nfeCabecMsg.setCUF(codigoDoEstado);

            //Versão 1.00 da carta de correção
            nfeCabecMsg.setVersaoDados("1.00");

            RecepcaoEventoStub.NfeCabecMsgE nfeCabecMsgE = new RecepcaoEventoStub.NfeCabecMsgE();
            nfeCabecMsgE.setNfeCabecMsg(nfeCabecMsg);

            // The stub is built from the endpoint chosen for this state and environment.
            RecepcaoEventoStub stub = new RecepcaoEventoStub(url.toString());
            RecepcaoEventoStub.NfeRecepcaoEventoResult result = stub.nfeRecepcaoEvento(dadosMsg, nfeCabecMsgE);
            info(result.getExtraElement().toString());
            System.out.println("Retorno CCe: " + result.getExtraElement().toString());

            // Accents are removed from the reply before it is saved; the parsing below uses the
            // unmodified reply.
            String xmlRet = StringUtil.removerAcentos(result.getExtraElement().toString());
            // Index 0 is everything before the first ".xml", so "nota.xml" gives "nota" and the
            // reply is saved as "nota-ret.xml".
            String[] caminhox = fileCCeNFe.split("\\.xml");
            NFeAutorizacao.salvarArquivo(caminhox[0] + "-ret.xml", xmlRet);
            
             String cce = result.getExtraElement().toString();
            // The reply is cut on the tag name, so the next to last part is the text between the
            // last opening and closing tags: the event's, or the batch's when no event came back.
            // For "<cStat>135</cStat>" the parts are "", ">135</" and ">", and stripping <, > and /
            // leaves "135". Without the tag the index is out of range and the final catch returns
            // the failure banner.
            String[] partesStat = cce.split("cStat");
            String infCCe = partesStat[partesStat.length - 2].replaceAll(">", "");
            infCCe = infCCe.replaceAll("<", "");
            infCCe = infCCe.replaceAll("/", "");
            System.out.println("infCCe = " + infCCe);
            // Same cut for xMotivo, so a reply holding the batch's and the event's pairs yields the
            // event's.
            String[] partesMotivo = cce.split("xMotivo");
            String xMotivo = partesMotivo[partesMotivo.length - 2].replaceAll(">", "");
            xMotivo = xMotivo.replaceAll("<", "");
            xMotivo = xMotivo.replaceAll("/", "");

              // Only the event registered and linked counts as success.
              if (!xMotivo.contains("Evento registrado e vinculado")) {

                System.out.println("FALHA NA CARTA DE CORREÇÃO : inf. CCe " + infCCe);
                System.out.println("Erro CCe - cStat " + infCCe + ": " + xMotivo);

            } else {
                info("| NOTA CARTA DE CORREÇÃO ENVIADA COM SUCESSO!!");
               mensagem =  "*********ENVIO REALIZADO COM SUCESSO!*********";
            }
            



        } catch (XMLStreamException ex) {
            Logger.getLogger(XMLStreamException.class.getName()).log(Level.SEVERE, null, ex);
            try {
                throw new Exception("Problemas com o web service: " + ex.getMessage());
            } catch (Exception ex1) {
                Logger.getLogger(NFeCartaCorrecao.class.getName()).log(Level.SEVERE, null, ex1);
            }

        } catch (AxisFault ex) {
            // The message assumes the server refused the call for excess frequency, asking for at
            // least 3 minutes between queries.
            System.out.println("Servidor consumido de forma desenfreada. Intervalo entre consultas (delay) de no mínimo 3 minutos");
            mensagem =  "*********CARTA DE CORREÇÃO NÃO CONCLUÍDA*********";
         
            Logger.getLogger(AxisFault.class.getName()).log(Level.SEVERE, null, ex);
        } catch (RemoteException ex) {
            Logger.getLogger(RemoteException.class.getName()).log(Level.SEVERE, null, ex);
            try {
                throw new Exception("Problemas com o web service: " + ex.getMessage());
            } catch (Exception ex1) {
                Logger.getLogger(NFeCartaCorrecao.class.getName()).log(Level.SEVERE, null, ex1);
            }

        } catch (Exception e) {
            Logger.getLogger(NFeCartaCorrecao.class.getName()).log(Level.SEVERE, null, e);
            System.out.println("*********CARTA DE CORREÇÃO NÃO CONCLUÍDA*********");
            mensagem =  "*********CARTA DE CORREÇÃO NÃO CONCLUÍDA*********";
       }
        return mensagem;
    }

    /**
     * Maps the numeric state code to the homologation (test) endpoint of the event reception
     * service. Codes with no case return "".
     */
    public static String webServiceCCe(int estado) {
        String servidor = "";

        switch (estado) {
            case 11: //Rondônia
                servidor = "https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx"; //SVRS
                break;
            case 12: //Acre
                servidor = "https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";//SVRS
                break;
            case 13: //Amazonas
                servidor = "https://homnfe.sefaz.am.gov.br/services2/services/RecepcaoEvento";//Sefaz Amazonas
                break;
            case 14://Roraima
                servidor = "https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";//SVRS
                break;
            case 15://Pará
                servidor = "https://hom.sefazvirtual.fazenda.gov.br/RecepcaoEvento/RecepcaoEvento.asmx";//SVAN
                break;
            case 16://Amapá
                servidor = "https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";//SVRS
                break;
            case 17://Tocantins
                servidor = "https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";//SVRS
                break;
            case 21: //Maranhão
                servidor = "https://hom.sefazvirtual.fazenda.gov.br/RecepcaoEvento/RecepcaoEvento.asmx";//SVAN
                break;
            case 22: //Piauí
                servidor = "https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";//SVRS
                break;
            case 23: //Ceará
                servidor = "https://nfeh.sefaz.ce.gov.br/nfe2/services/RecepcaoEvento?wsdl";//Sefa Ceará
                break;
            case 24: //Rio Grande do norte
                servidor = "https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";//SVRS
                break;
            case 25: //Paraíba
                servidor = "https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";//SVRS
                break;
            case 26: //Pernambuco
                servidor = "https://nfehomolog.sefaz.pe.gov.br/nfe-service/services/RecepcaoEvento";//Sefaz Pernambuco
                break;
            case 27: //Alagoas
                servidor = "https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";//SVRS
                break;
            case 28: // Sergipe
                servidor = "https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";//SVRS
                break;
            case 29: //Bahia
                servidor = "https://hnfe.sefaz.ba.gov.br/webservices/sre/recepcaoevento.asmx";//Sefaz Bahia
                break;
            case 31: //Minas Gerais
                servidor = "https://hnfe.fazenda.mg.gov.br/nfe2/services/RecepcaoEvento";////Sefaz Minas Gerais
                break;
            case 32: //Espírito Santo
                servidor = "https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";//SVRS
                break;
            case 33: //Rio de Janeiro
                servidor = "https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";//SVRS
                break;
            case 35: //São Paulo
                servidor = "https://homologacao.nfe.fazenda.sp.gov.br/ws/recepcaoevento.asmx";//Sefaz São Paulo
                break;
            case 41: //Paraná
                servidor = "https://homologacao.nfe2.fazenda.pr.gov.br/nfe-evento/NFeRecepcaoEvento?wsdl";//Sefaz Paraná
                break;
            case 42: //Santa Catariana
                servidor = "https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";//SVRS
                break;
            case 43: // Rio Grande do Sul 
                servidor = "https://homologacao.nfe.sefaz.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";//Sefaz Rio Grande do Sul
                break;
            case 50: //Mato Grosso do Sul
                servidor = "https://homologacao.nfe.ms.gov.br/homologacao/services2/RecepcaoEvento";//Sefaz Mato Grosso do Sul
                break;
            case 51: //Mato Grosso
                servidor = "https://homologacao.sefaz.mt.gov.br/nfews/v2/services/RecepcaoEvento?wsdl";
                break;
            case 52: //Goiás
                servidor = "https://homolog.sefaz.go.gov.br/nfe/services/v2/RecepcaoEvento?wsdl";
                break;
            case 53: //Distrito Federal
                servidor = "https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";//SVRS
                break;
        }
        return servidor;
    }

    /**
     * Production counterpart of webServiceCCe, with the same codes. Codes with no case return "".
     */
    public static String webServiceCCeProducao(int estado) {
        String servidor = "";

        switch (estado) {
            case 11: //Rondônia
                servidor = "https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx"; //SVRS
                break;
            case 12: //Acre
                servidor = "https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";//SVRS
                break;
            case 13: //Amazonas
                servidor = "https://nfe.sefaz.am.gov.br/services2/services/RecepcaoEvento";//Sefaz Amazonas
                break;
            case 14://Roraima
                servidor = "https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";//SVRS
                break;
            case 15://Pará
                servidor = "https://www.sefazvirtual.fazenda.gov.br/RecepcaoEvento/RecepcaoEvento.asmx";//SVAN
                break;
            case 16://Amapá
                servidor = "https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";//SVRS
                break;
            case 17://Tocantins
                servidor = "https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";//SVRS
                break;
            case 21: //Maranhão
                servidor = "https://www.sefazvirtual.fazenda.gov.br/RecepcaoEvento/RecepcaoEvento.asmx";//SVAN
                break;
            case 22: //Piauí
                servidor = "https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";//SVRS
                break;
            case 23: //Ceará
                servidor = "https://nfe.sefaz.ce.gov.br/nfe2/services/RecepcaoEvento?wsdl";//Sefa Ceará
                break;
            case 24: //Rio Grande do norte
                servidor = "https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";//SVRS
                break;
            case 25: //Paraíba
                servidor = "https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";//SVRS
                break;
            case 26: //Pernambuco
                servidor = "https://nfe.sefaz.pe.gov.br/nfe-service/services/RecepcaoEvento";//Sefaz Pernambuco
                break;
            case 27: //Alagoas
                servidor = "https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";//SVRS
                break;
            case 28: // Sergipe
                servidor = "https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";//SVRS
                break;
            case 29: //Bahia
                servidor = "https://nfe.sefaz.ba.gov.br/webservices/sre/recepcaoevento.asmx";//Sefaz Bahia
                break;
            case 31: //Minas Gerais
                servidor = "https://nfe.fazenda.mg.gov.br/nfe2/services/RecepcaoEvento";//Sefaz Minas Gerais
                break;
            case 32: //Espírito Santo
                servidor = "https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";//SVRS
                break;
            case 33: //Rio de Janeiro
                servidor = "https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";//SVRS
                break;
            case 35: //São Paulo
                servidor = "https://nfe.fazenda.sp.gov.br/ws/recepcaoevento.asmx";//Sefaz São Paulo
                break;
            case 41: //Paraná
                servidor = "https://nfe.fazenda.pr.gov.br/nfe/NFeRecepcaoEvento?wsdl";//Sefaz Paraná
                break;
            case 42: //Santa Catariana
                servidor = "https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";//SVRS
                break;
            case 43: // Rio Grande do Sul 
                servidor = "https://nfe.sefazrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";//Sefaz Rio Grande do Sul
                break;
            case 50: //Mato Grosso do Sul
                servidor = "https://nfe.fazenda.ms.gov.br/producao/services2/RecepcaoEvento";//Sefaz Mato Grosso do Sul
                break;
            case 51: //Mato Grosso
                servidor = "https://nfe.sefaz.mt.gov.br/nfews/v2/services/RecepcaoEvento?wsdl";
                break;
            case 52: //Goiás
                servidor = "https://nfe.sefaz.go.gov.br/nfe/services/v2/RecepcaoEvento?wsdl";
                break;
            case 53: //Distrito Federal
                servidor = "https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";//SVRS
                break;
        }
        return servidor;
    }

    /**
     * Writes to standard output with an "INFO: " prefix; there is no log level or file.
     */
    private static void info(final String info) {
        System.out.println("INFO: " + info);
    }

    private static void error(final String error) {
        System.out.println("ERROR: " + error);
    }
}
