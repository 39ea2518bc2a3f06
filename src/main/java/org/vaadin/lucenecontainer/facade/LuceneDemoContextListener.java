/*
 * Registers the appfoundation persistence facade named "LuceneContainer" as the default facade
 * when the web application starts, so the demos' FacadeFactory.getFacade() calls find it. Failures
 * are only printed.
 */
package org.vaadin.lucenecontainer.facade;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.vaadin.appfoundation.persistence.facade.FacadeFactory;

public class LuceneDemoContextListener implements ServletContextListener {
    @Override
    public void contextDestroyed(ServletContextEvent sce) {
    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        try {
            FacadeFactory.registerFacade("LuceneContainer", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
