/*
 * Builds the view of the "Index" mode: a search bar above a split pane, with the list of index
 * resources on the left and, after a search, the filtered entry tree of the selected index on the
 * right. Selecting a list row records the current Index and its indexing mode and enables the
 * search button. The button runs tocChanged on a SwingWorker, which reads the selection and the
 * filter on the event thread, builds a filtered model, then installs a new JTree on the event
 * thread. Tree selection updates selectedEntry and notifies one optional SelectionListener.
 * Paginable indexes get a PagerPane whose page changes swap the tree model. Authority indexes use
 * a renderer and editor whose button opens the entry's URL in one JavaFX browser shared by every
 * instance.
 */
package fr.lorvetor.mrshcertic.xml.pluco.gui.indexing;

import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;
import fr.lorvetor.mrshcertic.xml.pluco.PluCoPlugin;
import fr.lorvetor.mrshcertic.xml.pluco.gui.ListItem;
import fr.lorvetor.mrshcertic.xml.pluco.gui.PluCoView;
import fr.lorvetor.mrshcertic.xml.pluco.gui.ResourceListCellRenderer;
import fr.lorvetor.mrshcertic.xml.pluco.gui.TocTreeCellRenderer;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.AbstractAuthorityIndex;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.Index;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.IndexingMode;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.Paginable;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.EntriesModelAdapter;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.EntryNode;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResource;
import fr.lorvetor.mrshcertic.xml.utils.IconUtils;
import fr.lorvetor.mrshcertic.xml.xxe.pdn.command.jfxbrowser.JFXBrowser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.EventObject;

import javafx.application.Platform;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.w3c.dom.Element;

/**
 * Vue graphique du mode "Index" qui contient l'arbre des index
 * de l'onglet contenant des ressources de type X-Index
 * 
 */
public class IndexingView extends PluCoView 
                          implements PagerPane.PagerListener {
    
    private static Logger logger = LoggerManager.getLogger();  
    
    /**
     * Indexing mode of the first index after a list rebuild, then of each index selected
     * afterwards; it stays null when there are no index resources.
     */
    private IndexingMode selectedMode;

    /**
     * Node last selected in the entry tree; it is cleared whenever the list selection changes.
     */
    private EntryNode selectedEntry;
    
    /**
     * Index behind the selected list row, or null when nothing is selected; it decides whether the
     * search button is enabled.
     */
    private Index currentSelectedIndex;
        
    private JTextField searchField;

    /**
     * Only one listener is held, so setting a new one replaces the old one.
     */
    private SelectionListener selectionListener;

    /**
     * Built once and reused for every paginable index, with this view registered as its page
     * listener.
     */
    private PagerPane pager;
    
    /**
     * JavaFX browser, created once and shared by all
     * the IndexingView instances
     */
    private static JFXBrowser browser;
    
    public IndexingView(PluCoPlugin plugin) {
        super(plugin);
        
        // The first instance creates the static browser. HIDE_ON_CLOSE keeps it alive after
        // closing, so later URL requests reuse it.
        if(browser==null) {
            browser=new JFXBrowser();
            browser.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            browser.setAlwaysOnTop(true);            
        }
    }  

    @Override
    protected void makeGUI() {

        pager = new PagerPane();
        pager.addPageListener(this);
        
        searchField = new JTextField("", 20);
        
        FocusedSearchPane searchPane = new FocusedSearchPane();
        searchPane.add(new JLabel(getLabel("index.search")));
        searchPane.add(searchField);
        // Shown in place of the search button while a search runs, so it starts hidden.
        final JLabel labSearch = new JLabel(getLabel("index.searching"));
        searchPane.add(labSearch);
        labSearch.setVisible(false);
        
        // The button is given the same fixed 150x20 size as the "searching" label, so swapping the
        // two keeps the bar's layout steady.
        searchButton = new JButton(IconUtils.getSearchIcon());                
        searchButton.setBorder(null);
        searchButton.setFocusPainted(false);
        searchButton.setBackground(Color.WHITE);
        searchButton.setOpaque(false);
        searchButton.setMinimumSize(new Dimension(150, 20));
        searchButton.setPreferredSize(new Dimension(150, 20));
        searchButton.setMaximumSize(new Dimension(150, 20));
        searchButton.setHorizontalAlignment(JButton.LEFT);
        labSearch.setFont(new Font(labSearch.getFont().getName(), Font.PLAIN, 10));
        labSearch.setMinimumSize(new Dimension(150, 20));
        labSearch.setPreferredSize(new Dimension(150, 20));
        labSearch.setMaximumSize(new Dimension(150, 20));
        
        // The search pane makes this button the root pane's default button, so pressing Enter in
        // the field starts a search.
        searchPane.setSearchButton(searchButton);
        // Stays disabled until a list row is selected; see valueChanged(ListSelectionEvent).
        searchButton.setEnabled(false);
        searchButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Swaps the button for the "searching" label; done() swaps them back.
                labSearch.setVisible(true);
                searchButton.setVisible(false);
                // The search runs off the event thread; tocChanged uses the components on it.
                // Exceptions are caught inside, so done() always restores the button.
                SwingWorker worker = new SwingWorker() {

                    @Override
                    protected Object doInBackground() throws Exception {
                        try {
                            // The button is enabled only while a row is selected, so the selected
                            // value is normally present here. It is read on the event thread
                            // because the worker runs elsewhere.
                            TocableResource d = (TocableResource) onEventThread(() -> list.getSelectedValue()).getItem();
                            tocChanged(d);
                        } catch (Exception ex) {
                            logger.error(ex);
                        }
                        return true;
                    }     
                    
                    @Override
                    protected void done() {
                        labSearch.setVisible(false);
                        searchButton.setVisible(true);
                    }
                    
                };
                worker.execute();
                
            }
        });
        searchPane.add(searchButton);
        
        // Laid out with the search bar on top and the split pane filling the rest.
        pane = new JPanel(new BorderLayout());

        splitPane =  new JSplitPane();      
        splitPane.setDividerLocation(0.25);
        
        pane.add(splitPane, BorderLayout.CENTER);       
        pane.add(searchPane, BorderLayout.NORTH);      
        
        pane.setPreferredSize(new Dimension(600, 400));
        
        makeStatusBar();     
        
        makeInfoPanels();        
    }
    
    /**
     * Fonction appelée lorsque la liste des ressources a changé
     * C'est par héritage de la liste des ressources de documents
     */
    @Override
    public void resourceListChanged() {
        try {
            // A new model is filled on each call, and the JList is rebuilt below rather than
            // updated.
            DefaultListModel<ListItem> model = new DefaultListModel<ListItem>();
            
            // Chargement de la liste des index
            if (plugin.getIndexResources().size() > 0){
                // p numbers the entries from 0; with the heading flag false, it drives the
                // striping in ResourceListCellRenderer, so three indexes give grey, white, grey.
                int p = 0;
                for (TocableResource t : plugin.getIndexResources()) {
                    model.addElement(new ListItem(t, false, p));
                    p++;
                }
            }
            
            // The old JList and all its listeners are discarded, which is why the renderer and the
            // listeners are attached again here.
            list = new JList(model);
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.setCellRenderer(new ResourceListCellRenderer(getCustomResourcesDir()));
            list.setFixedCellHeight(25);
            list.setMinimumSize(new Dimension(200,600));
            list.addListSelectionListener(this);
            splitPane.setLeftComponent(wrapWithTitledPane(list, getLabel("index.label")));
            // Clears the right side, so the previous index's tree disappears until the next
            // search.
            splitPane.setRightComponent(new JPanel());
            
            // Sélection d'aucune ressource par défaut
            list.setSelectedIndex(-1);            

            // mode d'indexation par défaut : celui du premier index
            if (!plugin.getIndexResources().isEmpty()) {
                // The mode defaults to that of the first index, which assumes every index resource
                // is an Index.
                this.selectedMode = ((Index) plugin.getIndexResources().get(0)).getIndexingMode();
            }
            
            // locationToIndex returns the nearest row, or -1 on an empty list. The tooltip then
            // shows that row's infos() as the mouse moves.
            list.addMouseMotionListener(new MouseMotionAdapter() {
                @Override
                public void mouseMoved(MouseEvent e) {
                    ListModel m = list.getModel();
                    int index = list.locationToIndex(e.getPoint());
                    if (index > -1) {
                        ListItem li = (ListItem)m.getElementAt(index);
                        list.setToolTipText(((Index)li.getItem()).infos());
                    }
                }
            });
            
        } catch (Exception ex) {
            // Any failure is only logged, so the list may be left partly rebuilt.
            logger.error(ex);
        }
    }   
    
    /**
     * Fonction appelée lorsqu'une valeur dans l'arbre a changé
     * 
     * @param e TreeSelection Event
     */
    @Override
    public void valueChanged(TreeSelectionEvent e) {
        // When the selection is cleared the last path component is null, so selectedEntry becomes
        // null and the listener is still notified.
        JTree tree = (JTree) e.getSource();
        selectedEntry = (EntryNode) tree.getLastSelectedPathComponent();
        if (selectionListener != null)
            selectionListener.selectionChanged();
    }
    
    public IndexingMode getSelectedIndexingMode() {
        return selectedMode;
    }        
    
    public EntryNode getSelectedEntry() {
        return this.selectedEntry;
    }
    
    @Override
    protected TocableResource updateTOC(TocRequester tr) {
        try {
            TocableResource d = (TocableResource) onEventThread(() -> list.getSelectedValue()).getItem();
            tocChanged(d); 
            return d;
        } catch (Exception ex) {
            if (!tr.isCancelled())
                logger.error(ex);
        }
        return null;
    }

    @Override
    public void tocChanged(TocableResource d) {
        try {
            // The filter is trimmed and lower-cased before being handed to the TOC. The field is
            // read and the components changed on the event thread, the TOC on the caller's (the
            // search worker's).
            String search = onEventThread(() -> searchField.getText().trim());
            EntriesModelAdapter model;
                                    
            // Authority indexes and non-editable resources filter inside getTOC; other resources
            // build their full TOC and then a filtered copy. For example, "  Paris " is passed as
            // "paris".
            if (d instanceof AbstractAuthorityIndex || !d.isEditable()) {
                model = d.getTOC(search.toLowerCase());
            } else {
                model = d.getTOC().buildFilteredCopy(search.toLowerCase());
            }
            onEventThread(() -> {
                // A null model shows noEntryPane, titled with the resource name, instead of a
                // tree.
                if (model == null) {
                    splitPane.setRightComponent(wrapWithTitledPane(noEntryPane, d.toString()));
                    splitPane.updateUI();
                } else {
                    // Each search builds a new JTree, so the selection and expansion of the
                    // previous tree are not kept.
                    documentTree = new JTree(model);
                    // The resource is cast to Index, so any non-Index resource reaching this point
                    // fails and is handled by the catch below.
                    Index index = (Index)d;
                    if (index.isAuthority()) {
                        documentTree.setCellRenderer(new IndexTreeCellRenderer());
                        // Making the tree editable with this editor turns a click into "editing",
                        // which installs the renderer's panel as a live component so its URL
                        // button can receive the mouse press.
                        documentTree.setCellEditor(new IndexTreeCellEditor(documentTree, (DefaultTreeCellRenderer)documentTree.getCellRenderer()));
                        documentTree.setEditable(true);                    
                    } else {
                        documentTree.setCellRenderer(new TocTreeCellRenderer());                    
                    }
                    documentTree.addTreeSelectionListener(this);
                    // The root is hidden, so the tree starts at the root's children.
                    documentTree.setRootVisible(false);
                
                    JPanel pane = new JPanel(new BorderLayout());
                
                    pane.add(new JScrollPane(wrapWithTitledPane(documentTree, d.toString())), BorderLayout.CENTER);
                
                    // The pager is bound to the resource, which refreshes its page label, and
                    // takes the bottom slot; other resources show the status bar there instead.
                    if (d instanceof Paginable) {
                        pager.setPaginable((Paginable) d);
                        pane.add(pager, BorderLayout.SOUTH);
                    } else
                        pane.add(statusBar, BorderLayout.SOUTH);
                
                    splitPane.setRightComponent(pane);
                    splitPane.setDividerLocation(0.5);
                    splitPane.updateUI();
                    statusBar.setVisible(true);
                
                    // Counts only the root's direct children, so a root with 40 children shows
                    // "40" followed by the entries label.
                    userKeyLabel.setText(model.getChildCount(model.getRoot()) + " " +  getLabel("bigData.entries"));
                }
                return null;
            });
        } catch (Exception ex) {
            // Failures are logged and also shown to the user, with the exception message as both
            // arguments.
            logger.error(ex);
            plugin.getAppConnector().showMessage(ex.getMessage(), ex.getMessage());
        }
    }
    
    @Override
    public void valueChanged(ListSelectionEvent e) {
        // A cleared selection gives null, which disables the search button and keeps the last
        // indexing mode.
        ListItem selectedItem = list.getSelectedValue();
        currentSelectedIndex = selectedItem == null ? null : (Index)selectedItem.getItem();
        // The entry belonged to the tree of the previously selected index, so it is dropped.
        selectedEntry = null;
        searchButton.setEnabled(getCurrentSelectedIndex() != null);
        if (currentSelectedIndex != null)
            selectedMode = currentSelectedIndex.getIndexingMode();
    }
    
    public Index getCurrentSelectedIndex() {
        return currentSelectedIndex;
    }
   
    public void setFilter(String filter) {
        // Only fills the field; the filter takes effect on the next search.
        searchField.setText(filter);
    }
    
    public void setSelectionListener(SelectionListener sl) {
        this.selectionListener = sl;
    }

    @Override
    public void pageChanged(Paginable source) {
        // PagerPane calls this on the event thread after moving the page. The pager is shown only
        // next to a tree, so documentTree exists whenever this runs.
        EntriesModelAdapter entries = source.getCurrentPageEntries();
        documentTree.setModel(entries);
        documentTree.updateUI();
    }
         
    static public interface SelectionListener {
        public void selectionChanged();
    }
    
    /*
     *  TreeCellRenderer dédié à la gestion des listes d'autorités
     */
    class IndexTreeCellRenderer extends DefaultTreeCellRenderer {
        
        /**
         * Every row label has a fixed width of 250, and the URL button a minimum size of 25x25.
         */
        private final Dimension LABEL_DIM = new Dimension(250, 20);
        private final Dimension BTN_DIM = new Dimension(25, 25);
        private final Font FONT = new Font("Arial", Font.PLAIN, 11);
        
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, 
                                                  boolean selected, boolean expanded, 
                                                  boolean leaf, int row, 
                                                  boolean hasFocus) {
            
            EntryNode adapterNode = (EntryNode) value;
            
            Element el = (Element) adapterNode.getNode();                                    
            // A url attribute equal to "none" marks an entry without a record.
            final String url = el.getAttribute("url");
            
            boolean hasURL = !url.equals("none");            
            String slab;
            // An element with no child node is shown with an empty label.
            if (adapterNode.getNode().getFirstChild() == null)
                slab = "";
            else
                slab = adapterNode.getNode().getFirstChild().getTextContent();
            // New components are built for each row; the full text is also set as the tooltip,
            // because the fixed width may cut it.
            JLabel label = new JLabel(slab);
            label.setToolTipText(slab);
            label.setMinimumSize(LABEL_DIM);
            label.setPreferredSize(LABEL_DIM);
            label.setMaximumSize(LABEL_DIM);
            
            JPanel pane = new JPanel(new BorderLayout());
            
            pane.add(label, BorderLayout.CENTER);
            pane.setToolTipText(slab);
            label.setFont(FONT);
            // With a URL, a notice button on the left opens the record; without one, the label
            // turns red.
            if (hasURL) {
                JButton urlButton = new JButton(IconUtils.getNoticeIcon());
                urlButton.setBackground(Color.WHITE);
                urlButton.setOpaque(false);
                urlButton.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 15));
                urlButton.setBorderPainted(false);
                urlButton.setFocusPainted(false);
                urlButton.setMinimumSize(BTN_DIM);
                urlButton.setToolTipText(getLabel("index.bnfRecord"));
                urlButton.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mousePressed(MouseEvent e) {
                        try {
                            // Percent-escapes in the attribute are decoded as UTF-8 before the URL
                            // is built; a malformed result is only logged.
                            showAuthorityEntryURLJFX(new URL(URLDecoder.decode(url, "UTF-8")));                                                                                                                                      
                        } catch (MalformedURLException ex) {
                            logger.error(ex);
                        } catch (UnsupportedEncodingException ex) {
                            logger.error(ex);
                        }
                    }
                });
                pane.add(urlButton, BorderLayout.WEST);
            } else
                label.setForeground(Color.RED);            
            
            pane.setBackground(Color.WHITE);
            // Focus and selection both use the tree's selection colour.
            if (hasFocus)
                pane.setBackground(backgroundSelectionColor);
            if (selected)
                pane.setBackground(backgroundSelectionColor);
            pane.setToolTipText(slab);
            
            return pane;

        }
        
    }
    
    /**
     * Shows the page in a modal JEditorPane dialog. Because the dialog is modal, setVisible
     * blocks, so the two log lines run only after it is closed.
     */
    private void showAuthorityEntryURL(URL url) {
        try {
            JEditorPane p = new JEditorPane();
            p.setEditable(false);
            p.setPage(url);
            JDialog f = new JDialog();
            f.setSize(800,600);                
            f.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            f.add(new JScrollPane(p));
            f.setModal(true);
            f.setAlwaysOnTop(true);
            f.toFront();
            f.setTitle(url.toString());
            f.setVisible(true);
            logger.debug("url = " + url);
            logger.error(p.getContentType());

        } catch (IOException ex) {
            logger.error(ex);
        }
    }
    
    private void showAuthorityEntryURLJFX(final URL url) {                
        // Hops to the event thread, where the shared browser is shown. The page is loaded on the
        // JavaFX thread, queued first, so it does not wait for the modal dialog (from the second
        // call on) to be closed. Each call reuses the same dialog.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        browser.loadURL(url.toString());
                    }
                });
                browser.setVisible(true);
                browser.setModal(true);                        
            }
        });
    }
    
    /*
     *  TreeCellEditor dédié à la gestion des listes d'autorités
     */
    class IndexTreeCellEditor extends DefaultTreeCellEditor {

        /**
         * The renderer passed in is the tree's IndexTreeCellRenderer, and the editor reuses it for
         * the editing component.
         */
        public IndexTreeCellEditor(JTree tree, DefaultTreeCellRenderer renderer) {
            super(tree, renderer);
        }
        
        /**
         * Renvoi le composant propre au rendu quoiqu'il arrive
         */
        @Override
        public Component getTreeCellEditorComponent(JTree tree,
                                                    Object value,
                                                    boolean isSelected,
                                                    boolean expanded,
                                                    boolean leaf,
                                                    int row) {
            // Returns the renderer's panel with hasFocus set to true, so the cell being edited is
            // painted in the selection colour.
            return renderer.getTreeCellRendererComponent(tree, value, isSelected,
                                                         expanded, leaf, row, true);
        }
        
        @Override
        public boolean isCellEditable(EventObject anEvent) {
            // Any event starts editing, so a single click is enough to make a row live.
            return true;
        }
        
    }
    

    protected class FocusedSearchPane extends JPanel {

        private JButton searchButton;
        
        public FocusedSearchPane() {
            
        }

        public void setSearchButton(JButton b) {
            this.searchButton = b;
        }
        
        @Override
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            // The default button is set again on every repaint, so when several such panes share a
            // window, the one painted last receives Enter. getRootPane is only usable once the
            // pane is inside a window, which is already the case when it is painted.
            getRootPane().setDefaultButton(searchButton);            
        }
        
    }
    
}
