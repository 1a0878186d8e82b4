/*
 * Wraps one search field value: a non-blank string, a non-null number or a non-null enum of either
 * the Java or the commons-lang kind, or an array of two or more values of one such kind. Each
 * constructor checks its input. A varargs constructor given a single element stores that element,
 * so the value is an array only when it holds two or more. isArray picks the branch taken by
 * toStringArray, toString, hashCode and equals.
 */
package com.brarolix.mt.commons.search;

import com.brarolix.mt.commons.vo.BaseVO;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.util.Assert;

/**
 * Field's value, being one or more strings, numbers, or enums.
 * A single value is held as is; several values are held as an array.
 */
@SuppressWarnings("rawtypes")
public class ValueWrapper extends BaseVO {

  private static final long serialVersionUID = 1L;

  //---------------------------------------------------------------------------
  // Constructor
  //---------------------------------------------------------------------------
  
  public ValueWrapper( String s ) {
    Assert.hasText( s, "null, empty, or blank string not allowed" );
    value = s;
  }
  public ValueWrapper( String ... strings ) {
    Assert.notEmpty( strings, "null or empty array not allowed" ); 
    for ( String s : strings ) {
      Assert.hasText( s, "null, empty, or blank string not allowed" );
    }
    // Collapsing a one-element array means new ValueWrapper(new String[]{"a"}) holds "a" and
    // equals new ValueWrapper("a"), while {"a","b"} is kept as the array.
    value = strings.length > 1 ? strings : strings[0];
  }
  public ValueWrapper( Number n ) {
    Assert.notNull( n, "null number not allowed" );
    value = n;
  }
  public ValueWrapper( Number ... numbers ) {
    Assert.notEmpty( numbers, "null or empty array not allowed" ); 
    for ( Number n : numbers ) {
      Assert.notNull( n, "null number not allowed" );
    }
    value = numbers.length > 1 ? numbers : numbers[0];
  }
  public ValueWrapper( Enum e ) {
    Assert.notNull( e, "null enum not allowed" );
    value = e;
  }
  public ValueWrapper( Enum ... enums ) {
    Assert.notEmpty( enums, "null or empty array not allowed" );
    Assert.noNullElements( enums, "null elements not allowed" );
    value = enums.length > 1 ? enums : enums[0];
  }
  public ValueWrapper( org.apache.commons.lang.enums.Enum e ) {
    Assert.notNull( e, "null enum not allowed" );
    value = e;
  }
  public ValueWrapper( org.apache.commons.lang.enums.Enum ... enums ) {
    Assert.notEmpty( enums, "null or empty array not allowed" );
    Assert.noNullElements( enums, "null elements not allowed" );
    value = enums.length > 1 ? enums : enums[0];
  }

  //---------------------------------------------------------------------------
  // Public API
  //---------------------------------------------------------------------------
  
  public final Serializable value;
  
  /**
   * True only for the array form of two or more values; a scalar value is a String, Number or
   * enum.
   */
  public boolean isArray() {
    return value.getClass().isArray();
  }
  
  //---------------------------------------------------------------------------
  // Helpers
  //---------------------------------------------------------------------------
  
  Object[] asArray() {
    // Throws ClassCastException on a scalar value, so callers check isArray first.
    return (Object[])value;
  }
  
  public String[] toStringArray() {
    // Only the array form is accepted; each element is converted with its own toString, so numbers
    // and enums become their text.
    Assert.isTrue( isArray(), "the value wrapped is not an array" );
    String[] arr = new String[asArray().length];
    for ( int i = 0; i < asArray().length; i++ ) {
      arr[i] = asArray()[i].toString();
    }
    return arr;
  }
  
  @Override
  public String toString() {
    return isArray() ? Arrays.toString( (Object[])value ) : value.toString();
  }
  
  @Override
  public int hashCode() {
    // The array form hashes by content, so wrappers with equal elements hash alike, in line with
    // Arrays.equals in equals.
    return isArray() ? ArrayUtils.hashCode( value ) : value.hashCode(); 
  }
  
  @Override
  public boolean equals( Object obj ) {
    
    if ( this == obj ) {
      return true;
    } else if ( !(obj instanceof ValueWrapper) ) {
      return false;
    }
    
    ValueWrapper that = (ValueWrapper)obj;
    // An array never equals a scalar: the array branch requires that.isArray, and a scalar's
    // equals given an array returns false.
    return isArray() ? that.isArray() && Arrays.equals( asArray(), that.asArray() ) 
                     : value.equals( that.value );
  }  
}
