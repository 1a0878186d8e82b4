/*
 * Keys calls marked CacheUserLicense by the user ID at userIdPos, with no eviction annotation. The
 * prefix starts with "/", so CustomKeyGenerator leaves out its own prefix: user 42 on getLicense
 * with no key and no template gives "/seg/userLicense/42~license".
 */
package com.brarolix.mt.commons.spring_cache;

import java.lang.annotation.Annotation;

public class UserLicenseBasedKeyGenerator extends PrimaryIdBasedKeyGenerator {

	@Override
	protected Class<? extends Annotation> cacheAnnotation() {
		return CacheUserLicense.class;
	}

	@Override
	protected Class<? extends Annotation> evictAnnotation() {
		return null;
	}

	@Override
	public String prefix() {
		return "/seg/userLicense/";
	}

	@Override
	protected DataFromAnnotation getDataFromAnnotation(Annotation cacheAnn, Annotation evictAnn) {
		CacheUserLicense cul = (CacheUserLicense) cacheAnn; // in case of non-caching and non-eviction, result will be null
		return cul != null ? DataFromAnnotation.caching(cul.key(), cul.template(), cul.expressionType(), cul.userIdPos()) : null;
	}
}
