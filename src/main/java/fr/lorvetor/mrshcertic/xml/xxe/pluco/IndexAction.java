package fr.lorvetor.mrshcertic.xml.xxe.pluco;

import com.xmlmind.xml.doc.Document;
import com.xmlmind.xml.doc.Element;
import com.xmlmind.xml.doc.Node;
import com.xmlmind.xml.doc.Text;
import com.xmlmind.xml.load.LoadDocument;
import com.xmlmind.xml.name.Name;
import com.xmlmind.xml.validate.AnyField;
import com.xmlmind.xmledit.edit.MarkManager;
import com.xmlmind.xmledit.edit.TextEditor;
import com.xmlmind.xmledit.edit.TextLocation;
import com.xmlmind.xmledit.view.DocumentView;
import com.xmlmind.xmleditapp.kit.AppAction;

import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;
import fr.lorvetor.mrshcertic.xml.pluco.PluCoPlugin;
import fr.lorvetor.mrshcertic.xml.pluco.gui.indexing.IndexingView;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.Index;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.IndexingAttrProperties;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.IndexingMode;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.IndexingProperties;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.opentheso.OpenthesoIndex;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.EntryNode;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResource;
import fr.lorvetor.mrshcertic.xml.utils.I18n;
import fr.lorvetor.mrshcertic.xml.xxe.XMLMindEditorConnector;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Editor action that tags the current selection or selected element with an entry chosen from an
 * index. Its enabled state follows canIndex.
 */
public class IndexAction extends AppAction {
    /**
     * the current indexing type
     */
    private IndexingMode.IndexingType currentIndexingType;
    /**
     * Selected characters captured by canIndex and passed to the indexing view when the dialog
     * opens.
     */
    private String currentSelection;

    private JDialog dialog;

    private static Logger logger = LoggerManager.getLogger();

    @Override
    public void doIt() {
        // The dialog is created once and reused by later invocations. It is non-modal, so the
        // document stays editable while it is open.
        if (dialog == null) {
            dialog = new JDialog();
            dialog.setModal(false);
        }

        PluCoPlugin p = PluCoPlugin.getInstance();

        // connect editor to open xml document
        if (p.getAppConnector() == null) {
            XMLMindEditorConnector c = new XMLMindEditorConnector();
            c.connect(p);
        }

        // Without index resources there is nothing to choose from, so only a message is shown.
        if (p.getIndexResources().isEmpty()) {
            p.getAppConnector().showMessage(I18n.getString("index.noIndexTitle"), I18n.getString("index.noIndex"));
            return;
        }

        final IndexOKButton bOk = new IndexOKButton();
        JButton bCancel = new JButton("Cancel");
        ActionListener al = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Cancel always hides the dialog. OK hides it only when index() returns true;
                // otherwise the dialog stays open for another choice.
                Object source = e.getSource();
                if (source == bOk)
                    if (!index())
                        return;

                dialog.setVisible(false);
            }

        };


        bOk.addActionListener(al);
        bCancel.addActionListener(al);

        // OK stays disabled until the indexing view reports a selection through IndexOKButton.
        bOk.setEnabled(false);
        IndexingView indexingView = p.getIndexGui(currentSelection);
        indexingView.setSelectionListener(bOk);

        JPanel buttonsPane = new JPanel();
        buttonsPane.add(bCancel);
        buttonsPane.add(bOk);

        dialog.getContentPane().removeAll();
        dialog.add(indexingView.getPane(), BorderLayout.CENTER);
        dialog.add(buttonsPane, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setVisible(true);
    }

    /**
     * Applies the chosen entry to the document. Returns false, leaving the dialog open, when no
     * entry or indexing mode is chosen, when no element is selected in edit mode, or when the
     * Opentheso marker cannot be written or loaded.
     */
    private boolean index() {
        PluCoPlugin plugin = PluCoPlugin.getInstance();
        IndexingMode selectedIndexingMode = plugin.getIndexGui().getSelectedIndexingMode();

        Index index = plugin.getIndexGui().getCurrentSelectedIndex();
        EntryNode selectedEntry = plugin.getIndexGui().getSelectedEntry();
        if (selectedEntry == null) {
            plugin.getAppConnector().showMessage(null, I18n.getString("index.noSelectedEntry"));
            return false;
        }
        if (selectedIndexingMode == null) {
            plugin.getAppConnector().showMessage(null, I18n.getString("index.missingIndexingMode"));
            return false;
        }
        IndexingProperties ip = selectedIndexingMode.getIndexingPropertiesForEntry(index, selectedEntry, currentIndexingType);
        DocumentView dv = getApp().getActiveDocumentView();
        MarkManager mm = dv.getMarkManager();
        TextLocation mark = mm.getMark();
        TextLocation dot = mm.getDot();
        TextEditor editor = dv.getTextEditor();
        // The dot must lie in a text node, since its parent element is read here even when the
        // Opentheso branch is taken.
        Element parent = dot.getTextNode().getParentElement();
        Element element = null;
        String selection = getApp().getActiveDocumentView().getSelectedChars();

        // An Opentheso index produces its marker as a string. It is parsed as XML through a
        // temporary file so it can be pasted as a node.
        if (index instanceof OpenthesoIndex) {
            // write the index marker to a temporary file
            try {
                OpenthesoIndex oIndex = (OpenthesoIndex) index;
                File temp = File.createTempFile("indexing_pluco", ".xml");
                Writer out = new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(temp.getAbsolutePath()), StandardCharsets.UTF_8));
                String marker = oIndex.getIndexMarkerFor(selection, selectedEntry.getID());
                out.write(marker);
                out.close();
                // load XML from the temporary file
                Document d = LoadDocument.load(temp);
                temp.delete();
                // INSERT_AFTER keeps the selected text and pastes the marker after it. Otherwise
                // the marker replaces the range between dot and mark.
                if (oIndex.getInsertMode() == OpenthesoIndex.InsertMode.INSERT_AFTER) {
                    Text txtNode = new Text(selection);
                    editor.paste(dot, mark, new Node[] { txtNode, d.getFirstChild().deepCopy() });
                }
                else {
                    editor.paste(dot, mark, new Node[] { d.getFirstChild().deepCopy() });

                }
                // Attributes from the indexing properties are not applied to Opentheso markers.
                return true;
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(IndexAction.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }

        }

        // convert or surround contents
        if (currentIndexingType == IndexingMode.IndexingType.SOURCE_NEW_ENTRY) {
            // if parent, simply edit it else surround a selection or a node if any
            if (parent.getName().localPart.equals(ip.getTagName())) {
                // The selection already sits in an element with the target tag, so that element is
                // reused instead of being wrapped again.
                element = parent;
            } else {
                // The new element takes the namespace of the parent element.
                Name name = Name.get(parent.getNamespace(), ip.getTagName());
                element = editor.convert(mark.getTextNode(), mark.getOffset(), dot.getTextNode(), dot.getOffset(), new AnyField(), name);
            }
        }
        // edit an existing tag
        else {
            // SYNCHRO_RESOURCE_WITH_AUTHORITY: the selected element itself is updated.
            element = getApp().getActiveDocumentView().getSelectedElement(false);
            if (element == null) {
                return false;
            }
        }
        // populate attributes
        for (IndexingAttrProperties iap : ip.getAttributeProperties()) {
            // A required attribute takes its configured value, and any other is asked from the
            // user. A null or blank value leaves the attribute unset.
            String val = iap.isRequired() ? iap.getAttributeValue() : IndexingProperties.askValueWithDialog(iap);
            if (val != null && !val.trim().equals("")) {
                element.putAttribute(Name.fromString(iap.getAttributeName()), val);
            }
        }

        return true;
    }

    /**
     * Returns whether the action must be aware of context changes.
     *
     * @return true if the action must be aware of context changes.
     */
    public boolean isEditingContextSensitive() {
        return true;
    }

    /**
     * Called by XXE whenever the "active editor" changes.
     */
    public void activeEditorChanged() {
        // Stays disabled until the next editing-context change re-evaluates canIndex.
        setEnabled(false);
    }

    /**
     * Called by XXE whenever the content, location or selection of the "current view" changes;
     * that is, the current view either types text or moves the cursor or selects text.
     */
    public void editingContextChanged() {
        setEnabled(canIndex());
    }

    private boolean canIndex() {
        // Reset first so that a failed check leaves no stale indexing type behind.
        currentIndexingType = null;

        currentSelection = getApp().getActiveDocumentView().getSelectedChars();
        // Any non-empty character selection means a new entry. Element matching is tried only when
        // no characters are selected.
        if (currentSelection != null && !currentSelection.equals("")) {
            currentIndexingType = IndexingMode.IndexingType.SOURCE_NEW_ENTRY;
            return true;
        }
        Element selectedElement = getApp().getActiveDocumentView().getSelectedElement(false);

        if (selectedElement == null) {
            return false;
        }

        PluCoPlugin indexPlugin = PluCoPlugin.getInstance();

        for (TocableResource r : indexPlugin.getIndexResources()) {
            // Every index resource is cast to Index, so any other TocableResource throws
            // ClassCastException here.
            IndexingMode indexingMode = ((Index) r).getIndexingMode();
            if (indexingMode == null)
                continue;
            String indexingTagName = indexingMode.getWrapTag();
            String indexedTagName = indexingMode.getTag();

            // Matches either the wrap tag or the indexed tag of any index's mode. The first
            // matching index decides.
            if (indexingTagName.equals(selectedElement.getLocalName()) || indexedTagName.equals(selectedElement.getLocalName())) {
                currentIndexingType = IndexingMode.IndexingType.SYNCHRO_RESOURCE_WITH_AUTHORITY;
                return true;
            }

        }

        return false;
    }

    /**
     * Called by XXE whenever the state of the "current view" changes in such a way that the enabled state of this action might change; that is, typed characters don't generate a call
     * to this method.
     *
     * <p>
     * It is not necessary (but perfectly safe, and efficient too) for the implementation of this method to call <code>super.updateEnabled()</code>.
     * </p>
     *
     * <p>
     * It is not necessary (but perfectly safe, and efficient too) for the implementation of this method to call <code>super.updateSelected()</code>.
     * </p>
     */
    public void updateEnabled() {
    }

}
