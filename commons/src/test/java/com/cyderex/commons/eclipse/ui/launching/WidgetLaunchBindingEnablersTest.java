/*
 * Checks hasAttribute enablers and their and, or and not combinations against a launch
 * configuration built as a dynamic proxy over a map of attribute values.
 */
package com.cyderex.commons.eclipse.ui.launching;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.junit.Test;

import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;

/** The enabling rules of the deploy tabs' fields (e.g. SMTP fields only without a JNDI name). */
public class WidgetLaunchBindingEnablersTest {

	private static ILaunchAttributeProvider attribute(final String key) {
		// The provider interface is implemented with a lambda returning the key.
		return () -> key;
	}

	private static ILaunchConfiguration configuration(final Map<String, Object> attributes) {
		// The proxy answers only the two-argument getAttribute, with the map value or the default
		// passed in; any other call throws, so the enablers may use nothing else.
		return (ILaunchConfiguration) Proxy.newProxyInstance(ILaunchConfiguration.class.getClassLoader(),
				new Class<?>[] { ILaunchConfiguration.class }, (proxy, method, args) -> {
					if ("getAttribute".equals(method.getName()) && args.length == 2) {
						Object value = attributes.get(args[0]);
						return value != null ? value : args[1];
					}
					throw new UnsupportedOperationException(method.getName());
				});
	}

	@Test
	public void combinesAttributeConditions() {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("protectUrl", Boolean.TRUE);
		values.put("jndiName", "jdbc/app");
		ILaunchConfiguration conf = configuration(values);

		IWidgetLaunchBindingEnabler protectUrl = WidgetLaunchBindingEnablers.hasAttribute(attribute("protectUrl"), true);
		IWidgetLaunchBindingEnabler protectBlob = WidgetLaunchBindingEnablers.hasAttribute(attribute("protectBlob"), true);
		// Enabled only when jndiName is empty; here it is "jdbc/app", so it is disabled.
		IWidgetLaunchBindingEnabler noJndi = WidgetLaunchBindingEnablers.hasAttribute(attribute("jndiName"), "");
		IWidgetLaunchBindingEnabler unsetText = WidgetLaunchBindingEnablers.hasAttribute(attribute("smtpJndiName"), "");

		assertTrue(protectUrl.isEnabled(conf, null));
		assertFalse("an unset flag counts as false", protectBlob.isEnabled(conf, null));
		assertTrue("an unset text counts as empty", unsetText.isEnabled(conf, null));
		assertFalse(noJndi.isEnabled(conf, null));
		// or needs one enabled operand and and needs all of them: protectUrl is on and protectBlob
		// off.
		assertTrue(WidgetLaunchBindingEnablers.or(protectUrl, protectBlob).isEnabled(conf, null));
		assertFalse(WidgetLaunchBindingEnablers.and(protectUrl, protectBlob).isEnabled(conf, null));
		// Combines a set flag with the absence of a JNDI name; both hold here.
		assertTrue(WidgetLaunchBindingEnablers.and(protectUrl, WidgetLaunchBindingEnablers.not(noJndi)).isEnabled(conf, null));
	}
}
