/*
 * Converts a JSON file into an XML file. prepare takes the file path from the parameter, dropping
 * a leading file: prefix, and accepts only if that file exists. execute reads the file, converts
 * it with org.json, writes the result to a temporary file and returns that file's absolute path.
 * Parse and I/O errors are logged and returned as the exception object instead of a path.
 */
package fr.lorvetor.mrshcertic.xml.xxe.pdn.command;

import com.xmlmind.xmledit.cmd.CommandBase;
import com.xmlmind.xmledit.view.DocumentView;

import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;
import fr.lorvetor.mrshcertic.xml.utils.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class JSONToXMLCommand extends CommandBase {

    public static String test = "[{\"id\":\"2354\",\"nom\":\"Planudes Maximus\"},{\"id\":\"2355\",\"nom\":\"Platina\"},{\"id\":\"2356\",\"nom\":\"Plato Iunior\"},{\"id\":\"2357\",\"nom\":\"Plato philosophus\"},{\"id\":\"2358\",\"nom\":\"Plato quidam\"},{\"id\":\"2359\",\"nom\":\"Platonius\"},{\"id\":\"2360\",\"nom\":\"Plautus\"}]";

    private static Logger logger = LoggerManager.getLogger();

    private File jsonFile;
    private static final String FILE_PREFIX = "file:";

    @Override
    public boolean prepare(DocumentView docView, String parameter, int x, int y) {
        logger.error("JSON TO XML PREPARE FOR PARAMETER = "+parameter);
        // For example file:/data/n.json becomes /data/n.json; a path without the prefix is used as
        // given.
        if (parameter.startsWith(FILE_PREFIX)) {
            parameter = parameter.substring(FILE_PREFIX.length());
        }
        jsonFile = new File(parameter);
        logger.error("jsonfile = "+jsonFile);
        return jsonFile.exists();
    }

    @Override
    public Object execute(DocumentView docView, String parameter, int x, int y) {
        try {
            String json = FileUtils.readFile(jsonFile);

            Object o;
            // Object parsing is tried first; text that is not an object, such as a top-level
            // array, is parsed again as an array, and if that also fails its JSONException is
            // returned below.
            try {
                o = new JSONObject(json);
            } catch (JSONException ex) {
                o = new JSONArray(json);
            }

            //Output file:
            File temp = File.createTempFile("tmpXMLFile", ".tmp");
            // Deleted only at JVM exit, so the caller can still open the returned path.
            temp.deleteOnExit();
            Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp),StandardCharsets.UTF_8));
            logger.error(XML.toString(o));
            // The json2xml wrapper gives a single root element, since a JSON object with two keys
            // converts to two sibling elements.
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><json2xml>" + XML.toString(o) + "</json2xml>");
            out.close();

            return temp.getAbsolutePath();
        } catch (JSONException ex) {
            logger.debug(ex);
            return ex;
        } catch (IOException ex) {
            logger.error(ex);
            return ex;
        }
    }

    /**
     * @return the jsonFile
     */
    public File getJsonFile() {
        return jsonFile;
    }

}
