/*
 * Runs HTTPPostCommand against a JDK HttpServer on a loopback port the system chooses; its handler
 * echoes the request URI, the Authorization header and the body, one per line. The command saves
 * the answer and execute returns that file's URI. Comparing the file therefore checks, in one
 * assertion, that the query string stays in the URL, that the credentials go into a Basic header
 * and how the form fields are encoded.
 */
package fr.lorvetor.mrshcertic.xml.xxe.pdn.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HTTPPostCommandTest
{
    @Test
    void postsTheFormWithBasicAuthenticationAndSavesTheAnswer(@TempDir Path dir) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String seen = ex.getRequestURI() + "\n" + ex.getRequestHeaders().getFirst("Authorization") + "\n"
                + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = seen.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
        try
        {
            Path note = dir.resolve("note.txt");
            Files.writeString(note, "é&x\n");
            HTTPPostCommand command = new HTTPPostCommand();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/form?a=b";
            // Only titre and texte reach the body, in that order. FILE# makes texte take the note
            // file's content, which is sent as UTF-8 percent-encoding so the & inside it does not
            // split the fields.
            assertTrue(command.prepare(null, "url=" + url + " user=u password=p titre=Essai texte=FILE#" + note, 0, 0));
            String uri = (String) command.execute(null, null, 0, 0);
            assertEquals("/form?a=b\nBasic dTpw\ntitre=Essai&texte=%C3%A9%26x%0A\n",
                         Files.readString(Path.of(URI.create(uri))));
        }
        finally
        {
            server.stop(0);
        }
    }
}
