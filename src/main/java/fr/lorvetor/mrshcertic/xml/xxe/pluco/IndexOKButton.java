/*
 * OK button that enables itself on its first selection change and becomes its root pane's default
 * button for the Enter key.
 */
package fr.lorvetor.mrshcertic.xml.xxe.pluco;

import fr.lorvetor.mrshcertic.xml.pluco.gui.indexing.IndexingView;

import javax.swing.JButton;

class IndexOKButton extends JButton implements IndexingView.SelectionListener {

    public IndexOKButton() {
        super("Ok");
    }

    @Override
    public void selectionChanged() {
        super.setEnabled(true);

        this.getRootPane().setDefaultButton(this);
    }
}
