/*
 * Clipboard handler for cookie storage providers. It allows no child nodes and copies four
 * attributes: cookie name, domain, timeout and encryption key. It marks only domain and timeout as
 * usable by extra search.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;

public final class CookieStorageProviderClipboardHandler extends
		AbstractWebMLElementClipboardHandler {
	public CookieStorageProviderClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> registry,
			Class<? extends IMFElement> elementType) {
		super(registry, elementType);
	}

	@Override
	void fillChildNodeTypesMap(
			Map<String, Class<? extends IMFElement>> childNodeTypes) {
		// No children allowed
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attributes) {
		attributes.add(new ClipboardAttributeDescriptor(
				"cookieName", "Cookie Name",
				ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
		// An anonymous subclass overrides canUsedByExtraSearch to return true for this attribute
		// only.
		attributes.add(new ClipboardAttributeDescriptor(
				"domain", "Domain",
				ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL) {

			public boolean canUsedByExtraSearch() {
				return true;
			}

		});

		// Timeout gets the same override as domain.
		attributes.add(new ClipboardAttributeDescriptor(
				"timeout", "Timeout",
				ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL) {

			public boolean canUsedByExtraSearch() {
				return true;
			}

		});
		// Encryption key and cookie name use the plain descriptor, with no extra-search override.
		attributes.add(new ClipboardAttributeDescriptor(
				"encryptionKey",
				"Encryption Key", ModelDocAttributeType.GENERAL,
				MFCommonPropertyGroup.GENERAL));
	}
}
