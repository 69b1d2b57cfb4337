/*
 * Exercises the configuration controller together with its model and Swing forms. Helpers write a
 * properties file with global keys and one block per resource id, load it into a controller's
 * model, and walk component trees to find form rows by their translated labels. Edits are made the
 * way a user makes them, by setting values, firing key listeners or clicking buttons. A
 * dynamic-proxy listener records each object passed to configurationResourceChanged. The checks
 * cover save-and-reload order, rebuilding an edited resource, switching a resource's type, mode
 * attribute rows and the state of the remove button.
 */
package fr.lorvetor.mrshcertic.xml.pluco.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.lorvetor.mrshcertic.xml.pluco.gui.ListItem;
import fr.lorvetor.mrshcertic.xml.pluco.model.RemoteXMLDocument;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.AbstractTocableXMLDocument.FragmentType;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResource;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceFactory.TocableResourceType;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceProperties;

import fr.lorvetor.mrshcertic.xml.utils.I18n;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlucoConfigurationControllerTest
{
    /**
     * JUnit supplies a fresh temporary directory for each test, and write puts its files there.
     */
    @TempDir
    Path dir;

    /**
     * Per-resource block as a format string: write emits the id, then this text with every %1$s
     * replaced by that id. Id doc gives doc.resourceType=REMOTE_TEI_XML, doc.label=Données doc and
     * doc.documentPath=doc.xml.
     */
    private static final String DOC = ".resourceType=REMOTE_TEI_XML\n%1$s.label=Données %1$s\n%1$s.host=http://127.0.0.1:1/rest\n"
            + "%1$s.dbName=corpus\n%1$s.documentPath=%1$s.xml\n%1$s.editionKey=K\n";

    /**
     * Writes authorizedhosts set to the host used in DOC, the resources list as given, and the
     * extra lines in rest. It then writes one DOC block per comma-separated id in list order, so
     * r1,r2 gives an r1 block followed by an r2 block.
     */
    private File write(String name, String ids, String rest) throws Exception
    {
        StringBuilder s = new StringBuilder("authorizedhosts=127.0.0.1,\nresources=" + ids + "\n" + rest);
        for (String id : ids.split(","))
        {
            s.append(id).append(String.format(DOC, id));
        }
        return Files.writeString(dir.resolve(name), s.toString()).toFile();
    }

    /**
     * Takes the model owned by a fresh controller and loads the file into it with the second
     * argument false, the same call the other tests make directly.
     */
    private static PluCoConfiguration load(File f)
    {
        PluCoConfiguration model = new PlucoConfigurationController().getConfigurationModel();
        model.loadConfiguration(f, false);
        return model;
    }

    /**
     * Renders each resource as its id followed by its key=value pairs in key order. Comparing two
     * shapes therefore checks ids, keys, values and both orders at once.
     */
    private static List<String> shape(PluCoConfiguration m)
    {
        List<String> out = new ArrayList<>();
        m.getResources().forEach((tr, p) -> out.add(tr.getId() + p.keySet().stream().map(k -> k + "=" + p.get(k)).collect(Collectors.toList())));
        return out;
    }

    /**
     * Depth-first search of the whole tree: every Container is descended, including those that
     * match. Results come in component order.
     */
    private static <T extends Component> List<T> all(Container c, Class<T> type)
    {
        List<T> out = new ArrayList<>();
        for (Component k : c.getComponents())
        {
            if (type.isInstance(k))
            {
                out.add(type.cast(k));
            }
            if (k instanceof Container)
            {
                out.addAll(all((Container) k, type));
            }
        }
        return out;
    }

    /** The editor of the form row labelled with the property's name. */
    private static JComponent row(Container form, String propName)
    {
        // Takes the first label whose text is the translated property name; get throws if no row
        // shows that name.
        JLabel l = all(form, JLabel.class).stream().filter(x -> I18n.getString(propName).equals(x.getText())).findFirst().get();
        // Relies on the row layout: the label's parent holds the editor's panel as its second
        // child, and the editor is that panel's first child.
        return (JComponent) ((Container) l.getParent().getComponent(1)).getComponent(0);
    }

    /**
     * Returns the first component of the type whose text equals the given text. Buttons are read
     * by their label and anything else by casting to JTextField, so only those two kinds can be
     * searched.
     */
    private static <T extends Component> T withText(Container c, Class<T> type, String text)
    {
        return all(c, type).stream().filter(x -> text.equals(x instanceof AbstractButton ? ((AbstractButton) x).getText()
                : ((JTextField) x).getText())).findFirst().get();
    }

    /**
     * setText fires no key events, so each key listener is then sent a synthetic key release,
     * letting listeners that act on key release see the new text.
     */
    private static void type(JTextField tf, String text)
    {
        tf.setText(text);
        for (KeyListener l : tf.getKeyListeners())
        {
            l.keyReleased(new KeyEvent(tf, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_UNDEFINED, 'x'));
        }
    }

    /**
     * Registers a proxy implementing ConfigurationListener that records the first argument of
     * every configurationResourceChanged call and ignores the other methods. The returned list
     * fills as events arrive.
     */
    private static List<Object> changes(PlucoConfigurationController c)
    {
        List<Object> changed = new ArrayList<>();
        c.addConfigurationListener((ConfigurationListener) Proxy.newProxyInstance(PlucoConfigurationControllerTest.class.getClassLoader(),
                new Class<?>[] { ConfigurationListener.class }, (proxy, m, args) -> {
                    if (m.getName().equals("configurationResourceChanged"))
                    {
                        changed.add(args[0]);
                    }
                    return null;
                }));
        return changed;
    }

    @Test
    void saveThenLoadKeepsResourcesTheirPropertiesAndCustomModesInOrder() throws Exception
    {
        // Five resources listed out of sorted order, and two custom modes listed B before A, with
        // modeA carrying one attribute t.
        PluCoConfiguration first = load(write("a.properties", "r4,r1,r3,r2,r5",
                "indexingModes=modeB,modeA\nmodeB.label=B\nmodeB.tag=x\nmodeA.label=A\nmodeA.attributes=t\nmodeA.attributes.t=v\n"));
        File saved = dir.resolve("b.properties").toFile();
        // Saves the loaded model, then loads that file into a second, separate model.
        first.saveConfiguration(saved);
        PluCoConfiguration second = load(saved);

        // Resource order survives the round trip as written, not sorted.
        assertEquals(List.of("r4", "r1", "r3", "r2", "r5"), second.getResources().keySet().stream().map(TocableResource::getId).collect(Collectors.toList()));
        assertEquals(shape(first), shape(second));
        assertEquals("Données r4", second.getResources().values().iterator().next().get("label"));
        List<String> labels = new ArrayList<>(second.getIndexingModeLabels());
        // Only the last two labels are checked, because the label list may hold other entries
        // ahead of the custom modes.
        assertEquals(List.of("B", "A"), labels.subList(labels.size() - 2, labels.size()));
        // Mode properties are looked up by their full prefixed keys.
        assertEquals("v", second.getIndexingModePropertiesByID("modeA").get("modeA.attributes.t"));
    }

    @Test
    void resourceModifiedHandsTheRebuiltResourceToTheListener() throws Exception
    {
        PlucoConfigurationController c = new PlucoConfigurationController();
        c.setView(new PlucoConfigurationView(c));
        c.getConfigurationModel().loadConfiguration(write("a.properties", "doc", ""), false);
        // Same recording listener as the changes helper, written inline.
        List<Object> changed = new ArrayList<>();
        c.addConfigurationListener((ConfigurationListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ConfigurationListener.class }, (proxy, m, args) -> {
                    if (m.getName().equals("configurationResourceChanged"))
                    {
                        changed.add(args[0]);
                    }
                    return null;
                }));
        TocableResource tr = c.getConfigurationModel().getResources().keySet().iterator().next();
        // Edits the stored property directly, bypassing the form, so only resourceModified can
        // carry the change to the listener.
        c.getConfigurationModel().getResourceProperties(tr).put("dbName", "other");

        c.resourceModified(tr);

        // Exactly one event, carrying a new object built from the edited properties, with the same
        // id and the new database name.
        assertEquals(1, changed.size());
        RemoteXMLDocument rebuilt = (RemoteXMLDocument) changed.get(0);
        assertNotSame(tr, rebuilt);
        assertEquals("doc", rebuilt.getId());
        assertEquals("other", rebuilt.getConnectionParameters().getDbName());
    }

    @Test
    void mutePropertiesKeepsExistingValuesAndTakesTheNewTypesDefaults()
    {
        PlucoConfigurationController c = new PlucoConfigurationController();
        // Starts from the defaults, with an empty indexingMode and a viafType value of its own.
        TocableResourceProperties props = c.buildDefaultConfigProperties("r1");
        props.put("indexingMode", "");
        props.put("viafType", "WORK");

        TocableResourceProperties muted = c.muteProperties(props, TocableResourceType.VIAF);

        assertEquals("r1", muted.getResourceId());
        // The muted set holds exactly these three keys in this order, so any other default key of
        // r1 is dropped.
        assertEquals(List.of("resourceType", "viafType", "indexingMode"), new ArrayList<>(muted.keySet()));
        // WORK is kept because it was set, while the empty indexingMode takes modeTEIPerson.
        assertEquals(List.of("VIAF", "WORK", "modeTEIPerson"),
                muted.keySet().stream().map(muted::get).collect(Collectors.toList()));
    }

    @Test
    void mutePropertiesToTheTeiEadAndPddnIndexTypesWritesThatType()
    {
        PlucoConfigurationController c = new PlucoConfigurationController();
        for (TocableResourceType t : List.of(TocableResourceType.REMOTE_TEI_XML, TocableResourceType.REMOTE_EAD_XML,
                TocableResourceType.REMOTE_XML_PDDN_INDEX))
        {
            // For each of the three types, the muted properties name that type, for example
            // REMOTE_EAD_XML.
            assertEquals(t.name(), c.muteProperties(c.buildDefaultConfigProperties("r1"), t).get("resourceType"));
        }
    }

    @Test
    void theFormOfAResourceWritesEachEditAndTellsTheListeners() throws Exception
    {
        PlucoConfigurationController c = new PlucoConfigurationController();
        c.setView(new PlucoConfigurationView(c));
        c.getConfigurationModel().loadConfiguration(write("a.properties", "doc", "indexingModes=modeA\nmodeA.label=A\n"), false);
        List<Object> changed = changes(c);
        TocableResource tr = c.getConfigurationModel().getResources().keySet().iterator().next();
        TocableResourceProperties p = c.getConfigurationModel().getResourceProperties(tr);
        // The form is bound to the loaded resource's own properties object, so its edits land in
        // p.
        ResourceConfigurationView v = new ResourceConfigurationView(tr.getId(), p, c, tr);

        // Three edits through three kinds of editor: the mode combo box showing labels, a check
        // box, and the first combo box found inside the fragment type row.
        for (Runnable edit : List.<Runnable>of(() -> ((JComboBox<?>) row(v, "indexingMode")).setSelectedItem("A"),
                () -> ((JCheckBox) row(v, "autoIncrement")).doClick(),
                () -> all(row(v, "newFragment.type"), JComboBox.class).get(0).setSelectedItem(FragmentType.XML_FILE)))
        {
            // Cleared before each edit, so every edit must raise its own change event.
            changed.clear();
            edit.run();
            assertFalse(changed.isEmpty());
        }
        // Selecting the label A stores the mode id modeA, while the check box and the fragment
        // type store their text forms.
        assertEquals(List.of("modeA", "true", "XML_FILE"), List.of(p.get("indexingMode"), p.get("autoIncrement"), p.get("newFragment.type")));
    }

    @Test
    void aNewResourceKeepsWhatWasTypedThroughTwoTypeChanges() throws Exception
    {
        PlucoConfigurationController c = new PlucoConfigurationController();
        c.setView(new PlucoConfigurationView(c));
        // Form for a resource not yet created: default properties and a null resource object.
        ResourceConfigurationView v = new ResourceConfigurationView("r1", c.buildDefaultConfigProperties("r1"), c, null);
        JComboBox<?> type = (JComboBox<?>) row(v, "resourceType");

        // Picks TEI, types a database name, switches to EAD, then saves through the translated
        // save button.
        type.setSelectedItem(TocableResourceType.REMOTE_TEI_XML);
        type((JTextField) row(v, "dbName"), "corpus");
        type.setSelectedItem(TocableResourceType.REMOTE_EAD_XML);
        withText(v, AbstractButton.class, I18n.getString("save")).doClick();

        // Reads the first resource in the model, which the test takes to be the one just saved.
        TocableResourceProperties saved = c.getConfigurationModel().getResources().values().iterator().next();
        // The database name typed while the type was TEI survives the switch to EAD.
        assertEquals(List.of("REMOTE_EAD_XML", "corpus"), List.of(saved.get("resourceType"), saved.get("dbName")));
    }

    @Test
    void savingAModeWritesItsAttributeRowsAsShownAfterARenameAndARemoval() throws Exception
    {
        PlucoConfigurationController c = new PlucoConfigurationController();
        // Mode A with attributes t and u, holding the values v and w.
        c.getConfigurationModel().loadConfiguration(write("a.properties", "doc",
                "indexingModes=modeA\nmodeA.label=A\nmodeA.attributes=t,u\nmodeA.attributes.t=v\nmodeA.attributes.u=w\n"), false);
        IndexingModesConfigurationView v = new IndexingModesConfigurationView(c);
        // Selecting the mode by its label fills the form with its attribute rows.
        all(v, JList.class).get(0).setSelectedValue("A", false);

        // Renames attribute t to s in the field that shows the name.
        type(withText(v, JTextField.class, "t"), "s");
        // Clicks the minus button in the same container as the field showing u, removing that
        // attribute.
        withText(withText(v, JTextField.class, "u").getParent(), AbstractButton.class, "-").doClick();
        // This save button is found by the literal text save.
        withText(v, AbstractButton.class, "save").doClick();

        LinkedProperties p = c.getConfigurationModel().getIndexingModePropertiesByID("modeA");
        // Only s remains, listed with a trailing comma, and it keeps t's value v; u and its value
        // w are gone.
        assertEquals(List.of("modeA.attributes=s,", "modeA.attributes.s=v"),
                p.keySet().stream().filter(k -> k.toString().contains("attributes")).map(k -> k + "=" + p.get(k)).collect(Collectors.toList()));
    }

    @Test
    void theRemoveButtonIsDisabledOnceItsResourceIsRemoved() throws Exception
    {
        PlucoConfigurationController c = new PlucoConfigurationController();
        PlucoConfigurationView pv = new PlucoConfigurationView(c);
        c.setView(pv);
        // Two resources are loaded through the controller with the view attached.
        c.loadConfiguration(write("a.properties", "r1,r2", ""));
        // Takes the first resources panel, its first list and its button labelled minus.
        ResourcesConfigurationView rv = all(pv, ResourcesConfigurationView.class).get(0);
        JList<?> list = all(rv, JList.class).get(0);
        AbstractButton remove = withText(rv, AbstractButton.class, "-");

        // Selecting a row enables the button.
        list.setSelectedIndex(0);
        assertTrue(remove.isEnabled());
        // The list item wraps the resource, which is removed through the controller.
        c.removeResource((TocableResource) ((ListItem) list.getSelectedValue()).getItem());

        assertEquals(1, list.getModel().getSize());
        // After removal the list holds one row and the button is no longer enabled.
        assertFalse(remove.isEnabled());
    }
}
