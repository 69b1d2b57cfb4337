/*
 * Checks that OpenMetopesTemplateAction opens a document only from the template entry whose name
 * it was given. The test registers on an App a configuration holding one entry, Article, backed by
 * a temporary TEI file, and adds the action. It then runs the action once with a name no entry has
 * and once with Article, counting the opened documents after each run.
 */
package fr.lorvetor.mrshcertic.xml.xxe.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.xmlmind.xmleditapp.config.Configuration;
import com.xmlmind.xmleditapp.config.TemplateInfo;
import com.xmlmind.xmleditapp.kit.App;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpenMetopesTemplateActionTest
{
    @TempDir
    Path dir;

    @Test
    void addsADocumentFromTheNamedTemplateOnly() throws Exception
    {
        Path template = Files.writeString(dir.resolve("article.xml"), "<TEI xmlns='http://www.tei-c.org/ns/1.0'><text/></TEI>");
        Configuration config = new Configuration("TEI Métopes", null);
        config.put("template", new TemplateInfo(new TemplateInfo.Entry("Article", template.toUri().toURL())));
        App app = new App(new File(dir.toFile(), "prefs"));
        app.addConfiguration(config);
        OpenMetopesTemplateAction action = new OpenMetopesTemplateAction();
        app.putAction("newArticle", action);

        action.setTemplateName("Chapitre");
        action.doIt();
        assertEquals(0, app.getOpenedDocuments().length);

        action.setTemplateName("Article");
        action.doIt();
        assertEquals(1, app.getOpenedDocuments().length);
        // The opened document must come from the template file, so its root element is TEI.
        assertEquals("TEI", app.getOpenedDocuments()[0].getDocument().getRootElement().getName().localPart);
    }
}
