/*
 * Loads button and tree icons by file name from one classpath folder. A missing image gives an
 * empty ImageIcon instead of an exception. Each call builds a new icon.
 */
package fr.lorvetor.mrshcertic.xml.utils;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icônes des boutons et des arbres (/resources/images/icons). Une image absente donne une icône
 * vide.
 */
public class IconUtils
{

    private static final String ICONS_PATH = "/resources/images/icons/";

    /**
     * The leading slash makes the folder an absolute classpath path, not one relative to this
     * package.
     */
    private static Icon getIcon(String name)
    {
        URL url = IconUtils.class.getResource(ICONS_PATH + name);
        // getResource returns null for a missing file, so the no-image ImageIcon is used.
        return url != null ? new ImageIcon(url) : new ImageIcon();
    }

    public static Icon getNewIcon()
    {
        return getIcon("new.png");
    }

    public static Icon getSaveIcon()
    {
        return getIcon("save.png");
    }

    public static Icon getLockIcon()
    {
        return getIcon("lock.png");
    }

    public static Icon getUnlockIcon()
    {
        return getIcon("unlock.png");
    }

    public static Icon getTrashIcon()
    {
        return getIcon("trash.png");
    }

    public static Icon getRefreshIcon()
    {
        return getIcon("refresh.png");
    }

    public static Icon getSearchIcon()
    {
        return getIcon("search.png");
    }

    public static Icon getSortIcon()
    {
        return getIcon("sort.png");
    }

    public static Icon getNoticeIcon()
    {
        return getIcon("notice.png");
    }

    public static Icon getBulletSquareIcon()
    {
        return getIcon("bullet_square.png");
    }
}
