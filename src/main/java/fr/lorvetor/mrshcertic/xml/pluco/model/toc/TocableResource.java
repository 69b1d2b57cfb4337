package fr.lorvetor.mrshcertic.xml.pluco.model.toc;

import fr.lorvetor.mrshcertic.xml.pluco.conf.LinkedProperties;

/**
 * Interface commune à toutes les ressources observables et ayant une table des
 * matières
 */
public interface TocableResource {

    /**
     * Retourne la table des matières
     * 
     * @return Une table des matières
     */
    EntriesModelAdapter getTOC() throws Exception;

    /**
     * Retourne une table des matières suivant une requête
     * 
     * @param query
     *            Requête
     * @return Une table des matières filtrée suivant la requête
     * @throws Exception
     */
    EntriesModelAdapter getTOC(String query) throws Exception;

    /**
     * Retourne vrai si la ressource peut être modifiée
     * 
     * @return vrai si la ressource peut être modifiée
     */
    boolean isEditable();

    /**
     * Returne vrai si la ressource est joignable
     * 
     * @return vrai si la ressource est joignable
     */
    boolean isAvailable();

    /**
     * Returne vrai si la ressource est lisible
     * 
     * @return vrai si la ressource est lisible
     */
    boolean isReadable();

    /**
     * Indique si la ressource est joignable
     *
     * @param available
     */
    void setAvailable(boolean available);

    /**
     * Id de la ressource
     * 
     * @return Id de la ressource
     */
    String getId();

    /**
     * Change le label de la ressource
     * 
     * @param label
     *            Label de la ressource
     */
    void setLabel(String label);

    /**
     * Informations liées à la ressource
     *
     * @return Informations liées à la ressource
     */
    String infos();

    /**
     * Indique si l'ordre des unités documentaires dans la toc correspond à l'ordre
     * dans le document XML
     * 
     * @return
     */
    boolean isOrdered();

    /**
     * propriétés supplémentaires requises pour cette ressource
     *
     * @return
     */
    LinkedProperties getRequiredProperties();

}
