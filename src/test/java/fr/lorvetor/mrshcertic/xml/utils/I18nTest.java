/*
 * Loads two bundles and checks lookup: a key is found in either bundle, and an unknown key comes
 * back unchanged. The test then scans every Java source under src/main/java for I18n.getString or
 * getLabel calls with a literal key. It uses an unchanged echo as the sign that a key is missing,
 * and fails listing all such keys.
 */
package fr.lorvetor.mrshcertic.xml.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class I18nTest {

    @Test
    void localeSuffixedNamesFallBackToTheFrenchBundlesAndUnknownKeysStay() throws Exception
    {
        I18n.addI18File("resources.gui.XML_EditorGUI_fr_FR");
        // The name carries the running locale, and the French strings below must still resolve
        // whatever that locale is.
        I18n.addI18File("resources.gui.Configurator_" + Locale.getDefault());
        assertEquals("Avant l'entrée sélectionnée", I18n.getString("bigData.before"));
        assertEquals("Hôtes de confiance", I18n.getString("authorizedhosts"));
        assertEquals("pas.une.cle", I18n.getString("pas.une.cle"));

        // every literal key read by the code is in one of the two bundles
        Pattern p = Pattern.compile("(?:I18n\\s*\\.getString|getLabel)\\(\\s*\"([^\"]+)\"\\s*\\)");
        List<String> missing = new ArrayList<String>();
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java")))
        {
            for (Path f : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".java"))::iterator)
            {
                // Only calls whose single argument is one string literal match, so keys built at
                // run time are not checked. The path is relative, so the test must run from the
                // project folder.
                Matcher m = p.matcher(Files.readString(f));
                while (m.find())
                {
                    if (I18n.getString(m.group(1)).equals(m.group(1)))
                    {
                        missing.add(m.group(1));
                    }
                }
            }
        }
        assertTrue(missing.isEmpty(), missing.toString());
    }
}
