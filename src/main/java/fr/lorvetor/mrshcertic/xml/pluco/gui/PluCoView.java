/*
 * Builds a Swing panel with two sides: a list of a plugin's ordered and unordered resources with a
 * status bar above it, and a toolbar over a table-of-contents tree for the chosen resource.
 * Picking a list row releases any held lock and checks the resource. It then starts a TocRequester
 * worker, which shows the loading panel, reads the TOC off the event thread through updateTOC and
 * tocChanged, and rebuilds the tree. Picking a tree node passes its ID to the plugin; if the node
 * is locked elsewhere, the previous node is reselected once. The toolbar actions hand save,
 * delete, insert, unlock, search, refresh and sort to the plugin, and the shared transaction flag
 * keeps fragmentClosed and the expand-handle check from undoing their selections. makeGUI runs in
 * the constructor, and resourceListChanged must run before any list event, because it creates the
 * list and places the status bar.
 */
package fr.lorvetor.mrshcertic.xml.pluco.gui;

import fr.lorvetor.mrshcertic.guiutils.GradientPanel;
import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;
import fr.lorvetor.mrshcertic.xml.pluco.PluCoPlugin;
import fr.lorvetor.mrshcertic.xml.pluco.exception.BadConfigurationException;
import fr.lorvetor.mrshcertic.xml.pluco.exception.DBHostException;
import fr.lorvetor.mrshcertic.xml.pluco.exception.LockConccurencyException;
import fr.lorvetor.mrshcertic.xml.pluco.model.RemoteXMLDocument;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.Index;
import fr.lorvetor.mrshcertic.xml.pluco.model.lock.LockManager;
import fr.lorvetor.mrshcertic.xml.pluco.model.lock.LockableResource;
import fr.lorvetor.mrshcertic.xml.pluco.model.service.UpdateService.Insertion.InsertionType;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.AbstractTocableXMLDocument;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.EntriesModelAdapter;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.EntryNode;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResource;
import fr.lorvetor.mrshcertic.xml.utils.FileUtils;
import fr.lorvetor.mrshcertic.xml.utils.I18n;
import fr.lorvetor.mrshcertic.xml.utils.IconUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicMenuBarUI;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;

/**
 * The same instance is registered as listener on the tree, the list, every toolbar button and the
 * configuration menu item, so actionPerformed tells the actions apart by comparing the event
 * source with each field.
 */
public class PluCoView implements TreeSelectionListener, ListSelectionListener,
		ActionListener {
	private static Logger logger = LoggerManager.getLogger();
	/**
	 * Lower-cased so that makeStatusBar can test it for "mac" in any case.
	 */
	private static String OS = System.getProperty("os.name").toLowerCase();
	protected PluCoPlugin plugin;
	protected JList<ListItem> list;
	protected JMenu plucoMenu;
	protected JButton searchButton;
	protected JButton refreshButton;
	protected JButton sortButton;
	protected JTree documentTree;
	protected JPanel pane;
	protected JSplitPane splitPane;
	private JButton saveButton;
	private JButton deleteButton;
	private JButton addEntryButton;
	private JButton unlockEntryButton;
	protected JPanel noEntryPane;
	protected JPanel loadingPane;
	private JToolBar buttonsPane;
	private TocRequester worker;
	protected JPanel statusBar;
	protected JLabel userKeyLabel;
	private JLabel lockTimeLabel;
	protected JMenuBar plucoMenuBar;
	private JMenuItem loadConfMenuItem;
	/**
	 * Static, so every instance shares it and each constructor replaces it; if the image can't be
	 * read it keeps its earlier value, which is null at first.
	 */
	public static ImageIcon icon;
	/**
	 * The last list row the list listener accepted; a label row or an unavailable or unreadable
	 * resource puts the selection back on it.
	 */
	private ListItem previousSelectedDocument;
	private JPanel buttonsAndTocPane;
	/**
	 * The unfiltered TOC; search shows a filtered copy while this stays intact, and sort reorders
	 * this model and puts it back on the tree, which also drops any filter.
	 */
	private EntriesModelAdapter originalTreeModel;
	private boolean sortAsc = true;
	/**
	 * Updated on every mouse move over the tree and compared with the expand icon's width to tell
	 * a click on the expand handle from a click on a label.
	 */
	private int mouseX;
	private JPanel noDocSelectedPanel = new JPanel(new BorderLayout());
	/**
	 * True while a save, delete, insert, or switch between two tree entries runs; fragmentClosed
	 * then leaves the tree alone, and the tree listener skips its expand-handle check.
	 */
	private boolean transaction;
	/**
	 * True only while the tree listener restores the old path after a lock conflict, so the nested
	 * event shows no second message and clears the selection instead of reselecting again.
	 */
	private boolean reselecting;
	private static final Font STATUS_FONT = new Font("Arial", Font.PLAIN, 12);

	/**
	 * The icon is loaded before makeGUI because makeStatusBar puts it on the menu; a read failure
	 * is ignored.
	 */
	public PluCoView(PluCoPlugin plugin) {
		this.plugin = plugin;
		try {
			icon = new ImageIcon(ImageIO.read(FileUtils.getInputStream("/resources/images/icons/lemon.png")));
		} catch (IOException e) {
		}
		makeGUI();
	}

	/**
	 * Builds only the right side and the status bar; the left side is built later in
	 * resourceListChanged.
	 */
	protected void makeGUI() {
		// JSplitPane
		buttonsAndTocPane = new JPanel(new BorderLayout());
		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		noDocSelectedPanel = new JPanel(new BorderLayout());
		(this.noDocSelectedPanel).add(new JLabel(I18n.getString("bigData.noDocumentSelected")), BorderLayout.NORTH);
		buttonsAndTocPane.add(this.noDocSelectedPanel, BorderLayout.CENTER);
		splitPane.setRightComponent(buttonsAndTocPane);

		// encapsulation dans un panel
		pane = new JPanel();
		(this.pane).setLayout(new BorderLayout());
		(this.pane).add(splitPane, BorderLayout.CENTER);

		// Panel boutons + TOC
		buttonsPane = new JToolBar();
		(this.buttonsPane).setFloatable(false);

		addEntryButton = new JButton(IconUtils.getNewIcon());
		addEntryButton.setToolTipText(I18n.getString("bigData.add"));
		(this.addEntryButton).addActionListener(this);
		(this.addEntryButton).setBackground(Color.WHITE);
		(this.addEntryButton).setOpaque(false);
		buttonsPane.add(this.addEntryButton);

		saveButton = new JButton(IconUtils.getSaveIcon());
		saveButton.setToolTipText(I18n.getString("bigData.save"));
		(this.saveButton).addActionListener(this);
		(this.saveButton).setBackground(Color.WHITE);
		(this.saveButton).setOpaque(false);
		buttonsPane.add(this.saveButton);
		buttonsPane.addSeparator();

		unlockEntryButton = new JButton(IconUtils.getLockIcon());
		unlockEntryButton.setToolTipText(I18n.getString("bigData.unlock"));
		(this.unlockEntryButton).addActionListener(this);
		(this.unlockEntryButton).setBackground(Color.WHITE);
		(this.unlockEntryButton).setOpaque(false);
		buttonsPane.add(this.unlockEntryButton);

		deleteButton = new JButton(IconUtils.getTrashIcon());
		deleteButton.setToolTipText(I18n.getString("bigData.delete"));
		(this.deleteButton).addActionListener(this);
		(this.deleteButton).setBackground(Color.WHITE);
		(this.deleteButton).setOpaque(false);
		buttonsPane.add(this.deleteButton);
		buttonsPane.addSeparator();

		refreshButton = new JButton(IconUtils.getRefreshIcon());
		refreshButton.setEnabled(false);
		refreshButton.setToolTipText(I18n.getString("bigData.refreshtooltip"));
		searchButton = new JButton(IconUtils.getSearchIcon());
		searchButton.setEnabled(false);
		searchButton.setToolTipText(I18n.getString("bigData.searchtooltip"));
		buttonsPane.add(this.refreshButton);
		buttonsPane.add(this.searchButton);
		buttonsPane.addSeparator();

		sortButton = new JButton(IconUtils.getSortIcon());
		sortButton.setToolTipText(I18n.getString("bigData.sorttooltip"));
		sortButton.addActionListener(this);
		sortButton.setEnabled(false);
		buttonsPane.add(sortButton);

		// With false, setButtonsEnabled never asks the plugin for its current document, so this
		// call is valid before any document is loaded; refresh, search and sort are off until a
		// list row or a TOC load turns them on.
		setButtonsEnabled(false);

		(this.refreshButton).addActionListener(this);
		(this.searchButton).addActionListener(this);

		(buttonsAndTocPane).add(buttonsPane, BorderLayout.NORTH);

		// makeInfoPanels must run here, because tocChanged and the worker swap in noEntryPane and
		// loadingPane.
		makeStatusBar();
		makeInfoPanels();
	}

	/**
	 * Builds the status bar without placing it; resourceListChanged adds it above the list.
	 */
	protected void makeStatusBar() {
		this.loadConfMenuItem = new JMenuItem("Configuration");
		this.plucoMenuBar = new JMenuBar();
		this.plucoMenu = new JMenu("PluCo");

		JPanel eastWrap;
		// On macOS, plain panels are used and the menu bar is painted in the panel colour; on
		// other systems gradient panels and fully transparent backgrounds are used.
		if (OS.indexOf("mac") >= 0) {
			this.statusBar = new JPanel();
			eastWrap = new JPanel();
			plucoMenu.setBackground(Color.WHITE);
			plucoMenu.setOpaque(false);
			plucoMenuBar.setUI(new BasicMenuBarUI() {

				@Override
				public void paint(Graphics g, JComponent c) {
					// make background as panel background (not as system
					// background which
					// is apparently white)
					g.setColor(UIManager.getColor("Panel.background"));
					// The bar is filled with the panel colour and nothing else is drawn; the menu
					// inside is a child component and paints itself.
					g.fillRect(0, 0, c.getWidth(), c.getHeight());
				}
			});
		} else {
			this.statusBar = new GradientPanel();
			// Alpha 0 makes these backgrounds fully transparent, so the gradient shows through.
			loadConfMenuItem.setBackground(new Color(0, 0, 0, 0));
			plucoMenuBar.setBackground(new Color(0, 0, 0, 0));
			plucoMenu.setBackground(new Color(0, 0, 0, 0));
			eastWrap = new GradientPanel();
		}
		statusBar.setLayout(new BorderLayout());

		// West (infos + menu)
		userKeyLabel = new JLabel();
		plucoMenu.setIcon(icon);
		plucoMenu.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		statusBar.add(this.plucoMenuBar,BorderLayout.WEST);

		this.loadConfMenuItem.addActionListener(this);
		this.plucoMenu.add(this.loadConfMenuItem);
		this.plucoMenuBar.add(this.plucoMenu);
		this.plucoMenuBar.setBorder(null);

		userKeyLabel.setFont(STATUS_FONT);
		
		//East
		lockTimeLabel = new JLabel();
		lockTimeLabel.setFont(STATUS_FONT);
		eastWrap.add(userKeyLabel);
		eastWrap.add(lockTimeLabel);
		statusBar.add(eastWrap, BorderLayout.EAST);
	}

	protected JPanel wrapWithTitledPane(Component c, String title) {
		JPanel wrapPane = new JPanel(new BorderLayout());
		wrapPane.add(c, BorderLayout.CENTER);
		wrapPane.setBackground(Color.WHITE);
		wrapPane.setBorder(BorderFactory.createTitledBorder(title));
		return wrapPane;
	}

	/**
	 * Récupération de la liste des ressources
	 */
	public void resourceListChanged() {
		// Each non-empty group gets a header label row (isLabel true, position -1), then its
		// resources numbered from 0 within the group. Example: ordered A and B with unordered C
		// gives: label, A 0, B 1, label, C 0.
		DefaultListModel<ListItem> model = new DefaultListModel<ListItem>();
		if (plugin.getOrderedResources().size() > 0) {
			model.addElement(new ListItem(I18n.getString("bigData.ordered"), true, -1));
			int p = 0;
			for (TocableResource t : plugin.getOrderedResources()) {
				model.addElement(new ListItem(t, false, p));
				p++;
			}
		}
		if (plugin.getUnorderedResources().size() > 0) {
			model.addElement(new ListItem(I18n.getString("bigData.unordered"), true, -1));
			int p = 0;
			for (TocableResource t : plugin.getUnorderedResources()) {
				model.addElement(new ListItem(t, false, p));
				p++;
			}
		}

		// A new JList is made on every call, so its model, listener and renderer are set again
		// here, and the old list goes away with its panel.
		list = new JList<ListItem>();
		list.setModel(model);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(this);
		list.setCellRenderer(new ResourceListCellRenderer(
				getCustomResourcesDir()));
		list.setFixedCellHeight(25);

		// Panel de gauche
		JPanel listPane = new JPanel(new BorderLayout());
		int nbResources = plugin.getOrderedResources().size()
				+ plugin.getUnorderedResources().size();
		// With no resources, a message label is shown in place of the list; the list still exists
		// but is not displayed.
		listPane.add(new JScrollPane(wrapWithTitledPane(nbResources > 0 ? list
				: new JLabel("<html>" + I18n.getString("bigData.noDocument")
						+ " " + I18n.getString("bigData.configure") + "</html>"),
				I18n.getString("bigData.documents"))));

		listPane.add(statusBar, BorderLayout.NORTH);

		splitPane.setLeftComponent(listPane);
		// A proportional location: the split starts at a quarter of the pane's height.
		splitPane.setDividerLocation(0.25);
	}

	public void tocChanged(TocableResource tr) {
		try {
			originalTreeModel = tr.getTOC();
			// The TOC is read on the caller's thread (the worker's when a document is selected);
			// the components are changed on the event thread.
			onEventThread(() -> {
				if (originalTreeModel == null) {
					// Whatever sits in the centre is replaced: the no-document panel, the loading
					// panel or an earlier tree.
					buttonsAndTocPane
							.remove(((BorderLayout) buttonsAndTocPane.getLayout())
									.getLayoutComponent(BorderLayout.CENTER));
					buttonsAndTocPane.add(
							wrapWithTitledPane(noEntryPane, tr.toString()),
							BorderLayout.CENTER);
					splitPane.updateUI();
				} else {
					// A new tree is built each time, so the previous tree and its listeners are
					// dropped with it.
					documentTree = new JTree(originalTreeModel);
					documentTree.setCellRenderer(new TocTreeCellRenderer());
					documentTree.addTreeSelectionListener(this);

					// Ne pas rendre le Node plucoResource visible
					documentTree.setRootVisible(false);
					documentTree.addMouseMotionListener(new MouseAdapter() {
						public void mouseMoved(MouseEvent e) {
							mouseX = e.getX();
						}
					});

					String title = tr.infos(); // informations du document
												// sélectionné
					buttonsAndTocPane
							.remove(((BorderLayout) buttonsAndTocPane.getLayout())
									.getLayoutComponent(BorderLayout.CENTER));
					buttonsAndTocPane
							.add(new JScrollPane(wrapWithTitledPane(documentTree,
									title)), BorderLayout.CENTER);
					splitPane.setDividerLocation(0.5);
					splitPane.updateUI();
					// Only remote documents fill in the user label; for other resources it keeps
					// its previous text.
					if (tr instanceof RemoteXMLDocument) {
						final RemoteXMLDocument d = (RemoteXMLDocument) tr;
						statusBar.setVisible(true);
						userKeyLabel.setText("<html><i>"
								+ d.getUser().getPrettyName() + "</i></html>");
					}
				}
				return null;
			});
		} catch (Exception ex) {
			// Failures from getTOC or from the event-thread block are logged and not rethrown, so
			// updateTOC still goes on to documentSelectionChanged.
			logger.error(ex);
		}
	}

	public void valueChanged(TreeSelectionEvent e) {
		try {
			// An empty selection, including the one left by any clearSelection call below, which
			// fires this listener again, loads an empty document into the application.
			if(documentTree.getSelectionCount() == 0){
				plugin.getAppConnector().loadXML("",false);
				return;
			}
			
			// Both lead paths being set means the user moved from one entry to another; the flag
			// skips the expand-handle check below and stays on until the reset after the inner
			// try.
			if(e.getOldLeadSelectionPath() != null && e.getNewLeadSelectionPath() != null){
				setTransaction(true);
			}
			
			try {
				// correction selection (clic sur + ou -)
				EntryNode selectedNode = (EntryNode) (documentTree.getLastSelectedPathComponent());
				
				// The click counts as on the handle when mouseX is within the expand icon's width:
				// with a 9-pixel icon, a click at x = 5 counts, and one at x = 30 does not.
				boolean iconClicked = ((BasicTreeUI) documentTree.getUI())
						.getExpandedIcon().getIconWidth() >= mouseX;
				
				// A click on the handle of a collapsed node that has children drops the selection
				// instead of opening that entry in the plugin.
				if (iconClicked && selectedNode.childCount() != 0
						&& !documentTree.isExpanded(e.getPath()) && !transaction) {
					logger.debug("Null selection");
					plugin.fragmentSelectionChanged(null);
					
					documentTree.clearSelection();
					return;
				}

				// Fragment sélectionné
				String id = ((selectedNode != null) ? ((plugin.getCurrentDocument() instanceof Index) ? selectedNode
						.getReferentID() : selectedNode.getID()) : null);
				// The exceptions caught below come from this section and end with the tree
				// selection cleared or restored.
				plugin.fragmentSelectionChanged(id);

				// Fragment non trouvé (cas de l'index)
				if (id == null) {
					// Document nodes have no ID by design here, so only other nodes show the
					// message; either way the selection is cleared.
					if (!selectedNode.isDocumentNode()) {
						plugin.getAppConnector()
								.showMessage("", I18n.getString("bigData.noIdNotAvailable"));
					}
					documentTree.clearSelection();
				}

				logger.debug("New fragment selected: " + id);

				// Activation des boutons
				setButtonsEnabled((selectedNode != null)
						&& plugin.getCurrentDocument().isEditable());
			} catch (BadConfigurationException ex) {
				plugin.getAppConnector().showMessage(ex.getMessage(),
						ex.getMessage());
				documentTree.clearSelection();
			} catch (DBHostException dbe) {
				plugin.getAppConnector().showMessage("",
						"Accès impossible à la ressource: \n" + dbe.getMessage());
				documentTree.clearSelection();
			} catch (LockConccurencyException ex) {
				try {
					ex.printStackTrace();
					LockableResource r = plugin.getCurrentLockableRessource();
					// The lock holder is looked up by the trimmed locker name from the exception.
					String infos = r.getLockUser(ex.getLocker().trim())
							.toString();
					infos = (infos == null ? "?" : infos);
					String endDate = ex.getEndTime();
					// The message appears only on the first conflict; the nested event from
					// reselecting stays silent.
					if (!reselecting)
						plugin.getAppConnector().showMessage(null,
								I18n.getString("bigData.lockedResource")
										+ " " + infos + "\n"
										+ I18n.getString("bigData.endLockTime") + " " + endDate);
					
					// On a lock conflict the previous entry is reselected once, which fires this
					// listener again. When it is refused too (no second message), or with no
					// previous entry, the selection is cleared.
					if(e.getOldLeadSelectionPath() != null && !reselecting){
						reselecting = true;
						documentTree.setSelectionPath(e.getOldLeadSelectionPath());
						reselecting = false;
					}else{
						documentTree.clearSelection();
					}
				} catch (IOException ioEx) {
					logger.error(ex);
				}
			} catch (IOException ex) {
				documentTree.clearSelection();
				logger.error(ex);
			} catch (Exception ex) {
				logger.error(ex);
			}
			setTransaction(false);
		} catch (Exception ex) {
			logger.error(ex);
		}
	}

	public void valueChanged(ListSelectionEvent e) {
		// Search and refresh follow whether any row is selected.
		searchButton.setEnabled(list.getSelectedValue() != null);
		refreshButton.setEnabled(list.getSelectedValue() != null);
		if (list.getSelectedValue() != null) {
			// Only the final event of a change is processed: the arrow keys give one, a mouse
			// drag gives it on release. Refresh builds one with isAdjusting false.
			if (!e.getValueIsAdjusting()) {
				// Header rows can't be chosen; the selection goes back to the previous document or
				// is cleared.
				if (list.getSelectedValue().isLabel()) {
					// Cancel selection if label
					if (previousSelectedDocument != null)
						list.setSelectedValue(previousSelectedDocument, true);
					else
						list.clearSelection();
					return;
				}
				// Unlock on ressource change
				AbstractTocableXMLDocument selectedResource = (AbstractTocableXMLDocument) (list
						.getSelectedValue()).getItem();
				// The lock is released before the resource is checked, so picking an unavailable
				// resource still releases it.
				LockManager.getInstance().unlock();

				// Validate document selection
				if (!selectedResource.isAvailable()) {
					plugin.getAppConnector().showMessage(
							I18n.getString("bigData.unavailableRessource"),
							I18n.getString("bigData.unavailableRessource"));
					if (previousSelectedDocument != null)
						list.setSelectedValue(previousSelectedDocument, true);
					else
						list.clearSelection();
					return;
				} else if (!selectedResource.isReadable()) {
					plugin.getAppConnector().showMessage(
							I18n.getString("error.read"),
							I18n.getString("error.read"));
					if (previousSelectedDocument != null)
						list.setSelectedValue(previousSelectedDocument, true);
					else
						list.clearSelection();
					return;
				}
				// A running load is interrupted; its done only resets the cursor, and updateTOC
				// does not log its error.
				if (worker != null)
					worker.cancel(true);
				list.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				// A SwingWorker runs only once, so each selection needs a new one.
				worker = new TocRequester(this);
				worker.execute();

				// boutons d'ajout
				addEntryButton.setEnabled((plugin.getUnorderedResources()
						.contains(selectedResource)));
				previousSelectedDocument = list.getSelectedValue();
			}
		} else {
			// With nothing selected, the row for the plugin's current document is reselected
			// without scrolling; setSelectedValue compares that document with each row using
			// equals, and clears the selection if the document is null.
			list.setSelectedValue(plugin.getCurrentDocument(), false);
		}
	}

	public void actionPerformed(final ActionEvent e) {
		Object source = e.getSource();
		// Sauvegarde de l'entrée
		if (source == this.saveButton) {
			try {
				setTransaction(true);
				// The ID is read before the update so that the same entry can be selected again
				// afterwards; the transaction flag keeps that reselection from being undone.
				String selectedID = plugin.getCurrentID();
				plugin.updateCurrentFragment();
				selectEntryByID(selectedID);
				plugin.onUpdate();
				setTransaction(false);
				plugin.getAppConnector().showMessage("",
						I18n.getString("bigData.updateOK"));
			} catch (DBHostException ex) {
				plugin.getAppConnector().showMessage("", ex.getMessage());
				String trace = "";
				// The stack trace is joined into one line per frame for the debug log.
				for (StackTraceElement se : ex.getStackTrace())
					trace += se.toString() + "\n";
				logger.debug("TRACE = \n" + trace);
				setTransaction(false);
			} catch (Exception ex) {
				logger.error(ex);
				setTransaction(false);
			}
		}
		// Suppression d'une entrée
		else if (source == this.deleteButton) {
			try {
				// Nothing is deleted unless the user confirms.
				if (plugin.getAppConnector().confirmMessage("",
						I18n.getString("bigData.confirmDelete"))) {
					setTransaction(true);
					plugin.removeCurrentFragment();
					plugin.onDelete();
					// Clearing fires the tree listener, which also loads an empty document; the
					// explicit load below does the same again.
					documentTree.clearSelection();
					plugin.getAppConnector().loadXML("", false);
					LockManager.getInstance().unlocked();
					plugin.lockRemoved(null);
					setTransaction(false);
					setButtonsEnabled(false);
					// setButtonsEnabled(false) just turned the add button off, so it is set again
					// from the selected resource being unordered.
					addEntryButton
							.setEnabled(plugin.getUnorderedResources().contains(
									list.getSelectedValue()
											.getItem()));
				}
			} catch (Exception ex) {
				logger.error(ex);
				setTransaction(false);
			}
		}
		// Ajout d'une nouvelle entrée
		else if (source == this.addEntryButton) {
			TocableResource selectedDocument = null;
			try {
				// Without a new-fragment template, the missing configuration is logged and no
				// insert is attempted.
				if (plugin.getCurrentDocument().getNewXMLFragment() == null) {
					logger.error(new Exception(I18n.getString("bigData.checkConfiguration")));
					return;
				}

				selectedDocument = (TocableResource) list
						.getSelectedValue().getItem();
				boolean unordered = plugin.getUnorderedResources().contains(
						selectedDocument);
				// Unordered resources always insert before; ordered ones ask the user, and
				// cancelling gives null, which skips the insert.
				InsertionType t = unordered ? InsertionType.INSERT_BEFORE
						: askInsertionType();
				if (t != null) {
					setTransaction(true);
					String newID = plugin.addNewFragment(t);
					selectEntryByID(newID);
					plugin.onInsert();
					plugin.getAppConnector().showMessage("",
							I18n.getString("bigData.insertOK"));
					setTransaction(false);
				}
			} catch (BadConfigurationException ex) {
				logger.error(ex);
				plugin.getAppConnector().showMessage(ex.getMessage(),
						ex.getMessage());
				setTransaction(false);
			}catch (Exception ex) {
				logger.error(ex);
				plugin.getAppConnector().showMessage("", ex.getMessage());
				setTransaction(false);
			}
		}
		// Déverrouillage
		else if (source == this.unlockEntryButton) {
			try {
				// Unlocks the element the lockable resource currently holds; a ClassCastException
				// from getting that resource is only logged.
				plugin.getCurrentLockableRessource().unlockElement(
						plugin.getCurrentLockableRessource()
								.getCurrentLockedElementID());
			}catch(ClassCastException ex){
				logger.error(ex);
			} catch (IOException ex) {
				logger.error(ex);
			}
		}
		// Configuration
		else if (source == this.loadConfMenuItem) {
			// Deferred to the event queue so that the configuration view opens after this action
			// returns.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					plugin.getConfigurationView().setVisible(true);
				}
			});
			return;
		}// Search
		else if(source == this.searchButton) {
			try {
				String search = JOptionPane.showInputDialog(null,I18n.getString("bigData.search"),
						I18n.getString("bigData.titleSearch"),
						JOptionPane.QUESTION_MESSAGE);
				// A cancelled dialog gives null and a blank query is ignored; either way the tree
				// is left as it is.
				if (search != null && !search.trim().equals("")) {
					// Annule le coupon actuellement vérouillé
					if(plugin.getCurrentID() != null){
						try {
							plugin.getCurrentLockableRessource().unlockElement(
									plugin.getCurrentLockableRessource()
											.getCurrentLockedElementID());
						} catch (IOException ex) {
							logger.error(ex);
						}
					}
					// The filter runs on a copy with a lower-cased query, so originalTreeModel
					// stays complete for sort.
					documentTree.setModel(originalTreeModel.buildFilteredCopy(search.toLowerCase()));
				}
				return;
			} catch (Exception ex) {
				logger.error(ex);
			}
		}
		// Refresh
		else if(source == this.refreshButton){
			// A synthetic final event with isAdjusting false makes the list listener reload the
			// selected resource, which also releases any lock.
			valueChanged(new ListSelectionEvent(list, list.getSelectedIndex(), list.getSelectedIndex(), false));
			return;
		}
		// Sort
		else if(source == this.sortButton){
			// sortAsc starts true, so the first click switches the order to descending.
			this.sortAsc = !sortAsc;
			originalTreeModel.setAsc(sortAsc);
			originalTreeModel.sortRootChildren();
			// Setting null first makes putting originalTreeModel back a real change of model, so
			// the tree rebuilds from the reordered children and replaces any search filter.
			documentTree.setModel(null);
			documentTree.setModel(originalTreeModel);
		}
	}
	
	private void selectEntryByID(String id){
		// The model shown in the tree must be an EntriesModelAdapter that holds the ID; selecting
		// the path fires the tree listener.
		EntryNode newNode = ((EntriesModelAdapter) documentTree.getModel())
				.findByID(id);
		TreePath tp = new TreePath(((EntriesModelAdapter) documentTree
				.getModel()).getPathToRoot(newNode));
		documentTree.setSelectionPath(tp);
		documentTree.scrollPathToVisible(tp);
	}
	
	private void setButtonsEnabled(boolean b) {
		addEntryButton.setEnabled(b);
		saveButton.setEnabled(b);
		deleteButton.setEnabled(b);
		// The unlock button is on, with the unlock icon, only when the buttons are enabled and the
		// current document is lockable; otherwise it is off and shows the lock icon.
		if (b
				&& plugin.getCurrentDocument() instanceof LockableResource) {
			unlockEntryButton.setEnabled(true);
			unlockEntryButton.setIcon(IconUtils.getUnlockIcon());
		} else {
			unlockEntryButton.setEnabled(false);
			unlockEntryButton.setIcon(IconUtils.getLockIcon());
		}
	}

	private void updateButtonsEnabledOnSelect(TocableResource tr) {
		addEntryButton.setEnabled(tr instanceof Index && tr.isEditable());
		saveButton.setEnabled(false);
		unlockEntryButton.setEnabled(false);
		sortButton.setEnabled(false);
	}

	public JComponent getPane() {
		return pane;
	}

	protected String getLabel(String label) {
		return I18n.getString(label);
	}

	protected void makeInfoPanels() {
		makeNoEntryPane();
		makeLoadingPane();
	}

	protected void makeNoEntryPane() {
		noEntryPane = new JPanel();
		noEntryPane.add(new JLabel(I18n.getString("bigData.noEntry")));
		noEntryPane.setBackground(Color.WHITE);
	}

	protected void makeLoadingPane() {
		loadingPane = new JPanel();
		loadingPane.add(new JLabel(I18n.getString("bigData.loading")));
		loadingPane.setBackground(Color.WHITE);
	}

	protected InsertionType askInsertionType() {
		// Returns null when the dialog is cancelled; INSERT_AFTER is selected at first.
		return (InsertionType) JOptionPane.showInputDialog(null,
				I18n.getString("bigData.addFragmentMessage"),
				I18n.getString("bigData.addFragmentTitle"),
				JOptionPane.PLAIN_MESSAGE, null, InsertionType.values(),
				InsertionType.INSERT_AFTER);
	}

	/**
	 * Called from the worker's doInBackground. It returns null on failure. The list and the sort
	 * button are used on the event thread.
	 */
	protected TocableResource updateTOC(TocRequester tr) {
		try {
			// The selected row is read on the event thread, but tocChanged runs on this worker
			// thread, so getTOC stays off the event thread.
			AbstractTocableXMLDocument d = (AbstractTocableXMLDocument) onEventThread(() -> list
					.getSelectedValue()).getItem();
			tocChanged(d);
			plugin.documentSelectionChanged(d);
			// Only documents that are not ordered can be sorted.
			boolean sortable = !(plugin.getCurrentDocument().isOrdered());
			onEventThread(() -> {
				this.sortButton.setEnabled(sortable);
				return null;
			});
			return d;
		} catch (Exception ex) {
			// A cancelled worker has been interrupted on purpose, so its failure is not logged.
			if (!tr.isCancelled()) {
				logger.error(ex);
			}
		}
		return null;
	}

	public void fragmentClosed() {
		// Outside a transaction, the selection is cleared and the edit buttons turned off; the add
		// button is then set again from the selected resource being unordered.
		if (!isTransaction()) {
			documentTree.clearSelection();
			setButtonsEnabled(false);
			addEntryButton
					.setEnabled(plugin.getUnorderedResources().contains(
							list.getSelectedValue()
									.getItem()));
		}
	}
	
	public void updateLockTimeLabel(long time){
		String label;
		// -1 clears the label; any other value is treated as milliseconds since the epoch and
		// shown as local clock time, e.g. " | " followed by the lock-status text and 09:05:07.
		if(time==-1){
			label = "";
		}else{
			SimpleDateFormat dateFormat = new SimpleDateFormat( "HH:mm:ss" );
			label = " | " + I18n.getString("bigData.lockStatus") + dateFormat.format(new Date(time));
		}
		lockTimeLabel.setText(label);
	}

	/**
	 * Runs c on the event thread and returns its result: at once when called there, else waiting
	 * for it (from a worker's background thread). Its exception is thrown as is.
	 */
	protected static <T> T onEventThread(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<T>(c);
		if (SwingUtilities.isEventDispatchThread())
			task.run();
		else
			SwingUtilities.invokeAndWait(task);
		try {
			return task.get();
		} catch (ExecutionException ex) {
			// An Error cause can't be thrown as an Exception, so the ExecutionException itself is
			// thrown in that case.
			throw ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
		}
	}

	private boolean isTransaction() {
		return transaction;
	}
	
	private void setTransaction(boolean transaction) {
		this.transaction = transaction;
	}

	/**
	 * Being an inner class, it reaches the panes and the list of the view that created it
	 * directly; view is used only to call updateTOC.
	 */
	protected class TocRequester extends SwingWorker<TocableResource, Object> {
		private PluCoView view;

		public TocRequester(PluCoView view) {
			this.view = view;
		}

		/**
		 * The loading panel replaces the current view (on the event thread) before the TOC is
		 * fetched.
		 */
		protected TocableResource doInBackground() throws Exception {
			onEventThread(() -> {
				buttonsAndTocPane.remove(((BorderLayout) buttonsAndTocPane
						.getLayout()).getLayoutComponent(BorderLayout.CENTER));
				buttonsAndTocPane.add(loadingPane, BorderLayout.CENTER);
				buttonsAndTocPane.updateUI();
				splitPane.updateUI();
				return null;
			});
			return view.updateTOC(this);
		}

		/**
		 * Runs on the event thread. The result is not read; when loading fails, updateTOC has
		 * already logged the error and the loading panel stays shown.
		 */
		protected void done() {
			boolean updateUI = buttonsPane != null;
			if (isCancelled()) {
				list.setCursor(Cursor.getDefaultCursor());
				return;
			}
			if (updateUI) {
				buttonsPane.repaint();
				splitPane.repaint();
				buttonsAndTocPane.setVisible(true);
				buttonsAndTocPane.updateUI();
				list.updateUI();
				list.setCursor(Cursor.getDefaultCursor());
			}
		}
	}

	/**
	 * The same directory is given to the list's cell renderer for resource icons.
	 */
	public String getCustomResourcesDir() {
		return plugin.getAppConnector().getResourcesDir();
	}

	public void setViewTitle(String title) {
		// The title is shown as the text of the menu in the status bar.
		plucoMenu.setText(title);
	}

}
