/*
 * Defines marker interfaces for kinds of module definitions, plus five fixed instances of private
 * nested classes that implement them. The getType methods map a definition reference or a
 * definition to one of those instances. A reference with no id maps to the undefined instance, and
 * one whose definition cannot be resolved maps to the invalid instance. A resolved definition maps
 * to content, hybrid or action by its interface. Callers classify the result through the public
 * interfaces, and each instance prints as the simple name of its class.
 */
package com.cyderex.ide.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IGenericModuleDefinitionReference;
import com.cyderex.ide.model.IHybridModuleDefinition;

import javax.annotation.Nonnull;

public abstract class DefinitionTypes {
	
	/**
	 * Only the nested subclasses in this file can call this private constructor, so no class
	 * outside DefinitionTypes can extend it.
	 */
	private DefinitionTypes() {}
	private static interface Foo {
		public Foo getFoo();
	}
	/**
	 * Set per instance from its runtime class, so for example the content instance prints as
	 * ContentModuleType and the action instance as ActionType.
	 */
	private final String asString = getClass().getSimpleName();

	@Override
	public final String toString() {
		return this.asString;
	}
	public static interface DefinitionType extends Foo {}
	public static interface UndefinedType extends DefinitionType {}
	public static interface GenericModuleType extends DefinitionType {}
	public static interface DefinedType extends DefinitionType {}
	public static interface DefinedModuleType extends GenericModuleType, DefinedType {}
	/**
	 * The content and hybrid instances match ModuleType, but the action instance does not, because
	 * it implements only DefinedModuleType; the undefined and invalid instances match neither.
	 */
	public static interface ModuleType extends DefinedModuleType {}
	public static interface InvalidType extends DefinitionType {}

	// Abstract implementation
	private abstract static class AbstractModuleType extends DefinitionTypes
	implements GenericModuleType {
		private AbstractModuleType() {}

		@Override
		public final Foo getFoo() {
			return null;
		}
	}

	// Concrete types
	public static final class ContentModuleType extends AbstractModuleType implements ModuleType {
		private ContentModuleType() {}
	}
	public static final class HybridModuleType extends AbstractModuleType implements ModuleType {
		private HybridModuleType() {}
	}
	public static final class ActionType extends AbstractModuleType implements DefinedModuleType {
		private ActionType() {}
	}
	private static final class UndefinedModuleType extends AbstractModuleType implements UndefinedType {
		private UndefinedModuleType() {}
	}
	private static final class InvalidModuleType extends AbstractModuleType implements InvalidType {
		private InvalidModuleType() {}
	}

	// Instances
	private static final GenericModuleType _CONTENT = new ContentModuleType();
	private static final GenericModuleType _HYBRID = new HybridModuleType();
	private static final GenericModuleType _ACTION = new ActionType();
	private static final GenericModuleType _UNDEFINED_GENERIC_MODULE = new UndefinedModuleType();
	private static final GenericModuleType _INVALID_GENERIC_MODULE = new InvalidModuleType();

	// API
	@Deprecated
	@Nonnull
	public static final GenericModuleType getType(@Nonnull IGenericModuleDefinitionReference<?> ref) {
		Preconditions.checkNotNull(ref);

		String defId = ref.getDefinitionIdRef();
		// Checked before the definition is resolved, so a reference with a null or empty id yields
		// the undefined instance without ever calling getDefinition.
		if (Strings.isNullOrEmpty(defId))
			return _UNDEFINED_GENERIC_MODULE;

		IGenericModuleDefinition<?> definition = ref.getDefinition();
		if (definition == null)
			return _INVALID_GENERIC_MODULE;

		return getType(definition);
	}

	@Deprecated
	@Nonnull
	public static final GenericModuleType getType(@Nonnull IGenericModuleDefinition<?> definition) {
		Preconditions.checkNotNull(definition);

		// Content module
		if (definition instanceof IContentModuleDefinition)
			return _CONTENT;

		// Hybrid module
		if (definition instanceof IHybridModuleDefinition)
			return _HYBRID;

		// Action
		if (definition instanceof IActionDefinition)
			return _ACTION;

		// The checks run in the order content, hybrid, action, so a definition implementing more
		// than one of those interfaces gets the first match; a definition implementing none of
		// them ends up here.
		throw new RuntimeException("Unsupported definition "+definition);
	}
}
