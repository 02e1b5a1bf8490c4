/*
 * Exercises module-definition lookups on an in-memory model and component-type lookup on a real
 * workspace project. The first test parses MODEL and checks two things: the kind reported for each
 * definition and for each module that references one, and which definitions are offered with the
 * page flag on or off. The second test creates a components project and creates a component in it
 * by reaching the wizard's private methods through `call`. It then resolves that component's type
 * by qualified name against an array of referenced projects. The project is deleted in a finally
 * block whatever the outcome.
 */
package com.cyderex.ide.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IWebProject;

import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.ComponentScope;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.ui.wizards.ComponentWizard;
import com.cyderex.ide.units.ui.wizards.WebComponentsProjectWizard;

import java.lang.reflect.Method;
import java.util.Collections;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

import org.junit.Test;

/**
 * The kind of a module definition and of a module's reference to it, and the module definitions
 * usable inside or outside a page; a component type resolved by name from the component projects referenced.
 */
public class DefinitionLookupsTest {

	/**
	 * The ModuleView holds one content definition (cm1) and one hybrid definition (hm1). The
	 * page's three modules cover three cases: mod1 references cm1, mod2 references the id 'gone'
	 * that no element carries, and mod3 has no definition attribute.
	 */
	private static final String MODEL = "<WebProject id='prj' xmlns:temp='http://www.cyderex.com/2006/WebML/Temp'>"
			+ "<WebModel id='wm'><ModuleView id='mv1' definitionsBagType='temp:ModuleDefinitionsBag'>"
			+ "<ContentModuleDefinition id='cm1' name='Box'/><HybridModuleDefinition id='hm1' name='Wizard'/></ModuleView>"
			+ "<SiteView id='sv1'><Page id='page1' name='Home'><Module id='mod1' definition='cm1'/>"
			+ "<Module id='mod2' definition='gone'/><Module id='mod3'/></Page></SiteView></WebModel>"
			+ "<temp:ModuleDefinitionsBag/></WebProject>";

	@Test
	public void moduleDefinitionsAndTheirReferences() throws Exception {
		// Parsing goes through ModelQueriesTest.load, so this model lives only in memory and no
		// workspace project is involved.
		IWebProject root = ModelQueriesTest.load(MODEL);
		assertTrue(DefinitionTypes.getType((IGenericModuleDefinition<?>) root.getElementById("cm1")) instanceof DefinitionTypes.ContentModuleType);
		assertTrue(DefinitionTypes.getType((IGenericModuleDefinition<?>) root.getElementById("hm1")) instanceof DefinitionTypes.HybridModuleType);
		// A module is classified by the definition it references, so mod1 reports the content kind
		// of cm1.
		assertTrue(DefinitionTypes.getType((IModule) root.getElementById("mod1")) instanceof DefinitionTypes.ContentModuleType);
		assertTrue("a definition that is gone", DefinitionTypes.getType((IModule) root.getElementById("mod2")) instanceof DefinitionTypes.InvalidType);
		assertTrue("no definition", DefinitionTypes.getType((IModule) root.getElementById("mod3")) instanceof DefinitionTypes.UndefinedType);

		IMFElement cm1 = root.getElementById("cm1");
		IMFElement hm1 = root.getElementById("hm1");
		// Only the fifth argument differs between the two calls. With it true the result holds
		// just cm1; with it false the result holds just hm1.
		assertEquals("inside a page: content modules", Collections.singleton(cm1),
				AvailableGenericModuleDefinitions.computeAvailableOnes(null, root, false, false, true, null).genericModuleDefinitions);
		assertEquals("outside a page: hybrid modules without a content page", Collections.singleton(hm1),
				AvailableGenericModuleDefinitions.computeAvailableOnes(null, root, false, false, false, null).genericModuleDefinitions);
	}

	/**
	 * Searches declared methods, public or not, by name and parameter count only. It starts at
	 * `type`, or at the target's runtime class when `type` is null, and walks up the superclasses.
	 * The first match is made accessible and invoked; argument types are not compared, so among
	 * same-arity overloads the one getDeclaredMethods lists first is used. Exceptions thrown by
	 * the method arrive wrapped in InvocationTargetException, and NoSuchMethodException is thrown
	 * when nothing matches.
	 */
	private static Object call(Object target, Class<?> type, String name, Object... args) throws Exception {
		for (Class<?> c = type != null ? type : target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** A component type is resolved by its name from the component projects a project references. */
	@Test
	public void componentTypeIsFoundInItsProject() throws Exception {
		IProject components = ResourcesPlugin.getWorkspace().getRoot().getProject("LookedUpComponents");
		try {
			WebComponentsProjectWizard.createProject(ResourcesPlugin.getWorkspace().newProjectDescription(components.getName()),
					components, new NullProgressMonitor());
			// as the New Component wizard makes one (its parts are private)
			ComponentWizard wizard = new ComponentWizard();
			// The context getter is declared on the wizard's superclass, so the search starts
			// there rather than at ComponentWizard.
			Object context = call(wizard, ComponentWizard.class.getSuperclass(), "getPluginElementWizardContext");
			call(context, null, "setTargetProject", components);
			call(context, null, "setPluginElementName", "Greeting");
			call(context, null, "setComponentScope", ComponentScope.BOTH);
			// The maker for the web component kind is passed together with the filled-in context
			// to build the creation operation, which is then run synchronously.
			Object maker = call(wizard, ComponentWizard.class, "getMaker", ComponentsProjectType.WEB);
			((WorkspaceModifyOperation) call(wizard, ComponentWizard.class, "createCreationOperation", context, maker))
					.run(new NullProgressMonitor());

			IProject[] referenced = new IProject[] { components };
			// The first unit project found among the referenced projects is taken, and its first
			// component type is assumed to be the only one the test created, named Greeting.
			ITopPluginType<?, ?, ?> type = UnitsPlugin.getUnitModel(ComponentsProjectType.WEB).getUnitProjects(referenced)
					.get(0).getComponentTypes().get(0);
			String name = UnitHelper.getQualifiedName(type);
			assertTrue(name, name.endsWith("Greeting"));
			// assertSame checks that the lookup returns the very instance held by the unit model,
			// not an equal copy.
			assertSame(type, UnitHelper.getTypeByName(name, referenced, ComponentsProjectType.WEB));
			assertNull(UnitHelper.getTypeByName("Farewell", referenced, ComponentsProjectType.WEB));
			// With an empty reference array there is no project to search, so even the correct
			// qualified name yields null.
			assertNull("no component project referenced", UnitHelper.getTypeByName(name, new IProject[0], ComponentsProjectType.WEB));
		} finally {
			// The project is deleted with force and with its contents, in finally, so a failing
			// assertion still leaves the workspace without it.
			components.delete(true, true, null);
		}
	}
}
