/*
 * Imports word-processing files (.docx, .doc, .odt) into the editor. An office suite first
 * converts each file to flat OpenDocument XML, and a chain of XSL stylesheets then turns that XML
 * into the final document. doIt finds the suite's executable from preferences and lets the user
 * pick files. It then starts a background thread that calls callTransforms while a modal waiting
 * dialog is shown, and callTransforms runs transform once per file. transform chooses the target
 * in an XML folder next to the source file's folder, runs the conversion and hands the flat file
 * to transformAndLoad. transformAndLoad chains xslTransform calls and opens the result on the
 * Swing event thread. setPipeline must fill the stylesheet list before doIt runs, and the static
 * app is shared by every instance.
 */
package fr.lorvetor.mrshcertic.xml.xxe.docx;

import com.xmlmind.guiutil.Alert;
import com.xmlmind.util.Localizer;
import com.xmlmind.util.SystemUtil;
import com.xmlmind.xmleditapp.kit.App;
import com.xmlmind.xmleditapp.kit.AppAction;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class DocxConvertAction extends AppAction {

    /**
     * Preference key for the office suite location. DocxOptions writes the same key, and doIt
     * reads it and writes it back on systems other than generic Unix.
     */
    protected final static String OFFICE_PATH_PROPERTY_NAME = "ooffice_path";
    /**
     * On macOS this is appended to the stored path, so a bundle folder P resolves to the
     * executable P/Contents/MacOS/soffice.
     */
    protected final static String OFFICE_PATH_MACOS = "/Contents/MacOS/soffice";
    /**
     * Option tail for the single-string command built in toFlatXML. It ends with --outdir, so the
     * temp folder path is appended right after it.
     */
    private final static String DOCX_CONVERT_ARGS = " --invisible --convert-to xml:\"OpenDocument Text Flat XML\" --outdir";
    /**
     * Preference key for the folder of the first file chosen, which becomes the start folder of
     * the next chooser.
     */
    private final static String LAST_DOCX_OPEN_DIR = "last_docx_open_dir";
    private final static String DOCX_INPUT_XSL_PARAM = "input_file"; // le paramètre pour passer les fichiers à la transfo XSL

    private Localizer localizer = new Localizer(DocxConvertAction.class);
    private final static Logger logger = Logger.getLogger(DocxConvertAction.class.getName());

    /**
     * Shared by every instance and by WaitingDialog. DocxConvertMenuItems.initApp sets it, and if
     * it is still null the first doIt sets it.
     */
    public static App app;

    private Timer openFileTimer = null;

    // liste des feuilles XSL appliquées successivement
    private List<String> pipeline;
    /**
     * Each call replaces the previous list, and every name is later resolved against the addon
     * folder. For example, "a.xsl;b.xsl" gives [a.xsl, b.xsl], and because String.split drops
     * trailing empty strings, "a.xsl;" gives [a.xsl].
     */
    public void setPipeline(String list){
        this.pipeline = new ArrayList<String>();
        // le param est une liste de xsl séparé par ';'
        String [] xsl = list.split(";");
        for (String p:xsl) this.pipeline.add(p);

    }

    /**
     * Only file selection runs on the caller's thread. The conversion runs on a background thread,
     * so this method returns as soon as that thread starts.
     */
    @Override
    public void doIt() {
        if ( app == null ) app = super.getApp();

        //check if ooffice path is specified
        String path = app.getPreferences().getString(OFFICE_PATH_PROPERTY_NAME, null);
        File lofficePath = null;
        if (path != null) {
            if ( SystemUtil.IS_MAC_OS) {
                lofficePath = new File(path + OFFICE_PATH_MACOS);
            }
            else {
                lofficePath = new File(path);
            }

            // A stored path that points to nothing is dropped (path becomes null). lofficePath
            // keeps the missing file so the check below can name it in the error.
            if (!lofficePath.exists()) {
                path = null;
            }
        }
        else if( !SystemUtil.IS_GENERIC_UNIX ) {
            // Without a stored path, only generic Unix continues, because transform then starts
            // soffice by its bare name. On every other system the user is asked to fill in the
            // preference.
            Alert.showInfo(null, localizer.msg("docx.fill_lo_path"));
            return;
        }


        // On non-Unix systems lofficePath cannot be null here, because a null path returned above.
        // On generic Unix it may be null, and the short-circuit skips the exists call.
        if( !SystemUtil.IS_GENERIC_UNIX && !(lofficePath.exists()) ) {
            Alert.showError(null, localizer.msg("docx.bad_path", new Object[]{lofficePath.getAbsolutePath()}));
            return;
        }

        // si on est pas sous linux, on sauvegarde le chemin de la suite LO
        if( !SystemUtil.IS_GENERIC_UNIX ) app.getPreferences().putString(OFFICE_PATH_PROPERTY_NAME, path);

        app.flushPreferences();

        //dialog window to choose the file
        File[] docxFiles = null;
        String targetFolderStr = app.getPreferences().getString(LAST_DOCX_OPEN_DIR, null);
        // Falls back to the user's home folder when no folder has been remembered.
        File targetFolder = (targetFolderStr == null) ? new File(System.getProperty("user.home")) : new File(targetFolderStr);

        JFileChooser jfc = new JFileChooser(targetFolder.getAbsolutePath());
        jfc.setFileFilter(new FileFilter() {

            // Matches by case-insensitive suffix, so Report.DOCX passes. Folders are kept so the
            // user can navigate into them.
            public boolean accept(File file) {
                return (file.getName().toLowerCase().endsWith("docx") || file.getName().toLowerCase().endsWith("doc") || file.getName().toLowerCase().endsWith("odt") || file.isDirectory());
            }

            public String getDescription() {
                return ".docx, .doc, .odt";
            }
        });

        jfc.setMultiSelectionEnabled(true);
        int result = jfc.showOpenDialog(null);
        if (result != JFileChooser.APPROVE_OPTION) return;

        docxFiles = jfc.getSelectedFiles();
        if( docxFiles == null || docxFiles.length == 0 ) {
            logger.info("Nothin to do ...");
            return;
        }

        // on retient le dossier du dernier fichier ouvert
        File firstFile = docxFiles[0];
        // Only the first selected file's folder is remembered.
        app.getPreferences().putString(LAST_DOCX_OPEN_DIR, firstFile.getParentFile().getAbsolutePath());

        // Copied into a local so the anonymous Runnable can capture it. On generic Unix it may be
        // null, which is harmless because transform does not use it there.
        File filePath = lofficePath;
        final JDialog waitDialog = new WaitingDialog();

        // setVisible(true) on a modal dialog blocks its caller until the dialog is hidden, so the
        // dialog is shown from its own thread. convertThread hides it after the last file or on
        // the first exception.
        Thread showThread = new Thread(new Runnable() {
            @Override
            public void run() {
                waitDialog.setVisible(true);
                waitDialog.invalidate();
            }
        });
        showThread.start();

        final File [] files = docxFiles;

        Thread convertThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // An exception that reaches this point stops the remaining files. Failures that
                // transform's helpers catch and alert on do not reach here, so those files are
                // passed over and the loop goes on.
                try {
                    callTransforms(files ,filePath);
                    waitDialog.setVisible(false);
                } catch ( Exception e ) {
                    e.printStackTrace();
                    logger.severe(e.getMessage());
                    Alert.showError(null, "Docx load error");
                    waitDialog.setVisible(false);
                }



            }
        });
        convertThread.start();


    }

    /**
     * Converts the files one after another in selection order. A file the user skips (by
     * cancelling or giving an empty name) does not stop the rest.
     */
    public void callTransforms(File [] docxFile, File filePath){
        for ( File f : docxFile ) transform(app, f, filePath);

    }

    /**
     * Finds the target file, settles a name clash with the user, converts the source to flat XML
     * in a temp folder, runs the stylesheet chain and then deletes the temp files.
     */
    private void transform(App app, File docxFile, File oopath) {
        logger.info("transform "+docxFile.getAbsolutePath());
        // The name is split at its last dot. For example, /w/book/DOCX/ch1.docx gives fileName
        // ch1, extension .docx and target /w/book/XML/ch1.xml.
        String fileName = docxFile.getName().substring(0, docxFile.getName().lastIndexOf("."));
        String extension = docxFile.getName().substring(docxFile.getName().lastIndexOf("."));

        //check if folder XML exists
        String xmlFolder = docxFile.getParentFile().getParentFile().getAbsolutePath() + System.getProperty("file.separator") + "XML";

        File xmlFolderFile = new File(xmlFolder);
        File newFile = null;
        logger.info("XML FOLDER PATH = "+xmlFolderFile.getAbsolutePath());
        // An existing target raises a three-way choice. A missing XML folder is created instead,
        // and no clash check is needed.
        if ( xmlFolderFile.exists() ) {
            //check if file already exists

            logger.info("XML FOLDER EXISTS = "+xmlFolderFile.getAbsolutePath());

            File targetFile = new File(xmlFolder + System.getProperty("file.separator") + fileName + ".xml");

            if (targetFile.exists()) {
                logger.info("transformed file already exists. Ask user for erase action.");
                Object[] options = { localizer.msg("docx.erase"), localizer.msg("docx.rename"), localizer.msg("docx.cancel"), };
                int choice = JOptionPane.showOptionDialog(null, localizer.msg("docx.file_exists_erase"), "", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[2]);
                // The indexes follow the options array: 0 erase, 1 rename, 2 cancel. Erase and a
                // closed dialog (-1) both fall through, and the target is overwritten.
                if (choice == 2) {  ///cancel
                    return;
                }
                else if (choice == 1) {   //rename
                    String newName = (String) JOptionPane.showInputDialog(
                            null,
                            localizer.msg("docx.new_name_path", new Object[]{targetFile.getParentFile().getAbsolutePath()}),
                            localizer.msg("docx.rename_title"),
                            JOptionPane.QUESTION_MESSAGE,
                            null,
                            null,
                            null);

                    if (newName == null || newName.trim().equals("")) {
                        return;
                    }

                    try {
                        // The source is copied next to itself under the new name with the same
                        // extension, and the copy is converted instead. The converter names its
                        // output after its input, so fileName must change too for the flat file
                        // and the target to be found. If that name already exists, Files.copy
                        // throws and this file is skipped.
                        newFile = new File(docxFile.getParent() + System.getProperty("file.separator") + newName + extension);
                        Files.copy(docxFile.toPath(), newFile.toPath());
                        docxFile = newFile;
                        fileName = newName;
                    } catch (IOException ex) {
                        Logger.getLogger(DocxConvertAction.class.getName()).log(Level.SEVERE, null, ex);
                        return;
                    }
                }
            }
        }
        else { //create folder
            logger.info("create XML folder:"+xmlFolderFile.getAbsolutePath());
            boolean created = xmlFolderFile.mkdir();
            logger.info("XML FOLDER CREATED ?"+created);
        }


        // In list form each element reaches the process as one argument, so the filter name and
        // the paths need no quoting even when they contain spaces.
        List<String> sofficeCMD = Arrays.asList(( SystemUtil.IS_GENERIC_UNIX ? "soffice" : oopath.getAbsolutePath()),
                "--invisible", "--convert-to", "xml:OpenDocument Text Flat XML", "--outdir",
                "/tmp", docxFile.getAbsolutePath());

        File resultFlat = null;
        // macOS and generic Unix run the list command, which writes its output to /tmp. Other
        // systems go through toFlatXML, which first copies the file into java.io.tmpdir.
        if (SystemUtil.IS_MAC_OS || SystemUtil.IS_GENERIC_UNIX ) {
            run(sofficeCMD);
            // The converter names its result after the input's base name plus .xml, for example
            // /tmp/ch1.xml.
            resultFlat = new File("/tmp/" + fileName + ".xml");
        } else {
            resultFlat = toFlatXML(( SystemUtil.IS_GENERIC_UNIX ? "soffice" : oopath.getAbsolutePath()), docxFile, fileName);
        }

        logger.info("FLAT XML PATH = "+resultFlat);
        logger.info("FLAT XML PATH EXISTS ?  "+resultFlat.exists());
        // The path of the source, or of its renamed copy, is passed on so the stylesheets receive
        // it as input_file.
        transformAndLoad(resultFlat.getAbsolutePath(), xmlFolder + System.getProperty("file.separator") + fileName + ".xml", docxFile.getAbsolutePath(), app);

        // Runs even when the chain failed, because transformAndLoad reports its own failures and
        // returns nothing.
        boolean deleted = deleteTmpFiles(fileName, extension);
        logger.info("deleted tmp files? "+ deleted);
    }

    /**
     * Handles exit codes the same way as the list overload, but the command is passed as one
     * string to SystemUtil.shellStart.
     */
    public void run(String cmd) {

        System.err.println(cmd);
        Process p = null;
        int errCode = 0;
        try {
            p = SystemUtil.shellStart(cmd,  null, null);
            errCode = p.waitFor();
            if (errCode == 1 ) {
                logger.info("run process error " + errCode);
                String message = output(p.getInputStream(), "DEFAULT");
                Alert.showError(null, message);
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            logger.severe(ex.getMessage());
            Alert.showError(null, ex.getMessage());
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            Alert.showError(null, ex.getMessage());
        }
    }

    /**
     * Blocks the converting thread until the process ends. Errors while starting or waiting are
     * shown in an alert, not thrown, so transform always goes on to look for the flat file.
     */
    private void run(List<String> command) {

        System.err.println(String.join(" ", command));
        Process p = null;
        int errCode = 0;
        try {
            p = new ProcessBuilder(command).start();
            errCode = p.waitFor();
            // Only exit code 1 counts as a failure, and then the process's standard output is
            // shown. Any other non-zero code passes silently.
            if (errCode == 1 ) {
                logger.info("run process error " + errCode);
                String message = output(p.getInputStream(), "DEFAULT");
                Alert.showError(null, message);
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            logger.severe(ex.getMessage());
            Alert.showError(null, ex.getMessage());
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            Alert.showError(null, ex.getMessage());
        }
    }

    /**
     * Reads the stream to its end and ends each line with \n. A read error yields an empty string.
     */
    private String output(InputStream stream, String name) {

        try {
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line = "";
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }

            return sb.toString();
        } catch (IOException ex) {
            logger.severe(ex.getMessage());
            return "";
        }
    }


    /**
     * Chains the stylesheets. With three, the flat file feeds step 0 into temp file T1, T1 feeds
     * step 1 into T2, and T2 feeds step 2 into targetPath. With only one, the flat file goes
     * straight to targetPath.
     */
    private void transformAndLoad(String flatIn, String targetPath, String docxPath, App app) {
        // Set process-wide so that TransformerFactory.newInstance in xslTransform returns Saxon's
        // factory. Any later lookup in the same JVM gets it too.
        System.setProperty("javax.xml.transform.TransformerFactory", "net.sf.saxon.TransformerFactoryImpl");
        try {
            // Stylesheet names are relative to the addon folder inside the user preferences
            // folder.
            String stylesheetDirectory = SystemUtil.userPreferencesDir().getAbsolutePath()+System.getProperty("file.separator")+"addon"+System.getProperty("file.separator");

            String currentInput = flatIn; // la sortie précédente
            int index = 0; // positon dans le pipeline
            Path outputPath = null;

            for (String stylesheet : this.pipeline) {
                // genere un fichier temporaire si on n'est pas à l'étape finale
                outputPath = (index < this.pipeline.size()-1) ? Files.createTempFile("metopes_xsl_pipeline", ".xml") : Paths.get(targetPath) ;
                logger.log(Level.SEVERE, "targetPath = " + outputPath.toString());

                String xslPath = stylesheetDirectory + stylesheet;

                boolean done = xslTransform(xslPath, currentInput, outputPath.toString(), docxPath);
                // An intermediate file is deleted once read, and so is a failed step's own; a
                // failed step stops the pipeline and nothing is opened.
                if (index > 0) Files.deleteIfExists(Paths.get(currentInput));
                if (!done) {
                    if (index < this.pipeline.size()-1) Files.deleteIfExists(outputPath);
                    return;
                }

                // la sortie précédente devient la nouvelle entrée :
                currentInput = outputPath.toString();
                index++;
            }

            // After the loop, outputPath holds targetPath, the output of the last step.
            final Path documentPath = outputPath;
            // A one-shot Swing Timer fires on the event thread, so the document is opened there
            // rather than on the converting thread, one second after the chain finishes.
            Timer timer = new Timer(1000, new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent actionEvent) {

                    try {
                        app.browseFilesOrOpenDocument(documentPath.toUri().toURL(), false);
                        app.getOpenDocumentService().openDocument(documentPath.toUri().toURL(), false, null);

                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }

            });
            timer.setRepeats(false); // Only execute once
            timer.start();

        } catch (MalformedURLException ex) {
            logger.severe(ex.getMessage());
            ex.printStackTrace();
            Alert.showError(null, "Échec de la transformation");
        } catch (IOException ex) {
            ex.printStackTrace();
            logger.severe(ex.getMessage());
        }

    }


    /**
     * Compiles the stylesheet again on every call and passes docxPath as the input_file parameter.
     * The whole result is held in memory, then written as UTF-8, which creates or truncates
     * outputPath. Returns true only once that write succeeds.
     */
    private boolean xslTransform(String xslPath, String inputPath, String outputPath, String docxPath){
        try {
            TransformerFactory tfactory= TransformerFactory.newInstance ();
            // Obtention d'un Transformeur initialisé à l'aide d'une feuille
            Transformer transformer = tfactory.newTransformer (new javax.xml.transform.stream.StreamSource (new File(xslPath)));

            // passe la référence vers le fichier docx
            transformer.setParameter(DOCX_INPUT_XSL_PARAM, docxPath);

            // le résultat est écrit dans une chaîne
            Writer w = new StringWriter ();
            // Every failure also shows an alert.
            StreamResult sr = new StreamResult (w);

            // Application de la feuille de style
            transformer.transform (new StreamSource(new File(inputPath)), sr);
            String output = w.toString ();

            Files.write(Paths.get(outputPath),output.getBytes(StandardCharsets.UTF_8));
            return true;

        } catch (TransformerConfigurationException ex) {
            ex.printStackTrace();
            logger.severe(ex.getMessage());
            Alert.showError(null, "Échec de la transformation");
        } catch (TransformerException ex) {
            ex.printStackTrace();
            logger.severe(ex.getMessage());
            Alert.showError(null, "Échec de la transformation");
        } catch (MalformedURLException ex) {
            logger.severe(ex.getMessage());
            ex.printStackTrace();
            Alert.showError(null, "Échec de la transformation");
        } catch (IOException ex) {
            ex.printStackTrace();
            logger.severe(ex.getMessage());
            Alert.showError(null, "Échec de la transformation");
        }

        return false;
    }

    /**
     * Deletes the temp flat XML and the temp copy of the source, both named from fileName and
     * extension. Returns false at the first delete that fails, so the copy is left in place when
     * the XML cannot be removed.
     */
    private boolean deleteTmpFiles(String fileName, String extension) {

        //delete xml
        File xmlFile = null;
        File docxFile = null;
        // Windows uses java.io.tmpdir, as toFlatXML does. Every other system uses /tmp, where the
        // list command writes its flat file.
        if ( SystemUtil.IS_WINDOWS ) {
            xmlFile = new File(System.getProperty("java.io.tmpdir") + System.getProperty("file.separator") + fileName + ".xml");
            docxFile = new File(System.getProperty("java.io.tmpdir") + System.getProperty("file.separator") + fileName + extension);
        }
        else {
            xmlFile = new File("/tmp/" + fileName + ".xml");
            docxFile = new File("/tmp/" + fileName + extension);
        }

        if ( !xmlFile.delete() ) return false;
        logger.info("XML file deleted: "+xmlFile.getAbsolutePath());

        if ( !docxFile.delete() ) return false;
        logger.info("DOCX/DOC/ODT file deleted: "+docxFile.getAbsolutePath());

        return true;
    }

    public void updateEnabled() {
    }

    /**
     * A modal, borderless "importing" notice centred on the host component. app must be set before
     * it is constructed.
     */
    class WaitingDialog extends JDialog {

        public WaitingDialog() {
            setModal(true);
            setLayout(new BorderLayout());
            JLabel label = new JLabel(localizer.msg("docx.importing"), JLabel.CENTER);
            label.setBorder(BorderFactory.createEmptyBorder(50, 50, 50, 50));
            add(label, "Center");

            setSize(200, 100);
            setUndecorated(true);
            pack();
            setLocationRelativeTo(app.getHostComponent());
        }

    }

    /**
     * Logs the process's output line by line until the stream closes, then waits for the process.
     * Returns true once the process ends, whatever its exit code, which is only logged. Returns
     * false only when starting, reading or waiting throws.
     */
    public static boolean runCommandLine(String commandLine) {

        logger.info("RUN COMMANDE LINE :");
        logger.info(commandLine);

        try {
            Runtime runtime = Runtime.getRuntime();
            Process process = runtime.exec(commandLine);

            BufferedReader input =
                    new BufferedReader
                            (new InputStreamReader(process.getInputStream()));

            String line = null;

            while((line = input.readLine()) != null) {
                logger.info(line);
            }

            int exitVal = process.waitFor();
            logger.info("Exited with error code "+exitVal);

            return true;
        }
        catch(Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Copies the source into java.io.tmpdir and runs the converter on that copy, with its output
     * also in tmpdir. Returns tmpdir/fileName.xml without checking that it exists, or null when
     * the copy fails or runCommandLine returns false.
     */
    public static File toFlatXML(String loffPath, File docxFile, String fileName) {

        try {
            File tmp = new File(System.getProperty("java.io.tmpdir"));

            // copy file to tmp before conversion
            File tmpDocx = new File(tmp.getAbsolutePath() + System.getProperty("file.separator") + docxFile.getName());
            // Files.copy without a replace option fails when the target exists, so a leftover copy
            // from an earlier run is removed first.
            if (tmpDocx.exists()) {
                tmpDocx.delete();
            }

            logger.info("docx copy incoming in " + tmpDocx.getAbsolutePath());
            Files.copy(docxFile.toPath(), tmpDocx.toPath());
            logger.info("docx copy done !!!");
            String sofficeCMD = loffPath + DOCX_CONVERT_ARGS
                    + " " + tmp.getAbsolutePath() + " \"" + tmpDocx.getAbsolutePath().replaceAll(" ", "\\ ") + "\"";

            if (!runCommandLine(sofficeCMD)) return null;


            // le fichier xml intermédiaire produit par la conversion
            File resultFlat = new File(tmp + System.getProperty("file.separator") + fileName + ".xml");
            return resultFlat;

        } catch (IOException ex) {
            ex.printStackTrace();
            logger.severe(ex.getMessage());
            return null;
        }
    }

}
