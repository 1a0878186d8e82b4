/*
 * Presents a node of a Swing tree as a java.io.File, so a file chooser can browse the tree. The
 * path is the node's user-object path joined with " / ". It is computed in the constructor and
 * replaced only by renameTo. Directory status comes from whether the node allows children, and
 * exists returns whatever flag the creator passed. Equality compares tree nodes, while compareTo
 * compares path strings.
 */
package com.brarolix.mt.commons.swing;

import java.io.File;

import javax.swing.tree.DefaultMutableTreeNode;

public class VirtualFile extends File {
	private static final long serialVersionUID = 1L;

	DefaultMutableTreeNode node;
	private String path;
	private boolean exists;
	
	public VirtualFile( final DefaultMutableTreeNode node, final boolean exists ) {
		// The empty string only satisfies File's constructor; getPath and the path methods below
		// return the tree-based path instead.
		super( "" );
		this.node = node;
		this.exists = exists;
		this.path = buildPath( node.getUserObjectPath(), true, -1 );
	}

	@Override
	public int compareTo( File f ) {
		return f == null ? 1 : getPath().compareTo( f.getPath() );
	}
	
	@Override
	public boolean equals( final Object o ) {
		// Two instances are equal when they wrap the same tree node, whatever their path or exists
		// flag.
		return (o instanceof VirtualFile) && node.equals( ((VirtualFile)o).node );
	}
	
	@Override
	public boolean exists() {
		return exists;
	}
	
	@Override
	public boolean canWrite() {
		return true;
	}
	
	@Override
	public String getAbsolutePath() {
		return getPath();
	}
	
	@Override
	public String getCanonicalPath() {
		return getPath();
	}
	
	@Override
	public boolean isAbsolute() {
		return true;
	}
	
	@Override
	public String getPath() {
		return path;
	}
	
	@Override
	public String getName() {
		Object o = node.getUserObject();
		return o == null ? null : o.toString();
	}

	@Override
	public String getParent() {
		DefaultMutableTreeNode parent = 
			(DefaultMutableTreeNode)node.getParent();
		return parent == null ? null : buildPath( parent.getUserObjectPath(), true, -1 );
	}
	
	@Override
	public File getAbsoluteFile() {
		return this;
	}
	
	@Override
	public File getCanonicalFile() {
		return this;
	}
	
	@Override
	public File getParentFile() {
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode)node.getParent();
		// The parent wrapper inherits this file's exists flag.
		return parent == null ? null : new VirtualFile( parent, exists );
	}
	
	@Override
	public boolean isDirectory() {
		return node.getAllowsChildren();
	}
	
	@Override
	public boolean isFile() {
		return !isDirectory();
	}
	
	@Override
	public boolean isHidden() {
		return false;
	}
	
	@Override
	public long lastModified() {
		return 0L;
	}
	
	@Override
	public long length() {
		return 0L;
	}
	
	@Override
	public boolean renameTo( File dest ) {
		// dest must be a VirtualFile whose node already sits in the tree under its new name. If a
		// sibling of that node has an equal user object, the method returns false. Otherwise it
		// copies dest's name into this node's NodeInfo and takes dest's path. In both cases the
		// finally block removes dest's node from its parent.
		final DefaultMutableTreeNode otherNode = ((VirtualFile)dest).node;
		try {
			for( int i = 0 ; i < otherNode.getParent().getChildCount() ; i++ ) {
				DefaultMutableTreeNode otherSibling = (DefaultMutableTreeNode)otherNode.getParent().getChildAt( i );
				if( otherSibling == otherNode ) {
					continue;
				}
				if( otherSibling.getUserObject().equals( otherNode.getUserObject() ) ) {
					return false;
				}
			}
			((NodeInfo)node.getUserObject()).name = otherNode.getUserObject().toString();
			path = ((VirtualFile)dest).path;
		} finally {
			otherNode.removeFromParent();
		}
		return true;
	}
	
	public Object[] getPathToRoot() {
		return node.getUserObjectPath();
	}
	
	/**
	 * Joins the first endOffset elements, or all of them when endOffset is negative, using " / "
	 * or "/". {root, a, b} gives "root / a / b". The separator is skipped only after the array's
	 * last element, so endOffset 2 gives "root / a / ".
	 */
	public static String buildPath( final Object[] arr, final boolean withSpaces, int endOffset ) {
	    if( endOffset < 0 ) {
	        endOffset = arr.length;
	    }
	    StringBuffer sb = new StringBuffer( 100 );
	    String sep = withSpaces ? " / " : "/";
	    for( int i = 0 ; i < endOffset ; i++ ) {
	    	sb.append( arr[i] );
	        if( i < arr.length - 1 ) {
	            sb.append( sep );
	        }
	    }
	    return sb.toString();
	}
}
