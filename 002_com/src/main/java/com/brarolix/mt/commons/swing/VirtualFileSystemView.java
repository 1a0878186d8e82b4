/*
 * FileSystemView that lets a JFileChooser browse and edit a DefaultMutableTreeNode tree through
 * VirtualFile wrappers. The given root is the single root, the home directory and the default
 * directory. Lookups walk tree children matching names regardless of case. getChild, both
 * createFileObject forms and createNewFolder can insert new nodes, so resolving a name can change
 * the tree. Most methods cast their File arguments to VirtualFile, so they accept only files from
 * this view.
 */
package com.brarolix.mt.commons.swing;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultMutableTreeNode;

public class VirtualFileSystemView extends FileSystemView {
    public static final String NEW_FOLDER = "New Folder";
    private final VirtualFile[] ROOTS;
    private final DefaultMutableTreeNode root;
    private JFileChooser fc;
    
    public VirtualFileSystemView( final DefaultMutableTreeNode root ) {
        this.root = root;
        // Built once, so getRoots returns the same single-element array on each call.
        ROOTS = new VirtualFile[] { newVF( root, true ) };
    }
    
    public void setFileChooser( JFileChooser fc ) {
        this.fc = fc;
    }
    
    @Override
	public File createNewFolder( final File containingDir ) throws IOException {

        VirtualFile vdir = (VirtualFile)containingDir;
        // With "New Folder" and "New Folder (2)" already present, the loop below settles on "New
        // Folder (3)".
        Set set = new HashSet();
        for( int i = 0 ; i < vdir.node.getChildCount() ; i++ ) {
            set.add( vdir.node.getChildAt( i ).toString() );
        }
        String newName = NEW_FOLDER;
        if( set.contains( newName ) ) {
            int i = 2;
            while( set.contains( newName = NEW_FOLDER + " (" + i + ')' ) ) {
                i++;
            }
        }
        
        DefaultMutableTreeNode newFolder = new DefaultMutableTreeNode( 
           new NodeInfo( -1, newName, true ), true );
        // Inserted at index 0, so the new folder comes first among the children; the node allows
        // children, so it reports as a directory.
        vdir.node.insert( newFolder, 0 );
        
        return newVF( newFolder, true );
    }
    
    @Override
	public File[] getRoots() {
        return ROOTS;
    }
    
    @Override
	public File getDefaultDirectory() {
        return ROOTS[0];
    }
    
    @Override
	public boolean isComputerNode( final File dir ) {
        return false;
    }
    
    @Override
	public boolean isFileSystemRoot( File dir ) {
        // Equality is by tree node, so any VirtualFile wrapping the root node counts.
        return ROOTS[0].equals( dir );
    }
    
    @Override
	public boolean isRoot( final File f ) {
        return isFileSystemRoot( f );
    }
    
    @Override
	public String getSystemDisplayName( final File f ) {
        return f.getName();
    }
    
    @Override
	public Icon getSystemIcon( final File f ) {
        // Picks the look and feel's standard directory or file icon, based on whether the node
        // allows children.
        return f == null ? null : 
        	UIManager.getIcon( 
        		f.isDirectory() ? "FileView.directoryIcon" : "FileView.fileIcon" );
    }
    
    @Override
	public boolean isParent( final File folder, final File file ) {
        // Compares folder's node with the parent of file's node; null on either side gives false.
        return (file == null) || (folder == null) ? false :
            (((VirtualFile)folder).node.equals( 
                ((VirtualFile)file).node.getParent() ));
    }
    
    @Override
	public File getChild( final File parent, String fileName ) {
        // Splits on '/' with any surrounding spaces. A name with no piece returns the root. The last
        // piece is looked up under parent ignoring case, and added as a new node only when missing.
        String[] pieces = fileName.split(" */ *");
        if( pieces.length == 0 ) {
            return ROOTS[0];
        }
        // Only the last piece is looked up, so "a / b" searches for "b" directly under parent.
        DefaultMutableTreeNode node = ((VirtualFile)parent).node;
        for( int i = 0 ; i < node.getChildCount() ; i++ ) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getChildAt( i );
            if( child.getUserObject().toString().equalsIgnoreCase( pieces[pieces.length-1] ) ) {
                return newVF( child, true );
            }
        }
        // A missing name becomes a new leaf node, inserted first under parent and flagged as not
        // existing.
        return createFileObject( parent, pieces[pieces.length-1] );
    }
    
    @Override
	public boolean isFileSystem( final File f ) {
        // Everything except the root counts as a file-system file.
        return !isRoot( f );
    }
    
    @Override
	public boolean isHiddenFile( final File f ) {
        return false;
    }
    
    @Override
	public File getHomeDirectory() {
        return ROOTS[0];
    }
    
    @Override
	public File createFileObject( final File dir, final String filename ) {
        return createFileObject( dir, filename, false );
    }
    
    /**
     * Uses isDir both for whether the node allows children and for the exists flag; through the
     * public overload, both are false.
     */
    private VirtualFile createFileObject( final File dir, final String filename, final boolean isDir ) {

        if( dir == null ) {
            throw new IllegalArgumentException( "Cannot create a stand-alone file" );
        }
        DefaultMutableTreeNode newFile = new DefaultMutableTreeNode( 
            new NodeInfo( -1, filename, isDir ), false );
        ((VirtualFile)dir).node.insert( newFile, 0 );
        return newVF( newFile, isDir );
    }
    
   @Override
	public File createFileObject( final String path ) {

       // If the first piece matches the root's name, the walk starts below the root. Otherwise it
       // starts at the chooser's current directory, which needs setFileChooser to have been
       // called. A missing piece is appended as a new node, a directory unless it is the last
       // piece, and the result is flagged as not existing. With root "Home" holding "Docs", the
       // path "Home / Docs / x" adds leaf x under Docs. The path "Home" alone returns the root.
       String[] pieces = path.split(" */ *");
       int matched = 1;
       boolean exists = true;
       DefaultMutableTreeNode parent = root;
       if( !root.getUserObject().toString().equalsIgnoreCase( pieces[0] ) ) {
           matched = 0;
           parent = ((VirtualFile)fc.getCurrentDirectory()).node;
       }
       for( ; matched < pieces.length ; matched++ ) {
           DefaultMutableTreeNode child = null;
           for( int i = 0 ; i < parent.getChildCount() && child == null ; i++ ) {
               child = (DefaultMutableTreeNode)parent.getChildAt( i );
               if( !child.getUserObject().toString().equalsIgnoreCase( pieces[matched] ) ) {
                   child = null;
               }
           }
           if( child == null ) {
                exists = false;
        	    boolean isDir = matched < pieces.length - 1; 
                child = new DefaultMutableTreeNode(
                    new NodeInfo( -1, pieces[matched], isDir ), isDir );
                parent.add( child );
           }
           parent = child;
       }
       return newVF( parent, exists );
   }
    
   @Override
	public File[] getFiles( final File dir, final boolean useFileHiding ) {
       VirtualFile vdir = (VirtualFile)dir;
       File[] children = new File[ vdir.node.getChildCount() ];
       for( int i = 0 ; i < children.length ; i++ ) {
           // Every child is wrapped as existing, including nodes added by earlier lookups.
           children[i] = newVF( (DefaultMutableTreeNode)vdir.node.getChildAt( i ), true );
       }
       return children;
   }
    
   @Override
	public File getParentDirectory( final File dir ) {
       // The root is its own parent, so navigating upward stops there.
       return 
           dir == null ? null :
           isRoot( dir ) ? dir :
           ((VirtualFile)dir).getParentFile();
   }
    
   private VirtualFile newVF( final DefaultMutableTreeNode node, final boolean exists ) {
       return new VirtualFile( node, exists );
   }
}
