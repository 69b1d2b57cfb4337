package fr.lorvetor.mrshcertic.xml.plugin;

import fr.lorvetor.mrshcertic.xml.pluco.model.EventCommand;
import fr.lorvetor.mrshcertic.xml.pluco.model.XMLFragment;

import org.xml.sax.InputSource;

/**
 * Editor side of the plugin link: every method is a call a plugin makes into the editor.
 * executeCommand returns Object, so the caller casts the result according to the command it sent.
 * The dialog methods let a plugin show or confirm a message through the editor instead of opening
 * its own windows.
 */
public interface XMLEditorConnector {
	
	/**
	 * Interface fields are implicitly public, static and final, so this is one constant key name
	 * shared by the editor and every plugin.
	 */
	public static String REMOTE_ID = "remoteID";

	/**
	 * Connect a plugin to the main editor.
	 *
	 * @param p
	 */
	public void connect(PDDNPlugin p);

	/**
	 * Sort out the "friendly" plugin.
	 *
	 * @return the PDDNPlugin currently connected to XMLEditor
	 */
	public PDDNPlugin getPDDNPlugin();

	/**
	 * Fire an editing Event. Permits to trigger all plugin listeners on editing
	 * (for example test MathML document and disable or enable plugins
	 * components).
	 */
	public void fireEditingEvent();

	/**
	 * Fire a document Event. Permits to trigger all plugin listeners when
	 * editing document (for example test MathML document and disable or enable
	 * plugins components).
	 */
	public void fireDocumentEvent();

	/**
	 * Send a command from Plugin Works with XMLEditor.
	 *
	 * @param command
	 *            an Object that implements EventCommand. The concrete class
	 *            contains methods to invoque XMLEditor functionnalities.
	 * @return the result of the operation depending on the command
	 */
	public Object executeCommand(EventCommand command);

	/**
	 * Returns the XML document actually edited by XMLEditor.
	 *
	 * @return a InputSource.
	 */
	public InputSource getXML();
	
	/**
	 * Returns the XML document actually edited by XMLEditor in string
	 *
	 * @return a String.
	 */	
	public String getXMLAsString();

	/**
	 * Load XML from URL.
	 *
	 * @param urlStr
	 *            the URL.
	 * @param isNewPage
	 *            if this load action should be done in a new tabbed pane.
	 */
	public void loadXML(String urlStr, boolean isNewPage);

	/**
	 * Load XML from XMLFragment.
	 *
	 * @param xmlFragment
	 *            the XML data.
	 */
	public void loadRemoteXMLFragment(XMLFragment xmlFragment);

	/**
	 * Load XML from SAX InputSource.
	 *
	 * @param inputSource
	 * @param isNewPage
	 */
	public void loadXML(InputSource inputSource, boolean isNewPage);
	

	/**
	 * Close opened XML Document in a Tab
	 */
	public void closeOpenedDocument();

	/**
	 * Shows a message dialog.
	 *
	 * @param title
	 *            Title of the dialog.
	 * @param message
	 *            Message to display.
	 */
	public void showMessage(String title, String message);

	/**
	 * Asks for a message to be confirmed.
	 *
	 * @param title
	 *            Title of the dialog.
	 * @param message
	 *            The message to confirm.
	 *
	 * @return true if the message is confirmed.
	 */
	public boolean confirmMessage(String title, String message);

	/**
	 * @return The local resources directory where PDDN jar file are copied when
	 *         webstartable
	 */
	public String getResourcesDir();

	/**
	 * Tests whether PDDN is used in Web Start environment
	 *
	 * @return true if Web Start
	 */
	public boolean isInWebStart();
}
