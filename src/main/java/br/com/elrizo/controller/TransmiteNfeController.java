/*
 * Sends NF-e operations to the tax authority's web services through the swconsultoria NFe library:
 * batch authorisation, cancellation, correction letter (CCe) and number voiding. Each outcome is
 * reported to a server through NFeResource and to the log area of the frmGerenciador window. Each
 * public method picks production or homologation from an ambiente string, builds a
 * ConfiguracoesNfe from the state, that environment and the shared static
 * CertificadoUtil.certificado, then sends its request. It branches on the returned cStat codes by
 * comparing them with StatusEnum. Results are posted as XML, rejections as Gson JSON of the input
 * model with its reason field overwritten, and cancellation and CCe proc XML is also written under
 * a local NFe folder.
 */
package br.com.elrizo.controller;

import Aplicacao.frmGerenciador;

import br.com.elrizo.model.EventoModel;
import br.com.elrizo.model.InutilizacaoModel;
import br.com.elrizo.model.Nfe;
import br.com.elrizo.nfe4.resource.NFeResource;
import br.com.elrizo.nfe4.util.CertificadoUtil;
import br.com.elrizo.nfe4.util.EstadosUtil;
import br.com.elrizo.nfe4.util.InutilizaUtil;
import br.com.talvenex.util.StringUtil;
import br.com.swconsultoria.certificado.Certificado;
import br.com.swconsultoria.certificado.CertificadoService;
import br.com.swconsultoria.certificado.exception.CertificadoException;
import br.com.swconsultoria.nfe.dom.ConfiguracoesNfe;
import br.com.swconsultoria.nfe.dom.enuns.AmbienteEnum;
import br.com.swconsultoria.nfe.dom.enuns.DocumentoEnum;
import br.com.swconsultoria.nfe.dom.enuns.EventosEnum;
import br.com.swconsultoria.nfe.dom.enuns.StatusEnum;
import br.com.swconsultoria.nfe.exception.NfeException;
import br.com.swconsultoria.nfe.schema.envEventoCancNFe.TEnvEvento;
import br.com.swconsultoria.nfe.schema.envEventoCancNFe.TEvento;
import br.com.swconsultoria.nfe.schema.envEventoCancNFe.TProcEvento;
import br.com.swconsultoria.nfe.schema.envEventoCancNFe.TRetEnvEvento;
import br.com.swconsultoria.nfe.schema.envEventoCancNFe.TRetEvento;
import br.com.swconsultoria.nfe.schema.envcce.TretEvento;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TEnviNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TRetEnviNFe;
import br.com.swconsultoria.nfe.schema_4.inutNFe.TInutNFe;
import br.com.swconsultoria.nfe.schema_4.inutNFe.TProcInutNFe;
import br.com.swconsultoria.nfe.schema_4.inutNFe.TRetInutNFe;
import br.com.swconsultoria.nfe.schema_4.retConsReciNFe.TProtNFe;
import br.com.swconsultoria.nfe.schema_4.retConsReciNFe.TRetConsReciNFe;
import br.com.swconsultoria.nfe.util.XmlNfeUtil;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchProviderException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBException;

/**
 * Holds no state of its own; every method is static and builds a fresh configuration per call, so
 * the only shared input is the static certificate in CertificadoUtil read at call time.
 */
public class TransmiteNfeController implements Serializable {

    /**
     * Loads the NF-e batch held by the server for nfe.getId(), signs it, and sends it in
     * asynchronous mode. It then polls the receipt until the batch is processed and posts each
     * stage's XML (signed, receipt, consultation) back to the server. A NullPointerException
     * anywhere in the flow is turned into a validation post; other exceptions propagate to the
     * caller.
     */
    public static void enviarLoteXML4(Nfe nfe) throws NfeException, InterruptedException, CertificadoException, IOException, JAXBException {
        frmGerenciador.frame.logArea.append("Iniciando transmissão\n");
       TEnviNFe NFeJaAssinada = null;
                frmGerenciador.frame.logArea.append("Iniciando certificado \n");
	// Monta a NFe

	try {

		AmbienteEnum ambiente;
		// Only the exact string "1" selects production; any other value, including an empty
		// string, falls to homologation, and a null ambiente throws NullPointerException inside
		// the outer try, which has no catch.
		if(nfe.getAmbiente().equals("1")){
		    ambiente = AmbienteEnum.PRODUCAO;// quando for em produçao
		}else{
		    ambiente = AmbienteEnum.HOMOLOGACAO;//quando for em homologaçao
		}		

		//Cria as configurações iniciais
            ConfiguracoesNfe config = ConfiguracoesNfe.criarConfiguracoes(EstadosUtil.getEstadoEnum(nfe.getEstado()), ambiente,CertificadoUtil.certificado, "/schemas");

		try {

                
                    // The value returned for this id is passed to XmlNfeUtil.leXml, and the
                    // resulting text is unmarshalled into the TEnviNFe batch that will be signed.
                    String xmlCriadoCaminho = NFeResource.getXMLNFe(nfe.getId());
                    String xmlCriado = XmlNfeUtil.leXml(xmlCriadoCaminho);
                    
                    TEnviNFe env = XmlNfeUtil.xmlToObject(xmlCriado, TEnviNFe.class);
                    // indSinc "0" asks for asynchronous processing, which is why the method must
                    // afterwards query the receipt instead of reading the protocol from the send
                    // response.
                    env.setIndSinc("0");
		    NFeJaAssinada = br.com.swconsultoria.nfe.Nfe.montaNfe(config, env, false);

	            String xml = XmlNfeUtil.objectToXml(NFeJaAssinada);
                    try {
                     // The signed XML is stored on the server before transmission; a failure here
                     // is ignored so the send still happens.
                     NFeResource.postXMLAssinado(nfe.getId(), xml);   
                    } catch (Exception e) {}
			   
                            // The send response carries either a receipt (infRec) to be queried
                            // later or, when the batch is rejected at once, only cStat and
                            // xMotivo.
                            TRetEnviNFe retorno = br.com.swconsultoria.nfe.Nfe.enviarNfe(config, NFeJaAssinada, DocumentoEnum.NFE);
                            String xmlRetEnv = XmlNfeUtil.objectToXml(retorno);
                            try {
                            // A failure to store the receipt XML is only logged; the flow goes on
                            // to query the receipt.
                            NFeResource.postXMLRecibo(nfe.getId(), xmlRetEnv);
                            } catch (Exception e) {
                                frmGerenciador.frame.logArea.append( "Erro: " + e.getMessage()+ "\n");
                                // The append just above makes the text non-empty, so length() - 1
                                // is never negative; moving the caret there scrolls the log to the
                                // newest line.
                                frmGerenciador.frame.logArea.setCaretPosition(frmGerenciador.frame.logArea.getText().length() - 1);
                                // Painting through getGraphics() makes the message visible at once
                                // even though this method keeps running and sleeping afterwards.
                                frmGerenciador.frame.logArea.update(frmGerenciador.frame.logArea.getGraphics());
                            }
                            // A batch rejected on receipt has no receipt to query: its reason goes
                            // to the validation post.
                            if (retorno.getInfRec() == null) {
                                // The status is stored as "cStat - xMotivo" on the model, and the
                                // whole model is posted as JSON.
                                nfe.setSituacao(retorno.getCStat() + " - " + retorno.getXMotivo());
                                NFeResource.postXMLValidacao(nfe.getId(), new Gson().toJson(nfe));
                                frmGerenciador.frame.logArea.append("Erro: " + retorno.getXMotivo() + "\n");
                                return;
                            }
        
				// Gives the service five seconds to process the batch before the first receipt
				// query.
				Thread.sleep(5000);
			    
				// Polling: the first query follows the initial wait, then up to 15 more queries
				// run 5 seconds apart while cStat differs from LOTE_PROCESSADO. At most 16 queries
				// and about 80 seconds of sleeping happen in total; for example, a batch processed
				// on the third query stops the loop with i equal to 2.
				TRetConsReciNFe retornoRecibo = br.com.swconsultoria.nfe.Nfe.consultaRecibo(config, retorno.getInfRec().getNRec(), DocumentoEnum.NFE);
                                if(!retornoRecibo.getCStat().equals(StatusEnum.LOTE_PROCESSADO.getCodigo())){
                                 int i=0;
                                while(i < 15 && !retornoRecibo.getCStat().equals(StatusEnum.LOTE_PROCESSADO.getCodigo())){
                             
                                     Thread.sleep(5000);
                                     retornoRecibo = br.com.swconsultoria.nfe.Nfe.consultaRecibo(config, retorno.getInfRec().getNRec(), DocumentoEnum.NFE);
                                 i++;
                                 }
                                }
                                // Serialised after the loop, so it holds the last query made,
                                // whatever its status.
                                String xmlRetCons = XmlNfeUtil.objectToXml(retornoRecibo);
				    // AGUARDANDO O RETORNO DA SEFAZ
					if (retornoRecibo.getCStat().equals(StatusEnum.LOTE_PROCESSADO.getCodigo())) {
					    // verifica se a NFe foi Autorizada ou Não
					    if (retornoRecibo.getProtNFe().get(0).getInfProt().getCStat().equals(StatusEnum.AUTORIZADO.getCodigo())) {
                                                frmGerenciador.frame.logArea.append(retornoRecibo.getProtNFe().get(0).getInfProt().getXMotivo()+ "\n");
				                frmGerenciador.frame.logArea.setCaretPosition(frmGerenciador.frame.logArea.getText().length() - 1);
                                                frmGerenciador.frame.logArea.update(frmGerenciador.frame.logArea.getGraphics());
                                                try{
                                                NFeResource.postXMLConsulta(nfe.getId(), xmlRetCons);
                                                } catch (Exception e) {
                                                System.out.println(e.getMessage());
                                                frmGerenciador.frame.logArea.append("Erro: " + e.getMessage()+ "\n");
                                                frmGerenciador.frame.logArea.setCaretPosition(frmGerenciador.frame.logArea.getText().length() - 1);
                                                frmGerenciador.frame.logArea.update(frmGerenciador.frame.logArea.getGraphics());
                                            }

					    } else if (retornoRecibo.getProtNFe().get(0).getInfProt().getCStat().equals(StatusEnum.DUPLICIDADE.getCodigo())) {
                                           // On a duplicate, the reason text embeds the receipt of
                                           // the earlier submission. Stripping the prefix (with or
                                           // without the accent) and the closing bracket leaves
                                           // just that receipt number: "Rejeição: Duplicidade de
                                           // NF-e [nRec:123]" becomes "123".
                                           String recibo = retornoRecibo.getProtNFe().get(0).getInfProt().getXMotivo();
                                           frmGerenciador.frame.logArea.append(retornoRecibo.getProtNFe().get(0).getInfProt().getXMotivo()+ "\n");
				           frmGerenciador.frame.logArea.setCaretPosition(frmGerenciador.frame.logArea.getText().length() - 1);
                                           frmGerenciador.frame.logArea.update(frmGerenciador.frame.logArea.getGraphics());
                                           recibo = recibo.replace("Rejeição: Duplicidade de NF-e [nRec:", "").replace("]", "");
                                           recibo = recibo.replace("Rejeicao: Duplicidade de NF-e [nRec:", "").replace("]", "");
                                           // Queries the earlier receipt, so the server receives
                                           // the protocol of the submission that was actually
                                           // processed rather than the duplicate rejection.
                                           retornoRecibo = br.com.swconsultoria.nfe.Nfe.consultaRecibo(config, recibo, DocumentoEnum.NFE);
                                           String xmlRetCons1 = XmlNfeUtil.objectToXml(retornoRecibo);
                                               try{
                                                NFeResource.postXMLConsulta(nfe.getId(), xmlRetCons1);
                                                } catch (Exception e) {
                                                System.out.println(e.getMessage());
                                                frmGerenciador.frame.logArea.append("Erro: " + e.getMessage()+ "\n");
                                                frmGerenciador.frame.logArea.setCaretPosition(frmGerenciador.frame.logArea.getText().length() - 1);
                                                frmGerenciador.frame.logArea.update(frmGerenciador.frame.logArea.getGraphics());
                                              }
                                        }else {
                                            
                                            try{
                                                // Any other protocol status is a rejection of the
                                                // note; the consultation XML holding that rejection
                                                // is still posted so the server can read its reason.
                                                frmGerenciador.frame.logArea.append(retornoRecibo.getProtNFe().get(0).getInfProt().getXMotivo()+ "\n");
				                frmGerenciador.frame.logArea.setCaretPosition(frmGerenciador.frame.logArea.getText().length() - 1);
                                                frmGerenciador.frame.logArea.update(frmGerenciador.frame.logArea.getGraphics());
                                                NFeResource.postXMLConsulta(nfe.getId(), xmlRetCons);
                                                } catch (Exception e) {
                                                System.out.println(e.getMessage());
                                                frmGerenciador.frame.logArea.append("Erro: " + e.getMessage()+ "\n");
                                                frmGerenciador.frame.logArea.setCaretPosition(frmGerenciador.frame.logArea.getText().length() - 1);
                                                frmGerenciador.frame.logArea.update(frmGerenciador.frame.logArea.getGraphics());
                                            }
                                        }
					      }				     

                        } catch (NullPointerException ex) {
                            // The exception message becomes the model's situacao and is sent
                            // through the validation post; a failure of that post is ignored, and
                            // the error still reaches the log and the Logger.
                            nfe.setSituacao(ex.getMessage());
                            Gson gson = new Gson();
                            String json = gson.toJson(nfe);
                            try {
                              NFeResource.postXMLValidacao(nfe.getId(), json);  
                            } catch (Exception e) {
                               
                            }
                          System.out.println("Erro Na Validação do Xml: "+ex);
                          frmGerenciador.frame.logArea.append("Erro: "+ex.getMessage()+"\n");
                          frmGerenciador.frame.logArea.setCaretPosition(frmGerenciador.frame.logArea.getText().length() - 1);
                          frmGerenciador.frame.logArea.update(frmGerenciador.frame.logArea.getGraphics());
                            Logger.getLogger(TransmiteNfeController.class.getName()).log(Level.SEVERE, null, ex);
                       }

    } finally {
			
		}
	
}

    /**
     * Builds and sends a cancellation event for an authorised NF-e, identified by its key and
     * protocol. A linked event is saved locally and posted as proc XML; any other outcome posts
     * the EventoModel JSON with its motivo replaced by the returned reason. Only NfeException is
     * caught here; JAXB and encoding errors propagate to the caller.
     */
    public static void cancelarNfe4(EventoModel evento) throws NfeException, CertificadoException, JAXBException, UnsupportedEncodingException {
        
        try {
	
        AmbienteEnum ambiente;
            if(evento.getAmbiente().equals("1")){
                ambiente = AmbienteEnum.PRODUCAO;// quando for em produçao
            }else{
                ambiente = AmbienteEnum.HOMOLOGACAO;//quando for em homologaçao
            }    
	
        ConfiguracoesNfe config = ConfiguracoesNfe.criarConfiguracoes(EstadosUtil.getEstadoEnum(evento.getEstado()), ambiente, CertificadoUtil.certificado,"/schemas");

		TRetEnvEvento retorno = null;
                
	        // Informe a Chave da NFe
		 String chave 		 = evento.getChave().replace("NFe", "");
                // Informe o Protocolo desta NFe;
                 String protocolo 	 = evento.getProtocolo();
		// Informe o CNPJ do Emitente desta NFe
		 String cnpj 		 = evento.getCnpj().replace(".", "") .replace("/", "") .replace("-", "");
		// Informe o motivo do cancelamento
                 String motivo = evento.getMotivo().trim();
                    
                    // The event Id is "ID" + the cancellation event code + the key + "01", where
                    // "01" is the two-digit form of sequence number 1 set below.
                    String id = "ID" + EventosEnum.CANCELAMENTO.getCodigo() + chave + "01";
		
		
		TEnvEvento enviEvento = new TEnvEvento();
		enviEvento.setVersao("1.00");
		// Each call sends a one-event batch, so the batch id is fixed at "1".
		enviEvento.setIdLote("1");
		
		// Evento
		TEvento eventoCancela = new TEvento();
		eventoCancela.setVersao("1.00");
		
		TEvento.InfEvento infoEvento = new TEvento.InfEvento();
		infoEvento.setId(id);
		infoEvento.setChNFe(chave);
		// The same state value given to EstadosUtil for the configuration is written as the
		// event's cOrgao, and the ambiente string is written as tpAmb unchanged.
		infoEvento.setCOrgao(evento.getEstado());
		infoEvento.setTpAmb(evento.getAmbiente());
		if(cnpj.length()==14)
		   infoEvento.setCNPJ(cnpj);
		else
			infoEvento.setCPF(cnpj);
			
		infoEvento.setDhEvento(XmlNfeUtil.dataNfe(LocalDateTime.now()));
		infoEvento.setTpEvento(EventosEnum.CANCELAMENTO.getCodigo());
		// Sequence 1 must match the "01" suffix in the Id built above.
		infoEvento.setNSeqEvento(String.valueOf(1));
		infoEvento.setVerEvento("1.00");
		
		// Evento Cancelamento
		TEvento.InfEvento.DetEvento detEvento = new TEvento.InfEvento.DetEvento();
		detEvento.setVersao("1.00");
		detEvento.setDescEvento("Cancelamento");
		detEvento.setNProt(protocolo.trim());
		// The justification is the trimmed reason run through StringUtil's removerAcentos, then
		// removerAcentos2, then toUpperCaseSansAccent.
		detEvento.setXJust(StringUtil.toUpperCaseSansAccent("",StringUtil.removerAcentos2(StringUtil.removerAcentos(motivo))));
		
		infoEvento.setDetEvento(detEvento);
		eventoCancela.setInfEvento(infoEvento);
		enviEvento.getEvento().add(eventoCancela);
		
		// Envia o Evento de cancelamento
		retorno = br.com.swconsultoria.nfe.Nfe.cancelarNfe(config, enviEvento, Boolean.FALSE, DocumentoEnum.NFE);
                XmlNfeUtil.objectToXml(retorno);
                // Verifica se o evento foi processado	
		if ((StatusEnum.LOTE_EVENTO_PROCESSADO.getCodigo()).equals(retorno.getCStat())) {
                }
                
                // A batch not processed carries no event return: it is posted as a rejection with
                // the batch's reason.
                if(!(StatusEnum.LOTE_EVENTO_PROCESSADO.getCodigo()).equals(retorno.getCStat())){
                // The model's motivo is overwritten with the batch reason before the whole model
                // is serialised and posted as a rejection.
                evento.setMotivo(retorno.getXMotivo());
                Gson gson = new Gson();
                String json = gson.toJson(evento);
                NFeResource.postXMLCanceladoRejeicao(json);
                return;
                }
                        // Verifica se o evento foi vinculado à NFe
                 if ((StatusEnum.EVENTO_VINCULADO.getCodigo()).equals(retorno.getRetEvento().get(0).getInfEvento().getCStat())) {
                     try{
                         System.out.println("Status:"+retorno.getRetEvento().get(0).getInfEvento().getCStat());
                         System.out.println("Motivo:"+retorno.getRetEvento().get(0).getInfEvento().getXMotivo());
                         System.out.println("Data:"+retorno.getRetEvento().get(0).getInfEvento().getDhRegEvento());
                         
                         // The proc XML pairs the sent event with the first returned event result;
                         // that pairing is what gets saved and posted.
                         TProcEvento procEvento = new TProcEvento();
                         procEvento.setVersao("1.00");
                         procEvento.setEvento(enviEvento.getEvento().get(0));
                         procEvento.setRetEvento(retorno.getRetEvento().get(0));

                         String xmlRet = XmlNfeUtil.objectToXml(procEvento);

                         // The raw key, including any "NFe" prefix, names the file: key "NFe123"
                         // gives "NFe/NFe123-Canc-ret.xml", relative to the working directory.
                         salvarArquivo("NFe/"+ evento.getChave() +"-Canc-ret.xml", xmlRet);
                         NFeResource.postXMLCancelado(evento.getId(), xmlRet);
                     } catch (Exception e) {
                      	// A failure to save the file or post it is only printed, so the rejection
                      	// check below still runs.
                      	System.out.println("erro"+e.getMessage());  
                     }

	         }
                // Any event status other than linked is reported as a rejection carrying the
                // event's own reason.
                if(!StatusEnum.EVENTO_VINCULADO.getCodigo().equals(retorno.getRetEvento().get(0).getInfEvento().getCStat())){
                 evento.setMotivo(retorno.getRetEvento().get(0).getInfEvento().getXMotivo());
                Gson gson = new Gson();
                String json = gson.toJson(evento);
                NFeResource.postXMLCanceladoRejeicao(json);
                }
        } catch (NfeException ex) {
                 Logger.getLogger(TransmiteNfeController.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
			
	}

    }

    /**
     * Sends a correction letter (CCe) event using the sequence number held by the model. It posts
     * the raw return and the proc XML when the event is linked, or the model JSON with the
     * returned reason otherwise. Every exception is caught and shown in the log area, which is
     * replaced with setText at each step rather than appended to.
     */
    public static void correcaoNfe4(EventoModel eventoa3) throws NfeException {
        
        try {
            // setText clears earlier log content, unlike the transmission method, which appends.
            frmGerenciador.frame.logArea.setText("Iniciando carta de correção\n");
            AmbienteEnum ambiente;
            if(eventoa3.getAmbiente().equals("1")){
                ambiente = AmbienteEnum.PRODUCAO;// quando for em produçao
            }else{
                ambiente = AmbienteEnum.HOMOLOGACAO;//quando for em homologaçao
            }
            ConfiguracoesNfe config = ConfiguracoesNfe.criarConfiguracoes(EstadosUtil.getEstadoEnum(eventoa3.getEstado()), ambiente, CertificadoUtil.certificado, "/schemas");
            
            // Informe a Chave da NFe
            String chave = eventoa3.getChave().replace("NFe", "");
            // Informe o CNPJ do Emitente desta NFe
            String cnpj =eventoa3.getCnpj().replace(".", "").replace("/", "").replace("-", "");
            // Texto da correção
            String motivo = eventoa3.getMotivo().trim();

            // The sequence number is left-padded to two digits for the Id only: sequence 3 gives a
            // suffix "03" and sequence 12 stays "12". String.valueOf lets the same test work
            // whatever numeric or text type getnSeqEvento returns.
            String id = "ID" +EventosEnum.CCE.getCodigo()+chave+(String.valueOf(eventoa3.getnSeqEvento()).length()<2?"0"+eventoa3.getnSeqEvento():eventoa3.getnSeqEvento());

            // Cria o Objeto de Envio de Evento
            br.com.swconsultoria.nfe.schema.envcce.TEnvEvento envEvento = new br.com.swconsultoria.nfe.schema.envcce.TEnvEvento();
            envEvento.setVersao("1.00");
            envEvento.setIdLote("1");

            // Cria o Objeto do Evento
            br.com.swconsultoria.nfe.schema.envcce.TEvento evento = new br.com.swconsultoria.nfe.schema.envcce.TEvento();
            evento.setVersao("1.00");

            br.com.swconsultoria.nfe.schema.envcce.TEvento.InfEvento infEvento = new br.com.swconsultoria.nfe.schema.envcce.TEvento.InfEvento();
            infEvento.setId(id);
            infEvento.setCOrgao(String.valueOf(eventoa3.getEstado()));
            infEvento.setTpAmb(String.valueOf(eventoa3.getAmbiente()));
            if(cnpj.length()==14)
               infEvento.setCNPJ(cnpj);
            else
               infEvento.setCPF(cnpj);

            infEvento.setChNFe(chave);
            infEvento.setDhEvento(XmlNfeUtil.dataNfe(LocalDateTime.now()));
            infEvento.setTpEvento(EventosEnum.CCE.getCodigo());
            // Here the sequence is written unpadded, so sequence 3 is sent as "3" while the Id
            // ends in "03".
            infEvento.setNSeqEvento(String.valueOf(eventoa3.getnSeqEvento()));
            infEvento.setVerEvento("1.00");
            // Monta o Detalhe do Evento
            br.com.swconsultoria.nfe.schema.envcce.TEvento.InfEvento.DetEvento detEvento  = new br.com.swconsultoria.nfe.schema.envcce.TEvento.InfEvento.DetEvento();
            detEvento.setVersao("1.00");
            detEvento.setDescEvento("Carta de Correcao");

            // The correction text goes through the same accent removal and upper-casing as the
            // cancellation justification.
            detEvento.setXCorrecao(StringUtil.toUpperCaseSansAccent("",StringUtil.removerAcentos2(StringUtil.removerAcentos(motivo))));
            
            // A fixed conditions-of-use text is written into xCondUso as given.
            detEvento.setXCondUso("A Carta de Correcao e disciplinada pelo paragrafo 1o-A do art. 7o do Convenio S/N, de 15 de dezembro de 1970 e pode ser utilizada para regularizacao de erro ocorrido na emissao de documento fiscal, desde que o erro nao esteja relacionado com: I - as variaveis que determinam o valor do imposto tais como: base de calculo, aliquota, diferenca de preco, quantidade, valor da operacao ou da prestacao; II - a correcao de dados cadastrais que implique mudanca do remetente ou do destinatario; III - a data de emissao ou de saida.");

            infEvento.setDetEvento(detEvento);
            evento.setInfEvento(infEvento);
            envEvento.getEvento().add(evento);
            
            br.com.swconsultoria.nfe.schema.envcce.TRetEnvEvento retorno = br.com.swconsultoria.nfe.Nfe.cce(config, envEvento, false);
           
            // Serialised before the status checks, so a JAXBException here goes to the outer catch
            // and neither post happens.
            String xmlRetorno = XmlNfeUtil.objectToXml(retorno);
   
	    // A batch that was not processed carries no event return: it is reported through the
	    // rejection post with the batch's reason.
	    try{
                if ((StatusEnum.LOTE_EVENTO_PROCESSADO.getCodigo()).equals(retorno.getCStat())) {
                    frmGerenciador.frame.logArea.setText(retorno.getXMotivo()+ "\n");
                }else{
                    frmGerenciador.frame.logArea.setText(retorno.getXMotivo()+ "\n");
                    eventoa3.setMotivo(retorno.getXMotivo());
                    Gson gson = new Gson();
                    String json = gson.toJson(eventoa3);
                    NFeResource.postXMLCorrigidoRejeicao(json);
                    return;
                }

	        // On a linked event, the raw return XML is posted first, then the proc XML is saved
	        // locally and posted. A failure in the save stops the proc post, and the inner catch
	        // shows the message.
	        if((StatusEnum.EVENTO_VINCULADO.getCodigo()).equals(retorno.getRetEvento().get(0).getInfEvento().getCStat())){
                    frmGerenciador.frame.logArea.setText(retorno.getRetEvento().get(0).getInfEvento().getXMotivo()+ "\n");
		    //SALVAR O PROCEVENTO
		    br.com.swconsultoria.nfe.schema.envcce.TProcEvento procEvento = new br.com.swconsultoria.nfe.schema.envcce.TProcEvento();
		    procEvento.setEvento(envEvento.getEvento().get(0));
		    procEvento.setRetEvento(retorno.getRetEvento().get(0));
		    procEvento.setVersao("1.00");
                    NFeResource.postXMLCorrigido(eventoa3.getId(), xmlRetorno);
                    String xmlProcEventoNfe = XmlNfeUtil.objectToXml(procEvento);
                    // The file name uses the raw key, for example "NFe/NFe123-CCe-proc.xml".
                    salvarArquivo("NFe/"+ eventoa3.getChave() +"-CCe-proc.xml", xmlProcEventoNfe); 
                    NFeResource.postXMLxmlCorrecaoProc(eventoa3.getId(), xmlProcEventoNfe);

                } else {
                    frmGerenciador.frame.logArea.setText(retorno.getRetEvento().get(0).getInfEvento().getXMotivo()+ "\n");
                    // A rejected event overwrites the model's motivo with the event reason before
                    // the JSON rejection post.
                    eventoa3.setMotivo(retorno.getRetEvento().get(0).getInfEvento().getXMotivo());
                    Gson gson = new Gson();
                    String json = gson.toJson(eventoa3);
                    NFeResource.postXMLCorrigidoRejeicao(json);
                }
                }catch(Exception e)
                {
                	frmGerenciador.frame.logArea.setText(e.getMessage()+ "\n");
                }
            } catch (NfeException ex) {
                frmGerenciador.frame.logArea.setText(ex.getMessage()+ "\n");
	        Logger.getLogger(TransmiteNfeController.class.getName()).log(Level.SEVERE, null, ex);
            } catch (JAXBException ex) {
                frmGerenciador.frame.logArea.setText(ex.getMessage()+ "\n");
                Logger.getLogger(TransmiteNfeController.class.getName()).log(Level.SEVERE, null, ex);
            } catch (Exception ex) {
                frmGerenciador.frame.logArea.setText(ex.getMessage()+ "\n");
                Logger.getLogger(TransmiteNfeController.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
			
	    }
    }
    
    /**
     * Voids a range of numbers described by the InutilizacaoModel. On status INUTILIZADO it posts
     * the request paired with its return as proc XML; otherwise it posts the model JSON with
     * retorno set to "cStat - xMotivo". NfeException, UnsupportedEncodingException and
     * JAXBException are shown in the log area; other exceptions propagate to the caller.
     */
    public static void inutilizacaoNfe4(InutilizacaoModel inutilizacao) throws NoSuchProviderException, CertificadoException {
        try {
            // Seleciona o Ambiente de Emissão
            AmbienteEnum ambiente;
            if(inutilizacao.getAmbiente().equals("1")){
                ambiente = AmbienteEnum.PRODUCAO;// quando for em produçao
            }else{
                ambiente = AmbienteEnum.HOMOLOGACAO;//quando for em homologaçao
            }
            ConfiguracoesNfe config = ConfiguracoesNfe.criarConfiguracoes(EstadosUtil.getEstadoEnum(inutilizacao.getEstado()), ambiente, CertificadoUtil.certificado, "/schemas");
            
            // InutilizaUtil builds the signed-request object from the model's id and reason for
            // document type "NFe", using the same configuration.
            TInutNFe inutNFe = InutilizaUtil.criaObjetoInutiliza(inutilizacao.getIdInutilizacao(), inutilizacao.getMotivo(), "NFe", config);
            TRetInutNFe retorno = br.com.swconsultoria.nfe.Nfe.inutilizacao(config, inutNFe, DocumentoEnum.NFE, false);
	    
            // Pega o Retorno
            TRetInutNFe.InfInut infRetorno = retorno.getInfInut();
            // Verifica se a numeração foi inutilizada

            if (StatusEnum.INUTILIZADO.getCodigo().equals(infRetorno.getCStat())) {								
                // The success message also replaces the log content.
                frmGerenciador.frame.logArea.setText(infRetorno.getCStat()+" - "+ infRetorno.getXMotivo()+ "\n");
                // Monta o XML processado da inutilização e envia ao servidor
                TProcInutNFe proc = new TProcInutNFe();
                proc.setInutNFe(inutNFe);
                proc.setRetInutNFe(retorno);
                // The proc wrapper is tagged with version "4.00" to pair the request and the
                // return.
                proc.setVersao("4.00");
                String xml = XmlNfeUtil.objectToXml(proc);
                // Unlike the other posts in this class, the XML comes first and the model id
                // second in this call.
                NFeResource.postXMLInut(xml, inutilizacao.getId());
                
               } else {
                // The rejection code and reason are kept together in retorno, e.g. "cStat -
                // xMotivo", before the model is posted as JSON.
                inutilizacao.setRetorno(infRetorno.getCStat()+" - "+ infRetorno.getXMotivo());
                frmGerenciador.frame.logArea.setText(infRetorno.getCStat()+" - "+ infRetorno.getXMotivo()+ "\n");
                Gson gson = new Gson();
                String json = gson.toJson(inutilizacao);
                NFeResource.postXMLInutRejeitado(json);
            }

            } catch (NfeException | UnsupportedEncodingException | JAXBException e) {
                frmGerenciador.frame.logArea.setText(e.getMessage()+ "\n");
                System.out.println(e.getMessage());
            } finally {
			
        }
    }
    
    /**
     * Writes the text as UTF-8 to the given path, creating missing parent folders first. Every
     * caller passes a path starting with "NFe/", so getParentFile is not null there. An existing
     * file is overwritten.
     */
    private static void salvarArquivo(String arq, String xml) throws IOException, Exception {
	File file = new File(arq);
        // mkdirs returns false when the folder already exists; the result is not needed, since
        // opening the stream fails on its own if the folder cannot be made.
        file.getParentFile().mkdirs();
        
	    // try-with-resources closes the stream even when the write throws.
	    try (FileOutputStream fop = new FileOutputStream(file))
	    {
			// if file doesnt exists, then create it
		    if (!file.exists()) {
		        file.createNewFile();
		    }

		    // get the content in bytes
		    byte[] contentInBytes = xml.getBytes("UTF-8");

		    fop.write(contentInBytes);
		    fop.flush();
		    fop.close();

		    System.out.println("Pronto");
	    } 
	    catch (IOException e)
	    {
		// Both catches rethrow unchanged, so callers see the original IOException or other
		// exception.
		throw e;
	    }
	    catch (Exception e)
	    {
		throw e;
	    }	
    }
 
    /**
     * Lists the certificates installed in the Windows certificate store, through the certificate
     * library's CertificadoService.
     */
    private static List<Certificado> certificadosRepositorio() throws CertificadoException, NoSuchProviderException  {
        return CertificadoService.listaCertificadosWindows();
    }
   
}
