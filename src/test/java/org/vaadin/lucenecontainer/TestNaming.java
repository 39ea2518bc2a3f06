package org.vaadin.lucenecontainer;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.h2.jdbcx.JdbcDataSource;

/**
 * JNDI for the tests, in place of the servlet container's: java:comp/env/jdbc/LuceneTestDB is an
 * H2 database in memory with the schema that jetty-env.xml gives it.
 */
public class TestNaming implements InitialContextFactory {
    public static final JdbcDataSource DATA_SOURCE = new JdbcDataSource();

    static {
        // DB_CLOSE_DELAY=-1 keeps the named database alive after its last connection closes; INIT
        // runs the script on every new connection.
        DATA_SOURCE.setURL("jdbc:h2:mem:LuceneTestDB;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:LuceneTestDB.sql'");
    }

    public static void install() {
        // Affects only InitialContexts created after this call.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestNaming.class.getName());
    }

    public Context getInitialContext(Hashtable<?, ?> environment) {
        // lookup("java:comp/env") gives the proxy back so chained lookups work; unknown names and
        // every other method give null.
        return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Context.class },
                (proxy, method, args) -> !method.getName().equals("lookup") ? null
                        : "java:comp/env".equals(args[0]) ? proxy
                        : "jdbc/LuceneTestDB".equals(args[0]) ? DATA_SOURCE : null);
    }
}
