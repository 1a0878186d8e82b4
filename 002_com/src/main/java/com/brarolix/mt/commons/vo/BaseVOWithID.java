package com.brarolix.mt.commons.vo;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.util.Assert;

/**
 * Abstract base class for all VOs/DTOs identified by a long ID.
 * 
 * If you use Lists in subclasses, remember to annotate as @XmlElementWrapper
 * 
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class BaseVOWithID extends BaseVO implements Comparable, HasID {
	private static final long serialVersionUID = 1L;

	/**
	 * A value of -1 means no ID has been assigned yet.
	 */
	protected long id;
	
	protected BaseVOWithID() {
		this(-1);
	}
	
	protected BaseVOWithID(long id) {
		this.id = id;
	}
	
	public long getId() {
		return id;
	}
	
	protected void resetId() {
		id = -1;
	}

	/**
	 * An ID can be set while it is -1, or set again to the same value. Any other change fails the
	 * assertion.
	 */
	public void setId(long id) {
		Assert.isTrue(this.id == -1 || this.id == id, "id has already been set!");
		this.id = id;
	}
	
	/**
	 * WARNING!! IDs are equal on the same class for this type!
	 */
	public boolean equals(Object obj) {
		// Only the class and the ID count, not other fields. Two unassigned instances (both -1) of
		// one class are equal.
		return (obj != null && getClass() == obj.getClass()) &&
					(id == ((BaseVOWithID)obj).id);
	}

	public int hashCode() {
		// Only the low 32 bits are kept, so IDs that differ only above them share a hash code.
		return (int)id;
	}

	public String toString() {
		return new ToStringBuilder(this).append("id", id).toString();
	}
	
	/**
	 * A bare Long ID is accepted too. Null or any other type throws ClassCastException.
	 */
	public int compareTo(Object o) {
		if (o instanceof BaseVOWithID) {
			return (new Long(this.id)).compareTo(new Long(((BaseVOWithID)o).id));
		} else if (o instanceof Long) {
			return (new Long(this.id)).compareTo((Long)o);
		} else {
			throw new ClassCastException("Expected subclass of " + getClass() + " or Long but have " + (o == null ? o : o.getClass().getName()));
		}
	}
	
	/**
	 * @param vos
	 * @return long[] IDs, or null if vos is null
	 */
	public static long[] getIDs(BaseVOWithID[] vos) {
		if (vos == null) {
			return null;
		}
		long IDs[] = new long[vos.length];
		for (int i=0; i < vos.length; i++) {
			IDs[i] = vos[i].getId();
		}
		
		return IDs;
	}
	
	/**
	 * @param vos
	 * @return long[] IDs, or null if vos is null
	 */
	public static long[] getIDs(Collection<? extends HasID> vos) {
		if (vos == null) {
			return null;
		}
		// Order follows the collection's iteration, and a null element throws
		// NullPointerException.
		long IDs[] = new long[vos.size()];
		int index = 0;
		for (HasID vo : vos) {
			IDs[index++] = vo.getId();
		}
		
		return IDs;
	}
}
