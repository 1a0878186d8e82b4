/*
 * Tree node payload holding an ID (-1 unless given), a name and a folder flag; toString returns
 * the name, so trees show it as the node text.
 */
package com.brarolix.mt.commons.swing;

public class NodeInfo {
	public int id = -1;
	public String name;
	public boolean isFolder;
	
	public NodeInfo( String name ) {
		this.name = name;
	}
	public NodeInfo( int id, String name ) {
		this.id = id;
		this.name = name;
	}
	public NodeInfo( int id, String name, boolean isFolder ) {
		this.id = id;
		this.name = name;
		this.isFolder = isFolder;
	}

	@Override
	public String toString() {
		return name;
	}
}
