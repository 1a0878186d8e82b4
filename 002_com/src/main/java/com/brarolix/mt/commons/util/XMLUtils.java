package com.brarolix.mt.commons.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Extensions to handle encoding, parsing, and walking the DOM.
 */
public class XMLUtils
{
	private static final Log LOG = LogFactory.getLog(XMLUtils.class);

    /**
     * XML-encode a string, i.e., replace '<' with &lt;, etc.
     * @param s the string to encode.
     * @return the same string, with the entities encoded.
     */
    public static String xmlEncode(String s) {
        // Only '<', '>' and '&' are replaced. Quotes are left as they are, so the result fits
        // element content, not quoted attribute values.
        if (TextUtil.isEmpty(s)) {
            return s;
        }
        //  Guess about 7% more room than the original size.
        StringBuffer buf = new StringBuffer((int)Math.round(s.length() * 1.07D));

        for (int i = 0; i < s.length(); i++) {
            switch (s.charAt(i)) {
                case '<':
                    buf.append("&lt;");
                    break;
                case '>':
                    buf.append("&gt;");
                    break;
                case '&':
                    buf.append("&amp;");
                    break;
                default:
                    buf.append(s.charAt(i));
            }
        }
        return buf.toString();
    }

    /**
     * Remove comments and whitespace-only text nodes, recursively.
     * If <code>full</code> is true then reduce whitespace in the remaining
     * non-CDATA text nodes.
     */
    public static void normalize(Element root, boolean full)
    {
        Node next;
        for (Node n = root.getFirstChild(); n != null;) {
            // Take the sibling before any removal, since a removed node no longer has a next
            // sibling.
            next = n.getNextSibling();
            if (n instanceof Comment) {
                root.removeChild(n);
            } else if (n instanceof Text) {
                String s = ((Text)n).getData();
                if (TextUtil.isWhitespace(s)) {
                    root.removeChild(n);
                } else if (full && ! (n instanceof CDATASection)) {
                    ((Text)n).setData(TextUtil.reduceWhitespace(s));
                }
            }
            else if (n instanceof Element)
                normalize((Element)n, full);
            n = next;
        }
    }

    /**
     * Extracts the text child data.
     * @param n node to extract data from.
     * @return the value of the first child if it is a text node, otherwise null
     */
	public static String getText(Node n) {
		// Only the first child is examined, so <a>x<b/>y</a> gives "x". If the first child is an
		// element, the result is null even when text follows. A CDATA section counts, because it
		// is a Text node.
		Node child = n.getFirstChild();
		return (child != null && child instanceof Text)
			? child.getNodeValue()
			: null;
	}

    /**
     * If the argument element contains a 'ref' attribute, then the element
     * with that id is returned. Otherwise, the argument element is returned.
     * @param e Element
     * @return the referenced element, or e
     **/
	public static Element getOriginalElement(Element e) {
		// getElementById only finds attributes typed as ID by a DTD, a schema or setIdAttribute.
		// In any other case, or when no element has that id, this returns null.
		return (e == null || !e.hasAttribute("ref"))
			? e
			: e.getOwnerDocument().getElementById(e.getAttribute("ref"));
	}
	
	/**
	 * Traverse the children of a Node and count them.
	 */
	public static int getChildrenNumber(Node n) {
		int i = 0;
		for (Node q = n.getFirstChild(); q != null; q = q.getNextSibling())
			i++;
		return i;
	}

	/**
     * Create a DocumentBuilderFactory with properties configured:
	 *    <ol>
	 *      <li> comments discarded </li>
	 *      <li> cdata sections turned into text nodes </li>
     *      <li> namespace aware</li>
	 *    </ol>
     * If <code>o</code> is non-null, then the factory validates against
     * it as an XML schema. The object argument can be either
     * a String, a File, or an InputStream.
     * @param o            schema to validate against
	 */
	public static synchronized DocumentBuilderFactory getDefaultFactory(Object o) {
		// A new factory is built on every call.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Element-content whitespace can only be recognised in validating mode, so this only takes
		// effect when a schema is given.
		dbf.setIgnoringElementContentWhitespace(true);
		// Coalescing turns CDATA sections into text merged with adjacent text nodes.
		dbf.setCoalescing(true);
		dbf.setIgnoringComments(true);
		dbf.setNamespaceAware(true);
		dbf.setNamespaceAware(true);
		// If the parser rejects these features, parsing still goes ahead with the parser's
		// defaults, and only a warning is logged.
		try {
			// Do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			LOG.warn("Parser does not support disabling external entities", e);
		}
		// A non-null o turns on W3C XML Schema validation. JAXP accepts a String URI, File,
		// InputStream or InputSource as the schema source.
		if (o != null) {
			dbf.setValidating(true);
			dbf.setAttribute ("http://java.sun.com/xml/jaxp/properties/schemaLanguage", 
				"http://www.w3.org/2001/XMLSchema");
			dbf.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", o);
		}
		return dbf;
	}

    /**
     * Parse an XML-Document from an InputStream.
     * @param in  InputStream
     * @return document root
     * @see {@link #parseXML(InputSource, Logger, Object)}
     */
	public static Element parseXML(InputStream in, Logger log)
		throws ParserConfigurationException, IOException, SAXException
	{
		return parseXML(new InputSource(in), log);
	}

    /**
     * Parse an XML-Document from an InputStream.
     * @param in  InputStream
     * @param o the XMLSchema file to validate against. See {@link #getDefaultFactory(Object)}
     * @return document root
     * @see {@link #parseXML(InputSource, Logger, Object)}
     */
	public static Element parseXML(InputStream in, Logger log, Object o)
		throws ParserConfigurationException, IOException, SAXException
	{
		return parseXML(new InputSource(in), log, o);
	}

    /**
     * Parse an XML-Document from a String.
     * @param in  String representing the document
     * @return document root
     * @see {@link #parseXML(InputSource, Logger, Object)}.
     */
	public static Element parseXML(String in, Logger log)
		throws ParserConfigurationException, IOException, SAXException
	{
		return parseXML(new InputSource(new StringReader(in)), log);
	}


    /**
     * Parse an XML-Document from a String.
     * @param in  String representing the document
     * @param o the XMLSchema file to validate against. See {@link #getDefaultFactory(Object)}
     * @return document root
     * @see {@link #parseXML(InputSource, Logger, Object)}.
     */
	public static Element parseXML(String in, Logger log, Object o)
		throws ParserConfigurationException, IOException, SAXException
	{
		return parseXML(new InputSource(new StringReader(in)),log,  o);
	}

    /**
     * Parse an XML-Document from an InputSource.
     * @param in   InputSource
     * @return document root
     * @see {@link #parseXML(InputSource, Logger, Object)}.
     */
	public static Element parseXML(InputSource in, Logger log)
		throws ParserConfigurationException, IOException, SAXException
	{
        return parseXML(in, log, null);
	}

    /**
     * Parse an XML-Document from an InputSource.
     * <p>
     * Any errors trigger an exception.
     * @param in   InputSource
     * @param schemaHandle the XMLSchema file to validate against. See {@link #getDefaultFactory(Object)}
     * @return document root
     */
	public static Element parseXML(InputSource in, Logger log,  Object schemaHandle)
		throws ParserConfigurationException, IOException, SAXException
	{
		// Validation errors go to the error handler without stopping the parse. The handler
		// records them, and the check after parsing turns them into a SAXException. A fatal error
		// still throws from parse itself.
		DocumentBuilderFactory dbf = getDefaultFactory(schemaHandle);
		DocumentBuilder db = dbf.newDocumentBuilder();

        GreedyErrorHandler geh = new GreedyErrorHandler(log);
        db.setErrorHandler(geh);
        Element root = db.parse(in).getDocumentElement();
        if (geh.getReceivedErrors())
            throw new SAXException("Errors were detected by the XML parser");
        return root;
	}

    /**
     * An error handler that logs entries to a Logger, or to stderr if there is none.
     */
    public static class GreedyErrorHandler implements ErrorHandler {

        /**
         * Set only by error and fatalError. Warnings are logged but never fail the parse. All
         * three are logged at error level, or printed to stderr when no Logger was given.
         */
        private boolean receivedErrors;
        private Logger log;

        GreedyErrorHandler(Logger log) {
            this.log = log;
        }

        public boolean getReceivedErrors() {
            return receivedErrors;
        }
        
        public void error(SAXParseException ex) {
            receivedErrors = true;
            output(ex);
        }

        public void fatalError(SAXParseException ex) {
            receivedErrors = true;
            output(ex);
        }

        public void warning(SAXParseException ex) {
            output(ex);
        }

        private void output(SAXParseException ex) {
            String msg = "At line " + ex.getLineNumber() + ", column " + ex.getColumnNumber();
            if (log != null)
                log.error(msg, ex);
            else {
                System.err.println(msg);
                ex.printStackTrace(System.err);
            }
        }
    }

    /**
     * Put a textual node into a tree.
     */
    public Node newText(Document doc, Node parent, String text) {
        return newText(doc, parent, text, false);
    }

    /**
     * Put a textual node into a tree.
     */
    public Node newText(Document doc, Node parent, String text, boolean cdata) {
        return parent.appendChild((cdata) 
                                        ? doc.createCDATASection(text) 
                                        : doc.createTextNode (text));
    }

    /**
     * Instruct the underlying TransformerFactory to indent two spaces per level. 
     */
    public static String format(final String unformattedXml)
    {
        return format (unformattedXml, 2);
    }
    
    /**
     * Instruct the underlying TransformerFactory to indent a given number of spaces per level. 
     */
    public static String format(String unformattedXml, int indent)
    {
        // An indent outside 1 to 8 falls back to 2.
        if (indent < 1 || indent > 8)
            indent = 2;
        
        // Null or blank input is returned unchanged.
        if (StringUtils.isBlank(unformattedXml))
            return unformattedXml;
        
        try
        {
            final StreamResult xmlOutput = new StreamResult(new StringWriter());
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // "indent-number" is an attribute of the JDK's built-in TransformerFactory. If a
            // factory rejects it, the exception lands in the catch below, as malformed XML does,
            // and the input comes back unformatted.
            transformerFactory.setAttribute("indent-number", indent);
            Transformer transformer = transformerFactory.newTransformer();
            // The output keeps an XML declaration, since OMIT_XML_DECLARATION is not set.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new StreamSource(new StringReader(unformattedXml)), xmlOutput);
            return xmlOutput.getWriter().toString();
        }
        catch (Exception e)
        {
            LOG.warn("Request to format invalid XML", e);
            return unformattedXml;
        }
    }
    
    
    private XMLUtils()
    {
    }
    
    public static void main(String[] args) throws Exception
    {
        System.out.println (format("<foo><bar>aaa</bar></foo>", 2));
        
        // Expects a schema file and then an XML file. parseXML throws when the document fails
        // validation, so reaching the last line means it passed.
        if (args.length != 2)
        {
            System.out.println("Validates an XML doc against a schema");
            System.out.println("Usage: java com.cmmc.workflow.util.XMLUtils <schema file> <xml file>");
            System.exit(1);
        }
        System.out.println("Validating " + args[1] + " against " + args[0]);
        parseXML(new FileInputStream(args[1]), null, new File(args[0]));
        System.out.println("XML document is valid!");
    }
    
}
