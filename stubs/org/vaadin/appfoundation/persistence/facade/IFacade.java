/*
 * Stand-in for AppFoundation's IFacade (an add-on that no registry here serves), written from this
 * project's callers: the data store of the POJOs. JPAFacade implements it.
 */
package org.vaadin.appfoundation.persistence.facade;

import java.util.Collection;
import java.util.List;

import org.vaadin.appfoundation.persistence.data.AbstractPojo;

public interface IFacade {
    /** All stored POJOs of the given type. */
    <A extends AbstractPojo> List<A> list(Class<A> clazz);

    /** The stored POJO of the given type and id, or null. */
    <A extends AbstractPojo> A find(Class<A> clazz, Long id);

    /** Inserts a POJO without an id (which it then gets), or updates the stored one. */
    void store(AbstractPojo pojo);

    /** Stores all the POJOs in one transaction. */
    void storeAll(Collection<? extends AbstractPojo> pojos);
}
