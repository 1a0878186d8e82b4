/*
 * Checks how the Potential*Transaction annotations on AccountsImpl behave with the transaction
 * manager that J2EEContainerDetector picks on a plain classpath. The row count of an H2 table
 * shows which inserts were committed. inTransaction runs calls inside an outer TransactionTemplate
 * and swallows their exceptions, so a rollback shows up only as UnexpectedRollbackException at
 * commit. setUp creates the table if needed and empties it, so counts start at 0.
 */
package com.brarolix.mt.commons.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.UnexpectedRollbackException;
import org.springframework.transaction.jta.JtaTransactionManager;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

import com.brarolix.mt.commons.dao.NoOpNativeJdbcExtractor;

/**
 * The Potential*Transaction annotations on a bean, driven by the transaction manager that
 * J2EEContainerDetector picks (tx-context.xml, H2).
 */
public class TransactionsTest {

    public interface Accounts {
        void add(String name, boolean fail) throws Exception;
        void addLong(String name, boolean fail) throws Exception;
        void check(String name);
    }

    public static class AccountsImpl implements Accounts {
        private JdbcTemplate jdbcTemplate;
        public void setJdbcTemplate(JdbcTemplate jdbcTemplate) { this.jdbcTemplate = jdbcTemplate; }

        @PotentialMutatingTransaction
        public void add(String name, boolean fail) throws Exception {
            jdbcTemplate.update("insert into c7_account(name) values (?)", name);
            // The insert happens before the exception, so only the transaction decides whether the
            // row stays.
            if (fail) throw new Exception("checked failure after " + name);
        }

        @PotentialLongMutatingTransaction
        public void addLong(String name, boolean fail) throws Exception {
            // Calls add on this, not through the proxy, so only addLong's annotation applies to
            // this inner call.
            add(name, fail);
        }

        @PotentialReadOnlyTransaction
        public void check(String name) {
            // A null name gives a plain runtime exception. Any other name gives a
            // ValidationException, which the read-only rule lets through without rollback.
            if (name == null) throw new IllegalArgumentException("no name");
            ValidationException ex = new ValidationException("account");
            ex.reject("bad.name");
            throw ex;
        }
    }

    private ClassPathXmlApplicationContext ctx;
    private Accounts accounts;
    private JdbcTemplate jdbc;
    private TransactionTemplate outer;

    @Before
    public void setUp() {
        ctx = new ClassPathXmlApplicationContext("com/brarolix/mt/commons/spring/tx-context.xml");
        accounts = ctx.getBean(Accounts.class);
        jdbc = ctx.getBean(JdbcTemplate.class);
        jdbc.execute("create table if not exists c7_account(name varchar(40))");
        jdbc.execute("delete from c7_account");
        // Uses the same manager as the annotations, so the bean's calls join this outer
        // transaction.
        outer = new TransactionTemplate(ctx.getBean(PlatformTransactionManager.class));
    }

    @After
    public void tearDown() {
        ctx.close();
    }

    private void inTransaction(final String name, final boolean fail, final String check) {
        outer.execute(new TransactionCallbackWithoutResult() {
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                try {
                    accounts.add(name, false);
                    // An empty check name is passed as null to provoke the non-validation failure.
                    if (check != null) accounts.check(check.length() == 0 ? null : check);
                    else accounts.addLong(name + "-long", fail);
                } catch (Exception e) {
                    // the caller goes on; the annotation decides whether the transaction survives
                }
            }
        });
    }

    private int count() {
        return jdbc.queryForInt("select count(*) from c7_account");
    }

    @Test
    public void joinsTheCallersTransactionAndRollsBackOnAnyException() throws Exception {
        inTransaction("a", false, null);
        // Worked case: a and a-long are both committed.
        assertEquals(2, count());

        // a checked exception marks the caller's transaction rollback-only
        try {
            // b and b-long are inserted, but the checked failure marks the transaction
            // rollback-only, so its commit throws.
            inTransaction("b", true, null);
            fail();
        } catch (UnexpectedRollbackException expected) {
        }
        assertEquals(2, count());

        // read-only: a ValidationException leaves the transaction alone, anything else rolls back
        inTransaction("c", false, "bad");
        // c was kept despite the ValidationException, which gives 3 rows.
        assertEquals(3, count());
        try {
            // d is rolled back by the IllegalArgumentException from the null name.
            inTransaction("d", false, "");
            fail();
        } catch (UnexpectedRollbackException expected) {
        }
        assertEquals(3, count());

        // without a caller's transaction (SUPPORTS) each statement commits on its own
        try {
            accounts.add("e", true);
            fail();
        } catch (Exception expected) {
        }
        // e stays even though add threw.
        assertEquals(4, count());
    }

    @Test
    public void plainClasspathGetsDataSourceManagerAndNoOpExtractor() {
        // every statement above went through the extractor the template was given
        assertEquals(J2EEContainerDetector.ContainerType.Other, J2EEContainerDetector.CONTAINER_TYPE);
        // A plain DataSourceTransactionManager is used when no container is detected.
        assertTrue(ctx.getBean(PlatformTransactionManager.class) instanceof DataSourceTransactionManager);
        assertTrue(jdbc.getNativeJdbcExtractor() instanceof NoOpNativeJdbcExtractor);
        // asked for JTA, it gets the standard JTA manager outside JBoss and WebLogic too
        assertTrue(J2EEContainerDetector.newJtaTransactionManager() instanceof JtaTransactionManager);
    }
}
