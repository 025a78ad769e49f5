package Aplicacao;

import static Aplicacao.frmTray.TrayForm;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Janela do gerenciador: mostra em logArea o andamento e os erros dos envios. Fechá-la traz o tray
 * de volta.
 */
public class frmGerenciador extends JFrame {

    /**
     * NFeResource.log writes to frame.logArea, so frame must be assigned before any request can
     * log.
     */
    public static frmGerenciador frame;
    public JTextArea logArea = new JTextArea(25, 70);

    public frmGerenciador() {
        setTitle("Gerenciador NF-e");
        // Hiding rather than disposing keeps logArea and its text for the next opening.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        logArea.setEditable(false);
        getContentPane().add(new JScrollPane(logArea));
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                TrayForm.setVisible(true);
            }
        });
        // pack torna a janela exibível, para que logArea.getGraphics() não seja nulo antes de abri-la.
        pack();
    }
}
