/*
 * Shows a small always-on-top tray dialog that reports whether the web service at SvrGeral
 * answers, counts down to the next batch and shows which document is being sent. main builds the
 * manager frame, loads the certificate, checks status, shows the singleton TrayForm and starts a
 * java.util.Timer that calls contaTempo each second. When the count reaches zero,
 * processaPendentes fetches the pending items for ChaveAcesso and dispatches each one by type to
 * the NFe or MDF-e controllers, while a separate Swing timer started on window open repaints the
 * countdown and rechecks status every 45 ticks. Both sides share state through CarregaXml's static
 * fields (NumeroNF, Acao, Processo, TempoRestante, Tempo), which AttDados turns into the status
 * label.
 */
package Aplicacao;

import static Aplicacao.CarregaXml.Acao;
import static Aplicacao.CarregaXml.ChaveAcesso;
import static Aplicacao.CarregaXml.NumeroNF;
import static Aplicacao.CarregaXml.Processo;
import static Aplicacao.CarregaXml.SvrGeral;
import static Aplicacao.CarregaXml.Tempo;
import static Aplicacao.CarregaXml.TempoRestante;
import static Aplicacao.CarregaXml.Versao;
import static Aplicacao.CarregaXml.VersaoNFe;

import br.com.elrizo.controller.MDFeController;
import br.com.elrizo.controller.TransmiteNfeController;
import br.com.elrizo.model.EventoModel;
import br.com.elrizo.model.InutilizacaoModel;
import br.com.elrizo.model.Nfe;
import br.com.elrizo.model.Temp;
import br.com.elrizo.nfe4.resource.TempResource;
import br.com.elrizo.nfe4.util.CertificadoUtil;
import br.com.swconsultoria.certificado.exception.CertificadoException;

import com.google.gson.Gson;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchProviderException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UnsupportedLookAndFeelException;

public class frmTray extends javax.swing.JDialog {

    /**
     * Ticks of the Swing timer since the last status check; counts up to 45 and is then reset to
     * 0.
     */
    Integer Atual = 0;
    private final EnviaRetornoRest RetornoRest = new EnviaRetornoRest();
    /**
     * Static instance created when the class loads; main shows this one, and verificaStatus and
     * AttDados position and repaint it whichever instance they are called on.
     */
    public static frmTray TrayForm = new frmTray();
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JSeparator jSeparator3;
    private javax.swing.JSeparator jSeparator4;
    private javax.swing.JSeparator jSeparator5;
    private javax.swing.JSeparator jSeparator6;
    private javax.swing.JSeparator jSeparator7;
    private javax.swing.JLabel lblVersao;
    
    public frmTray() {
        initComponents();
    }
  
    /**
     * Builds the fixed layout: jLabel1 shows the current action and opens the manager on click,
     * jLabel5 is the status light that rechecks on click, jLabel7 holds the countdown and jLabel8
     * also opens the manager.
     */
    private void initComponents() {

        jLabel2 = new javax.swing.JLabel();
        jSeparator3 = new javax.swing.JSeparator();
        jLabel1 = new javax.swing.JLabel();
        lblVersao = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        jSeparator4 = new javax.swing.JSeparator();
        jSeparator5 = new javax.swing.JSeparator();
        jSeparator6 = new javax.swing.JSeparator();
        jLabel6 = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        jSeparator7 = new javax.swing.JSeparator();

        setTitle("  -   painel.example");
        setAlwaysOnTop(true);
        setBackground(new java.awt.Color(255, 255, 255));
        setMinimumSize(new java.awt.Dimension(215, 285));
        setResizable(false);
        setType(java.awt.Window.Type.UTILITY);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }
        });
        // With a null layout each child is placed only by its own setBounds call below, so moving
        // or resizing one means editing those numbers.
        getContentPane().setLayout(null);

        jLabel2.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel2.setIcon(new ImageIcon(getClass().getResource("/Aplicacao/rsz_logo_ga_150x32.png"))); // NOI18N
        jLabel2.setDoubleBuffered(true);
        getContentPane().add(jLabel2);
        jLabel2.setBounds(10, 5, 183, 39);
        getContentPane().add(jSeparator3);
        jSeparator3.setBounds(0, 50, 246, 2);

        jLabel1.setFont(new java.awt.Font("Segoe UI", 1, 12)); // NOI18N
        jLabel1.setHorizontalAlignment(0);
        // Same waiting message that AttDados writes when NumeroNF is empty.
        jLabel1.setText("<html><head><style>a{ color:#6B8E23; font-family: \\\"Segoe UI\\\";    text-decoration: none;}</style></head><body><center><a href=\\\"#\\\">Aguardando <br/> início do processo...</a></center></body></html>");
        jLabel1.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jLabel1MouseClicked(evt);
            }
        });
        getContentPane().add(jLabel1);
        jLabel1.setBounds(0, 120, 200, 90);

        lblVersao.setHorizontalAlignment(0);
        // Replaced by iniciaRelogio with VersaoNFe and Versao once the window opens.
        lblVersao.setText("NFE 3.10 | Versão 2.0");
        getContentPane().add(lblVersao);
        lblVersao.setBounds(3, 218, 200, 15);

        jLabel4.setText("Proxima consulta:");
        getContentPane().add(jLabel4);
        jLabel4.setBounds(10, 90, 100, 24);

        // Starts red and turns green only after verificaStatus gets HTTP 200.
        jLabel5.setIcon(new ImageIcon(getClass().getResource("/Aplicacao/red.png"))); // NOI18N
        jLabel5.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jLabel5MouseClicked(evt);
            }
        });
        getContentPane().add(jLabel5);
        jLabel5.setBounds(170, 56, 24, 24);
        getContentPane().add(jSeparator4);
        jSeparator4.setBounds(0, 85, 212, 2);
        getContentPane().add(jSeparator5);
        jSeparator5.setBounds(0, 210, 212, 2);
        getContentPane().add(jSeparator6);
        jSeparator6.setBounds(0, 120, 212, 2);

        jLabel6.setText("Status do WebService GA:");
        getContentPane().add(jLabel6);
        jLabel6.setBounds(20, 56, 130, 24);

        jLabel7.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jLabel7.setHorizontalAlignment(0);
        jLabel7.setText("Aguardando...");
        getContentPane().add(jLabel7);
        jLabel7.setBounds(110, 90, 90, 24);

        jLabel8.setFont(new java.awt.Font("Segoe UI", 1, 12)); // NOI18N
        jLabel8.setHorizontalAlignment(0);
        jLabel8.setText("<html><head><style>a{ color: #0099ff; font-family: \\\"Segoe UI\\\";    text-decoration: none;}</style></head><body><a href=\\\"#\\\">Abrir Configurações</a></body></html>\"");
        jLabel8.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jLabel8MouseClicked(evt);
            }
        });
        getContentPane().add(jLabel8);
        jLabel8.setBounds(0, 235, 212, 30);
        getContentPane().add(jSeparator7);
        jSeparator7.setBounds(0, 238, 212, 2);

        pack();
    }

    /**
     * Sends a HEAD request to SvrGeral + "lista?cnpj=" + ChaveAcesso and sets the light from the
     * outcome: 200 turns it green and clears NumeroNF so AttDados shows the waiting text, any
     * other code turns it red without touching the text, and an IOException turns it red and
     * writes an error into the shared fields.
     */
    public void verificaStatus(){
            // Bottom-right corner, 5 px from the right edge and 50 px above the bottom; for
            // example a window 215 wide and 285 high on a 1920x1080 screen lands at x = 1700, y =
            // 745.
            TrayForm.setLocation(Toolkit.getDefaultToolkit().getScreenSize().width - TrayForm.getWidth() - 5, Toolkit.getDefaultToolkit().getScreenSize().height - TrayForm.getHeight() - 50);
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(SvrGeral+"lista?cnpj="+ChaveAcesso).openConnection();
                connection.setRequestMethod("HEAD");
                int responseCode = connection.getResponseCode();
                connection.getResponseMessage();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    jLabel5.setIcon(new ImageIcon(getClass().getResource("/Aplicacao/red.png")));
                } else  {                    
                    jLabel5.setIcon(new ImageIcon(getClass().getResource("/Aplicacao/green.png")));
                    // Clearing NumeroNF also drops the last processed document or an earlier
                    // offline message from the label.
                    NumeroNF = "";
                    TrayForm.AttDados();                                        
                }
            } catch (IOException ex) {
                System.out.println("Sistema OFFLINE: " + ex.getMessage());
                jLabel5.setIcon(new ImageIcon(getClass().getResource("/Aplicacao/red.png")));
                // " 0 ", spaces included, is the exact marker AttDados checks to switch to the red
                // error layout.
                NumeroNF = " 0 ";
                Processo = "Verifique sua conexão com internet...";
                Acao = "ERRO";
                TrayForm.AttDados();
            }
    }
    
    /**
     * Entry point used by formWindowOpened; it only starts the clock.
     */
    public void TimerVerificador() throws InterruptedException {
        iniciaRelogio();
    }

    /**
     * Chooses one of three layouts from the shared fields for jLabel1: empty NumeroNF shows the
     * waiting text, " 0 " shows Acao and Processo in red, and any other value shows them in green
     * with the number, e.g. NumeroNF "12", Acao "Cancelando", Processo "Processando..." gives
     * "Cancelando / NFE: 12 / Processando...". NumeroNF must not be null, since isEmpty is called
     * on it first.
     */
    public void AttDados() {
                               if (!NumeroNF.isEmpty()) {
                                        if (NumeroNF.equals(" 0 ")) {
                                            jLabel1.setText("<html><head><style>a{ color:#FF3333; font-family: \"Segoe UI\";    text-decoration: none;}</style></head><body><center><a href=\"#\">" + Acao + "<br/>" + Processo + "</a></center></body></html>");
                                        } else {
                                            jLabel1.setText("<html><head><style>a{ color:#6B8E23; font-family: \"Segoe UI\";    text-decoration: none;}</style></head><body><center><a href=\"#\">" + Acao + "<br/>NFE: " + NumeroNF + "<br/>" + Processo + "</a></center></body></html>");
                                        }
                               } else {
                                      jLabel1.setText("<html><head><style>a{ color:#6B8E23; font-family: \"Segoe UI\";    text-decoration: none;}</style></head><body><center><a href=\"#\">Aguardando <br/> início do processo...</a></center></body></html>");
                               }
                        TrayForm.repaint();
    }
    
    /**
     * Shows the versions and starts a Swing timer that fires once a second from the moment it
     * starts (initial delay 0), with the listener running on the Swing event thread. Each call
     * starts another timer; windowOpened triggers it only on the first showing. Always returns an
     * empty string.
     */
    public String iniciaRelogio() {
            lblVersao.setText("NFE "+VersaoNFe+" | Versão "+Versao+"");
            
            ActionListener action = new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                     Atual = Atual+1;
                     // Every 45th tick rechecks the service, so with 1-second ticks the light is
                     // refreshed about every 45 seconds.
                     if (Atual.equals(45)){ 
                        verificaStatus();
                        Atual = 0;
                     }
                     // Reads the value contaTempo maintains: just after a reset it equals Tempo
                     // ("Aguardando..."), while processaPendentes runs it is "0"
                     // ("Processando..."), otherwise e.g. "17" shows "17 segundos".
                     if (TempoRestante.equals(Tempo)){
                         jLabel7.setText("Aguardando...");
                     }else if (TempoRestante.equals("0")){
                         jLabel7.setText("Processando...");
                     }else{
                         jLabel7.setText(""+TempoRestante+" segundos");
                     }
                }
            };
            Timer timer = new Timer(1000, action);
            timer.setInitialDelay(0);
            timer.setRepeats(true);
            timer.start();
        return "";
    }
    /**
     * Called once a second: counts TempoRestante down from Tempo and, at "0", processes the pending
     * documents and starts the count again.
     */
    public void contaTempo() {
        // Tempo and TempoRestante must hold integer text or parseInt throws, and an exception
        // escaping the timer task ends the java.util.Timer that calls this. Example with Tempo
        // "30": TempoRestante "1" gives restante 0, so "0" is stored, the batch runs, and "30" is
        // put back.
        int restante = Integer.parseInt(TempoRestante) - 1;
        // Clamping keeps the label from showing negative seconds when TempoRestante was already
        // "0".
        TempoRestante = String.valueOf(Math.max(restante, 0));
        if (restante <= 0) {
            // Runs on the caller's thread, so the countdown stays at "0" until every pending
            // document is handled and the next interval starts only after that.
            processaPendentes();
            TempoRestante = Tempo;
        }
    }

    /**
     * Lists the pending documents and hands each one to the code for its kind; a document that
     * fails is logged and does not stop the others.
     */
    public void processaPendentes() {
        Gson gson = new Gson();
        for (Temp item : TempResource.objLista(ChaveAcesso)) {
            // Each item is turned into JSON and read back as the model its type needs, so Gson
            // carries over the fields whose names match.
            String json = gson.toJson(item);
            // Setting NumeroNF to the id makes AttDados show this document; after the loop it
            // still holds the last id until a successful verificaStatus clears it.
            NumeroNF = String.valueOf(item.getId());
            Processo = "Processando...";
            try {
                switch (item.getTipo()) {
                    case 1:
                        Acao = "Transmitindo";
                        // The label is updated before each controller call so it shows the action
                        // for as long as that call takes.
                        AttDados();
                        TransmiteNfeController.enviarLoteXML4(gson.fromJson(json, Nfe.class));
                        break;
                    case 2:
                        Acao = "Cancelando";
                        AttDados();
                        TransmiteNfeController.cancelarNfe4(gson.fromJson(json, EventoModel.class));
                        break;
                    case 3:
                        Acao = "Carta de Correção";
                        AttDados();
                        TransmiteNfeController.correcaoNfe4(gson.fromJson(json, EventoModel.class));
                        break;
                    case 4:
                        Acao = "Inutilizando";
                        AttDados();
                        TransmiteNfeController.inutilizacaoNfe4(gson.fromJson(json, InutilizacaoModel.class));
                        break;
                    case 5:
                        Acao = "MDF-e";
                        AttDados();
                        // For MDF-e, getXML is called with the id and type before the send, and
                        // the Temp item is passed to the controller as is rather than converted.
                        TempResource.getXML(item.getId(), item.getTipo());
                        MDFeController.enviarLoteXML(item);
                        break;
                    default:
                        // An unknown type is only logged; the loop moves on to the next item.
                        frmGerenciador.frame.logArea.append("Tipo desconhecido: " + item.getTipo() + "\n");
                }
            } catch (Exception ex) {
                // The failure is logged with the item id and the loop continues; the label keeps
                // this document's action and number.
                frmGerenciador.frame.logArea.append("Erro no documento " + item.getId() + ": " + ex + "\n");
            }
        }
    }

    /**
     * WINDOW_OPENED fires only the first time the dialog is shown, so the clock is started once
     * even when the dialog is hidden and shown again.
     */
    private void formWindowOpened(java.awt.event.WindowEvent evt) {                                  
          try {
                TimerVerificador();
            } catch (InterruptedException ex) {
                Logger.getLogger(frmTray.class.getName()).log(Level.SEVERE, null, ex);
            }
    }                                 

    /**
     * Brings up the manager window and hides the tray; frmGerenciador.frame must already exist,
     * which main ensures before showing the tray.
     */
    private void jLabel1MouseClicked(java.awt.event.MouseEvent evt) {                                     
       frmGerenciador.frame.setVisible(true);
       setVisible(false);
    }                                    

    /**
     * Lets the user recheck the service at once instead of waiting for the 45-tick cycle.
     */
    private void jLabel5MouseClicked(java.awt.event.MouseEvent evt) {                                     
      verificaStatus(); 
    }                                    

    private void jLabel8MouseClicked(java.awt.event.MouseEvent evt) {                                     
       frmGerenciador.frame.setVisible(true);
       setVisible(false);  
    }                                
    
    /**
     * Uses the Windows look and feel when it is installed and otherwise keeps the default; a
     * failure setting it is only logged.
     */
    public static void main(String args[]) {
       
        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Windows".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(frmGerenciador.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(frmGerenciador.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(frmGerenciador.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(frmGerenciador.class.getName()).log(Level.SEVERE, null, ex);
        }

       java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // As pastas onde os downloads são gravados.
                new File("NFe").mkdirs();
                new File("MDFe").mkdirs();
                // The manager frame is created before the certificate load and before the timer
                // starts, since both write to its logArea.
                frmGerenciador.frame = new frmGerenciador();
                try {
                    CertificadoUtil.iniciaCertificado();
                } catch (NoSuchProviderException | CertificadoException ex) {
                    frmGerenciador.frame.logArea.append("Certificado: " + ex.getMessage() + "\n");
                }
                // Posiciona o tray no canto inferior direito e acende o status antes de mostrá-lo.
                TrayForm.verificaStatus();
                // Showing the dialog fires windowOpened, which starts the Swing clock.
                TrayForm.setVisible(true);
                // A contagem roda fora da thread do Swing, pois os envios esperam pela SEFAZ.
                new java.util.Timer("consulta").schedule(new java.util.TimerTask() {
                    @Override
                    public void run() {
                        TrayForm.contaTempo();
                    }
                }, 1000, 1000);
            }
        });
     
    }
}
