package com.cyderex.ide.store.core.model;

import java.util.List;

/**
 * Interface for XML model element {@code Reviews}.
 */
public interface IReviews extends IStoreElement {

	/*
	 * List methods for property Review.
	 */

	/**
	 * Gets the list of property {@code Review}.
	 * <pre><code>
     * &lt;xs:element name="Review" type="Review"maxOccurs="unbounded"/&gt;
     * </code></pre>
	 */
	public List<IReview> getReviewList();

}
