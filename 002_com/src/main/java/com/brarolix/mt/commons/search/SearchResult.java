package com.brarolix.mt.commons.search;

import com.brarolix.mt.commons.vo.BaseVO;

import java.util.Collections;
import java.util.List;

import org.springframework.util.Assert;

/**
 * A container for the search results: the list of value objects of a given type and
 * the total hits found (which may not necessarily match the length of the {@link #getObjects()}, but which
 * generally does).
 * 
 */
public class SearchResult<VO extends BaseVO> extends BaseVO {

	private static final long serialVersionUID = 1L;

	private List<VO> vos;
	private int hitsCount;

	public SearchResult() {
	}

	public SearchResult(List<VO> vos, int hitsCount) {
		// A null list becomes an empty list.
		this.vos = vos == null ? Collections.<VO>emptyList() : vos;
		// A negative hit count throws IllegalArgumentException.
		Assert.isTrue(hitsCount >= 0);
		this.hitsCount = hitsCount;
	}

    /**
     * @return the number of hits found (non-negative)
     */
	public int getHitsCount() {
		return hitsCount;
	}

	/**
	 * @return the value objects for the rows retrieved by the search request (null when default-constructed)
	 */
	public List<VO> getObjects() {
		return vos;
	}

	@Override
	public int hashCode() {
		return vos.hashCode() + 17 * hitsCount;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object obj) {

		if (this == obj) {
			return true;
		}

		if (!(obj instanceof SearchResult<?>)) {
			return false;
		}

		SearchResult<VO> that = (SearchResult<VO>)obj;

		// Compares list contents and hit count; the element type is not checked.
		return vos.equals(that.vos) && hitsCount == that.hitsCount;
	}

}
