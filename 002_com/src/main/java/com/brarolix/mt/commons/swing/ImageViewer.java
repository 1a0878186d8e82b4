/*
 * Component that paints its image stretched to its current size, scaling it again on every paint.
 * A MediaTracker wait makes the scaled image complete before drawImage; an interruption is
 * ignored, and whatever has loaded is drawn.
 */
package com.brarolix.mt.commons.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;

import javax.swing.JComponent;

public class ImageViewer extends JComponent {
	private static final long serialVersionUID = 1L;
	
	private Image image;
	public ImageViewer( Image image ) {
		this.image = image;
	}
	public ImageViewer( Image image, int minX, int minY ) {
		this( image );
		setPreferredSize( new Dimension( minX, minY ) );
	}
	@Override
	public void paint( Graphics g ) {
		super.paint( g );
		Image scaled;
		Dimension d = getSize();
		scaled = image.getScaledInstance(d.width,d.height,Image.SCALE_AREA_AVERAGING);
		MediaTracker mt = new MediaTracker( this );
		mt.addImage( scaled, 0 );
		try {
			mt.waitForAll();
		} catch( InterruptedException x ) {
		}
		g.drawImage(scaled,0,0,null);
	}
	/**
	 * The viewer prefers 100x100, may shrink to nothing, and may grow wide, but it reports a
	 * maximum height of 0.
	 */
	public static JComponent createHorizontalGlue( Image image ) {
		ImageViewer iv = new ImageViewer( image, 100, 100 );
		iv.setMaximumSize(new Dimension( Short.MAX_VALUE, 0) );
		iv.setMinimumSize(new Dimension( 0, 0) );
		return iv;
	}
}
