/*
 * Checks that XMLUtils.main validates a file against an XSD, reporting on stdout and stderr, which
 * are captured and then restored. The inputs are a schema, a valid document and one whose third
 * line breaks the schema, all written to temporary files. The second test covers parsing,
 * normalizing, child counting, pretty-printing, encoding, and the fallback when input is
 * malformed.
 */
package com.brarolix.mt.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class XMLUtilsTest {

    /**
     * An order holds a sequence of int qty elements, so the value "two" fails validation.
     */
    private static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>\n"
            + " <xs:element name='order'><xs:complexType><xs:sequence>\n"
            + "  <xs:element name='qty' type='xs:int' maxOccurs='unbounded'/>\n"
            + " </xs:sequence></xs:complexType></xs:element>\n"
            + "</xs:schema>\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainValidatesAFileAgainstASchemaAndReportsTheFaultyLine() throws Exception {
        final File xsd = tmp.newFile("order.xsd");
        FileUtils.writeStringToFile(xsd, XSD, "UTF-8");
        final File good = tmp.newFile("good.xml");
        FileUtils.writeStringToFile(good, "<order>\n <qty>1</qty>\n <qty>2</qty>\n</order>\n", "UTF-8");
        final File bad = tmp.newFile("bad.xml");
        FileUtils.writeStringToFile(bad, "<order>\n <qty>1</qty>\n <qty>two</qty>\n</order>\n", "UTF-8");

        // The original streams are kept so finally can put them back.
        final PrintStream out = System.out, err = System.err;
        final ByteArrayOutputStream outBuf = new ByteArrayOutputStream(), errBuf = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(outBuf, true));
            System.setErr(new PrintStream(errBuf, true));
            XMLUtils.main(new String[] { xsd.getPath(), good.getPath() });
            assertTrue(outBuf.toString(), outBuf.toString().contains("XML document is valid!"));
            try {
                // An invalid document makes main throw SAXException after it reports the error.
                XMLUtils.main(new String[] { xsd.getPath(), bad.getPath() });
                fail("invalid document passed");
            } catch (SAXException expected) {
            }
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // The captured stdout begins with an XML declaration.
        assertTrue(outBuf.toString().startsWith("<?xml"));
        assertTrue(errBuf.toString(), errBuf.toString().contains("At line 3, column"));
    }

    @Test
    public void parseNormalizeAndFormat() throws Exception {
        final Element root = XMLUtils.parseXML("<a>  <!-- note -->\n <b>  x \n\t y </b> <c><![CDATA[ keep  me ]]></c>\n</a>", null);
        // Normalizing drops the comment and whitespace-only text, leaving two children, and
        // collapses runs of whitespace inside text.
        XMLUtils.normalize(root, true);
        assertEquals(2, XMLUtils.getChildrenNumber(root));
        assertEquals("x y", XMLUtils.getText(root.getFirstChild()));
        // the parser turns CDATA into plain text, so it is reduced too
        assertEquals("keep me", XMLUtils.getText(root.getLastChild()));

        try {
            // Mismatched tags must raise SAXException.
            XMLUtils.parseXML("<a><b></a>", null);
            fail("malformed XML parsed");
        } catch (SAXException expected) {
        }

        // The indent argument sets the spaces per level, here 3.
        final String pretty = XMLUtils.format("<foo><bar>aaa</bar></foo>", 3);
        assertTrue(pretty, pretty.contains("\n   <bar>aaa</bar>"));
        // Input that cannot be parsed comes back unchanged instead of throwing.
        assertEquals("<foo><bar>", XMLUtils.format("<foo><bar>"));
        // <, > and & are escaped while double quotes are kept.
        assertEquals("a &lt;b&gt; &amp; \"c\"", XMLUtils.xmlEncode("a <b> & \"c\""));
        assertNull(XMLUtils.xmlEncode(null));
    }
}
