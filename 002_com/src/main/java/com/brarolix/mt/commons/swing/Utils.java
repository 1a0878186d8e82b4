/*
 * Static helpers for Swing setup: opening a file with a platform shell command, turning buttons
 * into icon-only buttons through an ImageLoader, and keeping a component from being resized below
 * a minimum.
 */
package com.brarolix.mt.commons.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.border.EmptyBorder;

public class Utils {
	public static final Insets EMPTY_INSETS = new Insets(0,0,0,0);
	/**
	 * Chosen once at class load: "open" when os.name starts with "Mac OS", otherwise "explorer".
	 */
	public static final String LAUNCH_CMD = 
		System.getProperty("os.name").startsWith("Mac OS") ? "open" : "explorer";
	public static void launch( File file ) throws IOException {
		Runtime.getRuntime().exec( new String[] {
			LAUNCH_CMD, file.getCanonicalPath()
		} );
	}
	
	/**
	 * Each row holds a JButton at index 0 and an image base name at index 1. The selected icon
	 * reuses the rollover icon, and any icon that fails to load is set as null.
	 */
	public static void setupButtons( final Object[][] buttons, final ImageLoader loader ) {
		for( int i = 0 ; i < buttons.length ; i++ ) {
			JButton b = (JButton)buttons[i][0];
			b.setIcon( loader.loadImageIcon( 
				(String)buttons[i][1], ImageLoader.NORMAL ) );
			b.setRolloverIcon( loader.loadImageIcon( 
				(String)buttons[i][1], ImageLoader.ROLLOVER ) );
			b.setDisabledIcon( loader.loadImageIcon( 
				(String)buttons[i][1], ImageLoader.DISABLED ) );
			b.setSelectedIcon( b.getRolloverIcon() );
			// An existing EmptyBorder is kept; any other border is removed.
			if( !(b.getBorder() instanceof EmptyBorder) ) {
				b.setBorder( null );
			}
			b.setContentAreaFilled( false );
			b.setFocusPainted( false );
			b.setMargin( EMPTY_INSETS );
			b.setText( "" );
		}
	}
	
	public static void restrictSize( final Component c, final int min_width, final int min_height ) {
		// Corrects the size after a resize: 50x300 with minimum 100x200 becomes 100x300. The
		// setSize call fires one more resize event, which then passes unchanged.
		c.addComponentListener( new ComponentAdapter() {
			@Override
			public void componentResized( final ComponentEvent e ) {
				Dimension d = c.getSize();
				if( d.width < min_width ) {
					d.width = min_width;
				}
				if( d.height < min_height ) {
					d.height = min_height;
				}
				c.setSize( d );
			}
		} );
	}

	private Utils() {
	}
}
