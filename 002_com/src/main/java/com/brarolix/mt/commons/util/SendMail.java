package com.brarolix.mt.commons.util;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.net.URL;
import java.net.URLConnection;

/**
 * <p>
 * Simple class that implements mailto URL and allows user to send email with a
 * single static method call.
 * </p>
 * <p>
 * The class accepts an array of "extra headers" as the fourth parameter (after
 * "From:", "To:" and the subject). For example, you can add "priority" header
 * by simply supplying array containing {"X-Priority: low"} or
 * {"X-Priority: high"}, etc.
 * </p>
 * <p>
 * The class defines a constant array for a commonly used header value:
 * {@link #IMPORTANT} can be passed to make message look "important".
 * </p>
 * <p>
 * The body may be any object or an array (nested arrays are printed element
 * by element).
 * </p>
 * <p>
 * Example:<br>
 * 
 * <pre>
 * SendMail.send(
 *     &quot;sender@mail.example&quot;,
 *     &quot;recipient@mail.example&quot;,
 *     &quot;This is subject&quot;,
 *     SendMail.IMPORTANT,
 *     &quot;This is big message&quot;);
 * </pre>
 * 
 * </p>
 * <p>
 * You can set static property "mail.host" and omit the headers:
 * 
 * <pre>
 * SendMail.setSMTPHost(&quot;smtp.mail.example&quot;);
 * SendMail.send(
 *     &quot;sender@mail.example&quot;,
 *     &quot;recipient@mail.example&quot;,
 *     &quot;This is subject&quot;,
 *     &quot;This is big message&quot;);
 * </pre>
 * 
 * This doesn't do anything but invokes <code>send(..)</code> with all the rest
 * of the parameters unchanged.
 * </p>
 * 
 * 
 */
public class SendMail {
  static String SMTP_HOST_PROP = "mail.host";
  public static String[] IMPORTANT = { "Importance: High" };

  static {
    SendMail.setSMTPHost("localhost");
  }

  public static void send(String From, String To, String Subj, String[] extra_headers, Object body)
      throws IOException {
    if (To == null || To.length() == 0) {
      throw new IllegalArgumentException("'To:' can not be empty!");
    }

    URL u = new URL("mailto:" + To);
    URLConnection c = u.openConnection();

    c.setDoInput(false);
    c.setDoOutput(true);
    c.connect();

    PrintWriter out = new PrintWriter(new OutputStreamWriter(c.getOutputStream()));

    out.println("From: " + From);
    out.println("To: " + To);
    out.println("Subject: " + (Subj == null ? "" : Subj));

    if (extra_headers != null) {
      for (int i = 0; i < extra_headers.length; i++) {
        out.println(extra_headers[i]);
      }
    }

    out.println();

    if (body != null) {
      if (body.getClass().isArray()) {
        printArray(body, out);
      } else {
        out.println(body.toString());
      }
    }

    out.close();
    // PrintWriter keeps a failed write or close to itself
    if (out.checkError()) {
      throw new IOException("Failed to send mail to " + To);
    }
  }

  private static void printArray(Object obj, PrintWriter out) {
    for (int i = 0; i < Array.getLength(obj); i++) {
      Object elem = Array.get(obj, i);
      if (elem == null) {
        // just skip.
      } else if (elem.getClass().isArray()) {
        printArray(elem, out);
      } else {
        out.println(elem.toString());
      }
    }
  }

  public static void send(String From, String To, String Subj, Object body) throws IOException {
    send(From, To, Subj, null, body);
  }

  public static void setSMTPHost(String host) {
    System.getProperties().put(SMTP_HOST_PROP, host);
  }

  public static void main(String[] args) throws IOException {
    if (System.getProperty("host") != null) {
      SendMail.setSMTPHost(System.getProperty("host"));
    }

    SendMail.send(System.getProperty("from"), System.getProperty("to"),
        System.getProperty("subj"), System.getProperty("data"));
  }
}
