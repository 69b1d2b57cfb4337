package fr.lorvetor.mrshcertic.xml.pluco.model.indexing;

import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResource;

/**
 * A resource whose entries are used to index a selected text.
 */
public interface Index extends TocableResource
{

    /**
     * Vrai pour un index d'autorité : la référence est l'url de l'entrée
     */
    boolean isAuthority();

    IndexingMode getIndexingMode();

    void setIndexingMode(IndexingMode indexingMode);

    /**
     * Préfixe des références aux entrées, ou null
     */
    String getAlias();
}
