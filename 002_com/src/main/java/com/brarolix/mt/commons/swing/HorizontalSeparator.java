/*
 * Horizontal separator drawn as a one-pixel foreground line at height marginV, with a second line
 * below it in the background colour when a background is set. Every size query returns the same
 * computed size, so layouts cannot stretch or shrink it. The width is the parent's current width
 * less both horizontal margins, so it needs a parent whenever it is sized.
 */
package com.brarolix.mt.commons.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JSeparator;
import javax.swing.UIManager;

public class HorizontalSeparator extends JSeparator {
	private static final long serialVersionUID = 1L;
	
	private int marginV, marginH;

	public HorizontalSeparator( int _marginH, int _margingV ) {
		// Passes a null background, so isBackgroundSet stays false and only one line is drawn.
		this( _marginH, _margingV, UIManager.getColor( "Separator.foreground" ), null ); 
	}
	public HorizontalSeparator( int _marginH, int _margingV, Color fore, Color back ) {
		marginH = _marginH;
		marginV = _margingV;
		setOrientation( JSeparator.HORIZONTAL );
		setForeground( fore );
		setBackground( back );
	}

	@Override
	public Dimension getMinimumSize() {
		// Parent 200 wide with marginH 10 gives width 180; marginV 3 with a background gives
		// height 2 + 6 = 8.
		return new Dimension( 
			getParent().getWidth() - marginH * 2, 
			(isBackgroundSet() ? 2 : 1) + marginV * 2 
		);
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
		// The lines span the full component width; marginH only shrinks the reported size.
		g.drawLine( 0, marginV, getWidth(), marginV );
		if( isBackgroundSet() ) {
			g.setColor( getBackground() );
			g.drawLine( 0, marginV + 1, getWidth(), marginV + 1 );
		}
	}
}
