/*
 * Replaces the Metal combo box arrow button with one showing a registered pair of icons that swap
 * on mouse hover. registerIcon stores each pair in a static map keyed by class. When the UI builds
 * its arrow button, createArrowButton looks up that map for the combo box and then each of its
 * ancestors. A pair must be registered before the combo box installs this UI, because the button
 * is built then. Without a match, the stock Metal arrow button is used.
 */
package com.brarolix.mt.commons.swing;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.CellRendererPane;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalComboBoxButton;
import javax.swing.plaf.metal.MetalComboBoxUI;

public class CustomComboBoxUI extends MetalComboBoxUI {
	
	private static final Map iconMap = new HashMap();
	
	/**
	 * Index 0 must hold the normal icon and index 1 the rollover icon; registering the same class
	 * again replaces the earlier pair.
	 */
	public static void registerIcon( Class parent, Icon[] icon ) {
		iconMap.put( parent, icon );
	}
	
	public static ComponentUI createUI( JComponent c ) {
        return new CustomComboBoxUI();
    }
	
    @Override
    protected JButton createArrowButton() {    	
		Icon[] customIcon = null;
		// Lookup is by exact class, so a subclass of a registered class does not match; the walk
		// ends at the first ancestor that is not a JComponent.
		for( Component p = comboBox ; customIcon == null && (p instanceof JComponent) ; p = p.getParent() ) {
			customIcon = (Icon[])iconMap.get( p.getClass() );
		}
		if( customIcon == null ) {
			return super.createArrowButton();
		}
		JButton button = new CustomButton( comboBox, customIcon[0], customIcon[1], currentValuePane, listBox ); 
		button.setMargin( new Insets( 0, 0, 0, -1 ) );
		return button; 
	}
	
		private class CustomButton extends MetalComboBoxButton {
		private static final long serialVersionUID = 1L;
	    Icon normal, roll;
	    CustomButton( JComboBox comboBox, Icon normal, Icon roll, CellRendererPane pane, JList listBox ) {
	        super( comboBox, normal, comboBox.isEditable(), pane, listBox );
	        this.normal = normal;
	        this.roll = roll;
	        // Swaps the inherited comboIcon field on enter and exit and repaints so the change
	        // shows at once.
	        addMouseListener( new MouseAdapter() {
	        	@Override
				public void mouseEntered( MouseEvent e ) {
	                comboIcon = CustomButton.this.roll;
	                repaint();
	            }
	        	@Override
				public void mouseExited( MouseEvent e ) {
	                comboIcon = CustomButton.this.normal;
	                repaint();
	            }
	        } );
	    }
	}
}
