package com.brarolix.mt.commons.util;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IOUtils {

  private static final Log LOG = LogFactory.getLog(IOUtils.class);

  /**
   * Read a file and return a string
   * 
   * @param f File
   * @return (String) Content of file
   * @throws IOException
   */
  public static String readFile(File f) throws IOException {
    return readFile(f, true);
  }

  /**
   * Read a file and return a string
   * 
   * @param f File
   * @param trim <tt>true</tt> to join lines without line breaks
   * @return (String) Content of file
   * @throws IOException
   */
  public static String readFile(File f, boolean trim) throws IOException {
    return readFile(new FileInputStream(f), trim, f.length());
  }

  public static String readFile(File f, String enc) throws IOException {
    return readFile(f, true, enc);
  }

  public static String readFile(File f, boolean trim, String enc) throws IOException {
    return readFile(new FileInputStream(f), trim, f.length(), enc);
  }

  public static String readFile(InputStream is, long size) throws IOException {
    return readFile(is, true, size);
  }

  public static String readFile(InputStream is, boolean trim, long size) throws IOException {
    return readFile(is, trim, size, "UTF-8");
  }

  public static String readFile(InputStream is, long size, String enc) throws IOException {
    return readFile(is, true, size, enc);
  }

  public static String readFile(InputStream is, boolean trim, long size, String enc)
      throws IOException {
    BufferedReader in;
    StringBuilder sb = new StringBuilder(size > 0 ? (int) Math.min(size, Integer.MAX_VALUE) : 100);
    try {
      in = new BufferedReader(new InputStreamReader(is, enc));
      String s;
      while ((s = in.readLine()) != null) {
        if (trim) {
          sb.append(s);
        } else {
          sb.append(s).append('\n');
        }
      }
      return sb.toString();
    } finally {
      is.close();
    }
  }

  /**
   * Convenience method to read bytes from a file
   * 
   * @param f File to read into byte array
   * @return Byte array with all the bytes (contents of file)
   * @throws IOException
   */
  public static byte[] readFileBytes(File f) throws IOException {
    // Unsuitable for 2GB+ files, unfortunately with a byte[]...
    long size = f.length();
    if (size > Integer.MAX_VALUE) {
      throw new IOException("File " + f + " is too big!");
    }
    byte[] bytes = new byte[(int) size];
    FileInputStream is = new FileInputStream(f);
    try {
      new DataInputStream(is).readFully(bytes);
    } finally {
      is.close();
    }
    return bytes;
  }

  /**
   * Convenience method to read in and return the contents of an
   * <tt>InputStream</tt> as a byte array. The input stream is closed after the
   * read operation.
   * 
   * @param is Stream to read
   * @return All bytes read from the stream
   * @throws IOException
   */
  public static byte[] readFully(InputStream is) throws IOException {
    int bufSize = 4000;
    List<byte[]> list = new ArrayList<byte[]>();
    byte[] bytes = new byte[bufSize];
    int pos = 0, cnt = bytes.length;
    int read;
    while (true) {
      read = is.read(bytes, pos, cnt);
      if (read == -1) {
        break;
      }

      if (pos + read == bytes.length) {
        list.add(bytes);
        bytes = new byte[bufSize];
        pos = 0;
        cnt = bytes.length;
      } else {
        pos += read;
        cnt = bytes.length - pos;
      }
    }
    try {
      is.close();
    } catch (IOException e) {
    }

    byte[] result = new byte[list.size() * bufSize + pos];
    int i = 0;
    for (byte[] full : list) {
      System.arraycopy(full, 0, result, i++ * bufSize, bufSize);
    }

    System.arraycopy(bytes, 0, result, i * bufSize, pos);

    return result;
  }

  /**
   * Close an InputStream quietly.
   * 
   * @param is InputStream to close
   */
  public static void closeQuietly(InputStream is) {
    try {
      is.close();
    } catch (IOException e) {
      LOG.debug("Failed to close stream", e);
    }
  }

  /**
   * Close an OutputStream quietly.
   * 
   * @param os OutputStream to close
   */
  public static void closeQuietly(OutputStream os) {
    try {
      os.close();
    } catch (IOException e) {
      LOG.debug("Failed to close stream", e);
    }
  }

  /**
   * Close a Reader quietly.
   * 
   * @param reader Reader to close
   */
  public static void closeQuietly(Reader reader) {
    try {
      reader.close();
    } catch (IOException e) {
      LOG.debug("Failed to close stream", e);
    }
  }

  /**
   * Close a Writer quietly.
   * 
   * @param w Writer to close
   */
  public static void closeQuietly(Writer w) {
    try {
      w.close();
    } catch (IOException e) {
      LOG.debug("Failed to close writer", e);
    }
  }

  /**
   * Delete a file and log an error if it cant be deleted
   * 
   * @param file File to delete
   */
  public static void deleteFile(File file) {
    if (!file.delete()) {
      LOG.error("Failed to delete temp file " + file.getAbsolutePath());
    }
  }

  /**
   * Check whether directory is valid; valid means it exists and it is a
   * directory.
   * 
   * @param sDir Full path to directory
   * @return <code>true</code> if directory exists, <code>false</code> otherwise
   */
  public static boolean isValidDir(String sDir) {
    File d = new File(sDir);
    return d.exists() && d.isDirectory();
  }

  /**
   * Check whether file is valid; valid means it exists and it is a normal
   * file.
   * 
   * @param sfile Full path to file
   * @param canExecute Also check whether can be executed.
   * @return <code>true</code> if file is valid, <code>false</code> otherwise
   */
  public static boolean isValidFile(String sfile, boolean canExecute) {
    File f = new File(sfile);
    return f.exists() && f.isFile() && (!canExecute || f.canExecute());
  }

  /**
   * Private. Suppress instantiation.
   */
  private IOUtils() {
  }
}
