/*
 * Panel that fills its whole area with a linear gradient from c1 at the top-left corner to c2 at
 * the bottom-left, or at the top-right when horizontal is set. The setters do not repaint, so
 * callers request a repaint after changing colours or direction.
 */
package com.brarolix.mt.commons.swing;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

public class GradientPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private Color c1, c2;
	private boolean horizontal;

	public GradientPanel() {
	}

	public GradientPanel( Color c1, Color c2 ) {
		this.c1 = c1;
		this.c2 = c2;
	}

	public void setC1( Color c1 ) {
		this.c1 = c1;
	}
	public void setC2( Color c2 ) {
		this.c2 = c2;
	}
	public void setHorizontal( boolean h ) {
		horizontal = h;
	}

	public Color getC1() {
		return c1;
	}
	public Color getC2() {
		return c2;
	}
	public boolean isHorizontal() {
		return horizontal;
	}
	
	@Override
	protected void paintComponent( Graphics g ) {
		super.paintComponent( g );
		// With either colour unset, only the normal panel background is painted.
		if( c1 == null || c2 == null ) {
			return;
		}
		int w = getWidth();
		int h = getHeight();
		Graphics2D g2d = (Graphics2D)g;
		g2d.setPaint( new GradientPaint( 
			0, 0, c1, horizontal ? w : 0, horizontal ? 0 : h, c2
		) );
		g2d.fillRect( 0, 0, w, h );
	}
}
