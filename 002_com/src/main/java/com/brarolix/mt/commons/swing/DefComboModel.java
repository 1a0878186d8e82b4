/*
 * Combo box model over a DefData list, optionally with the text "Any" as an extra first entry.
 * With hasAny set, indices shift by one: with three values, getSize is 4 and index 2 maps to data
 * value 1. The selection is stored apart from the list.
 */
package com.brarolix.mt.commons.swing;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public class DefComboModel extends AbstractListModel implements ComboBoxModel {
	private static final long serialVersionUID = 1L;
	public static final String ANY = "Any";
    private DefData data;
    private Object selected;
    private boolean hasAny;
    
    public DefComboModel( DefData _data, boolean _hasAny ) {
        data = _data;
        hasAny = _hasAny;
    }
    
    @Override
	public int getSize() { 
        return (data.getSize() + (hasAny ? 1 : 0)); 
    }
    
    @Override
	public Object getElementAt( int i ) { 
            return (hasAny ? ((i > 0) ? data.getValueAt(i-1) : ANY) : data.getValueAt(i)); 
    }
    
    @Override
	public void setSelectedItem( Object item ) {
        selected = item;
        fireContentsChanged( this, -1, -1 );
    }
    
    @Override
	public Object getSelectedItem() {
        return selected;
    }
    
    /**
     * Maps the selected text back to its ID through DefData, so "Any", null or text not in the
     * data gives -1.
     */
    public int getIdOfSelected() {
        return data.getIdByValue((String)getSelectedItem());
    }
}
