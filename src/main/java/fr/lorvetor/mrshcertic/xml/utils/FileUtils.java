package fr.lorvetor.mrshcertic.xml.utils;

import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Lecture et écriture de fichiers : ressources du classpath ("/resources/..."), fichiers locaux
 * et fichiers de préférences de l'utilisateur (dossier ~/.xml_editor).
 */
public class FileUtils
{

    private static Logger logger = LoggerManager.getLogger();

    private static final String CONFIG_DIR = ".xml_editor";

    /**
     * Cherche d'abord dans le classpath, puis dans le système de fichiers.
     */
    public static InputStream getInputStream(String path) throws FileNotFoundException
    {
        InputStream in = FileUtils.class.getResourceAsStream(path);
        if (in != null)
        {
            return in;
        }
        return new FileInputStream(path);
    }

    /**
     * Lit tout le flux en UTF-8 puis le ferme. Renvoie null en cas d'erreur de lecture.
     */
    public static String getStringFromInputStream(InputStream in)
    {
        try (InputStream is = in)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            is.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
        catch (IOException ex)
        {
            logger.error(ex);
            return null;
        }
    }

    /**
     * Renvoie le contenu du fichier (UTF-8), ou null s'il ne peut être lu.
     */
    public static String readFile(File f)
    {
        try
        {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        }
        catch (IOException ex)
        {
            logger.error(ex);
            return null;
        }
    }

    /**
     * Un chemin "/resources/..." est lu dans le classpath. Un chemin relatif désigne un fichier
     * du dossier personnel de l'utilisateur.
     */
    public static Reader getReader(String path) throws IOException
    {
        InputStream in = FileUtils.class.getResourceAsStream(path);
        if (in == null)
        {
            File f = new File(path);
            in = new FileInputStream(f.isAbsolute() ? f : new File(System.getProperty("user.home"), path));
        }
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    /**
     * Fichier de préférences name dans ~/.xml_editor, créé au besoin.
     */
    public static OutputStream getOutputStream(String name) throws IOException
    {
        File dir = new File(System.getProperty("user.home"), CONFIG_DIR);
        dir.mkdirs();
        return new FileOutputStream(new File(dir, name));
    }

    public static void copyFile(File src, File dest) throws IOException
    {
        Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
