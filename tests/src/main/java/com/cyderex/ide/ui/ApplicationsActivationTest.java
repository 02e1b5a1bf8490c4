package com.cyderex.ide.ui;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.commons.startup.Engine;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.core.runtime.CoreException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 016-01 and 016-02: the command-line applications (documentation, generation and deploy)
 * run only on an activated copy; without an accepted licence they stop with the licence message.
 */
public class ApplicationsActivationTest {

	private Field configurationField;

	private Object savedConfiguration;

	@Before
	public void noActivation() throws Exception {
		configurationField = Engine.class.getDeclaredField("currentConfiguration");
		configurationField.setAccessible(true);
		savedConfiguration = configurationField.get(null);
		configurationField.set(null, null);
	}

	@After
	public void restoreActivation() throws Exception {
		configurationField.set(null, savedConfiguration);
	}

	@Test
	public void documentationApplicationRefusesWithoutLicence() throws Exception {
		assertRefused(new IFMLDocGeneratorApplication());
	}

	@Test
	public void generationApplicationRefusesWithoutLicence() throws Exception {
		assertRefused(new WebAppGeneratorApplication());
	}

	private static void assertRefused(Object application) throws Exception {
		Method check = application.getClass().getDeclaredMethod("checkActivation");
		check.setAccessible(true);
		try {
			check.invoke(application);
			fail("activation check passed without a licence");
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause() instanceof CoreException);
			assertTrue(e.getCause().getMessage().contains("check license information"));
		}
	}
}
