package com.cyderex.ide.model.groovytransform.webml2ifml;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.cyderex.commons.transform.groovy.convert.AbstractTagHandler;
import com.cyderex.commons.transform.groovy.convert.TagHandler;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * An aggregator for tag handlers
 */
final class TagHandlers {

	/**
	 * The list of known code-generation tag handlers
	 */
	private static Collection<TagHandler> GENERATION_TAG_HANDLRES;
		
	static {
		// Built once during class initialization and never rebuilt. The list keeps the order of
		// these calls. The builder does not reject a duplicate tag name, so adding one twice
		// yields two handlers.
		ImmutableList.Builder<TagHandler> b = ImmutableList.builder();
		addGenerationTag(b, "AjaxDraggable", Arrays.asList("context", "item", "position"));
		addGenerationTag(b, "AjaxDroppable", Arrays.asList("context", "item", "position"));
		addGenerationTag(b, "AjaxUniqueIdentifier", Arrays.asList("context", "item", "position"));
		addGenerationTag(b, "AjaxURL", Arrays.asList("context", "position"));
		addGenerationTag(b, "BaseURI");
		addGenerationTag(b, "Cell", Arrays.asList("context"));
		addGenerationTag(b, "Current");
		addGenerationTag(b, "CustomLocation");
		addGenerationTag(b, "Element", Arrays.asList("context"));
		addGenerationTag(b, "Event", Arrays.asList("context", "position"));
		addGenerationTag(b, "FieldError", Arrays.asList("context", "item"));
		addGenerationTag(b, "Frame");
		addGenerationTag(b, "FrameContent");
		addGenerationTag(b, "FrameTitle");
		addGenerationTag(b, "Grid");
		addGenerationTag(b, "Id", Arrays.asList("context"));
		// Here context is Groovy code, while var and varIndex name variables that the tag declares
		// for its body. For example, var="row" varIndex="i" declares row and i.
		addGenerationTag(b, "Iterate", Arrays.asList("context"), Arrays.asList("var", "varIndex"));
		addGenerationTag(b, "Label", Arrays.asList("context"));
		addGenerationTag(b, "LandmarkAreaLink");
		// The empty first list means no attribute of this tag is Groovy code. Even var is treated
		// as a literal, although its value still declares a body variable.
		addGenerationTag(b, "LandmarkAreaMenu", ImmutableList.<String>of(), Arrays.asList("var", "varIndex", "varCount"));
		addGenerationTag(b, "LandmarkEvent");
		addGenerationTag(b, "LandmarkLink");
		addGenerationTag(b, "LandmarkMenu", ImmutableList.<String>of(), Arrays.asList("var", "varIndex", "varCount"));
		addGenerationTag(b, "LandmarkOperationLink");
		addGenerationTag(b, "LandmarkOperationMenu", ImmutableList.<String>of(), Arrays.asList("var", "varIndex", "varCount"));
		addGenerationTag(b, "LandmarkPageLink");
		addGenerationTag(b, "LandmarkPageMenu", ImmutableList.<String>of(), Arrays.asList("var", "varIndex", "varCount"));
		addGenerationTag(b, "LandmarkTitle");
		addGenerationTag(b, "LayoutParameter");
		addGenerationTag(b, "Link", Arrays.asList("context", "position"));
		addGenerationTag(b, "LocalizationString");
		addGenerationTag(b, "NavigationBar");
		addGenerationTag(b, "NonCurrent");
		addGenerationTag(b, "NonVisible", Arrays.asList("context", "position"));
		addGenerationTag(b, "Page");
		addGenerationTag(b, "PageBody");
		addGenerationTag(b, "PageEvents");
		addGenerationTag(b, "PageForm");
		addGenerationTag(b, "PageHead");
		addGenerationTag(b, "PageId");
		addGenerationTag(b, "PageLinks");
		addGenerationTag(b, "PageTitle");
		// On PrintTemplate, var and template are Groovy code attributes, not variable
		// declarations.
		addGenerationTag(b, "PrintTemplate", Arrays.asList("var", "template"));
		addGenerationTag(b, "RequireResource");
		addGenerationTag(b, "Resources");
		addGenerationTag(b, "StyleClass", Arrays.asList("context"));
		addGenerationTag(b, "UnitId");
		addGenerationTag(b, "UnitTitle");
		addGenerationTag(b, "URL", Arrays.asList("context", "position"));
		addGenerationTag(b, "Value", Arrays.asList("context", "item", "position"));
		addGenerationTag(b, "Visible", Arrays.asList("context", "position"));
		// This is the only assignment. Every caller afterwards shares this immutable list.
		GENERATION_TAG_HANDLRES = b.build();
	}
	
	/**
	 * Returns the tag handlers representing code-generation tags supported by the converter.
	 * The returned tag handlers can be safely used by any group of tag handlers since they don't 
	 * claim any function-inlining or other transformation capability.
	 * 
	 * @return the collection of code-generation tag handlers
	 */
	public static Collection<TagHandler> getGenerationTagHandlers() {
		// Returns the same immutable instance on every call, so callers cannot add or remove
		// handlers.
		return GENERATION_TAG_HANDLRES;
	}
	
	/**
	 * Adds to the specified builder a basic tag handler for the tag with the specified name 
	 * 
	 * @param builder
	 * @param name
	 */
	private static void addGenerationTag(ImmutableCollection.Builder<TagHandler> builder, String name) {
		// Both sets are empty, so every attribute is a literal and the body declares no variables.
		builder.add(new GenerationTagHandler(name, ImmutableSet.<String>of(), ImmutableSet.<String>of()));
	}	
	
	/**
	 * Adds to the specified builder a basic tag handler for the tag with the specified name.
	 * The groovy tag attributes are specified in the second parameter (if one of them are used
	 * but not listed it may cause wrong code to be generated).
	 * 
	 * @param builder
	 * @param name
	 * @param groovyAttributeNames
	 */
	private static void addGenerationTag(ImmutableCollection.Builder<TagHandler> builder, String name, Iterable<String> groovyAttributeNames) {
		// copyOf drops duplicate names. The handler then copies the set once more.
		builder.add(new GenerationTagHandler(name, ImmutableSet.copyOf(groovyAttributeNames), ImmutableSet.<String>of()));
	}	
	
	/**
	 * Adds to the specified builder a basic tag handler for the tag with the specified name.
	 * The attributes defining variables local to the body are outlined in the third parameter
	 * (if a variable defined this way is used but is not listed, it may cause wrong code to 
	 * be generated).
	 * 
	 * @param builder
	 * @param name
	 * @param groovyAttributeNames
	 * @param variableDeclaringAttributeNames
	 */
	private static void addGenerationTag(ImmutableCollection.Builder<TagHandler> builder, String name, Iterable<String> groovyAttributeNames, 
			Iterable<String> variableDeclaringAttributeNames) {
		// The two sets are independent. A name could appear in both, and each method consults only
		// its own set.
		builder.add(new GenerationTagHandler(name, ImmutableSet.copyOf(groovyAttributeNames), ImmutableSet.copyOf(variableDeclaringAttributeNames)));
	}
	
	/**
	 * The GenerationTagHandler class
	 */
	private static final class GenerationTagHandler extends AbstractTagHandler {
		
		/**
		 * The prefix of the namespace used by these tag handler
		 */
		private final static String PREFIX = "wr";
		
		/**
		 * The set of names of the groovy attributes handled by this tag handler
		 */
		private final Set<String> groovyAttributeNames;

		/**
		 * The set of names of the variable-declaring attributes handled by this
		 * tag handler
		 */
		private final Set<String> variableDeclaringAttributeNames;
		
		/**
		 * Creates a new basic generation tag handler
		 * 
		 * @param name
		 * @param groovyAttributeNames
		 * @param variableDeclaringAttributeNames
		 */		
		private GenerationTagHandler(String name, Set<String> groovyAttributeNames, Set<String> variableDeclaringAttributeNames) {
			super(PREFIX, name);
			// Copied again so the handler always holds immutable sets, whatever set type the
			// caller passes.
			this.groovyAttributeNames = ImmutableSet.copyOf(groovyAttributeNames);
			this.variableDeclaringAttributeNames = ImmutableSet.copyOf(variableDeclaringAttributeNames);
		}

		/**
		 * @see com.cyderex.commons.transform.groovy.convert.TagHandler#getAttributeType(java.lang.String)
		 */
		@Override
		public AttributeType getAttributeType(String attributeName) {
			// Any attribute not listed is a literal. On Link, for example, only context and
			// position are Groovy code.
			if(groovyAttributeNames.contains(attributeName)) {
				return AttributeType.GROOVY_CODE;
			}
			return AttributeType.LITERAL;
		}
		
		/**
		 * @see com.cyderex.commons.transform.groovy.convert.TagHandler#getBodyDeclaredVariables(java.util.Map)
		 */
		@Override
		public Set<String> getBodyDeclaredVariables(Map<String, String> attributes) {
			// The set is created lazily, so tags without variable attributes allocate nothing and
			// return the shared empty set.
			Set<String> result = null;
			for(Map.Entry<String, String> attribute : attributes.entrySet()) {
				if(variableDeclaringAttributeNames.contains(attribute.getKey())) {
					if(result == null) {
						result = Sets.newHashSet();
					}
					// The declared name is the attribute value, not its key. Two attributes with
					// the same value collapse into one entry.
					result.add(attribute.getValue());
				}
			}
			// Either way the caller gets a set it cannot modify.
			return result != null ? Collections.unmodifiableSet(result) : ImmutableSet.<String>of();
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "GenerationTagHandler [" + PREFIX + ":" + getName() + "]";
		}
		
	}
	
}
