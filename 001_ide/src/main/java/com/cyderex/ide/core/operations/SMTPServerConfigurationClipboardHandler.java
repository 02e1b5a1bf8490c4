/*
 * Clipboard handler for SMTP server configuration elements. It allows delete, cut and copy for any
 * element in any selection. It copies the name, JNDI name, the smtpServer ID reference, port, URL,
 * username, the cryptedPassword flag, the password and the default sender. Only Property and
 * Comment children are recognized. Both collections are static, filled once when the class loads
 * and shared by all instances.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardPasswordDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SMTPServerConfigurationClipboardHandler extends AbstractWebMLElementClipboardHandler {
	/**
	 * Holds just two entries, Property then Comment, in insertion order.
	 */
	private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String,Class<? extends IMFElement>>();
	
	/**
	 * Its order follows the static initializer below, which puts the name first.
	 */
	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();
	
	public SMTPServerConfigurationClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	public boolean canDelete(IMFElement elem, Set<IMFElement> selection) {
		// Returns true unconditionally, so the selection is never inspected.
		return true;
	}

	public boolean canCut(IMFElement elem, Set<IMFElement> elems) {
		return true;
	}
	
	/**
	 * Unlike the relationship-role handler, copying, cutting and deleting are all permitted here.
	 */
	public boolean canCopy(IMFElement elem, Set<IMFElement> elems) {
		return true;
	}
	
	public Map<String,Class<? extends IMFElement>> getChildNodeTypesMap() {
		return CHILD_NODE_TYPES;
	}

	@Override
	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		return ATTRIBUTES_TO_COPY;
	}
	static{
		ATTRIBUTES_TO_COPY.add(NAME_ATTRIBUTE_TO_COPY);
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor(
				"jndiName", "JNDI Name", ModelDocAttributeType.GENERAL));
		// smtpServer is copied as an ID reference, not as plain text.
		ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor(
				"smtpServer", "SMTP Server", ModelDocAttributeType.GENERAL));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor(
				"port", "Port", ModelDocAttributeType.GENERAL));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor(
				"url", "URL", ModelDocAttributeType.GENERAL));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor(
				"username", "Username", ModelDocAttributeType.GENERAL));
		// The cryptedPassword flag is copied as a boolean alongside the password. The password
		// itself uses ClipboardPasswordDescriptor instead of the plain descriptor.
		ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor(
				"cryptedPassword", "Crypted", ModelDocAttributeType.GENERAL));
		ATTRIBUTES_TO_COPY.add(new ClipboardPasswordDescriptor(
				"password", "Password", ModelDocAttributeType.GENERAL));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor(
				"defaultFrom", "Default From", ModelDocAttributeType.GENERAL));
	}
	static{
		CHILD_NODE_TYPES.put("Property", IProperty.class);
		CHILD_NODE_TYPES.put("Comment", IComment.class);
	}
}
