/*
 * Sends a signed NFC-e cancellation event to a state reception web service and turns the reply
 * into a message string. principal reads the state code, environment and certificate alias from
 * static fields of CarregaXml and picks the endpoint through one of the two switch tables. It
 * loads a client certificate from the Windows user key store and registers a process-wide https
 * Protocol built on it. It then posts the "-ass.xml" file, saves the reply as "-ret.xml" and
 * matches cStat/xMotivo text to decide success. Every Exception is logged and converted into the
 * returned text rather than propagated.
 */
package br.com.talvenex.controller;

import Aplicacao.CarregaXml;

import br.com.talvenex.util.SocketFactoryDinamico;
import br.com.talvenex.util.StringUtil;
import br.com.swconsultoria.nfe.schema.envEventoCancNFe.ObjectFactory;
import br.com.swconsultoria.nfe.schema.envEventoCancNFe.TEnvEvento;
import br.inf.portalfiscal.www.nfe.wsdl.recepcaoevento.RecepcaoEventoStub;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import java.rmi.RemoteException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axis2.AxisFault;
import org.apache.commons.httpclient.protocol.Protocol;

public class NFCeCancelamento {

	/**
	 * Assigned from the key-store entry whose alias matches CarregaXml.CertAlias; principal's
	 * later local privateKey variable shadows this field.
	 */
	private PrivateKey privateKey;

	/**
	 * fileCancNFe names the unsigned XML; the signed copy must already exist beside it with every
	 * ".xml" replaced by "-ass.xml", so "canc.xml" is read from "canc-ass.xml".
	 */
	public String principal(String fileCancNFe) {
		String Mensagem = "";
		try {

			// 3. UF
			String codigoDoEstado = CarregaXml.UfNfe;

			// 4. Servidor
			String servidor = "";
			// Ambiente "1" selects the production table and "2" the test table; any other value
			// leaves servidor empty, new URL("") throws, and the generic catch returns the
			// not-cancelled message. A non-numeric UfNfe fails the same way through parseInt.
			if (CarregaXml.Ambiente.equals("1")) {
				servidor = webServiceCancelamentoProducao(Integer
						.parseInt(codigoDoEstado));
			} else if (CarregaXml.Ambiente.equals("2")) {
				servidor = webServiceCancelamento(Integer
						.parseInt(codigoDoEstado));
			}
			URL url = new URL(servidor);

			// 5. nfecacerts
			String arquivoCacertsGeradoParaCadaEstado = "keystore/NFeCacerts";

			// When the file exists, the relative path is resolved against the working directory
			// and used as is; otherwise the parent folder is created and the path becomes whatever
			// caminho() returns.
			File file = new File(arquivoCacertsGeradoParaCadaEstado);
			if (!file.isFile()) {
				// file não existe então criar
				file.getParentFile().mkdirs();
				// gera o cacerts automatico caso nao exista
				NFeBuildAllCacerts cacerts = new NFeBuildAllCacerts();
				arquivoCacertsGeradoParaCadaEstado = cacerts.caminho();

			}

			String senhaDoCertificadoDoCliente = "1234";
			// Windows-MY through SunMSCAPI is the current user's certificate store, so this step
			// only works on a Windows JVM.
			KeyStore ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
			try {

				ks.load(null, senhaDoCertificadoDoCliente.toCharArray());

			} catch (IOException e) {
				// Any IOException from load is reported as a wrong password or invalid
				// certificate, and the generic catch below then replaces it with the not-cancelled
				// message.
				throw new Exception(
						"Senha do Certificado Digital incorreta ou Certificado inválido.");
			}

			Enumeration<String> aliasesEnum;
			String alias;
			KeyStore.PrivateKeyEntry pkEntry = null;
			aliasesEnum = ks.aliases();
      alias = "";
			// Aliases are compared without regard to case and the loop stops at the first match,
			// leaving alias on it. With no match, alias keeps the last alias listed, or "" for an
			// empty store, and that alias is the one used for the certificate and key below.
			while (aliasesEnum.hasMoreElements())
			{
				alias = aliasesEnum.nextElement();

      if (alias.equalsIgnoreCase(CarregaXml.CertAlias)) {
        // The cast assumes the matched entry holds a private key; a certificate-only entry throws
        // ClassCastException, which the generic catch handles.
        pkEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(alias,
                new KeyStore.PasswordProtection(
                        senhaDoCertificadoDoCliente.toCharArray()
                )
        );


				this.privateKey = pkEntry.getPrivateKey();
        break;
      }
			}

			int SSL_PORT = 443;
			X509Certificate certificate = (X509Certificate) ks
					.getCertificate(alias);
			PrivateKey privateKey = (PrivateKey) ks.getKey(alias,
					senhaDoCertificadoDoCliente.toCharArray());
			SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico(
					certificate, privateKey);

			socketFactoryDinamico
					.setFileCacerts(arquivoCacertsGeradoParaCadaEstado);
			// registerProtocol replaces the "https" handler of commons-httpclient for the whole
			// JVM. It must run before the stub call so the request presents this client
			// certificate, and it also affects any later https use of that library.
			Protocol protocol = new Protocol("https", socketFactoryDinamico,
					SSL_PORT);
			Protocol.registerProtocol("https", protocol);

			// 6. xml do cancelamento assinado em string
			String xmlEnvNFe = NFCeAutorizacao.lerXML(fileCancNFe.replace(".xml",
          "-ass.xml"));

			// Malformed signed XML raises XMLStreamException here, which is reported as a
			// web-service problem.
			OMElement ome = AXIOMUtil.stringToOM(xmlEnvNFe);
			RecepcaoEventoStub.NfeDadosMsg dadosMsg = new RecepcaoEventoStub.NfeDadosMsg();
			dadosMsg.setExtraElement(ome);

			RecepcaoEventoStub.NfeCabecMsg nfeCabecMsg = new RecepcaoEventoStub.NfeCabecMsg();
			// The header carries the same state code that chose the endpoint, with data version
			// "1.00".
			nfeCabecMsg.setCUF(codigoDoEstado);
			nfeCabecMsg.setVersaoDados("1.00");

			RecepcaoEventoStub.NfeCabecMsgE nfeCabecMsgE = new RecepcaoEventoStub.NfeCabecMsgE();

			nfeCabecMsgE.setNfeCabecMsg(nfeCabecMsg);

			// The stub posts to the endpoint chosen above.
			RecepcaoEventoStub stub = new RecepcaoEventoStub(url.toString());

			RecepcaoEventoStub.NfeRecepcaoEventoResult result = stub.nfeRecepcaoEvento(dadosMsg,
					nfeCabecMsgE);

			info(result.getExtraElement().toString());
			System.out.println("Retorno Cancelamento: "
					+ result.getExtraElement().toString());

			// Accents are removed only from the saved copy; the status checks below read the raw
			// reply text.
			String xmlRet = StringUtil.removerAcentos(result.getExtraElement()
					.toString());
      // The piece before the first ".xml": "nota.xml" gives "nota" and the reply is saved as
      // "nota-ret.xml".
      String[] caminho	= fileCancNFe.split("\\.xml");
      // If the name contains no ".xml", caminho[0] is the whole path and "-ret.xml" is simply
      // appended.
      NFeAutorizacao.salvarArquivo(caminho[0] + "-ret.xml", xmlRet);

			// verifica sucesso do cancelamento

			String canc = result.getExtraElement().toString();
			// Text-based parsing: after splitting on "cStat", element 1 is the lot's code and element
			// 3 the event's. Stripping '>', '<' and '/' leaves the value, so "<cStat>135</cStat>"
			// gives "135".
			String[] ret = canc.split("cStat");
			// Fewer than three "cStat" occurrences in the reply throw
			// ArrayIndexOutOfBoundsException, which ends in the not-cancelled message.
			String infCanc = ret[3].replaceAll(">", "");

			infCanc = infCanc.replaceAll("<", "");
			infCanc = infCanc.replaceAll("/", "");

			System.out.println("infCanc = " + infCanc);


			// The same split scheme applies to xMotivo: element 1 is the lot's reason and element
			// 3 the event's, and both need at least three occurrences.
			String[] ret2 = canc.split("xMotivo");
			String xMotivo = ret2[1].replaceAll(">", "");
			String xMotivoReal = ret2[3].replaceAll(">", "");

			xMotivo = xMotivo.replaceAll("<", "");
			xMotivo = xMotivo.replaceAll("/", "");

			xMotivoReal = xMotivoReal.replaceAll("<", "");
			xMotivoReal = xMotivoReal.replaceAll("/", "");

			// Because && binds tighter than ||, the lot reason must contain "Lote de Evento
			// Processado" in both branches. For example, lot "Lote de Evento Processado" with
			// event "Evento registrado e vinculado a NF-e" succeeds, while any other event reason
			// builds the error message from infCanc and xMotivoReal.
			if ((xMotivoReal
					.contains("Evento registrado e vinculado")
					&& xMotivo.contains("Lote de Evento Processado"))
					|| xMotivoReal
					.contains("Cancelamento homologado fora de prazo")
					&& xMotivo.contains("Lote de Evento Processado")) {

				info("| NOTA CANCELADA COM SUCESSO!!");
				Mensagem = "| NOTA CANCELADA COM SUCESSO!!";

			} else {
				System.out.println("FALHA NO CANCELAMENTO : inf. Canc "
						+ xMotivoReal);
				System.out.println("Erro Cancelamento - cStat " + infCanc
						+ ": " + xMotivoReal);
				Mensagem = "Erro Cancelamento - cStat " + infCanc + ": "
						+ xMotivoReal;
			}

		} catch (XMLStreamException ex) {
			Logger.getLogger(XMLStreamException.class.getName()).log(
					Level.SEVERE, null, ex);
			// The exception is thrown and caught at once only to build the "Problemas com o web
			// service: ..." text that becomes the returned message.
			try {
				throw new Exception("Problemas com o web service: "
						+ ex.getMessage());
			} catch (Exception ex1) {
				Logger.getLogger(NFeCancelamento.class.getName()).log(
						Level.SEVERE, null, ex1);
				Mensagem = ex1.getMessage();
			}

		} catch (AxisFault ex) {
			// Every AxisFault is reported as server overuse; the fault itself goes to the log.
			System.out
					.println("Servidor consumido de forma desenfreada. Intervalo entre consultas (delay) de no mínimo 3 minutos");
			Mensagem = "Probelma de consumo do servidor";
			Logger.getLogger(AxisFault.class.getName()).log(Level.SEVERE, null,
					ex);

		} catch (RemoteException ex) {
			// Only RemoteExceptions that are not AxisFault reach this clause, because the
			// AxisFault subclass is caught first; the compiler rejects the reverse order.
			Logger.getLogger(RemoteException.class.getName()).log(Level.SEVERE,
					null, ex);
			try {
				throw new Exception("Problemas com o web service: "
						+ ex.getMessage());
			} catch (Exception ex1) {
				Logger.getLogger(NFeCancelamento.class.getName()).log(
						Level.SEVERE, null, ex1);
				Mensagem = ex1.getMessage();
			}

		} catch (Exception e) {
			// Anything not caught above, such as an empty URL, key-store errors or a reply too
			// short for the splits, lands here with its detail only in the log.
			Logger.getLogger(NFCeCancelamento.class.getName()).log(Level.SEVERE, null, e);
			System.out.println("*********NOTA NÃO CANCELADA*********");
			Mensagem = "*********NOTA NÃO CANCELADA*********";
		}
		// Holds the success text, an error text built from the reply, or a failure text from a
		// catch; it stays "" only if a path above sets nothing.
		return Mensagem;
	}

	/**
	 * Test-environment endpoints keyed by the numeric state codes noted beside each case, and many
	 * states share the same svrs address. For example, 35 gives the SP URL. MG (31) and any
	 * unlisted code return "", which makes principal fail when it builds the URL.
	 */
	public static String webServiceCancelamento(int estado) {
		String servidor = "";
		switch (estado) {
		case 11: // RO
			servidor = "https://nfce-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 12: // AC
			servidor = "https://nfce-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 13: // AM
			servidor = "https://homnfce.sefaz.am.gov.br/nfce-services/services/RecepcaoEvento";
			break;
		case 14: // RR
			servidor = "https://nfce-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 15: // PA
			servidor = "https://nfce-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 16: // AP
			servidor = "https://nfce-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 17: // TO
			servidor = "https://nfce-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 21: // MA
			servidor = "https://nfce-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 22: // PI
			servidor = "https://nfce-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 23: // CE
			servidor = "https://nfceh.sefaz.ce.gov.br/nfce/services/RecepcaoEvento?wsdl";
			break;
		case 24: // RN
			servidor = "https://nfce-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 25: // PB
			servidor = "https://nfce-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 26: // PE
			servidor = "https://nfce-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 27: // AL
			servidor = "https://nfce-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 28: // SE
			servidor = "https://nfce-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 29: // BA
			servidor = "https://nfce-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 31: // MG
			servidor = "";
			break;
		case 32: // ES
			servidor = "https://nfce-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 33: // RJ
			servidor = "https://nfce-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 35: // SP
			servidor = "https://homologacao.nfce.fazenda.sp.gov.br/ws/recepcaoevento.asmx";
			break;
		case 41: // PR
			servidor = "https://homologacao.nfce.fazenda.pr.gov.br/nfce/NFeRecepcaoEvento?wsdl";
			break;
		case 42: // SC
			servidor = "https://nfce-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 43: // RS
			servidor = "https://nfce-homologacao.sefazrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 50: // MS
			servidor = "https://homologacao.nfce.fazenda.ms.gov.br/homologacao/services2/RecepcaoEvento";
			break;
		case 51: // MT
			servidor = "https://homologacao.sefaz.mt.gov.br/nfcews/services/RecepcaoEvento";
			break;
		case 52: // GO
			servidor = "https://homolog.sefaz.go.gov.br/nfe/services/v2/RecepcaoEvento?wsdl";
			break;
		case 53: // DF
			servidor = "https://nfce-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		}
		return servidor;
	}

	/**
	 * Production counterpart of the table above, with the same keys; here both CE (23) and MG (31)
	 * return "", as does any unlisted code.
	 */
	public static String webServiceCancelamentoProducao(int estado) {
		String servidor = "";
		switch (estado) {
		case 11: // RO
			servidor = "https://nfce.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 12: // AC
			servidor = "https://nfce.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 13: // AM
			servidor = "https://nfce.sefaz.am.gov.br/nfce-services/services/RecepcaoEvento";
			break;
		case 14: // RR
			servidor = "https://nfce.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 15: // PA
			servidor = "https://nfce.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 16: // AP
			servidor = "https://nfce.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 17: // TO
			servidor = "https://nfce.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 21: // MA
			servidor = "https://nfce.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 22: // PI
			servidor = "https://nfce.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 23: // CE
			servidor = "";
			break;
		case 24: // RN
			servidor = "https://nfce.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 25: // PB
			servidor = "https://nfce.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 26: // PE
			servidor = "https://nfce.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 27: // AL
			servidor = "https://nfce.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 28: // SE
			servidor = "https://nfce.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 29: // BA
			servidor = "https://nfce.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 31: // MG
			servidor = "";
			break;
		case 32: // ES
			servidor = "https://nfce.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 33: // RJ
			servidor = "https://nfce.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 35: // SP
			servidor = "https://nfce.fazenda.sp.gov.br/ws/RecepcaoEvento.asmx";
			break;
		case 41: // PR
			servidor = "https://nfce.fazenda.pr.gov.br/nfce/NFeRecepcaoEvento?wsdl";
			break;
		case 42: // SC
			servidor = "https://nfce.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 43: // RS
			servidor = "https://nfce.sefazrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		case 50: // MS
			servidor = "https://nfce.fazenda.ms.gov.br/producao/services2/RecepcaoEvento";
			break;
		case 51: // MT
			servidor = "https://nfce.sefaz.mt.gov.br/nfcews/services/RecepcaoEvento?wsdl";
			break;
		case 52: // GO
			servidor = "https://nfe.sefaz.go.gov.br/nfe/services/v2/RecepcaoEvento?wsdl";
			break;
		case 53: // DF
			servidor = "https://nfce.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
			break;
		}
		return servidor;
	}

	/**
	 * Marshals the event into a compact XML fragment, with no declaration because JAXB_FRAGMENT is
	 * true. It then edits the text: it removes the ns2 signature-namespace declaration, which must
	 * match exactly including its trailing space, and gives <NFe> the portal's default namespace.
	 */
	private static String strValueOf(TEnvEvento envEvento) throws JAXBException {

		JAXBContext context = JAXBContext.newInstance(TEnvEvento.class);
		Marshaller marshaller = context.createMarshaller();
		JAXBElement<TEnvEvento> element = new ObjectFactory()
				.createEnvEvento(envEvento);

		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
		marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);

		StringWriter sw = new StringWriter();
		marshaller.marshal(element, sw);
		String xml = sw.toString();
		xml = xml.replaceAll("xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\" ", "");
		xml = xml.replaceAll("<NFe>", "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
		return xml;
	}

	/**
	 * Writes to standard output with an "INFO: " prefix instead of the Logger used in the catch
	 * blocks.
	 */
	private static void info(String info) {
		System.out.println("INFO: " + info);
	}

	/**
	 * Same as info but with an "ERROR: " prefix.
	 */
	private static void error(String error) {
		System.out.println("ERROR: " + error);
	}
}
