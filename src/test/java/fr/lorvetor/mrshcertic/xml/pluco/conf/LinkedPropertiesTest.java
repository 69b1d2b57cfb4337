package fr.lorvetor.mrshcertic.xml.pluco.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class LinkedPropertiesTest {

    @Test
    void loadKeepsFileOrderThroughKeysEntriesAndStore() throws Exception
    {
        LinkedProperties props = new LinkedProperties();
        props.load(new StringReader("resources=res2,res1,\nres2.label=B\nres1.label=A\nauthorizedhosts=h\n"));
        props.put("res1.userId", null);
        List<Object> expected = List.of("resources", "res2.label", "res1.label", "authorizedhosts", "res1.userId");
        assertEquals(expected, new ArrayList<Object>(props.keySet()));
        assertEquals(expected, Collections.list(props.keys()));
        assertEquals("", props.getProperty("res1.userId"));

        LinkedProperties copy = new LinkedProperties();
        copy.putAll(props);
        copy.remove("res2.label");
        StringWriter out = new StringWriter();
        copy.store(out, null);
        assertEquals("resources=res2,res1,|res1.label=A|authorizedhosts=h|res1.userId=",
                String.join("|", out.toString().lines().filter(l -> !l.startsWith("#")).toList()));
    }
}
