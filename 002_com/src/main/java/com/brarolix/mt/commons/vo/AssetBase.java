package com.brarolix.mt.commons.vo;

import java.math.BigInteger;

import org.apache.commons.lang.StringUtils;

/**
 * Convenience class that classifies an asset ID by the universe it belongs to.
 * 
 */
public class AssetBase extends BaseVOWithID {
	private static final long serialVersionUID = 1L;

	public enum UniverseEnum { LEGACY, CONNECTED, USER };
	
	/**
	 * Lowest ID outside the legacy range.
	 */
	public static final long MIN_HIGH_ID = BigInteger.TEN.pow(11).longValue();
				
	/**
	 * Negative IDs give null and IDs below 10^11 are LEGACY. From 8*10^11 up they are USER. In
	 * between, the second of 12 digits decides: 190000000000 is USER and 100000000000 is
	 * CONNECTED.
	 */
	public static UniverseEnum universe(long id) {
		if (id < 0) return null;
		if (id < MIN_HIGH_ID) return UniverseEnum.LEGACY;
		if (id >= MIN_HIGH_ID * 8) return UniverseEnum.USER;
		
		String idStr = StringUtils.leftPad(String.valueOf(id), 12, '0');
		return idStr.charAt(1) == '9' ? UniverseEnum.USER : UniverseEnum.CONNECTED;
	}

	public static boolean isUserContent(long assetId) {
		return universe(assetId) == UniverseEnum.USER;
	}
	
	protected AssetBase(long id) {
		super(id);
	}
}
