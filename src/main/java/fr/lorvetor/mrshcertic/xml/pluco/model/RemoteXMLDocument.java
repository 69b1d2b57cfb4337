/*
 * Represents a document stored in a remote XML database, reached through an UpdateService chosen
 * from the "dbType" property and given connection parameters built from the "host", "dbName",
 * "login", "password" and "editionKey" properties. A table of contents is built as an XQuery,
 * either inline or from a configured file, for one document or for the whole collection, sent
 * through the service, and the XML answer is parsed into an entries model. Editing follows a lock
 * cycle: extractFragment locks a fragment on the server and registers the lock with LockManager,
 * updateFragment refreshes it, and unlockElement releases it and notifies listeners. Permission
 * and availability checks run lazily and are cached in flags; availability is probed on a separate
 * ResourceAvailabilityChecker thread.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model;

import fr.lorvetor.mrshcertic.xml.db.RestConnectionParameters;
import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;
import fr.lorvetor.mrshcertic.xml.pluco.conf.LinkedProperties;
import fr.lorvetor.mrshcertic.xml.pluco.conf.ResourceConfigurationProperties;
import fr.lorvetor.mrshcertic.xml.pluco.exception.BadConfigurationException;
import fr.lorvetor.mrshcertic.xml.pluco.exception.DBHostException;
import fr.lorvetor.mrshcertic.xml.pluco.model.lock.Lock;
import fr.lorvetor.mrshcertic.xml.pluco.model.lock.LockListener;
import fr.lorvetor.mrshcertic.xml.pluco.model.lock.LockManager;
import fr.lorvetor.mrshcertic.xml.pluco.model.lock.LockableResource;
import fr.lorvetor.mrshcertic.xml.pluco.model.service.UpdateService;
import fr.lorvetor.mrshcertic.xml.pluco.model.service.UpdateServiceFactory;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.AbstractTocableXMLDocument;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.EntriesModelAdapter;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceProperties;
import fr.lorvetor.mrshcertic.xml.utils.FileUtils;
import fr.lorvetor.mrshcertic.xml.utils.I18n;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.InputSource;

public class RemoteXMLDocument extends 
        AbstractTocableXMLDocument implements LockableResource<String, String>
{
    private static Logger logger = LoggerManager.getLogger();

    /**
     * Default lock duration in milliseconds: 10 × 60 × 1000 = 600000, that is ten minutes, used by
     * checkPermissions when the server reports no maximum lock duration.
     */
    public static final long DEFAULT_LOCK_DURATION_CONST = 10 * 60 * 1000;

    /**
     * Built by loadConnectionParametersFromProperties and handed to the update service;
     * checkPermissions later sets its public key from the user id, and the availability checker
     * reads its endpoint and credentials.
     */
    protected PlucoConnectionParameters connectionParameters;
    /**
     * The properties constructor sets editable and readable to true; checkPermissions and the
     * exception paths of isEditable, isReadable and extractFragment only lower them.
     */
    private boolean editable;
    /**
     * Written through setAvailable, which the availability checker thread calls; isAvailable reads
     * it after joining that thread.
     */
    private boolean available;
    private boolean readable;

    protected UpdateService<? super PlucoConnectionParameters> updateService;
    /**
     * Set only in checkPermissions when the document is editable, so getLockMaxDuration returns 0
     * until a permission check has found the user allowed to edit.
     */
    private long maxLockDuration;
    /**
     * Created only by the properties constructor.
     */
    private List<LockListener> lockListeners;
    /**
     * Lock of the fragment being edited: set by lockElement, cleared by unlockElement and by
     * extractFragment(null).
     */
    protected Lock currentLock;
    /**
     * Together with available, decides whether isAvailable probes the server again; see
     * isAvailable.
     */
    private boolean availibilityChecked = false;
    /**
     * Shared by isEditable and isReadable, so whichever is called first runs the single permission
     * check for both.
     */
    private boolean permissionsChecked = false;
    /**
     * Parsed from the server's permission answer; null until checkPermissions succeeds, and
     * insertFragment reads its name and id.
     */
    protected User user;

    public RemoteXMLDocument()
    {
        super(null);
    }

    public RemoteXMLDocument(String id)
    {
        this();
    }

    public RemoteXMLDocument(TocableResourceProperties props)
            throws BadConfigurationException, IOException
    {
        super(props);
        editable = true;
        readable = true;
        lockListeners = new ArrayList<LockListener>();
        // Connection parameters must exist before initUpdateService passes them to the service; a
        // malformed host or a missing editionKey throws BadConfigurationException here, and no
        // service is created.
        loadConnectionParametersFromProperties(props);
        initUpdateService(props);
    }

    protected void initUpdateService(TocableResourceProperties props)
    {
        // The factory picks the service implementation from the "dbType" property value.
        updateService = UpdateServiceFactory.getUpdateService(props
                                                              .getProperty("dbType"));
        updateService.setConnectionParameters(connectionParameters);
    }

    @Override
    protected void loadTOCProperties(TocableResourceProperties props)
    {
        // A configured query file, or a non-null default from getDefaultTOCQueryFile, takes
        // precedence; the remaining TOC properties are read only when neither gives a file.
        if (props.getProperty("tocQueryFile", getDefaultTOCQueryFile()) != null)
            tocQueryFile = props.getProperty("tocQueryFile",
                                             getDefaultTOCQueryFile());
        else
        {
            tocLetInfos = "";
            tocInfos = "";
            String infosPropertyValue = props.getProperty("infos");
            if (infosPropertyValue != null)
            {
                // Example: infos "title,date" with infos.title.path "/head" and infos.title.label
                // "Title" adds the line " let $title := <info
                // label='Title'>{$element/head}</info>" and appends "{$title}" to tocInfos, then
                // the same for date; a missing path gives {$element} and a missing label gives
                // label=''.
                String[] letInfosTab = infosPropertyValue.split(",");
                for (String info : letInfosTab)
                {
                    String letInfoPath = props.getProperty(
                        "infos." + info + ".path", "");
                    String letInfoLabel = props.getProperty("infos." + info
                            + ".label", "");
                    tocLetInfos += " let $" + info + " := <"
                            + "info" + " label='" + letInfoLabel
                            + "'>{$element" + letInfoPath + "}</"
                            + "info" + ">\n";
                    tocInfos += "{$" + info + "}";
                }
            }
            tocEntriesLabelTag = props.getProperty("entriesLabelTag", "");
            tocEntriesTag = props.getProperty("entriesTag", "");
            tocListTag = props.getProperty("listTag", "");
            tocTagsToIgnore = props.getProperty("tagsToIgnore", null);
            // A non-blank value X becomes the predicate "[not(ancestor::*:X)]", which excludes
            // nodes lying under an X element; a missing or blank value gives the empty string.
            tocTagsToIgnore = (tocTagsToIgnore == null || tocTagsToIgnore
                    .trim().equals("")) ? "" : "[not(ancestor::*:"
                    + tocTagsToIgnore + ")]";
        }
    }

    /**
     * The value may be specified in the resource configuration properties file
     */
    @Override
    public String getDefaultTOCQueryFile()
    {
        // Returning null means the TOC query is built inline unless the "tocQueryFile" property is
        // set.
        return null;
    }

    @Override
    public String getDefaultNewXMLFragment()
    {
        return null;
    }

    @Override
    protected String buildTOCQuery()
    {
        if (tocQueryFile == null)
        {
            // The document path equal to ALL_DOCUMENT_WILDCARD selects the collection-wide query;
            // any other path builds the TOC of the single document.
            if (getDocumentPath().equals(
                PlucoConnectionParameters.ALL_DOCUMENT_WILDCARD))
            {
                // local:dispatch turns an element whose local name is in $tocNames and that has a
                // type or level attribute into an entry carrying the file name and xml:id; its
                // label is the first non-blank text node, or, when that is shorter than 5
                // characters, up to the first 9 text nodes joined with " / ", cut to 20 characters
                // and followed by " ...". local:passthru recurses into children, so nested matches
                // become nested entries, and each document of the collection is wrapped in an
                // entry of type doc.
                tocQuery = "declare variable $tocNames := %ENTRIES_TAG_SEQ%;\n"
                        + "declare function local:dispatch($node as node()) as item()* {\n"
                        + "if($tocNames=local-name($node))\n"
                        + "then\n"
                        + " if($node/@type or $node/@level)\n"
                        + " then\n"
                        + "  let $texts:=($node//text()[not(normalize-space(.)='')])[position()<10]\n"
                        + "  let $label:=if(string-length($texts[1]) < 5)\n"
                        + "      then substring(string-join($texts, ' / '),1,20) || ' ...'\n"
                        + "      else $texts[1]\n"
                        + "  let $file:=tokenize(base-uri($node),'/')[last()]\n"
                        + " return <entry file='{$file}' xml:id='{$node/@*:id/string()}'>{normalize-space($label)}{local:passthru($node)}</entry>\n"
                        + " else local:passthru($node)\n"
                        + "else local:passthru($node)\n"
                        + "};\n\n"
                        + "declare function local:passthru($nodes as node()*) as item()* {\n"
                        + " for $node in $nodes/node() return local:dispatch($node)\n"
                        + "};\n"
                        + "<toc>{for $d in collection('%DB_NAME%')\n"
                        + "return <entry type='doc'>{local:dispatch($d)}</entry>}</toc>";
                // With no entries tag configured the sequence ('div', 'c') is used; otherwise
                // convertToTagSequence turns the configured value into the XQuery sequence.
                tocQuery = tocQuery
                        .replace("%ENTRIES_TAG_SEQ%",
                            getTocEntriesTag().trim().equals("") ? "('div', 'c')"
                                    : convertToTagSequence(getTocEntriesTag()));
                // The collection() call reads the database named in the connection parameters.
                tocQuery = tocQuery.replace("%DB_NAME%",
                    getConnectionParameters().getDbName());
            } else
            { // TOC for single document
                // Same walker, but started from the first element of the context document, so the
                // result has no doc-typed wrapper entry.
                tocQuery = "declare variable $tocNames := %ENTRIES_TAG_SEQ%;\n"
                        + "declare function local:dispatch($node as node()) as item()* {\n"
                        + "if($tocNames=local-name($node))\n"
                        + "then\n"
                        + " if($node/@type or $node/@level)\n"
                        + " then\n"
                        + "  let $texts:=($node//text()[not(normalize-space(.)='')])[position()<10]\n"
                        + "  let $label:=if(string-length($texts[1]) < 5)\n"
                        + "      then substring(string-join($texts, ' / '),1,20) || ' ...'\n"
                        + "      else $texts[1]\n"
                        + "  let $file:=tokenize(base-uri($node),'/')[last()]\n"
                        + " return <entry file='{$file}' xml:id='{$node/@*:id/string()}'>{normalize-space($label)}{local:passthru($node)}</entry>\n"
                        + " else local:passthru($node)\n"
                        + "else local:passthru($node)\n"
                        + "};\n\n"
                        + "declare function local:passthru($nodes as node()*) as item()* {\n"
                        + " for $node in $nodes/node() return local:dispatch($node)\n"
                        + "};\n"
                        + "<toc>{local:dispatch((.//*)[1])}</toc>";
                tocQuery = tocQuery
                        .replace("%ENTRIES_TAG_SEQ%",
                            getTocEntriesTag().trim().equals("") ? "('div', 'c')"
                                    : convertToTagSequence(getTocEntriesTag()));
                tocQuery = tocQuery.replace("%DOC_PATH%", getDocumentPath());
            }
        } else
            tocQuery = loadExternalQueryFile(tocQueryFile);
        return tocQuery;
    }

    public String loadExternalQueryFile(String queryFilePath)
    {
        try
        {
            // Reads the whole file into one string; a missing file is logged and gives null, which
            // then becomes the TOC query.
            return FileUtils.getStringFromInputStream(FileUtils
                    .getInputStream(queryFilePath));
        }
        catch (FileNotFoundException ex)
        {
            logger.error(ex);
            return null;
        }
    }

    @Override
    public EntriesModelAdapter getTOC() throws Exception
    {
        logger.debug("\nGET TOC : " + getId() + "\n");
        // The query text goes to the server through the update service, and the returned stream is
        // parsed into an ordered model that is kept in entriesModel, which getEntriesCount reads.
        InputStream is = updateService.query(getTocQuery());
        entriesModel = EntriesModelAdapter.buildEntriesModelFromXML(is,
            isOrdered());
        return entriesModel;
    }

    // Filter not allowed in RemoteXMLDocument
    @Override
    public EntriesModelAdapter getTOC(String filter) throws Exception
    {
        return getTOC();
    }

    protected void loadConnectionParametersFromProperties(
                                                          TocableResourceProperties props)
            throws BadConfigurationException
    {
        URL url;
        try
        {
            // The "host" value must parse as a URL; otherwise the error is logged and a
            // BadConfigurationException names the host field and the rejected value.
            url = new URL(props.getProperty("host"));
        }
        catch (MalformedURLException ex)
        {
            connectionParameters = null;
            logger.error(ex);
            throw new BadConfigurationException(props.getResourceId(), "host",
                    " Wrong format for '" + props.getProperty("host") + "'");
        }
        // Only editionKey is required here; dbName, login and password are passed on as they are,
        // even when null.
        if (props.getProperty("editionKey") == null)
        {
            throw new BadConfigurationException(props.getResourceId(),
                    "editionKey");
        } else
            connectionParameters = new PlucoConnectionParameters(this, url,
                    props.getProperty("dbName"), props.getProperty("login"),
                    props.getProperty("password"), null,
                    props.getProperty("editionKey"));
    }

    @Override
    public String updateFragment(String id, String newXML) throws IOException
    {
        logger.debug("\n" + getId() + ": UPDATE " + id + "\n");
        // Requires a current lock, so a fragment must have been extracted for editing first. The
        // local lock is refreshed, the new XML is sent with the same duration, then the lock
        // manager restarts the lock and listeners are told of the update.
        currentLock.refresh(getLockMaxDuration());
        String res = updateService.updateFragment(id, newXML,
            getLockMaxDuration());
        LockManager.getInstance().reinitLock(currentLock, false);
        fireLockUpdated(currentLock);
        return res;
    }

    @Override
    public String removeFragment(String id) throws IOException
    {
        logger.debug("\n" + getId() + ": REMOVE " + id + "\n");
        // Removal goes straight to the service; the current lock and fragment are left as they
        // are.
        return updateService.removeFragment(id);
    }

    @Override
    public String insertFragment(UpdateService.Insertion.InsertionType insertionType) throws IOException
    {
        logger.debug("\n" + getId() + ": INSERT NEW FRAGMENT - current selected frag = "
                + getCurrentLockedElementID() + "\n");
        String xmlFragment = getNewXMLFragment();
        // The configured template must contain %GENERATE_ID%; without it no id could be placed in
        // the new fragment, so the insertion is refused with a BadConfigurationException.
        if (!xmlFragment.contains("%GENERATE_ID%"))
            throw new BadConfigurationException(I18n
                    .getString("bigData.idIsMissing")
                    + " "
                    + I18n.getString("bigData.checkConfiguration"));
        String newID = generateID();
        xmlFragment = xmlFragment.replace("%GENERATE_ID%", newID);
        // The author placeholders are filled from the user found by checkPermissions.
        xmlFragment = xmlFragment.replace("%AUTHOR%", getUser().getPrettyName()).replace("%AUTHOR_ID%", getUser().getId());

        // With a selected fragment, the new one is placed relative to it according to
        // insertionType; otherwise it is appended under the default insert node path, which is
        // null in this class, so the IOException is thrown unless a subclass gives a path.
        if (getCurrentFragment()!=null)
            updateService.insertFragment(xmlFragment, insertionType, newID, getCurrentFragment().getXmlID());
        else
        {
            if (getDefaultInsertNodePath() == null)
                throw new IOException(I18n.getString("bigData.refIsMissing"));
            updateService.appendFragment(xmlFragment, newID, getDefaultInsertNodePath());
        }
        return newID;
    }

    @Override
    protected String generateAutoIncrementID()
    {
        // Ids for new fragments come from timestamps.
        return generateTimeStampID();
    }

    @Override
    public XMLFragment extractFragment(String id) throws Exception
    {
        logger.debug("\n" + getId() + ": EXTRACT FRAGMENT WITH ID" + id + "\n");
        // Moving to a different id, or to null, releases the previous lock first (a fragment read
        // without a lock has none to release).
        if (currentLock != null && getCurrentLockedElementID() != null
                && !getCurrentLockedElementID().equals(id))
            unlockCurrentFragment();
        // A null id ends editing: after any previous lock has been released above, the current
        // fragment and lock are cleared and null is returned.
        if (id == null)
        {
            setCurrentFragment(null);
            currentLock = null;
            return null;
        }
        // A missing or empty edition key stops the call before anything is locked on the server.
        if (connectionParameters.getUserEditionKey() == null
                || connectionParameters.getUserEditionKey().equals(""))
            throw new BadConfigurationException(getId(), "editionKey");

        // The order is: lock on the server, register the lock with the lock manager, then read the
        // content. A document that is not editable is read without a lock.
        Lock lck = new Lock(getLockMaxDuration());
        if (isEditable())
        {
            lockElement(id, connectionParameters.getUserEditionKey(), lck);
            LockManager.getInstance().start(this, lck);
        }
        else
            setCurrentFragment(new XMLFragment(id, this));
        InputSource is;
        try
        {
            // lockElement (or the line above) has already set the current fragment, so the
            // fallback below can write into it.
            readFragment(id);
        } catch (DBHostException e)
        {
            // the fragment cannot be read for edition: mark the document as not editable and query it directly
            editable=false;
            is = new InputSource(updateService.query("doc('"
                  + getConnectionParameters().getDbName() + "/"
                  + getDocumentPath() + "')//*[@xml:id='" + id + "']"));
            // The system id is built from the queries endpoint and the requested id, giving the
            // parsed source an identifier.
            is.setSystemId(
              connectionParameters
                        .getQueriesEndPoint()
                        .toString()
                        + "//*:[@xml:id=" + id + "]");
            getCurrentFragment().setXMLContent(is);
        }
        
        // Whichever path loaded the content, its public id is set to "remoteID".
        getCurrentFragment().getXMLContent().setPublicId("remoteID");
        return getCurrentFragment();
    }

    @Override
    public XMLFragment readFragment(String id) throws Exception
    {
        logger.debug("\n" + getId() + ": READ FRAGMENT " + id + "\n");
        // The current fragment is reused when its id matches, so after lockElement the same
        // fragment object receives the content; otherwise a new fragment replaces it.
        InputSource is = updateService.getFragment(id);
        if (getCurrentFragment() == null
                || !getCurrentFragment().getXmlID().equals(id))
            setCurrentFragment(new XMLFragment(id, this));
        getCurrentFragment().setXMLContent(is);
        return getCurrentFragment();
    }

    public void unlockCurrentFragment() throws IOException
    {
        // Requires a current fragment; its id is the one released on the server.
        logger.debug("\n" + getId() + ": UNLOCK CURRENT" + getCurrentFragment().getXmlID() + "\n");
        unlockElement(getCurrentFragment().getXmlID());
    }

    public PlucoConnectionParameters getConnectionParameters()
    {
        return connectionParameters;
    }

    @Override
    public boolean isEditable()
    {
        // The first call runs checkPermissions; an IOException there disables editing only, and
        // the result is cached so later calls do not contact the server.
        if (!permissionsChecked)
        {
            try
            {
                checkPermissions();
            } catch (IOException ex)
            {
                logger.error(ex);
                editable = false;
            }
            permissionsChecked = true;
        }
        return editable;
    }

    @Override
    public boolean isAvailable()
    {
        // Availability is probed again on every call while it is false; once true it stays cached.
        // The join waits at most CHECK_TIMEOUT milliseconds, so if the checker is still running
        // the current value of available is returned and the thread may change it later.
        if (!availibilityChecked || !available)
        {
            Thread t = ResourceAvailabilityChecker
                    .checkAndUpdateResourceAvailability(this);
            try
            {
                t.join(ResourceAvailabilityChecker.CHECK_TIMEOUT);
            } catch (InterruptedException ex)
            {
                logger.error(ex);
                available = false;
            }
            logger.debug("Checking " + getId() + " availabitilty... :" + available);
            availibilityChecked = true;
        }
        return available;
    }

    @Override
    public void setAvailable(boolean available)
    {
        this.available = available;
    }

    @Override
    public boolean isReadable()
    {
        if (!permissionsChecked)
        {
            try
            {
                checkPermissions();
            } catch (IOException ex)
            {
                logger.error(ex);
                // The check is not run again, so editing is disabled too.
                editable = false;
                readable = false;
            }
            permissionsChecked = true;
        }
        return readable;
    }

    /**
     * Rights exceptions (operation not allowed) are not thrown but reported
     * through the editable and readable flags
     * 
     * @throws IOException
     */
    protected void checkPermissions() throws IOException
    {
        try
        {
            logger.debug("===========================CHECKING...==============================");
            // The permission answer is parsed into a User whose id becomes the public key; editing
            // is allowed only when that user's edition key equals the configured one.
            String res = updateService.checkPermissions();
            logger.debug(res);
            user = User.fromXML(res);
            getConnectionParameters().setPublicKey(user.getId());
            editable = getUser().getEditionKey().equals(
                connectionParameters.getUserEditionKey());
            if (editable)
            {
                String duration = updateService.getMaxLockDuration();
                // The server value is read as milliseconds; a null answer falls back to the
                // ten-minute default.
                maxLockDuration = (duration != null) ? Long.parseLong(duration)
                        : DEFAULT_LOCK_DURATION_CONST;
                logger.debug("MAX LOCK DURATION (ms) = "
                        + getLockMaxDuration());
            }
        } catch (DBHostException ex)
        {
            logger.debug(ex);
            // A write refusal disables only editing, a read refusal only reading, and any other
            // server error disables both.
            if (ex.isWriteException())
                editable = false;
            else if (ex.isReadException())
            {
                readable=false;
            } else
            {
                editable = false;
                readable = false;
            }
        }
    }

    @Override
    public void lockElement(String id, String user, Lock lck) throws IOException
    {
        // The server lock is taken first; if it throws, the current fragment, the lock field and
        // the listeners are left untouched.
        updateService.lockFragment(id, getLockMaxDuration());
        setCurrentFragment(new XMLFragment(id, this));
        currentLock = lck;
        fireLockAdded(lck);
    }

    @Override
    public void unlockElement(String id) throws IOException
    {
        try
        {
            // A SocketException is only logged and the local state is cleared anyway; any other
            // IOException propagates and leaves the current fragment and lock in place.
            updateService.unlockFragment(id);
        } catch (SocketException se)
        {
            logger.debug("Network is down ("
                    + "lock is expired but lock attributes persists in document)");
        }
        logger.info("unlocking " + id);
        setCurrentFragment(null);
        // Listeners receive the lock before the field is cleared, then the lock manager is told
        // that nothing is locked.
        fireLockRemoved(currentLock);
        currentLock = null;
        LockManager.getInstance().unlocked();
    }

    @Override
    public void updateLock(String id, Lock lck) throws IOException
    {
        // Sends the lock's own duration to the server for that fragment, then notifies listeners.
        updateService.updateFragmentLockTime(id, lck.getDuration());
        fireLockUpdated(lck);
    }

    @Override
    public String getCurrentLockedElementID()
    {
        return (getCurrentFragment() == null) ? null : getCurrentFragment()
                .getXmlID();
    }

    @Override
    public User getLockUser(String user) throws IOException
    {
        return updateService.getLockUser(user);
    }

    @Override
    public long getLockMaxDuration()
    {
        return maxLockDuration;
    }

    @Override
    public void addLockListener(LockListener l)
    {
        // A listener already in the list is not added twice, so each event reaches it once.
        if (!lockListeners.contains(l))
        {
            lockListeners.add(l);
        }
    }

    public void fireLockAdded(Lock lck)
    {
        for (LockListener l : lockListeners)
        {
            l.lockAdded(lck);
        }
    }

    public void fireLockRemoved(Lock lck)
    {
        for (LockListener l : lockListeners)
        {
            l.lockRemoved(lck);
        }
    }

    public void fireLockUpdated(Lock lck)
    {
        for (LockListener l : lockListeners)
        {
            l.lockUpdated(lck);
        }
    }

    @Override
    public Lock getLock()
    {
        return currentLock;
    }

    public UpdateService getUpdateService()
    {
        return updateService;
    }

    @Override
    public String infos()
    {
        return toString();
    }

    @Override
    public String getDefaultInsertNodePath()
    {
        return null;
    }

    public User getUser()
    {
        return user;
    }

    public int getEntriesCount()
    {
        // Counts the top-level entries of the last TOC built by getTOC, or 0 before any TOC
        // exists.
        return (entriesModel == null) ? 0 : entriesModel.getChildCount(entriesModel.getRoot());
    }

    @Override
    public boolean isOrdered()
    {
        // Always true, so getTOC builds an ordered entries model.
        return true;
    }    

    @Override
    public LinkedProperties getRequiredProperties()
    {
        // The required properties are the shared default resource configuration set.
        return ResourceConfigurationProperties
                .getDefaultResourceConfigurationProperties();
    }    
}
