/*
 * Models a named Ant property and converts a collection of them to and from one string.
 * computeNewValue writes each non-system property as name=value, joins the pairs with '|', and
 * doubles any '=' or '|' inside names and values; get parses such a string back into properties.
 * getSystemProperties wraps the properties from the Ant core preferences and flags them as system,
 * so computeNewValue leaves them out. Equality compares every field but the hash uses only the
 * name, so a set can hold several properties with the same name and different values.
 */
package com.cyderex.ide.deploy.core;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.ant.core.AntCorePlugin;
import org.eclipse.ant.core.AntCorePreferences;
import org.eclipse.ant.core.Property;

public final class AntProperty {
	public final String name;
	public final boolean isDefault;
	public final boolean isEclipseRuntimeRequired;
	public final boolean isSystem;
	public final String pluginLabel;
	private String fValue;
	
	private static final char EQUAL_SEP = '=';
	 
	private static final char PROEPERY_SEP = '|';
	
	public AntProperty(String name) {
		this(name, false, false, false, "");
	}

	public static Collection<AntProperty> getSystemProperties() {
		Collection<AntProperty> props = Sets.newHashSet();
		AntCorePreferences prefs = AntCorePlugin.getPlugin().getPreferences();
		for (Object p : prefs.getProperties()) {
			Property sysProp = (Property) p;
			props.add(new AntProperty(sysProp));
		}
		return props;
	}
	
	public AntProperty(Property sysProp) {
		this(sysProp.getName(), sysProp.isDefault(), sysProp.isEclipseRuntimeRequired(), true, sysProp.getPluginLabel());
		setValue(sysProp.getValue());
	}
	
	private AntProperty(String name, boolean isDefault, boolean isEclipseRuntimeRequired, boolean isSystem, String pluginLabel) {
		this.name = name;
		this.isDefault = isDefault;
		this.isEclipseRuntimeRequired = isEclipseRuntimeRequired;
		this.isSystem = isSystem;
		// The value starts empty. An empty or null name fails with IllegalArgumentException, so
		// get also rejects a pair with no name, such as =1.
		this.pluginLabel = Strings.nullToEmpty(pluginLabel);
		setValue("");
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
	}

	public static String computeNewValue(Collection<AntProperty> antProperties) {
		List<String> list = Lists.newArrayList();
		for (AntProperty antProperty : antProperties) {
			if (antProperty.isSystem) {
				continue;
			}
			String token = antProperty.computeData();
			if (!Strings.isNullOrEmpty(token)) {
				list.add(token);
			}
			
		}
		// Example: a with value 1 and b with value x=y give a=1|b=x==y.
		return Joiner.on(PROEPERY_SEP).join(list);
	}
	
	private String computeData() {
		String n = escape(name);
		String v = escape(getValue());
		return new StringBuilder().append(n).append(EQUAL_SEP).append(v).toString();
	}
	
	private static final String escape(String input) {
		// Doubling is the escape that get undoes: '=' or '|' counts as a separator only when the
		// next character is different.
		input = StringUtils.replace(input, "=", "==");
		input = StringUtils.replace(input, "|", "||");
		return input;
	}

	public static Collection<AntProperty> get(String value) {
		if (Strings.isNullOrEmpty(value)) {
			return Collections.emptySet();
		}
		Collection<AntProperty> properties = Sets.newHashSet();
		char[] chars = value.toCharArray();
		StringBuilder sb = new StringBuilder();
		AntProperty currentProp = null;
		boolean isEscaped = false;
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			// A character is an escape when it repeats the previous '=' or '|' and that previous
			// character was not itself an escape, so == reads as one literal '='. An escape
			// character is skipped and not appended.
			isEscaped = i > 0 && (c == '=' || c == '|') && (chars[i-1] == c) && !isEscaped;
			if (!isEscaped) {
				if (i < chars.length) {
					char c2 = (i < (chars.length -1)) ? chars[i+1] : '\0';
					// Before a name is closed, a single '=' ends the name and creates the
					// property; after that, a single '|' ends the value. Tracing a=1|b=x==y gives
					// a with 1 and b with x=y.
					if (currentProp == null) {
						if ( (c == '=') && (c2 != '=')) {
							currentProp = new AntProperty(sb.toString());
							properties.add(currentProp);
							sb = new StringBuilder();
							continue;
						}
					} else {
						if ( (c == '|') && (c2 != '|')) {
							currentProp.setValue(sb.toString());
							currentProp = null;
							sb = new StringBuilder();
							continue;
						}
					}
				}
				sb.append(c);
			}
			// The last value has no closing '|', so it is stored when the final character is
			// reached. A trailing name with no '=' never becomes a property.
			if ((i >= (chars.length -1)) && currentProp != null) {
				currentProp.setValue(sb.toString());
			}
		}
		return properties;
	}
	
	@Override
	public int hashCode() {
		return name.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AntProperty)) {
			return false;
		}
		AntProperty other = (AntProperty) obj;
		if (!name.equals(other.name)) {
			return false;
		}
		if (!getValue().equals(other.getValue())) {
			return false;
		}
		if (isDefault != other.isDefault) {
			return false;
		}
		if (isEclipseRuntimeRequired != other.isEclipseRuntimeRequired) {
			return false;
		}
		if (isSystem != other.isSystem) {
			return false;
		}
		if (!pluginLabel.equals(other.pluginLabel)) {
			return false;
		}
		return true;
	}
	
	public void setValue(String value) {
		this.fValue = Strings.nullToEmpty(value);
	}
	
	public String getValue() {
		return fValue;
	}
	
	@Override
	public String toString() {
		return new StringBuilder().append(AntProperty.class.getSimpleName()).append(".").append(name)
		.append('@')
		.append(pluginLabel)
		.append(" = ")
		.append(getValue())
		.append(isSystem ? " isSystem" : "")
		.append(isDefault ? " default" : "")
		.append(isEclipseRuntimeRequired ? " isEclipseRuntimeRequired" : "")
		.toString();
	}
}
