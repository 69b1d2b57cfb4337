/*
 * Loads a properties file that lists one resource, checks that the resource's properties come back
 * in file order both as short names and as prefixed keys, then adds an indexing mode and saves. It
 * checks the order in which the keys are written out.
 */
package fr.lorvetor.mrshcertic.xml.pluco.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResource;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceProperties;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluCoConfigurationTest {

    @Test
    void savedFileKeepsEachResourceInFileOrderUnderItsPrefix(@TempDir File dir) throws Exception
    {
        File in = new File(dir, "pluco.properties");
        Files.writeString(in.toPath(), "authorizedhosts=\nresources=res2,\n"
                + "res2.label=Biblio\nres2.resourceType=fr.lorvetor.mrshcertic.xml.xxe.zotero.ZoteroIndex\n"
                + "res2.userId=42\nres2.alias=zot\n");
        PluCoConfiguration conf = new PluCoConfiguration(null);
        conf.loadConfiguration(in, false);
        // Only res2 is listed, so the first key of the resource map is taken as that resource.
        TocableResource r = conf.getResources().keySet().iterator().next();
        TocableResourceProperties p = conf.getResourceProperties(r);
        // keySet yields the names without the res2. prefix, in file order, while keys() yields the
        // same entries with the prefix.
        assertEquals(List.of("label", "resourceType", "userId", "alias"), new ArrayList<Object>(p.keySet()));
        assertEquals("42", p.get("userId"));
        assertEquals(List.of("res2.label", "res2.resourceType", "res2.userId", "res2.alias"), Collections.list(p.keys()));
        // keys to supply (null values) still give form rows
        assertEquals("", r.getRequiredProperties().get("collectionId"));

        conf.addIndexingModeProperties("modeX");
        File out = new File(dir, "saved.properties");
        conf.saveConfiguration(out);
        // Drops comment lines and everything from the first '=' on, so only the key names remain,
        // joined by spaces.
        String saved = Files.readAllLines(out.toPath()).stream().filter(l -> !l.startsWith("#"))
                .map(l -> l.replaceAll("=.*", "")).collect(Collectors.joining(" "));
        // The expected order is the global keys, then the resource's keys under its prefix, then
        // the five keys that addIndexingModeProperties gave modeX.
        assertEquals("authorizedhosts resources indexingModes res2.label res2.resourceType res2.userId res2.alias "
                + "modeX.label modeX.format modeX.wrapTag modeX.tag modeX.refAttribute", saved);
    }
}
