package fr.lorvetor.mrshcertic.xml.plugin;

import java.util.List;

import javax.swing.JComponent;

/**
 * Contract for editor plugins. The editor hands each plugin an XMLEditorConnector through
 * plugConnector. editingEvent and documentEvent match the connector's fire methods, and destroy
 * must drop every reference the plugin holds.
 */
public interface PDDNPlugin {

	/*
	 * Plug connector to Plugin In order to communicate between plugins and
	 * XMLEditor
	 */
	public void plugConnector(XMLEditorConnector connector);

	/*
	 * Get plugin main view (JPanel). The view must provide by default a JPanel
	 * with a minimal size.
	 */
	public JComponent getView();

	/*
	 * Get plugin possibly toolbar in a List<JComponent>. The view must provide
	 * by default a List<JComponent> instance. This method must return the
	 * toolbar or null.
	 */
	public List<JComponent> getToolBar();

	// Get plugin's name
	public String getName();

	// Get some informations about the plugin, for example the version
	public String getInfos();

	/*
	 * Destroy all plugins's resources and values, all references.
	 */
	public void destroy();

	/*
	 * Notify that there are a edition event when selected.
	 */
	public void editingEvent();

	/* Notify that there are a document event when selected. */
	public void documentEvent();

	public String getPluginPath();
}
