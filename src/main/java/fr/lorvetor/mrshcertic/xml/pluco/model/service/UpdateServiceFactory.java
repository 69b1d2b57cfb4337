package fr.lorvetor.mrshcertic.xml.pluco.model.service;

import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;
import fr.lorvetor.mrshcertic.xml.pluco.model.BaseXUpdateService;
import fr.lorvetor.mrshcertic.xml.pluco.model.ExistUpdateService;

/**
 * Update service implementation factory.
 */
public class UpdateServiceFactory {

    private static Logger logger = LoggerManager.getLogger();

    /**
     * Gets an update service instance using a key string.
     *
     * @param classOrType "basex", "exist" or a class name; BaseX is used by default.
     * @return update service implementation depending
     * on key value
     */
    public static UpdateService getUpdateService(String classOrType) {
        if (classOrType == null) {
            return new BaseXUpdateService<>();
        }
        if (classOrType.equals("basex")) {
            return new BaseXUpdateService<>();
        }
        if (classOrType.equals("exist")) {
            return new ExistUpdateService<>();
        }
        try {
            Class serviceClass = Class.forName(classOrType);
            return (UpdateService) serviceClass.newInstance();
        } catch (InstantiationException ex) {
            logger.error(ex);
        } catch (IllegalAccessException ex) {
            logger.error(ex);
        } catch (ClassNotFoundException ex) {
            logger.error(ex);
        }
        return new BaseXUpdateService<>();
    }
}
