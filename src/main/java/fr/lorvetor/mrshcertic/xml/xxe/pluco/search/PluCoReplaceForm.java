package fr.lorvetor.mrshcertic.xml.xxe.pluco.search;

import com.xmlmind.xmledit.cmd.attribute.EditAttribute;
import com.xmlmind.xmledit.cmd.search.SearchReplaceForm;
import com.xmlmind.xmleditapp.cmd.edit.PasteCmd;

import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * Search & Replace toolbar. This toolbar allow the user to save a researched cammand in
 * a history, and to load it again in the command line.
 */
public class PluCoReplaceForm extends SearchReplaceForm {

	/**
	 * These two marks pack one history row into one string, for example
	 * "#LABEL#dates#REGEXP#\d{4}". They hold no regex metacharacters, so String.split treats them
	 * literally.
	 */
	private static final String LABEL_MARK = "#LABEL#";
	private static final String REGEXP_MARK = "#REGEXP#";
	private static Logger logger = LoggerManager.getLogger();
	
	// a JPanel wrapping the command line 
	private JPanel searchedAndSave;
	// an icon (floppy-disk) used to save the request 
	private JButton saveButton;
	private JButton historyButton;
	// this table store the history
	private JTable history;
	// a basic dialog showing the history
	private HistoryDialog historyDialog;
	
	/**
	 * Moves the inherited searched field into a panel beside save and history buttons, placed with
	 * the field's own grid constraints.
	 */
	public PluCoReplaceForm() {
		super();
		
		// we extract the condig  for the initial searched field
		GridBagConstraints cons = ((GridBagLayout) getLayout()).getConstraints(searched);				
		// we remove the searched componenent of the layout
		int searchedIndex = PluCoSearchReplacePane.getComponentIndex(searched);
		// The constraints were read above because removing a component also drops its entry from
		// the GridBagLayout.
		remove( searchedIndex );
		
		// we build our very own JPanel to show the components		
		searchedAndSave = new JPanel();
		searchedAndSave.setLayout(new BorderLayout());
		searchedAndSave.add(searched, BorderLayout.CENTER);
		saveButton = new JButton( new ImageIcon(EditAttribute.class.getResource("save.png")) );
		historyButton = new JButton( new ImageIcon(PasteCmd.class.getResource("list.png")) );
		
		saveButton.setBackground( Color.WHITE );
		historyButton.setBackground( Color.WHITE );
		saveButton.setToolTipText("Sauvegarder l'expression régulière");
		historyButton.setToolTipText("Consulter mes regexps sauvegardées");
		saveButton.setOpaque(false);
		historyButton.setOpaque(false);

		searched.setBorder( BorderFactory.createEmptyBorder(5, 0, 5, 0) );
		
		JPanel buttons = new JPanel();
		buttons.add( saveButton );
		buttons.add( historyButton );
		
		searchedAndSave.add(buttons, BorderLayout.EAST);
		// we add our JPanel to the original toolbar
		add(searchedAndSave, cons);
		
		// we update the enabled state of the save button, this one is automatically activated
		// when the regular expressions enable is checked
		saveButton.setEnabled(regularExpression.isSelected());
		// we update the state when the checkbox state is changed
		regularExpression.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent arg0) {
				saveButton.setEnabled(regularExpression.isSelected());
			}
		});

		// a basic action to save the Regexp
		saveButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// A cancelled dialog returns null, but an empty label is still saved as a row.
				String label = JOptionPane.showInputDialog(PluCoReplaceForm.this, "Désignation", "Enregistrement", JOptionPane.QUESTION_MESSAGE);
				// a cancelled dialog saves nothing
				if (label == null) return;
				((DefaultTableModel) history.getModel()).addRow(new String[] {label, getSearchedField().getText()});				
			}
		});
			
		// a basic action to show the history dialog
		historyButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				historyDialog.setVisible(true);
			}
		});

		// We build the history table and its dialog
		Vector<String> cols = new Vector<>();
		cols.add("Label");
		cols.add("Regexp");
		// The table starts empty with column 0 as the label and column 1 as the regexp.
		// Serialization and the OK action rely on that order.
		history = new JTable(new Vector(), cols);
		history.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Built after the table because its constructor wraps the table in a scroll pane and
		// attaches listeners to it.
		historyDialog = new HistoryDialog();
		
	}

	@Override
	public String getSearchedText() {
		return super.getSearchedText();
	}
	
	/**
	 * Produces one string per row, in table order, as LABEL_MARK + label + REGEXP_MARK + regexp.
	 * An empty table yields an empty array.
	 */
	public String[] getSerializedHistory() {
		List<String> serialized = new ArrayList<String>();
		DefaultTableModel model = (DefaultTableModel) history.getModel();
		for (int i = 0; i < model.getRowCount(); i++) {
			serialized.add( new String(LABEL_MARK + model.getValueAt(i, 0).toString() + REGEXP_MARK + model.getValueAt(i, 1).toString()) );
		}
		return serialized.toArray( new String[serialized.size()] );
	}
	
	/**
	 * Rows are appended after any existing ones. Each entry must contain both marks with the label
	 * between them, and neither part may contain a mark, or the split pieces shift.
	 */
	public void loadSerializedHistory( String[] serializedHistory ) {
		for (int i = 0; i < serializedHistory.length; i++) {
			String label = serializedHistory[i].split(LABEL_MARK)[1].split(REGEXP_MARK, -1)[0];
			String regexp = serializedHistory[i].split(REGEXP_MARK, -1)[1];
			( (DefaultTableModel) history.getModel() ).addRow(new String[] {label, regexp});
		}
	}

	
	
	/**
	 * This dialog allow the user to consult the history, to load a saved Regexp 
	 * in the command line, or to delete a saved Regexp 
	 */
	class HistoryDialog extends JDialog {
		
		private HistoryDialog instance;
		private JButton ok;
		private JButton cancel;
		
		private HistoryDialog() {
			
			setSize(600, 400);
			setTitle("Historique des Regexps");
			
			JScrollPane sp = new JScrollPane( history );
			add(sp, BorderLayout.CENTER);
			
			JPanel buttons = new JPanel();
			ok = new JButton("Ok");
			cancel = new JButton("Annuler");
			buttons.add( ok );
			buttons.add( cancel );
			add(buttons, BorderLayout.SOUTH);
			
			// the OK button is disabled as long as no row is selected
			ok.setEnabled(false);
			
			/*
			 * ---------------
			 * Actions
			 */
			
			ok.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// getSelectedRow() is at least 0 here because OK is only enabled while a row
					// is selected. No sorter is set, so the view row equals the model row.
					String selectedRegexp = history.getValueAt(history.getSelectedRow(), 1).toString();
					getSearchedField().setText( selectedRegexp );
					setVisible(false);
				}
			});

			cancel.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					setVisible(false);					
				}
			});
			
			history.getSelectionModel().addListSelectionListener( new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent arg0) {
					// Also disables OK again when a Delete clears the selection.
					ok.setEnabled( history.getSelectedRow() >= 0 );
				}
			});
			 
			// the Delete key removes the selected row
			InputMap inputMap = history.getInputMap(JTable.WHEN_FOCUSED);
			ActionMap actionMap = history.getActionMap();

			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
			actionMap.put("delete", new AbstractAction() {
			    public void actionPerformed(ActionEvent evt) {
			        // With no selection the row is -1, and the key does nothing.
			        int row = history.getSelectedRow();
			        if (row >= 0) {
						( (DefaultTableModel) history.getModel() ).removeRow(row);
			        }
			    }
			});
		}
		
	
	}
	

}
