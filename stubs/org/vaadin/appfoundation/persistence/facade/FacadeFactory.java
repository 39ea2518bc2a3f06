/*
 * Stand-in for AppFoundation's FacadeFactory (an add-on that no registry here serves), written from
 * this project's callers: it registers a JPAFacade over a persistence unit and hands out the default.
 */
package org.vaadin.appfoundation.persistence.facade;

public class FacadeFactory {
    private static IFacade defaultFacade;

    /**
     * Creates the facade of the persistence unit of that name.
     */
    public static void registerFacade(String name, boolean setAsDefault) {
        IFacade facade = new JPAFacade(name);
        if (setAsDefault) {
            defaultFacade = facade;
        }
    }

    public static IFacade getFacade() {
        return defaultFacade;
    }
}
