/*
 * Clipboard handler for SMTP server elements. It declares no child node types and lists eight
 * attributes to copy, in order, all in the general group. The descriptor type follows the
 * attribute kind: plain, boolean or password. The url, username and defaultFrom descriptors are
 * anonymous subclasses that report they can be used by extra search.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardPasswordDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;

/**
 * <code>SMTPServerClipboardHandler</code>
 */
public final class SMTPServerClipboardHandler
		extends AbstractWebMLElementClipboardHandler {
	/**
	 * Instantiates a new SMTP server clipboard handler.
	 * 
	 * @param handlersMap
	 *            the handlers map
	 * @param publicType
	 *            the public type
	 */
	public SMTPServerClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlersMap,
			Class<? extends IMFElement> publicType) {
		super(handlersMap, publicType);
	}

	/**
	 * SMTP server elements register no child node types.
	 */
	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> required) {
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attrs) {
		attrs.add(new ClipboardAttributeDescriptor("jndiName", "JNDI Name",
				ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
		attrs.add(new ClipboardAttributeDescriptor("port", "Port",
				ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
		// useSsl uses the boolean descriptor, as cryptedPassword does further down.
		attrs.add(new ClipboardBooleanAttributeDescriptor(
				"useSsl", "Use SSL",
				ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
		attrs.add(new ClipboardAttributeDescriptor(
				"url", "URL",
				ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL) {
			// Overriding canUsedByExtraSearch to return true marks url for extra search.
			// Descriptors without this override keep the base class answer.
			public boolean canUsedByExtraSearch() {
				return true;
			}
		});
		attrs.add(new ClipboardAttributeDescriptor(
				"username", "Username",
				ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL) {
			public boolean canUsedByExtraSearch() {
				return true;
			}
		});
		// The password gets its own descriptor type. Its crypted flag is a separate boolean
		// attribute added right after it.
		attrs.add(new ClipboardPasswordDescriptor("password", "Password", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
		attrs.add(new ClipboardBooleanAttributeDescriptor(
				"cryptedPassword", "Crypted",
				ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
		attrs.add(new ClipboardAttributeDescriptor(
				"defaultFrom",
				"Default From", ModelDocAttributeType.GENERAL,
				MFCommonPropertyGroup.GENERAL) {
			// defaultFrom is the third and last attribute marked for extra search.
			public boolean canUsedByExtraSearch() {
				return true;
			}
		});
	}
}
