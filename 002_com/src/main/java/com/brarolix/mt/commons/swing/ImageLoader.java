/*
 * Loads image icons as class-path resources relative to imageResolver, building names from a
 * directory, a prefix and a per-state suffix. For NORMAL, ROLLOVER and DISABLED, the name becomes
 * prefix + name + suffix + ".jpg" under imageDir, while ANY uses the name as given. For example,
 * dir "/img/", prefix "btn_", suffix "_n" and name "save" resolve "/img/btn_save_n.jpg".
 */
package com.brarolix.mt.commons.swing;

import java.net.URL;

import javax.swing.ImageIcon;

public class ImageLoader {
	public static final int ANY = 0;
	public static final int NORMAL = 1;
	public static final int ROLLOVER = 2;
	public static final int DISABLED = 3;
	
	public final Class imageResolver;
    public final String imageDir, imagePrefix;
    public final String imageSuffixNormal;
    public final String imageSuffixRollover;
    public final String imageSuffixDisabled;
    
    public ImageLoader( final Class res, final String dir, final String pre, final String normal, final String roll, final String dis ) {
    	imageResolver = res;
    	imageDir = dir;
    	imagePrefix = pre;
    	imageSuffixNormal = normal;
    	imageSuffixRollover = roll;
    	imageSuffixDisabled = dis;
    }
    
    public ImageIcon loadImageIcon( String name, final int type ) {
		switch( type ) {
		case ANY:
			break;
		case NORMAL:
			name = adjustName( name, imageSuffixNormal );
			break;
		case ROLLOVER:
			name = adjustName( name, imageSuffixRollover );
			break;
		case DISABLED:
			name = adjustName( name, imageSuffixDisabled );
			break;
		default:
			// Any type value other than the four constants is rejected.
			throw new IllegalArgumentException( "Invalid type argument" );
		}
		// Class.getResource resolves a name without a leading slash relative to the resolver
		// class's package; a missing resource yields null instead of an exception.
		final URL url = imageResolver.getResource( imageDir + name );
		return url == null ? null : new ImageIcon( url );
    }
    
    private String adjustName( final String name, final String suffix ) {
    	return imagePrefix + name + suffix + ".jpg";
    }
}
