package com.brarolix.mt.commons.log4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.mail.internet.MimeMessage;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.brarolix.mt.commons.lifecycle.InitLog4jAndSpring;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * InitLog4jAndSpring.main loads the log4j.xml named by -Dlog4j.configuration; its
 * SimpleSMTPAppender mails, through SendMail, what AdvancedFilter lets through to GreenMail on
 * 127.0.0.1:25 (the port the JDK mailto: handler uses).
 */
public class Log4jExtrasTest {

    private GreenMail smtp;
    private File config;
    private String savedConfiguration;

    @Before
    public void setUp() throws Exception {
        // another test may hold port 25 for a moment
        for (int attempt = 0; smtp == null; attempt++) {
            // Retries every half second for up to 61 attempts, about 30 seconds, then rethrows; a
            // server that failed to start is stopped before the next try.
            GreenMail gm = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
            try {
                gm.start();
                smtp = gm;
            } catch (RuntimeException busy) {
                gm.stop();
                if (attempt == 60) throw busy;
                Thread.sleep(500);
            }
        }
        // Copied to disk because log4j.configuration is given a file path here rather than a
        // classpath resource.
        config = File.createTempFile("log4j", ".xml");
        InputStream in = getClass().getResourceAsStream("log4j.xml");
        Files.copy(in, config.toPath(), StandardCopyOption.REPLACE_EXISTING);
        in.close();
        // The previous value is kept so tearDown can restore it, or clear the property if there
        // was none.
        savedConfiguration = System.setProperty("log4j.configuration", config.getPath());
    }

    @After
    public void tearDown() {
        if (savedConfiguration == null) System.clearProperty("log4j.configuration");
        else System.setProperty("log4j.configuration", savedConfiguration);
        // Resetting removes the appenders main installed, so mail appenders do not outlive the
        // test.
        LogManager.resetConfiguration();
        config.delete();
        smtp.stop();
    }

    @Test
    public void mailsOnlyTheAlertsTheFilterLetsThrough() throws Exception {
        InitLog4jAndSpring.main(new String[0]);

        Logger alerts = Logger.getLogger("extras.alerts");
        // ERROR and FATAL events on extras.alerts carrying an IllegalStateException produce two
        // mails, the FATAL one marked High.
        alerts.error("first alert", new IllegalStateException("queue stuck"));
        alerts.fatal("second alert", new IllegalStateException("disk full"));
        // filtered out: other logger, other class, a subclass, no throwable
        Logger.getLogger("extras.other").error("other logger", new IllegalStateException("x"));
        alerts.error("other class", new IllegalArgumentException("x"));
        // An anonymous subclass of IllegalStateException is rejected, so the filter matches the
        // exact class only.
        alerts.error("subclass", new IllegalStateException("x") { });
        alerts.error("no throwable");
        // a second event within MinSendInterval is dropped
        Logger.getLogger("extras.throttled").error("throttled 1");
        // Only throttled 1 is mailed, making three mails in all.
        Logger.getLogger("extras.throttled").error("throttled 2");

        // Waits up to ten seconds for three mails, then pauses so any unexpected fourth would
        // arrive before the count.
        assertTrue(smtp.waitForIncomingEmail(10000, 3));
        Thread.sleep(300);
        MimeMessage[] mails = smtp.getReceivedMessages();
        assertEquals(3, mails.length);

        MimeMessage first = mails[0];
        assertEquals("Application alert", first.getSubject());
        // The address is followed by a bracketed part, so only the prefix is compared.
        assertTrue(first.getHeader("From")[0], first.getHeader("From")[0].startsWith("alerts@app.test ["));
        assertEquals("ops@app.test", first.getHeader("To")[0]);
        // ERROR mails carry no Importance header; only FATAL gets High.
        assertNull(first.getHeader("Importance"));
        String body = GreenMailUtil.getBody(first);
        assertTrue(body, body.startsWith("ERROR [extras.alerts] first alert"));
        assertTrue(body, body.contains("java.lang.IllegalStateException: queue stuck"));

        assertEquals("High", mails[1].getHeader("Importance")[0]);
        assertTrue(GreenMailUtil.getBody(mails[1]).startsWith("FATAL [extras.alerts] second alert"));

        assertEquals("throttled@app.test", mails[2].getHeader("To")[0]);
        // The throttled logger mails its own recipient, and its body has no bracketed logger name.
        assertTrue(GreenMailUtil.getBody(mails[2]).startsWith("ERROR throttled 1"));
    }
}
