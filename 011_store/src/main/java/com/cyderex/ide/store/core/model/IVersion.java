package com.cyderex.ide.store.core.model;

import com.google.common.collect.Sets;
import com.cyderex.ide.store.internal.core.model.StoreModelHelper;
import com.cyderex.mf.core.IModelProperty;
import com.cyderex.mf.core.annotations.CustomMethod;
import com.cyderex.mf.core.annotations.DefaultBooleanValue;
import com.cyderex.mf.core.annotations.DefaultEnumValue;
import com.cyderex.mf.core.annotations.DefaultIntegerValue;
import com.cyderex.mf.core.annotations.XPath;

import java.io.File;
import java.sql.Timestamp;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Interface for XML model element {@code Version}.
 */
public interface IVersion extends IStoreElement {

	/*
	 * Enumeration and constants.
	 */

	final File CLEAR_FILE = new File("");

	/** Version names made of one to three dot-separated numbers. */
	final Pattern NAME_PATTERN = Pattern.compile("^(\\d+)(\\.\\d+)?(\\.\\d+)?$");

	/**
	 * Kinds of binary files of a version, each enabled by a set of item resource types.
	 */
	public static enum BinaryFileType {
		/**
		 * values() includes UNKNOWN and any resource type added later, so MAIN is enabled for
		 * every item whatever its type.
		 */
		MAIN(IItem.ResourceType.values()),
		/**
		 * Enabled only for component items. For example, a COMPONENT item enables MAIN, TEMPLATES
		 * and SAMPLE_PROJECT.
		 */
		TEMPLATES(IItem.ResourceType.COMPONENT, IItem.ResourceType.MOBILE_COMPONENT),
		/**
		 * Enabled for every resource type except WEB_PROJECT, MOBILE_PROJECT and UNKNOWN. New
		 * resource types are not added automatically and must be listed here by hand.
		 */
		SAMPLE_PROJECT(IItem.ResourceType.BPM_PROJECT, IItem.ResourceType.STYLE_PROJECT,
				IItem.ResourceType.MOBILE_STYLE_PROJECT, IItem.ResourceType.TEMPLATE,
				IItem.ResourceType.MOBILE_TEMPLATE, IItem.ResourceType.COMPONENT, IItem.ResourceType.MOBILE_COMPONENT,
				IItem.ResourceType.VALIDATION_RULE, IItem.ResourceType.MOBILE_VALIDATION_RULE),
		/**
		 * BPM_PROJECT appears here and in SAMPLE_PROJECT. A BPM_PROJECT item therefore enables
		 * MAIN, SAMPLE_PROJECT and STYLE_PROJECT, while a WEB_PROJECT item enables only MAIN and
		 * STYLE_PROJECT.
		 */
		STYLE_PROJECT(IItem.ResourceType.BPM_PROJECT, IItem.ResourceType.WEB_PROJECT, IItem.ResourceType.MOBILE_PROJECT);

		/**
		 * Fixed when the constant is built and never replaced, so each constant keeps one shared
		 * set.
		 */
		private final Set<IItem.ResourceType> resTypes;

		private BinaryFileType(IItem.ResourceType... resTypes) {
			// Duplicate arguments collapse in the hash set. Guava's immutableEnumSet then gives an
			// unmodifiable set that iterates in ResourceType declaration order, whatever order the
			// arguments were listed in.
			this.resTypes = Sets.immutableEnumSet(Sets.newHashSet(resTypes));
		}

		/**
		 * Returns the shared immutable set itself. Calling add or remove on it throws
		 * UnsupportedOperationException instead of changing the mapping for other callers.
		 */
		public Set<IItem.ResourceType> getEnablingResourceTypes() {
			return resTypes;
		}
	}

	/**
	 * Name: {@code Binary}, type: {@code Boolean}.
	 * <pre><code>
     * &lt;xs:attribute name="Binary" type="xs:boolean" default="false" /&gt;
     * </code></pre>
	 */
	@DefaultBooleanValue(false)
	public interface Binary extends IModelProperty {
	}

	/**
	 * Name: {@code Templates}, type: {@code Boolean}.
	 * <pre><code>
     * &lt;xs:attribute name="Templates" type="xs:boolean" default="false" /&gt;
     * </code></pre>
	 */
	@DefaultBooleanValue(false)
	public interface Templates extends IModelProperty {
	}

	/**
	 * Name: {@code SampleProject}, type: {@code Boolean}.
	 * <pre><code>
     * &lt;xs:attribute name="SampleProject" type="xs:boolean" default="false" /&gt;
     * </code></pre>
	 */
	@DefaultBooleanValue(false)
	public interface SampleProject extends IModelProperty {
	}

	/**
	 * Name: {@code StyleProject}, type: {@code Boolean}.
	 * <pre><code>
     * &lt;xs:attribute name="StyleProject" type="xs:boolean" default="false" /&gt;
     * </code></pre>
	 */
	@DefaultBooleanValue(false)
	public interface StyleProject extends IModelProperty {
	}

	/**
	 * Name: {@code MobileStyleProject}, type: {@code Boolean}.
	 * <pre><code>
     * &lt;xs:attribute name="MobileStyleProject" type="xs:boolean" default="false" /&gt;
     * </code></pre>
	 */
	@DefaultBooleanValue(false)
	public interface MobileStyleProject extends IModelProperty {
	}

	/**
	 * Name: {@code RejectionReason}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:element name="RejectionReason" type="xs:string" /&gt;
     * </code></pre>
	 */
	public interface RejectionReason extends IModelProperty {
	}

	/**
	 * Name: {@code MinVersion}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:attribute name="MinVersion" type="xs:string" /&gt;
     * </code></pre>
	 */
	public interface MinVersion extends IModelProperty {
	}

	/**
	 * Name: {@code MaxVersion}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:attribute name="MaxVersion" type="xs:string" /&gt;
     * </code></pre>
	 */
	public interface MaxVersion extends IModelProperty {
	}

	/**
	 * Name: {@code UpdateTimestamp}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:attribute name="UpdateTimestamp" type="xs:string" /&gt;
     * </code></pre>
	 */
	public interface UpdateTimestamp extends IModelProperty {
	}

	/**
	 * Name: {@code Id}, type: {@code Integer}.
	 * <pre><code>
     * &lt;xs:attribute name="Id" type="xs:int" default="-2147483648" /&gt;
     * </code></pre>
	 */
	@DefaultIntegerValue(Integer.MIN_VALUE)
	public interface Id extends IModelProperty {
	}

	/**
	 * Name: {@code Ordinal}, type: {@code Integer}.
	 * <pre><code>
     * &lt;xs:attribute name="Ordinal" type="xs:int" default="-2147483648" /&gt;
     * </code></pre>
	 */
	@DefaultIntegerValue(Integer.MIN_VALUE)
	public interface Ordinal extends IModelProperty {
	}

	/**
	 * Name: {@code Name}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:element name="Name" type="xs:string" /&gt;
     * </code></pre>
	 */
	public interface Name extends IModelProperty {
	}

	/**
	 * Name: {@code ReleaseType}, type: {@code ReleaseType}.
	 * <pre><code>
     * &lt;xs:element name="ReleaseType" default="Unknown"&gt;
     *   &lt;xs:simpleType&gt;
     *     &lt;xs:restriction base="xs:NMTOKEN"&gt;
     *      &lt;xs:enumeration value="Stable" /&gt;
     *      &lt;xs:enumeration value="Nightly" /&gt;
     *      &lt;xs:enumeration value="SourceRepository" /&gt;
     *      &lt;xs:enumeration value="Unknown" /&gt;
     *     &lt;/xs:restriction&gt;
     *   &lt;/xs:simpleType&gt;
     * &lt;/xs:element&gt;
     * </code></pre>
	 */
	public static enum ReleaseType implements IModelProperty {
		/**
		 * Constants follow the schema tokens Stable, Nightly, SourceRepository and Unknown.
		 * SOURCE_REPOSITORY stands for the single camel-case token SourceRepository.
		 */
		STABLE,
		NIGHTLY,
		SOURCE_REPOSITORY,
		/**
		 * UNKNOWN is the default for a version with no ReleaseType value.
		 */
		@DefaultEnumValue
		UNKNOWN
	}

	/**
	 * Name: {@code EditStatus}, type: {@code Status}.
	 * <pre><code>
     * &lt;xs:element name="Status" default="Approved"&gt;
     *  &lt;xs:simpleType&gt;
     *   &lt;xs:restriction base="xs:NMTOKEN"&gt;
     *    &lt;xs:enumeration value="Approved"/&gt;
     *    &lt;xs:enumeration value="Editable"/&gt;
     *    &lt;xs:enumeration value="Submitted"/&gt;
     *    &lt;xs:enumeration value="Rejected"/&gt;
     *   &lt;/xs:restriction&gt;
     *  &lt;/xs:simpleType&gt;
     * &lt;/xs:element&gt;
     * </code></pre>
	 */
	public static enum EditStatus implements IModelProperty {
		/**
		 * APPROVED is the default. This enum differs from IItem.EditStatus: it has EDITABLE and
		 * SUBMITTED where the item enum has PENDING, so values cannot be mapped between the two by
		 * name.
		 */
		@DefaultEnumValue
		APPROVED,
		EDITABLE,
		SUBMITTED,
		/**
		 * REJECTED pairs with the version's own RejectionReason property, which is separate from
		 * the item's RejectionReason.
		 */
		REJECTED
	}

	/**
	 * Name: {@code Status}, type: {@code Status}.
	 * <pre><code>
     * &lt;xs:element name="Status" default="Disabled"&gt;
     *   &lt;xs:simpleType&gt;
     *     &lt;xs:restriction base="xs:NMTOKEN"&gt;
     *      &lt;xs:enumeration value="Enabled" /&gt;
     *      &lt;xs:enumeration value="Disabled" /&gt;
     *     &lt;/xs:restriction&gt;
     *   &lt;/xs:simpleType&gt;
     * &lt;/xs:element&gt;
     * </code></pre>
	 */
	public static enum Status implements IModelProperty {
		/**
		 * Only two states, independent of EditStatus. A version may be APPROVED and still
		 * DISABLED.
		 */
		ENABLED,
		/**
		 * DISABLED is the default, so a version whose Status was never set reads as not enabled.
		 */
		@DefaultEnumValue
		DISABLED
	}

	/*
	 * Single methods for property ReleaseNotes.
	 */

	/**
	 * Gets the value for property {@code ReleaseNotes}.
	 * <pre><code>
     * &lt;xs:element name="ReleaseNotes" type="ReleaseNotes" /&gt;
     * </code></pre>
	 */
	public IReleaseNotes getReleaseNotes();

	/**
	 * Sets the value for property {@code ReleaseNotes}.
	 * <pre><code>
     * &lt;xs:element name="ReleaseNotes" type="ReleaseNotes" /&gt;
     * </code></pre>
	 */
	public void setReleaseNotes(IReleaseNotes value);

	/*
	 * Virtual methods for property ReleaseNotes.
	 */

	/**
	 * Gets ReleaseNotes/Text.
	 */
	@XPath("ReleaseNotes")
	public String getReleaseNotesText();

	/*
	 * Methods for property Id.
	 */

	/**
	 * Gets the value for property {@code Id}.
	 * <pre><code>
     * &lt;xs:attribute name="Id" type="xs:int" default="-2147483648" /&gt;
     * </code></pre>
	 */
	public int getId();

	/**
	 * Sets the value for property {@code Id}.
	 * <pre><code>
     * &lt;xs:attribute name="Id" type="xs:int" default="-2147483648" /&gt;
     * </code></pre>
	 */
	public void setId(int value);

	/*
	 * Methods for property Binary.
	 */

	/**
	 * Tells if property {@code Binary} has a value.
	 * <pre><code>
     * &lt;xs:attribute name="Binary" type="xs:boolean" default="false" /&gt;
     * </code></pre>
	 */
	public boolean hasBinary();

	/*
	 * Methods for property Templates.
	 */

	/**
	 * Tells if property {@code Templates} has a value.
	 * <pre><code>
     * &lt;xs:attribute name="Templates" type="xs:boolean" default="false" /&gt;
     * </code></pre>
	 */
	public boolean hasTemplates();

	/*
	 * Methods for property SampleProject.
	 */

	/**
	 * Tells if property {@code SampleProject} has a value.
	 * <pre><code>
     * &lt;xs:attribute name="SampleProject" type="xs:boolean" default="false" /&gt;
     * </code></pre>
	 */
	public boolean hasSampleProject();

	/*
	 * Methods for property StyleProject.
	 */

	/**
	 * Tells if property {@code StyleProject} has a value.
	 * <pre><code>
     * &lt;xs:attribute name="StyleProject" type="xs:boolean" default="false" /&gt;
     * </code></pre>
	 */
	public boolean hasStyleProject();

	/*
	 * Methods for property parent::Item.
	 */

	/**
	 * Gets the value for property {@code parent::Item}.
	 */
	@XPath("parent::Item")
	public IItem getItem();

	/*
	 * Methods for property RejectionReason.
	 */

	/**
	 * Gets the value for property {@code RejectionReason}.
	 * <pre><code>
     * &lt;xs:element name="RejectionReason" type="xs:string" /&gt;
     * </code></pre>
	 */
	public String getRejectionReason();

	/**
	 * Sets the value for property {@code RejectionReason}.
	 * <pre><code>
     * &lt;xs:element name="RejectionReason" type="xs:string" /&gt;
     * </code></pre>
	 */
	public void setRejectionReason(String value);

	/*
	 * Methods for property MinVersion.
	 */

	/**
	 * Gets the value for property {@code MinVersion}.
	 * <pre><code>
     * &lt;xs:attribute name="MinVersion" type="xs:string" /&gt;
     * </code></pre>
	 */
	public String getMinVersion();

	/*
	 * Methods for property MaxVersion.
	 */

	/**
	 * Gets the value for property {@code MaxVersion}.
	 * <pre><code>
     * &lt;xs:attribute name="MaxVersion" type="xs:string" /&gt;
     * </code></pre>
	 */
	public String getMaxVersion();

	/*
	 * Methods for property Ordinal.
	 */

	/**
	 * Gets the value for property {@code Ordinal}.
	 * <pre><code>
     * &lt;xs:attribute name="Ordinal" type="xs:int" default="-2147483648" /&gt;
     * </code></pre>
	 */
	public int getOrdinal();

	/**
	 * Sets the value for property {@code Ordinal}.
	 * <pre><code>
     * &lt;xs:attribute name="Ordinal" type="xs:int" default="-2147483648" /&gt;
     * </code></pre>
	 */
	public void setOrdinal(int value);

	/*
	 * Methods for property Name.
	 */

	/**
	 * Gets the value for property {@code Name}.
	 * <pre><code>
     * &lt;xs:element name="Name" type="xs:string" /&gt;
     * </code></pre>
	 */
	public String getName();

	/**
	 * Sets the value for property {@code Name}.
	 * <pre><code>
     * &lt;xs:element name="Name" type="xs:string" /&gt;
     * </code></pre>
	 */
	public void setName(String value);

	/*
	 * Methods for property ReleaseType.
	 */

	/**
	 * Gets the value for property {@code ReleaseType}.
	 * <pre><code>
     * &lt;xs:element name="ReleaseType" default="Unknown"&gt;
     *   &lt;xs:simpleType&gt;
     *     &lt;xs:restriction base="xs:NMTOKEN"&gt;
     *      &lt;xs:enumeration value="Stable" /&gt;
     *      &lt;xs:enumeration value="Nightly" /&gt;
     *      &lt;xs:enumeration value="SourceRepository" /&gt;
     *      &lt;xs:enumeration value="Unknown" /&gt;
     *     &lt;/xs:restriction&gt;
     *   &lt;/xs:simpleType&gt;
     * &lt;/xs:element&gt;
     * </code></pre>
	 */
	public ReleaseType getReleaseType();

	/**
	 * Sets the value for property {@code ReleaseType}.
	 * <pre><code>
     * &lt;xs:element name="ReleaseType" default="Unknown"&gt;
     *   &lt;xs:simpleType&gt;
     *     &lt;xs:restriction base="xs:NMTOKEN"&gt;
     *      &lt;xs:enumeration value="Stable" /&gt;
     *      &lt;xs:enumeration value="Nightly" /&gt;
     *      &lt;xs:enumeration value="SourceRepository" /&gt;
     *      &lt;xs:enumeration value="Unknown" /&gt;
     *     &lt;/xs:restriction&gt;
     *   &lt;/xs:simpleType&gt;
     * &lt;/xs:element&gt;
     * </code></pre>
	 */
	public void setReleaseType(ReleaseType value);

	/*
	 * Methods for property EditStatus.
	 */

	/**
	 * Gets the value for property {@code EditStatus}.
	 * <pre><code>
     * &lt;xs:element name="Status" default="Approved"&gt;
     *  &lt;xs:simpleType&gt;
     *   &lt;xs:restriction base="xs:NMTOKEN"&gt;
     *    &lt;xs:enumeration value="Approved"/&gt;
     *    &lt;xs:enumeration value="Editable"/&gt;
     *    &lt;xs:enumeration value="Submitted"/&gt;
     *    &lt;xs:enumeration value="Rejected"/&gt;
     *   &lt;/xs:restriction&gt;
     *  &lt;/xs:simpleType&gt;
     * &lt;/xs:element&gt;
     * </code></pre>
	 */
	public EditStatus getEditStatus();

	/**
	 * Sets the value for property {@code EditStatus}.
	 * <pre><code>
     * &lt;xs:element name="Status" default="Approved"&gt;
     *  &lt;xs:simpleType&gt;
     *   &lt;xs:restriction base="xs:NMTOKEN"&gt;
     *    &lt;xs:enumeration value="Approved"/&gt;
     *    &lt;xs:enumeration value="Editable"/&gt;
     *    &lt;xs:enumeration value="Submitted"/&gt;
     *    &lt;xs:enumeration value="Rejected"/&gt;
     *   &lt;/xs:restriction&gt;
     *  &lt;/xs:simpleType&gt;
     * &lt;/xs:element&gt;
     * </code></pre>
	 */
	public void setEditStatus(EditStatus value);

	/*
	 * Methods for property Status.
	 */

	/**
	 * Gets the value for property {@code Status}.
	 * <pre><code>
     * &lt;xs:element name="Status" default="Disabled"&gt;
     *   &lt;xs:simpleType&gt;
     *     &lt;xs:restriction base="xs:NMTOKEN"&gt;
     *      &lt;xs:enumeration value="Enabled" /&gt;
     *      &lt;xs:enumeration value="Disabled" /&gt;
     *     &lt;/xs:restriction&gt;
     *   &lt;/xs:simpleType&gt;
     * &lt;/xs:element&gt;
     * </code></pre>
	 */
	public Status getStatus();

	/**
	 * Sets the value for property {@code Status}.
	 * <pre><code>
     * &lt;xs:element name="Status" default="Disabled"&gt;
     *   &lt;xs:simpleType&gt;
     *     &lt;xs:restriction base="xs:NMTOKEN"&gt;
     *      &lt;xs:enumeration value="Enabled" /&gt;
     *      &lt;xs:enumeration value="Disabled" /&gt;
     *     &lt;/xs:restriction&gt;
     *   &lt;/xs:simpleType&gt;
     * &lt;/xs:element&gt;
     * </code></pre>
	 */
	public void setStatus(Status value);

	/*
	 * Single virtual methods.
	 */

	/**
	 * Gets timestamp attribute as a temporal data type.
	 */
	@CustomMethod(StoreModelHelper.class)
	public Timestamp getUpdateTimestamp();

}
