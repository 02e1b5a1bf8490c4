package com.cyderex.ide.store.core.model;

import com.cyderex.mf.core.IModelProperty;
import com.cyderex.mf.core.annotations.DefaultEnumValue;
import com.cyderex.mf.core.annotations.DefaultIntegerValue;

/**
 * Interface for XML model element {@code ManagementEvent}.
 */
public interface IManagementEvent {

	/**
	 * Name: {@code Id}, type: {@code Integer}.
	 * <pre><code>
     * &lt;xs:element name="Id" type="xs:int" default="-2147483648" /&gt;
     * </code></pre>
	 */
	@DefaultIntegerValue(Integer.MIN_VALUE)
	interface Id extends IModelProperty {
	}

	/**
	 * Name: {@code User}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:element name="User" type="xs:string" /&gt;
     * </code></pre>
	 */
	interface User extends IModelProperty {
	}

	/**
	 * Name: {@code Message}, type: {@code Message}.
	 * <pre><code>
     * &lt;xs:element name="Message" default="Unknown"&gt;
     *   &lt;xs:simpleType&gt;
     *     &lt;xs:restriction base="xs:NMTOKEN"&gt;
     *      &lt;xs:enumeration value="Submitted" /&gt;
     *      &lt;xs:enumeration value="Approved" /&gt;
     *      &lt;xs:enumeration value="Rejected" /&gt;
     *      &lt;xs:enumeration value="Unknown" /&gt;
     *     &lt;/xs:restriction&gt;
     *   &lt;/xs:simpleType&gt;
     * &lt;/xs:element&gt;
     * </code></pre>
	 */
	static enum Message implements IModelProperty {
		/**
		 * Constants follow the schema tokens Submitted, Approved, Rejected and Unknown in order.
		 * As a member of the interface, the enum is implicitly public and visible to other packages.
		 */
		SUBMITTED,
		APPROVED,
		REJECTED,
		/**
		 * UNKNOWN is the default, matching the schema default, so an event whose Message is
		 * missing reads as UNKNOWN rather than null.
		 */
		@DefaultEnumValue
		UNKNOWN
	}

	/**
	 * Name: {@code Timestamp}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:element name="Timestamp" type="xs:string" /&gt;
     * </code></pre>
	 */
	interface Timestamp extends IModelProperty {
	}

	/**
	 * Name: {@code ObjectId}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:element name="ObjectId" type="xs:string" /&gt;
     * </code></pre>
	 */
	interface ObjectId extends IModelProperty {
	}

	/**
	 * Name: {@code RejectionReason}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:element name="RejectionReason" type="xs:string" /&gt;
     * </code></pre>
	 */
	interface RejectionReason extends IModelProperty {
	}

}
