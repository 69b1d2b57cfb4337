/*
 * Posts form data to a URL with HTTP Basic authentication and saves the reply to a temporary HTML
 * file. prepare parses the parameter into the target URL, the user, the password and a URL-encoded
 * form body, reading file contents for values marked with FILE#. execute uses only those fields:
 * it sends the body and returns the URI of the saved reply, or null on failure, so prepare must
 * run first on the same instance.
 */
package fr.lorvetor.mrshcertic.xml.xxe.pdn.command;

import com.xmlmind.xmledit.cmd.CommandBase;
import com.xmlmind.xmledit.view.DocumentView;
import com.xmlmind.xmleditapp.kit.App;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;

public class HTTPPostCommand extends CommandBase {
    
    public final static String FILE_PREFIX = "FILE#";
    public final static String USER_FIELD = "user";
    public final static String PASSWORD_FIELD = "password";
    public final static String URL_FIELD = "url";
    
    private StringBuilder params;
    private String url;
    private String user;
    private String password;
    private final static String KEY_VALUE_SEPARATOR = "=";
    private App app;

    @Override
    public boolean prepare(DocumentView dv, String parameter, int x, int y) {
        
        try {
            // Only the body is rebuilt on each prepare; url, user and password keep earlier values
            // when the new parameter leaves them out.
            params = new StringBuilder();
            String[] tab = parameter.split(" ");
            for (String pair: tab) {
                String[] ptab = pair.split(KEY_VALUE_SEPARATOR);
                String key = ptab[0];
                switch (key) {
                    // This case removes the text url= instead of taking ptab[1], so a query string
                    // such as ?a=b keeps its equals sign.
                    case URL_FIELD: url = pair.replace(URL_FIELD+KEY_VALUE_SEPARATOR, ""); break;
                    // A pair without an equals sign makes ptab[1] throw, which the catch turns
                    // into a false return.
                    case PASSWORD_FIELD: password = ptab[1]; break;
                    case USER_FIELD: user = ptab[1]; break;
                    default: {
                        String value = null;
                        if (ptab[1].startsWith(FILE_PREFIX)) {
                            // For body=FILE#/tmp/a.xml the split gives an empty string then
                            // /tmp/a.xml, and the file's text becomes the value; a failed read
                            // yields null, which makes encode throw, so prepare returns false.
                            value = readFile(ptab[1].split(FILE_PREFIX)[1]);
                        } else {
                            value = ptab[1];
                        }
                        // An ampersand goes between pairs but not before the first, giving
                        // a=1&b=2.
                        if (!params.toString().equals("")) params.append("&");
                        params.append(key).append(KEY_VALUE_SEPARATOR).append(URLEncoder.encode(value, "UTF-8"));        } break;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    @Override
    public Object execute(DocumentView dv, String parameter, int x, int y) {
        try {
            String authString = user + ":" + password;
            byte[] authEncBytes = Base64.encodeBase64(authString.getBytes());
            String authStringEnc = new String(authEncBytes);
            
            URL url = new URL(this.url);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);

            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
            outputStreamWriter.write(params.toString());
            outputStreamWriter.flush();
            outputStreamWriter.close();

            InputStream is = urlConnection.getInputStream();
            BufferedReader buf = new BufferedReader(new InputStreamReader(is,StandardCharsets.UTF_8));
            // The first line is read before the status is checked; HttpURLConnection throws
            // IOException from getInputStream for error statuses, and any status other than 200
            // returns null.
            String line = buf.readLine(); 
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                buf.close();
                return null;
            }
            File tmpFile = File.createTempFile("post", ".html");
            PrintWriter writer = new PrintWriter(tmpFile,"UTF-8");
            // Every line, the last included, is written followed by a newline, so CRLF endings
            // become LF.
            while (line != null) {
                writer.write(line);
                writer.write("\n");
                line = buf.readLine();
            }
            writer.flush();
            writer.close();
            buf.close();
            // Returns the file URI as text, for example file:/tmp/post123.html; the file is not
            // deleted here.
            return tmpFile.toURI().toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    
    /**
     * Reads a file as UTF-8, adding a newline after each line, and returns null after logging when
     * the file cannot be opened or read; the finally block closes the stream either way.
     */
    private String readFile(String filePath) {
  	String contents = null;
        
  	InputStream is = null;
	
	try {
            is = new FileInputStream(filePath);
            BufferedReader buf = new BufferedReader(new InputStreamReader(is,StandardCharsets.UTF_8));
            String line = buf.readLine();
            StringBuilder sb = new StringBuilder();

            while(line != null){
                sb.append(line).append("\n");
                line = buf.readLine();
            }

            contents = sb.toString();

	} catch (FileNotFoundException ex) {
		Logger.getLogger(HTTPPostCommand.class.getName()).log(Level.SEVERE, null, ex);
	} catch (IOException ex) {
		Logger.getLogger(HTTPPostCommand.class.getName()).log(Level.SEVERE, null, ex);
	} finally {
		try {
                    if (is != null) is.close();
                } catch (IOException ex) {
                    Logger.getLogger(HTTPPostCommand.class.getName()).log(Level.SEVERE, null, ex);
                }
	}
        return contents;
    }
    
}
