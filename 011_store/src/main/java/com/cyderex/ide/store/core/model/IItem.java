package com.cyderex.ide.store.core.model;

import com.google.common.base.Supplier;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.base.annotations.WordFormatText;
import com.cyderex.ide.store.internal.core.model.StoreModelHelper;
import com.cyderex.mf.core.IModelProperty;
import com.cyderex.mf.core.annotations.CustomMethod;
import com.cyderex.mf.core.annotations.DefaultBooleanValue;
import com.cyderex.mf.core.annotations.DefaultEnumValue;
import com.cyderex.mf.core.annotations.DefaultIntegerValue;
import com.cyderex.mf.core.annotations.XPath;

import java.io.File;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Interface for XML model element {@code Item}.
 */
public interface IItem extends IStoreElement {

	/*
	 * Enumeration and constants.
	 */

	final File CLEAR_FILE = new File("");
	/**
	 * Fields in an interface are implicitly public static final, so this supplier is a single
	 * shared instance. It returns IfmlNature.WEB only when get is called, which lets the
	 * ResourceType constants below name a nature in their constructor arguments without reading
	 * IfmlNature when the constants are built.
	 */
	final Supplier<IfmlNature> WEB_NATURE = new Supplier<IfmlNature>() {
		public IfmlNature get() {
			return IfmlNature.WEB;
		}
	};
	/**
	 * Same pattern as WEB_NATURE, returning IfmlNature.MOBILE. Every mobile resource type below is
	 * built with this supplier, and every other non-UNKNOWN type with WEB_NATURE.
	 */
	final Supplier<IfmlNature> MOBILE_NATURE = new Supplier<IfmlNature>() {
		public IfmlNature get() {
			return IfmlNature.MOBILE;
		}
	};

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
	 * Name: {@code Name}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:attribute name="Name" type="xs:string" /&gt;
     * </code></pre>
	 */
	public interface Name extends IModelProperty {
	}

	/**
	 * Name: {@code Author}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:element name="Author" type="xs:string" /&gt;
     * </code></pre>
	 */
	public interface Author extends IModelProperty {
	}

	/**
	 * Name: {@code AuthorDisplayName}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:element name="AuthorDisplayName" type="xs:string" /&gt;
     * </code></pre>
	 */
	public interface AuthorDisplayName extends IModelProperty {
	}

	/**
	 * Name: {@code Compatibility}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:element name="Compatibility" type="xs:string" /&gt;
     * </code></pre>
	 */
	public interface Compatibility extends IModelProperty {
	}

	/**
	 * Name: {@code Tags}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:element name="Tags" type="xs:string" /&gt;
     * </code></pre>
	 */
	public interface Tags extends IModelProperty {
	}

	/**
	 * Name: {@code RequesterReview}, type: {@code Boolean}.
	 * <pre><code>
     * &lt;xs:attribute name="RequesterReview" type="xs:boolean" default="false" /&gt;
     * </code></pre>
	 */
	@DefaultBooleanValue(false)
	public interface RequesterReview extends IModelProperty {
	}

	/**
	 * Name: {@code VoteUpCount}, type: {@code Integer}.
	 * <pre><code>
     * &lt;xs:attribute name="VoteUpCount" type="xs:int" default="0" /&gt;
     * </code></pre>
	 */
	@DefaultIntegerValue(0)
	public interface VoteUpCount extends IModelProperty {
	}

	/**
	 * Name: {@code VoteUp}, type: {@code Boolean}.
	 * <pre><code>
     * &lt;xs:attribute name="VoteUp" type="xs:boolean" default="false" /&gt;
     * </code></pre>
	 */
	@DefaultBooleanValue(false)
	public interface VoteUp extends IModelProperty {
	}

	/**
	 * Name: {@code ReviewCount}, type: {@code Integer}.
	 * <pre><code>
     * &lt;xs:attribute name="ReviewCount" type="xs:int" default="0" /&gt;
     * </code></pre>
	 */
	@DefaultIntegerValue(0)
	public interface ReviewCount extends IModelProperty {
	}

	/**
	 * Name: {@code DownloadCount}, type: {@code Integer}.
	 * <pre><code>
     * &lt;xs:attribute name="DownloadCount" type="xs:int" default="0" /&gt;
     * </code></pre>
	 */
	@DefaultIntegerValue(0)
	public interface DownloadCount extends IModelProperty {
	}

	/**
	 * Name: {@code Screenshots}, type: {@code Boolean}.
	 * <pre><code>
     * &lt;xs:attribute name="Screenshots" type="xs:boolean" default="false" /&gt;
     * </code></pre>
	 */
	@DefaultBooleanValue(false)
	public interface Screenshots extends IModelProperty {
	}

	/**
	 * Name: {@code Thumbnail}, type: {@code Boolean}.
	 * <pre><code>
     * &lt;xs:attribute name="Thumbnail" type="xs:boolean" default="false" /&gt;
     * </code></pre>
	 */
	@DefaultBooleanValue(false)
	public interface Thumbnail extends IModelProperty {
	}

	/**
	 * Name: {@code ResourceType}, type: {@code ResourceType}.
	 * <pre><code>
     * &lt;xs:element name="ResourceType" default="Unknown"&gt;
     *   &lt;xs:simpleType&gt;
     *     &lt;xs:restriction base="xs:NMTOKEN"&gt;
     *      &lt;xs:enumeration value="WebProject" /&gt;
     *      &lt;xs:enumeration value="MobileProject" /&gt;
     *      &lt;xs:enumeration value="BPMProject" /&gt;
     *      &lt;xs:enumeration value="StyleProject" /&gt;
     *      &lt;xs:enumeration value="MobileStyleProject" /&gt;
     *      &lt;xs:enumeration value="Template" /&gt;
     *      &lt;xs:enumeration value="MobileTemplate" /&gt;
     *      &lt;xs:enumeration value="Component" /&gt;
     *      &lt;xs:enumeration value="MobileComponent" /&gt;
     *      &lt;xs:enumeration value="ValidationRule" /&gt;
     *      &lt;xs:enumeration value="MobileValidationRule" /&gt;
     *      &lt;xs:enumeration value="Unknown" /&gt;
     *     &lt;/xs:restriction&gt;
     *   &lt;/xs:simpleType&gt;
     * &lt;/xs:element&gt;
     * </code></pre>
	 */
	public static enum ResourceType implements IModelProperty {
		/**
		 * Display wording for this constant is given explicitly in the uncapitalized-words format.
		 * Constants without a WordFormatText annotation declare no wording in this file.
		 */
		@WordFormatText(format=WordFormat.UNCAPITALIZED_WORDS, value="Web project")
		WEB_PROJECT ("WebProjects/", WEB_NATURE),

		/**
		 * Same single-format wording as WEB_PROJECT. The prefix MobileProjects/ is used by this
		 * constant alone.
		 */
		@WordFormatText(format=WordFormat.UNCAPITALIZED_WORDS, value="Mobile project")
		MOBILE_PROJECT("MobileProjects/", MOBILE_NATURE),

		/**
		 * Two formats paired with two values in the same order: UNCAPITALIZED_WORDS gives "BPMN
		 * project" and CAPITALIZED_WORDS gives "BPMN Project". The format and value arrays must
		 * stay the same length and in matching order.
		 */
		@WordFormatText(
			format={ WordFormat.UNCAPITALIZED_WORDS, WordFormat.CAPITALIZED_WORDS },
			value={ "BPMN project", "BPMN Project"}
		)
		BPM_PROJECT("BPMProjects/", WEB_NATURE),

		/**
		 * Web and mobile styles use different folders, Styles/ and MobileStyles/. The template,
		 * component and validation-rule pairs that follow do not.
		 */
		STYLE_PROJECT("Styles/", WEB_NATURE),
		MOBILE_STYLE_PROJECT ("MobileStyles/", MOBILE_NATURE),
		/**
		 * TEMPLATE and MOBILE_TEMPLATE share the prefix Templates/. For this pair only the nature,
		 * WEB or MOBILE, tells them apart.
		 */
		TEMPLATE("Templates/", WEB_NATURE),
		MOBILE_TEMPLATE("Templates/", MOBILE_NATURE),
		/**
		 * COMPONENT and MOBILE_COMPONENT share the prefix Components/. Code that picks a resource
		 * type from the prefix alone cannot tell these two apart.
		 */
		COMPONENT("Components/", WEB_NATURE),
		MOBILE_COMPONENT("Components/", MOBILE_NATURE),
		/**
		 * VALIDATION_RULE and MOBILE_VALIDATION_RULE share the prefix ValidationRules/ and differ
		 * only by nature.
		 */
		VALIDATION_RULE("ValidationRules/", WEB_NATURE),
		MOBILE_VALIDATION_RULE("ValidationRules/", MOBILE_NATURE),

		/**
		 * UNKNOWN is the schema default. It is the only constant with an empty prefix and a null
		 * supplier, so it is the only one whose getIfmlNature returns null.
		 */
		@DefaultEnumValue
		UNKNOWN("", null);

		// --- implementation details

		private final String bindingPathPrefix;
		/**
		 * Null only for UNKNOWN. Every other constant is given WEB_NATURE or MOBILE_NATURE.
		 */
		private final Supplier<IfmlNature> fIfmlNatureSupplier;

		/**
		 * The supplier is nullable so that UNKNOWN can declare no nature. Every constant passes a
		 * non-null prefix literal.
		 */
		private ResourceType(String bindingPathPrefix, @Nullable Supplier<IfmlNature> ifmlNatureSupplier) {
			this.bindingPathPrefix = bindingPathPrefix;
			this.fIfmlNatureSupplier = ifmlNatureSupplier ;
		}

		/**
		 * Never null; it is empty only for UNKNOWN. Every non-empty prefix ends with a slash, so
		 * it names a whole leading folder. Three prefixes are each shared by a web and a mobile
		 * type.
		 */
		public String getBindingPathPrefix() { return bindingPathPrefix ; }

		/**
		 * Returns the dependent IFML nature when declared for this resource type, and
		 * null otherwise.
		 */
		public @Nullable IfmlNature getIfmlNature() {
			// The supplier is called on every call and nothing is cached. Both suppliers return a
			// fixed enum constant, so repeated calls give the same result.
			if (fIfmlNatureSupplier != null) {
				return fIfmlNatureSupplier.get() ;
			}
			else {
				// Reached only for UNKNOWN, so callers must handle a null nature when the resource
				// type may be UNKNOWN.
				return null ;
			}
		}
	}

	/**
	 * Name: {@code Visibility}, type: {@code Visibilty}.
	 * <pre><code>
     * &lt;xs:element name="Visibility" default="Unknonwn"&gt;
     *   &lt;xs:simpleType&gt;
     *     &lt;xs:restriction base="xs:NMTOKEN"&gt;
     *      &lt;xs:enumeration value="Public" /&gt;
     *      &lt;xs:enumeration value="Internal" /&gt;
     *      &lt;xs:enumeration value="Unknown" /&gt;
     *     &lt;/xs:restriction&gt;
     *   &lt;/xs:simpleType&gt;
     * &lt;/xs:element&gt;
     * </code></pre>
	 */
	public static enum Visibility implements IModelProperty {
		/**
		 * Constants follow the schema tokens Public, Internal and Unknown in that order.
		 */
		PUBLIC,
		INTERNAL,
		/**
		 * UNKNOWN is the default, so an item with no Visibility value reads as UNKNOWN, not PUBLIC
		 * or INTERNAL.
		 */
		@DefaultEnumValue
		UNKNOWN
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
		 * Only two states. DISABLED is the default, so an item whose Status was never set reads as
		 * not enabled.
		 */
		ENABLED,
		@DefaultEnumValue
		DISABLED
	}

	/**
	 * Name: {@code TempName}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:element name="TempName" type="xs:string" /&gt;
     * </code></pre>
	 */
	public interface TempName extends IModelProperty {
	}

	/**
	 * Name: {@code TempTags}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:element name="TempTags" type="xs:string" /&gt;
     * </code></pre>
	 */
	public interface TempTags extends IModelProperty {
	}

	/**
	 * Name: {@code TempImageData}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:element name="TempImageData" type="xs:string" /&gt;
     * </code></pre>
	 */
	public interface TempImageData extends IModelProperty {
	}

	/**
	 * Name: {@code TempScreenshots}, type: {@code Boolean}.
	 * <pre><code>
     * &lt;xs:attribute name="TempScreenshots" type="xs:boolean" default="false" /&gt;
     * </code></pre>
	 */
	@DefaultBooleanValue(false)
	public interface TempScreenshots extends IModelProperty {
	}

	/**
	 * Name: {@code TempThumbnailData}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:element name="TempThumbnailData" type="xs:string" /&gt;
     * </code></pre>
	 */
	public interface TempThumbnailData extends IModelProperty {
	}

	/**
	 * Name: {@code TempThumbnail}, type: {@code Boolean}.
	 * <pre><code>
     * &lt;xs:attribute name="TempThumbnail" type="xs:boolean" default="false" /&gt;
     * </code></pre>
	 */
	@DefaultBooleanValue(false)
	public interface TempThumbnail extends IModelProperty {
	}

	/**
	 * Name: {@code ImageData}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:element name="ImageData" type="xs:string" /&gt;
     * </code></pre>
	 */
	public interface ImageData extends IModelProperty {
	}

	/**
	 * Name: {@code ThumbnailData}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:element name="ThumbnailData" type="xs:string" /&gt;
     * </code></pre>
	 */
	public interface ThumbnailData extends IModelProperty {
	}

	/**
	 * Name: {@code EditStatus}, type: {@code EditStatus}.
	 * <pre><code>
     * &lt;xs:element name="EditStatus" default="Approved"&gt;
     *   &lt;xs:simpleType&gt;
     *     &lt;xs:restriction base="xs:NMTOKEN"&gt;
     *      &lt;xs:enumeration value="Approved" /&gt;
     *      &lt;xs:enumeration value="Pending" /&gt;
     *      &lt;xs:enumeration value="Rejected" /&gt;
     *     &lt;/xs:restriction&gt;
     *   &lt;/xs:simpleType&gt;
     * &lt;/xs:element&gt;
     * </code></pre>
	 */
	public static enum EditStatus implements IModelProperty {
		/**
		 * APPROVED is the default, so an item with no EditStatus value counts as approved, not
		 * pending.
		 */
		@DefaultEnumValue
		APPROVED,
		/**
		 * The item-level edit states are APPROVED, PENDING and REJECTED. IVersion.EditStatus is a
		 * separate enum with different states, so the two types cannot be used in place of each
		 * other.
		 */
		PENDING,
		/**
		 * The text explaining a rejection is not held here; it is kept in the separate
		 * RejectionReason property.
		 */
		REJECTED
	}

	/**
	 * Name: {@code RejectionReason}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:element name="RejectionReason" type="xs:string" /&gt;
     * </code></pre>
	 */
	public interface RejectionReason extends IModelProperty {
	}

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
	 * Methods for property Name.
	 */

	/**
	 * Gets the value for property {@code Name}.
	 * <pre><code>
     * &lt;xs:attribute name="Name" type="xs:string" /&gt;
     * </code></pre>
	 */
	public String getName();

	/**
	 * Sets the value for property {@code Name}.
	 * <pre><code>
     * &lt;xs:attribute name="Name" type="xs:string" /&gt;
     * </code></pre>
	 */
	public void setName(String value);

	/*
	 * Methods for property Author.
	 */

	/**
	 * Sets the value for property {@code Author}.
	 * <pre><code>
     * &lt;xs:element name="Author" type="xs:string" /&gt;
     * </code></pre>
	 */
	public void setAuthor(String value);

	/*
	 * Methods for property AuthorDisplayName.
	 */

	/**
	 * Sets the value for property {@code AuthorDisplayName}.
	 * <pre><code>
     * &lt;xs:element name="AuthorDisplayName" type="xs:string" /&gt;
     * </code></pre>
	 */
	public void setAuthorDisplayName(String value);

	/*
	 * Methods for property RequesterReview.
	 */

	/**
	 * Gets the value for property {@code RequesterReview}.
	 * <pre><code>
     * &lt;xs:attribute name="RequesterReview" type="xs:boolean" default="false" /&gt;
     * </code></pre>
	 */
	public boolean hasRequesterReview();

	/*
	 * Methods for property VoteUpCount.
	 */

	/**
	 * Gets the value for property {@code VoteUpCount}.
	 * <pre><code>
     * &lt;xs:attribute name="VoteUpCount" type="xs:int" default="0" /&gt;
     * </code></pre>
	 */
	public int getVoteUpCount();

	/*
	 * Methods for property VoteUp.
	 */

	/**
	 * Gets the value for property {@code VoteUp}.
	 * <pre><code>
     * &lt;xs:attribute name="VoteUp" type="xs:boolean" default="false" /&gt;
     * </code></pre>
	 */
	public boolean isVoteUp();

	/*
	 * Methods for property ReviewCount.
	 */

	/**
	 * Gets the value for property {@code ReviewCount}.
	 * <pre><code>
     * &lt;xs:attribute name="ReviewCount" type="xs:int" default="0" /&gt;
     * </code></pre>
	 */
	public int getReviewCount();

	/*
	 * Methods for property DownloadCount.
	 */

	/**
	 * Gets the value for property {@code DownloadCount}.
	 * <pre><code>
     * &lt;xs:attribute name="DownloadCount" type="xs:int" default="0" /&gt;
     * </code></pre>
	 */
	public int getDownloadCount();

	/*
	 * Methods for property Screenshots.
	 */

	/**
	 * Tells if property {@code Screenshots} has a value.
	 * <pre><code>
     * &lt;xs:attribute name="Screenshots" type="xs:boolean" default="false" /&gt;
     * </code></pre>
	 */
	public boolean hasScreenshots();

	/*
	 * Methods for property Thumbnail.
	 */

	/**
	 * Tells if property {@code Thumbnail} has a value.
	 * <pre><code>
     * &lt;xs:attribute name="Thumbnail" type="xs:boolean" default="false" /&gt;
     * </code></pre>
	 */
	public boolean hasThumbnail();

	/*
	 * Single methods for property Description.
	 */

	/**
	 * Gets the value for property {@code Description}.
	 * <pre><code>
     * &lt;xs:element name="Description" type="Description" /&gt;
     * </code></pre>
	 */
	public IDescription getDescription();

	/**
	 * Sets the value for property {@code Description}.
	 * <pre><code>
     * &lt;xs:element name="Description" type="Description" /&gt;
     * </code></pre>
	 */
	public void setDescription(IDescription value);

	/*
	 * Virtual methods for property Description.
	 */

	/**
	 * Gets Description/Text.
	 */
	@XPath("Description")
	public String getDescriptionText();

	/**
	 * Gets TempDescription/Text.
	 */
	@XPath("TempDescription")
	public String getTempDescriptionText();

	/*
	 * Methods for property ResourceType.
	 */

	/**
	 * Gets the value for property {@code ResourceType}.
	 * <pre><code>
     * &lt;xs:element name="ResourceType" default="Unknown"&gt;
     *   &lt;xs:simpleType&gt;
     *     &lt;xs:restriction base="xs:NMTOKEN"&gt;
     *      &lt;xs:enumeration value="WebProject" /&gt;
     *      &lt;xs:enumeration value="MobileProject" /&gt;
     *      &lt;xs:enumeration value="BPMProject" /&gt;
     *      &lt;xs:enumeration value="StyleProject" /&gt;
     *      &lt;xs:enumeration value="MobileStyleProject" /&gt;
     *      &lt;xs:enumeration value="Template" /&gt;
     *      &lt;xs:enumeration value="MobileTemplate" /&gt;
     *      &lt;xs:enumeration value="Component" /&gt;
     *      &lt;xs:enumeration value="MobileComponent" /&gt;
     *      &lt;xs:enumeration value="ValidationRule" /&gt;
     *      &lt;xs:enumeration value="MobileValidationRule" /&gt;
     *      &lt;xs:enumeration value="Unknown" /&gt;
     *     &lt;/xs:restriction&gt;
     *   &lt;/xs:simpleType&gt;
     * &lt;/xs:element&gt;
     * </code></pre>
	 */
	public ResourceType getResourceType();

	/**
	 * Sets the value for property {@code ResourceType}.
	 * <pre><code>
     * &lt;xs:element name="ResourceType" default="Unknown"&gt;
     *   &lt;xs:simpleType&gt;
     *     &lt;xs:restriction base="xs:NMTOKEN"&gt;
     *      &lt;xs:enumeration value="WebProject" /&gt;
     *      &lt;xs:enumeration value="MobileProject" /&gt;
     *      &lt;xs:enumeration value="BPMProject" /&gt;
     *      &lt;xs:enumeration value="StyleProject" /&gt;
     *      &lt;xs:enumeration value="MobileStyleProject" /&gt;
     *      &lt;xs:enumeration value="Template" /&gt;
     *      &lt;xs:enumeration value="MobileTemplate" /&gt;
     *      &lt;xs:enumeration value="Component" /&gt;
     *      &lt;xs:enumeration value="MobileComponent" /&gt;
     *      &lt;xs:enumeration value="ValidationRule" /&gt;
     *      &lt;xs:enumeration value="MobileValidationRule" /&gt;
     *      &lt;xs:enumeration value="Unknown" /&gt;
     *     &lt;/xs:restriction&gt;
     *   &lt;/xs:simpleType&gt;
     * &lt;/xs:element&gt;
     * </code></pre>
	 */
	public void setResourceType(ResourceType value);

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
	 * Methods for property Visibility.
	 */

	/**
	 * Gets the value for property {@code Visibility}.
	 * <pre><code>
     * &lt;xs:element name="Visibility" default="Unknonwn"&gt;
     *   &lt;xs:simpleType&gt;
     *     &lt;xs:restriction base="xs:NMTOKEN"&gt;
     *      &lt;xs:enumeration value="Public" /&gt;
     *      &lt;xs:enumeration value="Internal" /&gt;
     *      &lt;xs:enumeration value="Unknown" /&gt;
     *     &lt;/xs:restriction&gt;
     *   &lt;/xs:simpleType&gt;
     * &lt;/xs:element&gt;
     * </code></pre>
	 */
	public Visibility getVisibility();

	/**
	 * Sets the value for property {@code Visibility}.
	 * <pre><code>
     * &lt;xs:element name="Visibility" default="Unknonwn"&gt;
     *   &lt;xs:simpleType&gt;
     *     &lt;xs:restriction base="xs:NMTOKEN"&gt;
     *      &lt;xs:enumeration value="Public" /&gt;
     *      &lt;xs:enumeration value="Internal" /&gt;
     *      &lt;xs:enumeration value="Unknown" /&gt;
     *     &lt;/xs:restriction&gt;
     *   &lt;/xs:simpleType&gt;
     * &lt;/xs:element&gt;
     * </code></pre>
	 */
	public void setVisibility(Visibility value);

	/*
	 * Methods for property Tags.
	 */

	/**
	 * Gets the value for property {@code Tags}.
	 * <pre><code>
     * &lt;xs:element name="Tags" type="xs:string" /&gt;
     * </code></pre>
	 */
	public String getTags();

	/**
	 * Gets the tag value set for property {@code Tags}.
	 * <pre><code>
     * &lt;xs:element name="Tags" type="xs:string" /&gt;
     * </code></pre>
	 */
	@CustomMethod(StoreModelHelper.class)
	public Set<String> getTagSet();

	/*
	 * Methods for property Author.
	 */

	/**
	 * Gets the value for property {@code Author}.
	 * <pre><code>
     * &lt;xs:element name="Author" type="xs:string" /&gt;
     * </code></pre>
	 */
	public String getAuthor();

	/*
	 * Methods for property AuthorDisplayName.
	 */

	/**
	 * Gets the value for property {@code AuthorDisplayName}.
	 * <pre><code>
     * &lt;xs:element name="AuthorDisplayName" type="xs:string" /&gt;
     * </code></pre>
	 */
	public String getAuthorDisplayName();

	/*
	 * Methods for property Compatibility.
	 */

	/**
	 * Gets the value for property {@code Compatibility}.
	 * <pre><code>
     * &lt;xs:element name="Compatibility" type="xs:string" /&gt;
     * </code></pre>
	 */
	public String getCompatibility();

	/*
	 * List methods for property Version.
	 */

	/**
	 * Gets the list of property {@code Version}.
	 * <pre><code>
     * &lt;xs:element name="Version" type="Version"maxOccurs="unbounded"/&gt;
     * </code></pre>
	 */
	public List<IVersion> getVersionList();

	/*
	 * Methods for property parent::Store.
	 */

	/**
	 * Gets the value for property {@code parent::Store}.
	 */
	@XPath("parent::Store")
	public IStore getParentStore();

	/*
	 * Single virtual methods.
	 */

	/**
	 * Gets the latest installable version in the item, that is the latest version having
	 * edit status "Approved" and status "Enabled".
	 */
	@CustomMethod(StoreModelHelper.class)
	public IVersion getLastInstallableVersion();

	/**
	 * Gets the latest visible version in the item, that is the latest version which
	 * considered in item search results.
	 */
	@CustomMethod(StoreModelHelper.class)
	public IVersion getLastVisibleVersion();

	/*
	 * Methods for property ImageData.
	 */

	/**
	 * Gets the value for property {@code ImageData}.
	 * <pre><code>
     * &lt;xs:element name="ImageData" type="xs:string" /&gt;
     * </code></pre>
	 */
	public String getImageData();

	/**
	 * Sets the value for property {@code ImageData}.
	 * <pre><code>
     * &lt;xs:element name="ImageData" type="xs:string" /&gt;
     * </code></pre>
	 */
	public void setImageData(String value);

	/*
	 * Methods for property ThumbnailData.
	 */

	/**
	 * Gets the value for property {@code ThumbnailData}.
	 * <pre><code>
     * &lt;xs:element name="ThumbnailData" type="xs:string" /&gt;
     * </code></pre>
	 */
	public String getThumbnailData();

	/**
	 * Sets the value for property {@code ThumbnailData}.
	 * <pre><code>
     * &lt;xs:element name="ThumbnailData" type="xs:string" /&gt;
     * </code></pre>
	 */
	public void setThumbnailData(String value);

	/*
	 * Methods for property TempName.
	 */

	/**
	 * Gets the value for property {@code TempName}.
	 * <pre><code>
     * &lt;xs:element name="TempName" type="xs:string" /&gt;
     * </code></pre>
	 */
	public String getTempName();

	/**
	 * Sets the value for property {@code TempName}.
	 * <pre><code>
     * &lt;xs:element name="TempName" type="xs:string" /&gt;
     * </code></pre>
	 */
	public void setTempName(String value);

	/*
	 * Methods for property TempDescription.
	 */

	/**
	 * Gets the value for property {@code TempDescription}.
	 * <pre><code>
     * &lt;xs:element name="TempDescription" type="TempDescription" /&gt;
     * </code></pre>
	 */
	public ITempDescription getTempDescription();

	/**
	 * Sets the value for property {@code TempDescription}.
	 * <pre><code>
     * &lt;xs:element name="TempDescription" type="TempDescription" /&gt;
     * </code></pre>
	 */
	public void setTempDescription(ITempDescription value);

	/*
	 * Methods for property TempTags.
	 */

	/**
	 * Gets the value for property {@code TempTags}.
	 * <pre><code>
     * &lt;xs:element name="TempTags" type="xs:string" /&gt;
     * </code></pre>
	 */
	public String getTempTags();

	/*
	 * Methods for property TempImageData.
	 */

	/**
	 * Gets the value for property {@code TempImageData}.
	 * <pre><code>
     * &lt;xs:element name="TempImageData" type="xs:string" /&gt;
     * </code></pre>
	 */
	public String getTempImageData();

	/**
	 * Sets the value for property {@code TempImageData}.
	 * <pre><code>
     * &lt;xs:element name="TempImageData" type="xs:string" /&gt;
     * </code></pre>
	 */
	public void setTempImageData(String value);

	/*
	 * Methods for property TempScreenshots.
	 */

	/**
	 * Tells if property {@code TempScreenshots} has a value.
	 * <pre><code>
     * &lt;xs:attribute name="TempScreenshots" type="xs:boolean" default="false" /&gt;
     * </code></pre>
	 */
	public boolean hasTempScreenshots();

	/*
	 * Methods for property TempThumbnailData.
	 */

	/**
	 * Gets the value for property {@code TempThumbnailData}.
	 * <pre><code>
     * &lt;xs:element name="TempThumbnailData" type="xs:string" /&gt;
     * </code></pre>
	 */
	public String getTempThumbnailData();

	/**
	 * Sets the value for property {@code TempThumbnailData}.
	 * <pre><code>
     * &lt;xs:element name="TempThumbnailData" type="xs:string" /&gt;
     * </code></pre>
	 */
	public void setTempThumbnailData(String value);

	/*
	 * Methods for property TempThumbnail.
	 */

	/**
	 * Tells if property {@code TempThumbnail} has a value.
	 * <pre><code>
     * &lt;xs:attribute name="TempThumbnail" type="xs:boolean" default="false" /&gt;
     * </code></pre>
	 */
	public boolean hasTempThumbnail();

	/*
	 * Methods for property EditStatus.
	 */

	/**
	 * Gets the value for property {@code EditStatus}.
	 * <pre><code>
     * &lt;xs:element name="EditStatus" default="Approved"&gt;
     *   &lt;xs:simpleType&gt;
     *     &lt;xs:restriction base="xs:NMTOKEN"&gt;
     *      &lt;xs:enumeration value="Approved" /&gt;
     *      &lt;xs:enumeration value="Pending" /&gt;
     *      &lt;xs:enumeration value="Rejected" /&gt;
     *     &lt;/xs:restriction&gt;
     *   &lt;/xs:simpleType&gt;
     * &lt;/xs:element&gt;
     * </code></pre>
	 */
	public EditStatus getEditStatus();

	/**
	 * Sets the value for property {@code EditStatus}.
	 * <pre><code>
     * &lt;xs:element name="EditStatus" default="Approved"&gt;
     *   &lt;xs:simpleType&gt;
     *     &lt;xs:restriction base="xs:NMTOKEN"&gt;
     *      &lt;xs:enumeration value="Approved" /&gt;
     *      &lt;xs:enumeration value="Pending" /&gt;
     *      &lt;xs:enumeration value="Rejected" /&gt;
     *     &lt;/xs:restriction&gt;
     *   &lt;/xs:simpleType&gt;
     * &lt;/xs:element&gt;
     * </code></pre>
	 */
	public void setEditStatus(EditStatus value);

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
	 * Destroy method.
	 */

	/**
	 * Destroys the receiver from its parent structure
	 */
	public void delete();

}
