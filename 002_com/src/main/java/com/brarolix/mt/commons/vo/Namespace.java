/*
 * Scopes assets by a type plus a course ID. The shared ALL and NONE constants carry courseId -1,
 * and only the public long constructor builds a COURSE_ID namespace, rejecting negative IDs. Both
 * setters call checkCanBeModified first. That check compares by identity, so only the two constant
 * objects refuse changes. A separately built new Namespace(NamespaceTypeEnum.ALL) stays mutable.
 * defaultNamespace maps null to NONE.
 */
package com.brarolix.mt.commons.vo;

import org.springframework.util.Assert;

/**
 * Identifies the namespace of assets: ALL, NONE or a specific course ID.
 * 
 */
public class Namespace extends BaseVO {
	public static final long serialVersionUID = 1L;
	
	public static final Namespace ALL = new Namespace(NamespaceTypeEnum.ALL);
	public static final Namespace NONE = new Namespace(NamespaceTypeEnum.NONE);

	private NamespaceTypeEnum type;
	private long courseId;
	
	public Namespace() {
		this(NamespaceTypeEnum.NONE);
	}
	
	public Namespace(NamespaceTypeEnum type) {
		this(type, -1);
	}
	
	public Namespace(long courseId) {
		this(NamespaceTypeEnum.COURSE_ID, courseId);
		
		// The check runs after the fields are set, so new Namespace(-1) throws instead of yielding
		// a course namespace without a valid ID.
		Assert.isTrue(courseId > -1, "Invalid courseId");
	}
	
	private Namespace(NamespaceTypeEnum type, long courseId) {
		Assert.notNull(type);
		
		this.type = type;
		this.courseId = courseId;
	}
	
	public NamespaceTypeEnum getType() {
		return type;
	}
	
	public void setType(NamespaceTypeEnum type) {
		checkCanBeModified();

		this.type = type;
	}

	public long getCourseId() {
		return courseId;
	}
	
	public void setCourseId(long courseId) {
		checkCanBeModified();

		this.courseId = courseId;
	}
	
	public Long getVOId() {
		// Gives null for ALL and NONE; for COURSE_ID with courseId 42 it gives 42.
		return type == NamespaceTypeEnum.ALL || type == NamespaceTypeEnum.NONE ? null : Long.valueOf(getCourseId());
	}
	
	public static enum NamespaceTypeEnum {
		ALL, NONE, COURSE_ID
	};

	private void checkCanBeModified() {
		if (!(this == ALL || this == NONE)) {
			return;
		}
		
		throw new UnsupportedOperationException("Cannot modify a constant instance of Namespace");
	}
	
	/**
	 * Type-safe method to assert that this namespace identifies a specific course ID.
	 */
	public static void assertIsCourse(Namespace ns) {
		Assert.isTrue(ns != null && ns.type == Namespace.NamespaceTypeEnum.COURSE_ID && ns.courseId > -1, "Invalid namespace, not a course");
	}
	
	/**
	 * Always returns a non-null Namespace.
	 * 
	 * @param ns
	 * @return Namespace
	 */
	public static Namespace defaultNamespace(Namespace ns) {
		return ns == null ? NONE : ns;
	}
}
