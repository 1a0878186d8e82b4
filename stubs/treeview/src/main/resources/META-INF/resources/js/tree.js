/*
 * Stand-in for the folder-tree script that the output of TreeTag (001_com) calls; no registry serves it.
 * Only what that output uses: gFld(title, link), gLnk(target, title, link), folder.addChildren([...]),
 * the settings variables (USEICONS, ICONPATH, ...) and foldersTree. initializeDocument(element) draws
 * foldersTree as nested lists into element; op() is the no-op that unlinked folders point at.
 */
var USEICONS = 0, USEFRAMES = 0, USETEXTLINKS = 1, STARTALLOPEN = 0, PRESERVESTATE = 0, ICONPATH = '', HIGHLIGHT = 0;
var foldersTree = null;

function TreeNode(title, link, target) {
	this.title = title;
	this.link = link;
	this.target = target;
	this.children = [];
	this.xID = null;
}

TreeNode.prototype.addChildren = function (nodes) {
	for (var i = 0; i < nodes.length; i++) {
		this.children.push(nodes[i]);
	}
};

function gFld(title, link) {
	return new TreeNode(title, link, null);
}

function gLnk(target, title, link) {
	return new TreeNode(title, link, target);
}

function op() {
}

function drawNode(node, parent) {
	var item = document.createElement('li');
	var anchor = document.createElement('a');
	anchor.href = node.link;
	anchor.id = node.xID;
	anchor.textContent = node.title;
	item.appendChild(anchor);
	if (node.children.length > 0) {
		var list = document.createElement('ul');
		for (var i = 0; i < node.children.length; i++) {
			drawNode(node.children[i], list);
		}
		item.appendChild(list);
	}
	parent.appendChild(item);
}

function initializeDocument(element) {
	var list = document.createElement('ul');
	drawNode(foldersTree, list);
	element.appendChild(list);
}
