/*
 * Paging bar for a Paginable: a centred status label sits above four buttons for first, previous,
 * next and last page. A click first shows a loading text, then on a later event-thread turn moves
 * the page, calls each listener with the paginable, and rewrites the label as "Page x / n (m
 * entries)". setPaginable must be called before any click or label update, since both dereference
 * the paginable.
 */
package fr.lorvetor.mrshcertic.xml.pluco.gui.indexing;

import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.Paginable;
import fr.lorvetor.mrshcertic.xml.utils.I18n;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class PagerPane extends JPanel implements ActionListener {
    
    /**
     * Null when the pane is built with the no-argument constructor, until setPaginable is called.
     */
    private Paginable paginable;
    
    private JButton nextButton;
    
    private JButton previousButton;
    
    private JButton firstButton;
    
    private JButton lastButton;
    
    /**
     * Listeners are called in the order they were added, and the list holds no duplicates.
     */
    private List<PagerListener> listeners;
    
    private JPanel buttonsPane;
    
    private JLabel entriesOffsetsLabel;
        
    public PagerPane() {
        this(null);
    }
    
    public PagerPane(Paginable p) {
        this.paginable = p;
        listeners = new ArrayList<PagerListener>();
        
        nextButton = new PagingButton(">");
        previousButton = new PagingButton("<");
        firstButton = new PagingButton("|<");
        lastButton = new PagingButton(">|");
        
        nextButton.addActionListener(this);
        previousButton.addActionListener(this);
        firstButton.addActionListener(this);
        lastButton.addActionListener(this);

        buttonsPane = new JPanel();
        buttonsPane.add(firstButton);
        buttonsPane.add(previousButton);
        buttonsPane.add(nextButton);
        buttonsPane.add(lastButton);
        
        entriesOffsetsLabel = new JLabel();
        
        setLayout(new GridLayout(2,1));
        add(entriesOffsetsLabel);
        add(buttonsPane);
        
        entriesOffsetsLabel.setAlignmentX(0.5f);
        entriesOffsetsLabel.setHorizontalAlignment(JLabel.CENTER);
        
        // we set label font to make more compact
        Font f = entriesOffsetsLabel.getFont();
        // Clears only the bold bit and keeps the other style bits, so BOLD|ITALIC becomes ITALIC.
        entriesOffsetsLabel.setFont(f.deriveFont(f.getStyle() & ~Font.BOLD));
        
    }
    
    public void setPaginable(Paginable p) {
        this.paginable = p;
        updateLabel();
    }
    
    private void updateLabel() {
        entriesOffsetsLabel.setText("Page " + paginable.getCurrentPage() + " / " + 
                                    paginable.getNbPages() + " (" + 
                                    paginable.getNbItems() + " " +
                                    I18n.getString("bigData.entries") + ")");        
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {        
        final Object source = e.getSource();
        
        // Setting the loading text before invokeLater lets it be painted before the page is
        // fetched.
        entriesOffsetsLabel.setText(I18n.getString("bigData.loading"));
        

        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
        
                // The source is matched by identity against the four buttons, so exactly one page
                // move runs per click.
                if (source == previousButton)
                    paginable.previousPage();
                else if (source == nextButton)
                    paginable.nextPage();
                else if (source == firstButton)
                    paginable.firstPage();
                else if (source == lastButton)
                    paginable.lastPage();

                for (PagerListener pl : listeners) {
                    pl.pageChanged(paginable);
                }

                // The label is refreshed after the listeners, so it reflects the page they have
                // just displayed.
                updateLabel();

            }

        });
        
    }
    
    public void addPageListener(PagerListener pl) {
        // Uses contains, and therefore equals, so adding the same listener twice has no effect.
        if (!this.listeners.contains(pl))
            this.listeners.add(pl);
    }
    
    public void removePageListener(PagerListener pl) {
        this.listeners.remove(pl);
    }
    
    public static interface PagerListener {
        public void pageChanged(Paginable source);
    }
    
    /**
     * Flat button: no focus ring and a non-opaque white background.
     */
    class PagingButton extends JButton {
        
        public PagingButton(String s) {
            super(s);
            this.setFocusPainted(false);
            setBackground(Color.WHITE);
            setOpaque(false);
        }
        
    }
    
}
