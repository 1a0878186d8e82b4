/*
 * Models a span of Comparable values whose bounds are inclusive, where a null bound leaves that
 * side open. The constructor rejects the case where both bounds are null. For Range(null, 10), the
 * values 10 and below are in range and 11 is not. equals and hashCode compare the two bounds and
 * treat null as a value.
 */
package com.brarolix.mt.commons.util;

import com.brarolix.mt.commons.vo.BaseVO;

import org.apache.commons.lang.ObjectUtils;
import org.springframework.util.Assert;

/**
 * Basic range of comparable values; either bound may be open (null)
 * 
 */
public class Range<T extends Comparable> extends BaseVO {

  private static final long serialVersionUID = 1L;

  public final T from;

  public final T to;

  public Range(T from, T to) {
    Assert.isTrue(from != null || to != null, "Both 'from' and 'to' cannot be null");
    this.from = from;
    this.to = to;
  }

  public boolean isInRange(T value) {
    Assert.notNull(value, "value is required");
    return (from == null || value.compareTo(from) >= 0) && (to == null || value.compareTo(to) <= 0);

  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Range)) {
      return false;
    }
    Range r = (Range) obj;
    return ObjectUtils.equals(from, r.from) && ObjectUtils.equals(to, r.to);
  }

  @Override
  public int hashCode() {
    // ObjectUtils.hashCode gives 0 for a null bound, so open ranges still hash.
    return ObjectUtils.hashCode(from) + 43 * ObjectUtils.hashCode(to);
  }
}
