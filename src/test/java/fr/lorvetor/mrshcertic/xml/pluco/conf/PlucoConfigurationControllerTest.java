package fr.lorvetor.mrshcertic.xml.pluco.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import fr.lorvetor.mrshcertic.xml.pluco.model.RemoteXMLDocument;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResource;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceFactory.TocableResourceType;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceProperties;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlucoConfigurationControllerTest
{
    @TempDir
    Path dir;

    private static final String DOC = ".resourceType=REMOTE_TEI_XML\n%1$s.label=Données %1$s\n%1$s.host=http://127.0.0.1:1/rest\n"
            + "%1$s.dbName=corpus\n%1$s.documentPath=%1$s.xml\n%1$s.editionKey=K\n";

    private File write(String name, String ids, String rest) throws Exception
    {
        StringBuilder s = new StringBuilder("authorizedhosts=127.0.0.1,\nresources=" + ids + "\n" + rest);
        for (String id : ids.split(","))
        {
            s.append(id).append(String.format(DOC, id));
        }
        return Files.writeString(dir.resolve(name), s.toString()).toFile();
    }

    private static PluCoConfiguration load(File f)
    {
        PluCoConfiguration model = new PlucoConfigurationController().getConfigurationModel();
        model.loadConfiguration(f, false);
        return model;
    }

    private static List<String> shape(PluCoConfiguration m)
    {
        List<String> out = new ArrayList<>();
        m.getResources().forEach((tr, p) -> out.add(tr.getId() + p.keySet().stream().map(k -> k + "=" + p.get(k)).collect(Collectors.toList())));
        return out;
    }

    @Test
    void saveThenLoadKeepsResourcesTheirPropertiesAndCustomModesInOrder() throws Exception
    {
        PluCoConfiguration first = load(write("a.properties", "r4,r1,r3,r2,r5",
                "indexingModes=modeB,modeA\nmodeB.label=B\nmodeB.tag=x\nmodeA.label=A\nmodeA.attributes=t\nmodeA.attributes.t=v\n"));
        File saved = dir.resolve("b.properties").toFile();
        first.saveConfiguration(saved);
        PluCoConfiguration second = load(saved);

        assertEquals(List.of("r4", "r1", "r3", "r2", "r5"), second.getResources().keySet().stream().map(TocableResource::getId).collect(Collectors.toList()));
        assertEquals(shape(first), shape(second));
        assertEquals("Données r4", second.getResources().values().iterator().next().get("label"));
        List<String> ids = new ArrayList<>(second.getIndexingModeIDs());
        assertEquals(List.of("B", "A"), ids.subList(ids.size() - 2, ids.size()));
        assertEquals("v", second.getIndexingModePropertiesByID("modeA").get("modeA.attributes.t"));
    }

    @Test
    void resourceModifiedHandsTheRebuiltResourceToTheListener() throws Exception
    {
        PlucoConfigurationController c = new PlucoConfigurationController();
        c.setView(new PlucoConfigurationView(c));
        c.getConfigurationModel().loadConfiguration(write("a.properties", "doc", ""), false);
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
        c.getConfigurationModel().getResourceProperties(tr).put("dbName", "other");

        c.resourceModified(tr);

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
        TocableResourceProperties props = c.buildDefaultConfigProperties("r1");
        props.put("indexingMode", "");
        props.put("viafType", "WORK");

        TocableResourceProperties muted = c.muteProperties(props, TocableResourceType.VIAF);

        assertEquals("r1", muted.getResourceId());
        assertEquals(List.of("resourceType", "viafType", "indexingMode"), new ArrayList<>(muted.keySet()));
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
            assertEquals(t.name(), c.muteProperties(c.buildDefaultConfigProperties("r1"), t).get("resourceType"));
        }
    }
}
