/*
 * JSP tag that writes a script block building a client-side folder tree from a Traversable root.
 * doStartTag writes the configuration globals, then walks the tree depth first. Each node becomes
 * one script variable, made with gFld for folders or gLnk for leaves, and addChildren joins
 * children to their parents. Before its title, link and id are evaluated, each node is placed in
 * page and request scope as "node". The body follows, and doEndTag assigns foldersTree and closes
 * the script.
 */
package com.brarolix.mt.commons.webapp.taglib;

import com.brarolix.mt.commons.vo.Traversable;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;
import javax.servlet.jsp.tagext.TryCatchFinally;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;
import org.springframework.web.util.ExpressionEvaluationUtils;
import org.springframework.web.util.JavaScriptUtils;

public class TreeTag extends TagSupport implements TryCatchFinally {
	private static final long serialVersionUID = 1L;

	public static final String NODE_VAR_NAME = "node";

	private final Log LOG = LogFactory.getLog(getClass());

	/** escape char for $ in expressions */
	public static final char DEFAULT_DOLLAR_ESCAPE = '%';

	public static final String DEFAULT_ICON_PATH = "images/tree";

	private Traversable root;
	private String exprId, exprTitle, exprLink;
	private String jspTitle;
	private boolean linkFolders;
	private char dollarEscape = DEFAULT_DOLLAR_ESCAPE;
	private String iconPath = DEFAULT_ICON_PATH;
	private boolean useFrames;

	public int doStartTag() throws JspException {
		Assert.isTrue(exprTitle != null || jspTitle != null, "either exprTitle or jspTitle must be set!");
		try {
			println("<SCRIPT>");
			println("USEICONS = 1");
			println("USEFRAMES = " + (useFrames ? 1 : 0));
			println("USETEXTLINKS = 1");
			println("STARTALLOPEN = 0");
			println("PRESERVESTATE = 1");
			println("ICONPATH = '" + iconPath + "/'");
			println("HIGHLIGHT = 1").println();

			outputFolder("n1", root);

			// Body output lands inside the still-open script element, before foldersTree is
			// assigned in doEndTag.
			return EVAL_BODY_INCLUDE;
		} catch (IOException e) {
			throw new JspException("Failed to output the data", e);
		} catch (ServletException e) {
			throw new JspException("Unexpected", e);
		}
	}

	public int doEndTag() throws JspException {
		JspWriter out = pageContext.getOut();
		try {
			out.println("foldersTree = n1");
			out.println("</SCRIPT>");
			return EVAL_PAGE;
		} catch (IOException e) {
			throw new JspException("Failed to output the data", e);
		}
	}

	/**
	 * Children are written before their parent, so addChildren only names variables that are
	 * already defined. Each id extends the parent's id with a 1-based index. Under root n1, a leaf
	 * followed by a folder with one child gives n1_1, n1_2_1, n1_2 and then n1. A child with no
	 * children becomes a link node; the root is always written as a folder.
	 */
	private void outputFolder(String id, Traversable t) throws JspException, IOException, ServletException {
		StringBuffer kids = new StringBuffer(50);
		int i = 1;
		for (Iterator it = t.getChildren(); it.hasNext(); i++) {
			String id2 = id + "_" + i;
			Traversable t2 = (Traversable) it.next();
			if (t2.getChildrenCount() > 0) {
				outputFolder(id2, t2);
			} else {
				outputNode(true, id2, t2);
			}
			println();
			kids.append(id2).append(',');
		}

		outputNode(false, id, t);

		if (kids.length() > 0) {
			// Replaces the trailing comma with the closing bracket, so "n1_1,n1_2," becomes
			// "n1_1,n1_2]" and the line reads n1.addChildren([n1_1,n1_2]).
			kids.setCharAt(kids.length() - 1, ']');
			print(id).print(".addChildren([").print(kids.toString()).println(')');
		}
	}

	private void outputNode(boolean shouldLink, String id, Traversable t) throws JspException, IOException,
			ServletException {
		pageContext.setAttribute(NODE_VAR_NAME, t);
		pageContext.setAttribute(NODE_VAR_NAME, t, PageContext.REQUEST_SCOPE);

		// output node itself
		print(id).print(" = ");
		if (shouldLink) {
			print("gLnk('S','").print(eval(exprTitle, jspTitle)).print("','").print(eval(exprLink, null)).println(
					"')");
		} else {
			// A folder gets the link expression only when linkFolders is set; otherwise it links
			// to a call of parent.op().
			print("gFld('").print(eval(exprTitle, jspTitle)).print("', '").print(
					linkFolders ? eval(exprLink, null) : "javascript:parent.op();").println("')");
		}
		print(id).print(".xID = '").print(eval(exprId, null)).println('\'');
	}

	/**
	 * With no JSP path, it evaluates expr against the page, turns single quotes into double quotes
	 * because the result sits inside single-quoted script strings, and then script-escapes it.
	 * With a JSP path, that page is included directly into the output and an empty string is
	 * returned, so the title appears in place.
	 */
	private String eval(String expr, String jspExpr) throws JspException, IOException, ServletException {
		// use jsp or expression as appropriate

		// let jsp gen. handle fragment's escaping of $
		if (null == jspExpr) {
			return JavaScriptUtils.javaScriptEscape(ExpressionEvaluationUtils.evaluateString(null, expr, pageContext)
					.replace('\'', '"'));
		} else {
			pageContext.include(jspExpr);
			return "";
		}
	}

	public void setRoot(Traversable t) {
		root = t;
		Assert.notNull(t, "root must be set");
	}

	public void setDollarEscape(char ch) {
		dollarEscape = ch;
	}

	public void setUseFrames(boolean uf) {
		useFrames = uf;
	}

	public void setLinkFolders(boolean lf) {
		linkFolders = lf;
	}

	/**
	 * A null or blank path leaves the current icon path unchanged.
	 */
	public void setIconPath(String p) {
		if (p != null && p.trim().length() > 0) {
			iconPath = p;
		}
	}

	/**
	 * Turns each dollarEscape character into '$', using the escape held at the time the setter
	 * runs. With the default '%', "%{node.name}" becomes "${node.name}", which is evaluated later
	 * for each node. Blank input fails the assertion.
	 */
	private String getExpr(String e, String name) {
		Assert.hasText(e, name + " must be set");
		return e.replace(dollarEscape, '$');
	}

	public void setExprId(String e) {
		exprId = getExpr(e, "idExpr");
	}

	public void setExprTitle(String e) {
		exprTitle = getExpr(e, "titleExpr");
	}

	public void setExprLink(String e) {
		exprLink = getExpr(e, "linkExpr");
	}

	public void setJspTitle(String jsp) {
		jspTitle = jsp;
	}

	public void doCatch(Throwable t) throws Throwable {
		throw t;
	}

	public void doFinally() {
		// just reset anything set by the tag
		root = null;
		dollarEscape = DEFAULT_DOLLAR_ESCAPE;
		iconPath = DEFAULT_ICON_PATH;
		useFrames = false;
		exprLink = exprTitle = exprId = jspTitle = null;
	}

	private TreeTag print(String s) throws IOException {
		pageContext.getOut().print(s);
		return this;
	}

	private TreeTag print(char c) throws IOException {
		pageContext.getOut().print(c);
		return this;
	}

	private TreeTag println(String s) throws IOException {
		pageContext.getOut().println(s);
		return this;
	}

	private TreeTag println(char c) throws IOException {
		pageContext.getOut().println(c);
		return this;
	}

	private TreeTag println() throws IOException {
		pageContext.getOut().println();
		return this;
	}
}
