package com.brarolix.mt.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

public class SendMailTest {

    /**
     * Shared by all tests; it is set only after start succeeds, so stopSmtp skips it when no
     * server ever started.
     */
    private static GreenMail smtp;

    /** SendMail goes through the JDK mailto: handler, which always dials port 25. */
    @BeforeClass
    public static void startSmtp() throws Exception {
        final long deadline = System.currentTimeMillis() + 60000;
        while (smtp == null) {
            final GreenMail g = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
            try {
                g.start();
                smtp = g;
            } catch (RuntimeException portBusy) {
                // The instance that failed to bind is stopped before the next try; retries come
                // every 500 ms until the 60 s deadline, then the bind error is rethrown.
                g.stop();
                if (System.currentTimeMillis() > deadline) {
                    throw portBusy;
                }
                Thread.sleep(500);
            }
        }
    }

    @AfterClass
    public static void stopSmtp() {
        if (smtp != null) {
            smtp.stop();
        }
    }

    /**
     * Polls every 50 ms; each test uses its own subject, so messages left by other tests are
     * skipped, and an AssertionError is raised after 10 s.
     */
    private static MimeMessage received(String subject) throws Exception {
        final long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            for (MimeMessage m : smtp.getReceivedMessages()) {
                if (subject.equals(m.getSubject())) {
                    return m;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no mail with subject " + subject);
    }

    @Test
    public void sendDeliversHeadersAndNestedArrayBody() throws Exception {
        SendMail.setSMTPHost("127.0.0.1");
        // The null element is skipped and the nested array is flattened one element per line,
        // giving "first\r\nsecond\r\nthird"; IMPORTANT must come out as an "Importance: High"
        // header.
        SendMail.send("ops@mail.example", "dev@mail.example", "send", SendMail.IMPORTANT,
                new Object[] { "first", null, new String[] { "second", "third" } });

        final MimeMessage m = received("send");
        assertEquals("ops@mail.example", m.getFrom()[0].toString());
        assertEquals("dev@mail.example", m.getHeader("To")[0]);
        assertEquals("High", m.getHeader("Importance")[0]);
        assertEquals("first\r\nsecond\r\nthird", GreenMailUtil.getBody(m).trim());
    }

    @Test
    public void mainSendsFromSystemProperties() throws Exception {
        // Names sit at even indexes and their values at the next odd index; main reads these
        // system properties.
        final String[] props = { "host", "127.0.0.1", "from", "cron@mail.example", "to", "dev@mail.example",
                "subj", "main", "data", "nightly report" };
        try {
            for (int i = 0; i < props.length; i += 2) {
                System.setProperty(props[i], props[i + 1]);
            }
            SendMail.main(new String[0]);
        } finally {
            // Cleared in finally, so later tests never see these properties even if main throws.
            for (int i = 0; i < props.length; i += 2) {
                System.clearProperty(props[i]);
            }
        }
        final MimeMessage m = received("main");
        assertEquals("cron@mail.example", m.getFrom()[0].toString());
        assertEquals("nightly report", GreenMailUtil.getBody(m).trim());
    }

    @Test
    public void emptyOrMissingRecipientIsRefused() throws Exception {
        // The empty string and null must both fail with the same message.
        for (String to : new String[] { "", null }) {
            try {
                SendMail.send("ops@mail.example", to, "nobody", "body");
                fail("sent to " + to);
            } catch (IllegalArgumentException expected) {
                assertEquals("'To:' can not be empty!", expected.getMessage());
            }
        }
    }
}
