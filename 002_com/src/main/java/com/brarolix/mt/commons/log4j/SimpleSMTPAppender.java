/*
 * log4j appender that sends each event as an e-mail through the SendMail helper, rate-limited by a
 * minimum interval between mails. activateOptions must run before the first append: it passes any
 * configured SMTP host to SendMail and appends the local host name in brackets to the sender.
 * append formats the event with the required layout, including the header, the footer and the
 * stack trace when the layout ignores throwables. FATAL events are flagged as important.
 */
package com.brarolix.mt.commons.log4j;

import com.brarolix.mt.commons.util.SendMail;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

public class SimpleSMTPAppender extends AppenderSkeleton {

  /**
   * The to field is a String in the form "user@host.example".
   */
  private String to;
  private String from;
  private String subject;
  private String smtpHost;
  /**
   * Stored in milliseconds, and set from seconds by setMinSendInterval. At the default of 0, every
   * event is mailed.
   */
  private long minSendInterval;
  private long lastSend;
  private final static String sep = System.getProperty("line.separator");
  private boolean locationInfo = false;


  public void activateOptions() {
    if (smtpHost != null && smtpHost.length() > 0) {
      SendMail.setSMTPHost(smtpHost);
    }

    // Used as the host label if the local host name cannot be resolved.
    String host = "localhost";
    try {
      host = InetAddress.getLocalHost().getHostName();
    } catch (IOException e) {
      LogLog.warn("Failed to determine the host", e);
    }

    from += (" [" + host + "]");
  }


  public void append(LoggingEvent event) {
    if (layout == null) {
      errorHandler.error("No layout set for appender named [" + name + "].");
      return;
    }

    // Drop events arriving sooner than minSendInterval after the last mail
    long now = System.currentTimeMillis();
    // For example, with an interval of 60 s and events at 0 s, 30 s and 61 s, only the first and
    // the third are mailed. Events inside the window are dropped, not queued.
    if (now - lastSend < minSendInterval) return;
    // Updated before sending, so a failed send still starts a new quiet period.
    lastSend = now;

    if (locationInfo) {
      // The call is made only for its side effect: it captures the caller location on the event
      // before formatting, so the layout can use it.
      event.getLocationInformation();
    }

    StringBuffer sbuf = new StringBuffer();
    String t = layout.getHeader();
    if (t != null)
      sbuf.append(t);
    sbuf.append(layout.format(event));
    if (layout.ignoresThrowable()) {
      String[] s = event.getThrowableStrRep();
      if (s != null) {
        for (int j = 0; j < s.length; j++) {
          sbuf.append(s[j]).append(sep);
        }
      }
    }
    t = layout.getFooter();
    if (t != null)
      sbuf.append(t);
    try {
      // The fourth argument is SendMail.IMPORTANT for FATAL events and null for all other levels.
      // Send errors are logged through LogLog and never reach the caller.
      SendMail.send(
          from,
          to,
          subject,
          (event.getLevel() == Level.FATAL) ? SendMail.IMPORTANT : null,
          new Object[]{sbuf});
    } catch (Exception e) {
      LogLog.error("Error occured while sending e-mail notification", e);
    }
  }

  public synchronized void close() {
    this.closed = true;
  }

  public boolean requiresLayout() {
    return true;
  }

  protected void sendBuffer() {
  }

  public void setFrom(String from) {
    this.from = from;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public void setSMTPHost(String smtpHost) {
    this.smtpHost = smtpHost;
  }

  public void setTo(String to) {
    this.to = to;
  }

  public void setMinSendInterval(long seconds) {
    this.minSendInterval = seconds * 1000L;
  }

  public void setLocationInfo(boolean flag) {
    locationInfo = flag;
  }
}
