/*
 * Pairs an input value with the output type used to read the same parameter back. The one-argument
 * constructor leaves the value null.
 */
package com.brarolix.mt.commons.dao;

import com.brarolix.mt.commons.vo.BaseVO;

public class InOutParam extends BaseVO {
	public final Object value;
	public final OutputParam outParam;
	
	public InOutParam(Object value, OutputParam outParam) {
		this.value = value;
		this.outParam = outParam;
	}
	public InOutParam(OutputParam outParam) {
		this(null, outParam);
	}
	
}
