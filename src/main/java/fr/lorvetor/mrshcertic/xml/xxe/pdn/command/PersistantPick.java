/*
 * A pick command whose list dialog stays open and runs another command each time the user clicks
 * in it. The parameter has the form command#title flag @ file encoding: prepare looks up the
 * command named before the # and splits the rest into args. doExecute loads one item per non-empty
 * line of the file, then sizes and shows a modeless PersistantItemSelectorDialog. Each mouse click
 * in that dialog passes the field text through pickSelectionChanged to the looked-up command. The
 * file name and encoding are kept in fields so the dialog's # button can reload the list through
 * loadItems.
 */
package fr.lorvetor.mrshcertic.xml.xxe.pdn.command;

import com.xmlmind.guiutil.Alert;
import com.xmlmind.guiutil.DialogUtil;
import com.xmlmind.guiutil.ItemSelectorDialog;
import com.xmlmind.guiutil.LabeledValue;
import com.xmlmind.util.StringUtil;
import com.xmlmind.util.SystemUtil;
import com.xmlmind.util.URLUtil;
import com.xmlmind.xmledit.cmd.RecordableCommand;
import com.xmlmind.xmledit.edit.Commands;
import com.xmlmind.xmledit.view.DocumentView;
import com.xmlmind.xmleditapp.cmd.helper.Pick;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JPanel;

public class PersistantPick extends Pick {

    private String[] args;
    private RecordableCommand commandOnChange;
    private DocumentView dv;
    private String loadedFilename;
    private String loadedEncoding;
    private int widest;
    private boolean pressSpace;
    
    @Override
    public boolean prepare(DocumentView docView,
            String parameter, int x, int y) 
    {
        // Cleared first so a rejected parameter leaves no arguments from an earlier call.
        args = null;

        if (docView.getDocument() == null || parameter == null) {
            return false;
        }

        String commandName = parameter.split("#")[0];
        
        int sharpIdx = parameter.indexOf("#");
        if (sharpIdx < 0) {
            Alert.showError(docView.getPanel(), "Commande Pick Persistante mal formée (# manquant)");
            return false;
        }

        commandOnChange = (RecordableCommand) Commands.getCommand(commandName);
        // Only the text between the first and a possible second # is kept; "edit#Noms false @
        // /data/noms.txt UTF-8" gives command edit and args Noms, false, @, /data/noms.txt, UTF-8.
        parameter = parameter.split("#")[1];
        args = StringUtil.splitArguments(parameter);

        // The command must exist, and the arguments must be the title, the flag, "@", a file name
        // and an encoding, the only form doExecute reads.
        return commandOnChange != null && args.length == 5 && "@".equals(args[2]);
    }

    @Override
    protected Object doExecute(DocumentView docView,
            String parameter, int x, int y) 
    {
        dv = docView;
        Component parentComponent = dv.getPanel();

        String title = args[0];
        boolean labelValuePairs = "true".equals(args[1]);

        // A flag of "true" returns null without showing the dialog; any other value goes on.
        if (labelValuePairs) {
            return null;
        }
        
        int offset = 2 ;
        int count = args.length-offset ;
        LabeledValue[] items = null ;
        //ici le but est de charger le contenu d'un fichier passé en parametre
        if (count == 3 && "@".equals(args[offset])) {
            try {
                //on stocke en vue d'un rafraichissement ultérieur
                loadedFilename = args[offset+1];
                loadedEncoding = args[offset+2];
                items = loadItems();
            } catch(IOException e) {
                // A missing file, an unknown encoding or a read error all end here.
                return EXECUTION_FAILED;
            }
        }

        int rows = items.length;
        // The dialog height is the item count clamped to 10..30 rows: 4 items give 10, 45 give 30.
        if (rows < 10) {
                rows = 10;
        } else if (rows > 30) {
                rows = 30;
        }

        // The width is the longest item length clamped to 10..60 columns, so a 72-character line
        // gives 60.
        int columns = widest;
        if (columns < 10) {
                columns = 10;
        } else if (columns > 60) {
                columns = 60;
        }

        ItemSelectorDialog selector = new PersistantItemSelectorDialog(this, parentComponent,
                        title, rows, columns);

        // loadItems leaves pressSpace true only when no item contains a space.
        selector.setPressSpaceToAppend(pressSpace);

        LabeledValue selected = (LabeledValue)
                selector.selectItem(items, false, null);

        // No selection counts as a failure; otherwise the chosen item's value is the command
        // result.
        return selected == null ? EXECUTION_FAILED : selected.value;
    }
    
    /**
     * Charge la liste des items. On pourrait le faire sans cette methode mais
     * on a besoin de controler le chargement pour pouvoir le rejouer lors d'un 
     * appui sur le bouton "#".
     * @return
     * @throws IOException 
     */
    public LabeledValue[] loadItems() throws IOException{
        String[] content = loadFile(loadedFilename, loadedEncoding);
        //nettoyage du widest
        widest = 0;
        LabeledValue[] items = new LabeledValue[content.length];
            pressSpace = true;

            int j = 0;
            String value;
            for (int i = 0, count = items.length; i < count; i++) {
                    value = content[i];

                    int length = value.length();
                    if (length > widest) {
                            widest = length;
                    }

                    items[j++] = new LabeledValue(value);

                    if (pressSpace && value.indexOf(' ') >= 0) {
                            // Cannot add an item etc.
                            pressSpace = false;
                    }
            }
        return items;
    }

    private static final String[] loadFile(String fileName, String encoding)
            throws IOException {
        // "default" stands for the system encoding; any other name goes to InputStreamReader,
        // which throws an IOException when it does not know that encoding.
        if ("default".equals(encoding)) {
            encoding = SystemUtil.defaultEncoding();
        }

        URL url = URLUtil.urlOrFile(fileName);
        // An unusable name is reported as IOException, which doExecute turns into
        // EXECUTION_FAILED.
        if (url == null) {
            throw new IOException();
        }

        return doLoadFile(url, encoding);
    }

    private static final String[] doLoadFile(URL url, String encoding)
            throws IOException {
        InputStream source = url.openStream();

        ArrayList<String> list = new ArrayList<String>();
        try {
            LineNumberReader in = new LineNumberReader(
                    new InputStreamReader(source, encoding));
            String line;
            while ((line = in.readLine()) != null) {
                // Empty lines are dropped, so a five-line file with one blank line gives four
                // items; lines made only of spaces are kept.
                if (line.length() > 0) {
                    list.add(line);
                }
            }
        } finally {
            // Closing the stream in finally also covers a read that throws.
            source.close();
        }

        String[] lines = new String[list.size()];
        list.toArray(lines);

        return lines;
    }
    
    /**
     * prepare passes the picked text to the command, and execute follows it when prepare accepts.
     */
    public void pickSelectionChanged(String val){
        
        // commandOnChange and dv come from prepare and doExecute, so this works only after
        // doExecute has run.
        if (commandOnChange.prepare(dv, val, 0, 0))
            commandOnChange.execute(dv, val, 0, 0) ;
    }
    
    /**
     * Inner dialog that adds a # refresh button and runs without modality, reporting clicks to its
     * owning pick.
     */
    class PersistantItemSelectorDialog extends ItemSelectorDialog{

        private PersistantPick pick;
        
        public PersistantItemSelectorDialog(PersistantPick owner, Component parent, String title, 
                int rows, int cols) 
        {
            super(parent, title, rows, cols);
            this.pick = owner;
            //ajout du bouton ...
            JPanel panel = (JPanel) getContentPane();
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.gridy = 3;
            constraints.insets.top = 3;
            constraints.insets.left = 5;
            constraints.insets.bottom = 5;
            JButton refreshBtn = new JButton("#");
            refreshBtn.setToolTipText("Refresh");
            panel.add(refreshBtn, DialogUtil.px(constraints));
            refreshBtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    updateList();
                }
            });
            // Packed after adding the button so the dialog size includes it.
            pack();
        }

        
        @Override
        protected void initialize(Component cp, int rows, int cols) {
            super.initialize(cp, rows, cols);
        setSingleClick(false);
        // Modeless and not kept on top, so the open dialog does not block the rest of the
        // application.
        setModal(false);
        setModalityType(Dialog.ModalityType.MODELESS);
        setAlwaysOnTop(false);
        }
        
        @Override
        public void mouseClicked(MouseEvent e) {
            super.mouseClicked(e);
            // Every click, not only one that changes the selection, sends the field's current text
            // to the command.
            pick.pickSelectionChanged(autoCompletion.getTextField().getText());
        }
        
        public void updateList(){
            try {                
                // loadItems rereads the stored file and recomputes widest and pressSpace; on
                // failure the old list stays and the error is logged.
                LabeledValue[] items = pick.loadItems();
                setItems(items, false, null);
            } catch (IOException ex) {
                Logger.getLogger(PersistantPick.class.getName()).log(Level.SEVERE, null, ex);
            }
            
        }

        
    }
 
}
