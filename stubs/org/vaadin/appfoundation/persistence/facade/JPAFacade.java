/*
 * Stand-in for AppFoundation's JPA facade (an add-on that no registry here serves), written from
 * this project's callers: it hands the work to the JPA provider of the named persistence unit.
 */
package org.vaadin.appfoundation.persistence.facade;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.criteria.CriteriaQuery;

import org.vaadin.appfoundation.persistence.data.AbstractPojo;

public class JPAFacade implements IFacade {
    private final EntityManagerFactory emf;

    public JPAFacade(String persistenceUnit) {
        emf = Persistence.createEntityManagerFactory(persistenceUnit);
    }

    public <A extends AbstractPojo> List<A> list(Class<A> clazz) {
        EntityManager em = emf.createEntityManager();
        try {
            CriteriaQuery<A> query = em.getCriteriaBuilder().createQuery(clazz);
            return em.createQuery(query.select(query.from(clazz))).getResultList();
        } finally {
            em.close();
        }
    }

    public <A extends AbstractPojo> A find(Class<A> clazz, Long id) {
        EntityManager em = emf.createEntityManager();
        try {
            return em.find(clazz, id);
        } finally {
            em.close();
        }
    }

    public void store(AbstractPojo pojo) {
        storeAll(Collections.singleton(pojo));
    }

    public void storeAll(Collection<? extends AbstractPojo> pojos) {
        EntityManager em = emf.createEntityManager();
        try {
            em.getTransaction().begin();
            for (AbstractPojo pojo : pojos) {
                if (pojo.getId() == null) {
                    em.persist(pojo);
                } else {
                    em.merge(pojo);
                }
            }
            em.getTransaction().commit();
        } finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
    }
}
