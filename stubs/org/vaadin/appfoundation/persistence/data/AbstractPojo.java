/*
 * Stand-in for AppFoundation's AbstractPojo (an add-on that no registry here serves), written from
 * this project's callers: a JPA mapped superclass that gives every POJO a generated Long id.
 */
package org.vaadin.appfoundation.persistence.data;

import java.io.Serializable;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class AbstractPojo implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    protected Long id;

    public Long getId() {
        return id;
    }
}
