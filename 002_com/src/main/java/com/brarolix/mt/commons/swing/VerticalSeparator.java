/*
 * Vertical separator drawn as a one-pixel foreground line at x = marginH, with a second line to
 * its right in the background colour when a background is set. Every size query returns the same
 * computed size, so layouts cannot stretch or shrink it. The height is the parent's current height
 * less both vertical margins, so it needs a parent whenever it is sized.
 */
package com.brarolix.mt.commons.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JSeparator;
import javax.swing.UIManager;

public class VerticalSeparator extends JSeparator {
	private static final long serialVersionUID = 1L;
	
	private int marginV, marginH;

	public VerticalSeparator( int _marginH, int _margingV ) {
		// Passes a null background, so isBackgroundSet stays false and only one line is drawn.
		this( _marginH, _margingV, UIManager.getColor( "Separator.foreground" ), null ); 
	}
	public VerticalSeparator( int _marginH, int _margingV, Color fore, Color back ) {
		marginH = _marginH;
		marginV = _margingV;
		setOrientation( JSeparator.VERTICAL );
		setForeground( fore );
		setBackground( back );
	}

	@Override
	public Dimension getMinimumSize() {
		// marginH 3 with a background gives width 2 + 6 = 8; a parent 200 high with marginV 10
		// gives height 180.
		return new Dimension( 
			(isBackgroundSet() ? 2 : 1) + marginH * 2,
			getParent().getHeight() - marginV * 2 );
	}

	@Override
	public Dimension getMaximumSize() {
		return getMinimumSize();
	}

	@Override
	public Dimension getPreferredSize() {
		return getMinimumSize();
	}
	
	@Override
	public Dimension getSize() {
		return getMinimumSize();
	}

	@Override
	protected void paintComponent( Graphics g ) {
		g.setColor( getForeground() );
		// The lines span the full component height; marginV only shrinks the reported size.
		g.drawLine( marginH, 0, marginH, getHeight() );
		if( isBackgroundSet() ) {
			g.setColor( getBackground() );
			g.drawLine( marginH + 1, 0, marginH + 1, getHeight() );
		}
	}
}
