/*
 * A single handler builds a fixed two-level Folder tree on each request and returns it as model
 * "tree" for view "tree".
 */
package com.brarolix.mt.example.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

/**
 * /app/tree: a small folder tree for the tree tag of tree.jsp.
 */
public class TreeController extends AbstractController {

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) {
		// The root has two children, one of them holding two leaves; the apostrophe in the second
		// leaf's title tests how the tag quotes titles inside its script.
		Folder root = new Folder("root", "Documents", "#root",
				new Folder("reports", "Reports", "#reports",
						new Folder("q1", "Q1 report", "#q1"),
						new Folder("q2", "Bob's Q2 report", "#q2")),
				new Folder("readme", "Read me", "#readme"));
		// The view name and the model key are both "tree".
		return new ModelAndView("tree", "tree", root);
	}
}
