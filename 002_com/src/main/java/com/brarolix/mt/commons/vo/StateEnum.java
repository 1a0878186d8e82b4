/*
 * Lists US and Canadian states, provinces and territories, each with a description and a
 * CountryEnum, plus XX, a US entry that toLocale shows as "National". The constructor asserts both
 * values, so an entry with a blank description or null country fails when the enum class is
 * initialized. getName returns the constant's code and toLocale returns the description. Of the
 * static helpers, toLocale(null) gives null while toLocaleNotNull(null) falls back to XX.
 */
package com.brarolix.mt.commons.vo;

import org.springframework.util.Assert;

/**
 * Encapsulates various state/province, implementation is agnostic about validation.
 * 
 */
public enum StateEnum {
	 /**
	  * Declaration order sets ordinal() and the order of values(): the US entries first, then the
	  * Canadian ones, then XX. Inserting a constant shifts the ordinal of every constant after it.
	  */
	 AL("Alabama", CountryEnum.US),
	 AK("Alaska", CountryEnum.US),
	 AS("American Samoa", CountryEnum.US),
	 AZ("Arizona", CountryEnum.US),
	 AR("Arkansas", CountryEnum.US),
	 CA("California", CountryEnum.US),
	 CO("Colorado", CountryEnum.US),
	 CT("Connecticut", CountryEnum.US),
	 DE("Delaware", CountryEnum.US),
	 DC("District of Columbia", CountryEnum.US),
	 FM("Federated States of Micronesia", CountryEnum.US),
	 FL("Florida", CountryEnum.US),
	 GA("Georgia", CountryEnum.US),
	 GU("Guam", CountryEnum.US),
	 HI("Hawaii", CountryEnum.US),
	 ID("Idaho", CountryEnum.US),
	 IL("Illinois", CountryEnum.US),
	 IN("Indiana", CountryEnum.US),
	 IA("Iowa", CountryEnum.US),
	 KS("Kansas", CountryEnum.US),
	 KY("Kentucky", CountryEnum.US),
	 LA("Louisiana", CountryEnum.US),
	 ME("Maine", CountryEnum.US),
	 MH("Marshall Islands", CountryEnum.US),
	 MD("Maryland", CountryEnum.US),
	 MA("Massachusetts", CountryEnum.US),
	 MI("Michigan", CountryEnum.US),
	 MN("Minnesota", CountryEnum.US),
	 MS("Mississippi", CountryEnum.US),
	 MO("Missouri", CountryEnum.US),
	 MT("Montana", CountryEnum.US),
	 NE("Nebraska", CountryEnum.US),
	 NV("Nevada", CountryEnum.US),
	 NH("New Hampshire", CountryEnum.US),
	 NJ("New Jersey", CountryEnum.US),
	 NM("New Mexico", CountryEnum.US),
	 NY("New York", CountryEnum.US),
	 NC("North Carolina", CountryEnum.US),
	 ND("North Dakota", CountryEnum.US),
	 MP("Northern Mariana Islands", CountryEnum.US),
	 OH("Ohio", CountryEnum.US),
	 OK("Oklahoma", CountryEnum.US),
	 OR("Oregon", CountryEnum.US),
	 PW("Palau", CountryEnum.US),
	 PA("Pennsylvania", CountryEnum.US),
	 PR("Puerto Rico", CountryEnum.US),
	 RI("Rhode Island", CountryEnum.US),
	 SC("South Carolina", CountryEnum.US),
	 SD("South Dakota", CountryEnum.US),
	 TN("Tennessee", CountryEnum.US),
	 TX("Texas", CountryEnum.US),
	 UT("Utah", CountryEnum.US),
	 VT("Vermont", CountryEnum.US),
	 VI("Virgin Islands", CountryEnum.US),
	 VA("Virginia", CountryEnum.US),
	 WA("Washington", CountryEnum.US),
	 WV("West Virginia", CountryEnum.US),
	 WI("Wisconsin", CountryEnum.US),
	 WY("Wyoming", CountryEnum.US),
	 AB("Alberta", CountryEnum.CA),
	 BC("British Columbia", CountryEnum.CA),
	 MB("Manitoba", CountryEnum.CA),	
	 NB("New Brunswick", CountryEnum.CA),
	 NL("Newfoundland and Labrador", CountryEnum.CA),
	 NS("Nova Scotia", CountryEnum.CA),
	 NT("Northwest Territories", CountryEnum.CA),
	 NU("Nunavut", CountryEnum.CA),	
	 ON("Ontario", CountryEnum.CA),
	 PE("Prince Edward Island", CountryEnum.CA),
	 QC("Quebec", CountryEnum.CA),
	 SK("Saskatchewan", CountryEnum.CA),
	 YT("Yukon", CountryEnum.CA),
	 /**
	  * XX's stored description "US National" is never returned by toLocale, which prints
	  * "National" instead.
	  */
	 XX("US National", CountryEnum.US)
	 ;
	
	private final String desc;
	private final CountryEnum country;
	
	private StateEnum(String desc, CountryEnum country) {
		Assert.hasText(desc);
		this.desc = desc;
		
		Assert.notNull(country);
		this.country = country;
	}
	
	public String getDesc() {
		return desc;
	}
	
	public CountryEnum getCountry() {
		return country;
	}
	
	/**
	 * Returns the constant name, e.g. "NY" for New York, while getDesc returns "New York".
	 */
	public String getName() {
		return name();
	}

	public String toLocale() {
		return this == XX ? "National" : desc;
	}

	/**
	 * Checks if is null before calling toLocale() on instance.
	 * 
	 * @param state
	 * @return String
	 */
	public static String toLocale(StateEnum state) {
		return state == null ? null : state.toLocale();
	}

	/**
	 * Calls toLocale() on instance <b>or</b> XX if state is null.
	 */
	public static String toLocaleNotNull(StateEnum state) {
		// For example, toLocaleNotNull(null) and toLocaleNotNull(XX) both give "National", and
		// toLocaleNotNull(ON) gives "Ontario".
		return (state == null ? XX : state).toLocale();
	}
}
