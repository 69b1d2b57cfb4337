/*
 * Holds the element name and the attribute list built for one indexing action, and writes the XML
 * that wraps a selected text with them. Attribute values not marked required are asked of the user
 * through a modal Swing dialog while the string is built.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model.indexing;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class IndexingProperties {

	private String tagName;
	private List<IndexingAttrProperties> attributeProperties;

	public IndexingProperties(String tag, List<IndexingAttrProperties> attributes) {
		super();
		tagName = tag;
		attributeProperties = attributes;
	}

	public String getTagName() {
		return tagName;
	}

	public List<IndexingAttrProperties> getAttributeProperties() {
		return attributeProperties;
	}

	/**
	 * Attributes are written in list order, so configured ones come before ref and nymRef.
	 * Example: tag persName with one ref valued #p12 and the selection text gives <persName
	 * ref="#p12">text</persName>.
	 */
	public String toStringForSelection(String selection) {
		StringBuilder xml = new StringBuilder();
		xml.append("<"); // <
		xml.append(tagName); // <tagname
		for (IndexingAttrProperties iap : attributeProperties) {
			xml.append(" "); // " "
			xml.append(iap.getAttributeName()); // attrname
			xml.append("=\""); // ="
			xml.append(iap.isRequired() ? iap.getAttributeValue() : askValueWithDialog(iap)); // valeur
			xml.append("\""); // "
		}
		xml.append(">");
		xml.append(selection);
		xml.append("</");
		xml.append(tagName);
		xml.append(">");

		return xml.toString();
	}

	static class AttributePane extends JPanel {
		private IndexingAttrProperties indexingAttrProperty;
		private JLabel nameLabel;
		private JTextField valueField;

		public AttributePane(IndexingAttrProperties iap) {
			this.indexingAttrProperty = iap;
			nameLabel = new JLabel(iap.getAttributeName() + ": ");
			valueField = new JTextField("",15);
			add(nameLabel);
			add(valueField);
		}

		public String getValue() {
			return valueField.getText();
		}
	}

	/**
	 * Shows the attribute name beside an empty 15-column field and returns the field text once the
	 * dialog closes.
	 */
	public static String askValueWithDialog(IndexingAttrProperties iap) {
		AttributePane ap = new AttributePane(iap);
		JOptionPane.showConfirmDialog(null, ap, "Attribut " + iap.getAttributeName(), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);

		return ap.getValue();
	}

}
