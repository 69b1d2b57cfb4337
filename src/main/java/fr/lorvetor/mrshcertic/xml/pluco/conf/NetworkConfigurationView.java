/*
 * Swing panel for the model's list of authorized hosts, shown as read-only rows, each with a "-"
 * button, plus a "+" button that prompts for a new host. Rows and the model's live host list (the
 * list object held by PluCoConfiguration) are changed together: adding puts the row first and then
 * the host, and deleting removes the host and then its row. A single placeholder label stands in
 * for an empty list. It is taken out before the prompt and put back on cancel or when the last
 * host is deleted.
 */
package fr.lorvetor.mrshcertic.xml.pluco.conf;

import fr.lorvetor.mrshcertic.xml.utils.I18n;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class NetworkConfigurationView extends JPanel {

    private JButton addHostButton;
    private PlucoConfigurationController controller;
    private JPanel hostsPane;
    /**
     * One shared instance, moved in and out of hostsPane as the list empties and fills.
     */
    private final JLabel noLabel = new JLabel("<html><i>Aucun hôte de confiance.</html></i>");
    private JPanel pane;

    public NetworkConfigurationView(PlucoConfigurationController c) {
        controller = c;
        this.setLayout(new BorderLayout());
        JLabel label = new JLabel(I18n.getString("authorizedhosts"));
        label.setPreferredSize(new Dimension(200, 20));
        label.setAlignmentX(JLabel.CENTER_ALIGNMENT);
        label.setHorizontalAlignment(JLabel.CENTER);
        this.add(label, BorderLayout.NORTH);
        // hostsPane sits at NORTH inside this wrapper so host rows stack at the top.
        pane = new JPanel(new BorderLayout());

        buildHostsListView(controller.getConfigurationModel().getAuthorizedHosts());

        noLabel.setBorder(BorderFactory.createEmptyBorder(20, 20, 5, 5));
        JPanel rightPane = new JPanel(new BorderLayout());
        addHostButton = new JButton("+");
        addHostButton.setBackground(PlucoConfigurationView.BUTTONS_COLOR);
        addHostButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The placeholder is taken out before prompting; newHostDialog puts it back if
                // input is cancelled and the list is still empty.
                if (controller.getConfigurationModel().getAuthorizedHosts().isEmpty()) {
                    hostsPane.remove(noLabel);

                }
                newHostDialog();
            }
        });
        rightPane.add(addHostButton, BorderLayout.NORTH);
        this.add(rightPane, BorderLayout.EAST);
        this.add(pane, BorderLayout.CENTER);


    }

    /**
     * Replaces hostsPane with a new one and draws the given hosts, or the placeholder when the
     * list is empty; it does not change the model.
     */
    public void buildHostsListView(List<String> authorizedHosts) {
        pane.removeAll();
        hostsPane = new JPanel();
        hostsPane.setLayout(new BoxLayout(hostsPane, BoxLayout.Y_AXIS));

        pane.add(hostsPane, BorderLayout.NORTH);
        if (authorizedHosts.isEmpty()) {
            hostsPane.add(noLabel);
        } else {
            for (String h : authorizedHosts) {
                addHostView(h);
            }
        }


    }

    private void newHostDialog() {
        String host = JOptionPane.showInputDialog(this, I18n.getString("newHost"));
        // Cancelled or blank input adds nothing. Other input is added as typed and not checked for
        // duplicates.
        if (host == null || host.trim().isEmpty()) {
            // saisie annulée : on remet le message si la liste est vide
            if (controller.getConfigurationModel().getAuthorizedHosts().isEmpty()) {
                hostsPane.add(noLabel);
            }
            updateUI();
            return;
        }
        addHostView(host);
        controller.getConfigurationModel().getAuthorizedHosts().add(host);
    }

    private void addHostView(final String hostName) {
        JTextField tf = new JTextField(hostName);
        tf.setPreferredSize(new Dimension(250, 20));
        tf.setEditable(false);
        tf.setBackground(PlucoConfigurationView.BUTTONS_COLOR);
        final JPanel wrap = new JPanel();
        wrap.add(tf);
        JButton delButton = new JButton("-");
        delButton.setBackground(PlucoConfigurationView.BUTTONS_COLOR);
        wrap.add(delButton);

        delButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // List.remove(Object) drops the first equal entry, so with a duplicated host one
                // click removes one copy.
                controller.getConfigurationModel().getAuthorizedHosts().remove(hostName);
                hostsPane.remove(wrap);
                if (controller.getConfigurationModel().getAuthorizedHosts().isEmpty()) {
                    hostsPane.add(noLabel);
                }
                updateUI();
            }
        });
        wrap.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        hostsPane.add(wrap);
        updateUI();
    }

    /**
     * Empties the rows, placeholder included; the model's host list is left unchanged.
     */
    public void clear() {
        hostsPane.removeAll();
    }
}
