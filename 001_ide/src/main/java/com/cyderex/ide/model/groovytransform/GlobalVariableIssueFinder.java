package com.cyderex.ide.model.groovytransform;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.Patterns;
import com.cyderex.commons.base.StringReplacer;
import com.cyderex.commons.transform.groovy.convert.AbstractGroovyIssueFinder;
import com.cyderex.commons.transform.groovy.convert.FinderContext;
import com.cyderex.commons.transform.groovy.convert.IssueInfo;
import com.cyderex.commons.transform.groovy.convert.ResolutionInfo;

import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.codehaus.groovy.ast.expr.DeclarationExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.TupleExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.ast.stmt.BlockStatement;

/**
 * GlobalVariableIssueFinder reports uses of variables that have a registered
 * issue and are not declared in any enclosing block, offering the corrections
 * defined for the issue.
 */
public class GlobalVariableIssueFinder extends AbstractGroovyIssueFinder implements IssueChecker {
	
	/**
	 * Manages a set of active variable issues.
	 */
	private final ObjectView.MapViewByKey<String, VariableIssue> variableIssues = ObjectView.onNewHashMapByKey();
	
	/**
	 * Keeps track of variable-like symbols that are in scope.
	 * The deque contains active scopes, that is set of variable-like symbols that have
	 * been declared in the active scope.
	 */
	private final Deque<Set<String>> scopes = Queues.newArrayDeque();
	
	/**
	 * Adds an issue for the given variable name.
	 * 
	 * @param variableName
	 *            name of the variable
	 * @param variableIssue
	 *            the issue
	 * @throws IllegalArgumentException
	 *             if the variable name is empty
	 * @throws IllegalStateException
	 *             if the variable already has an issue
	 */
	public void addVariableIssue(String variableName, VariableIssue variableIssue) {
		// The name is trimmed before it is checked and stored, so " foo " and "foo" are the same
		// key and the second registration fails the state check.
		Preconditions.checkNotNull(variableIssue);
		
		variableName = variableName.trim();
		Preconditions.checkArgument(!variableName.isEmpty(), "Variable name is empty");
		
		Preconditions.checkState(!variableIssues.full().containsKey(variableName),
				"Issue already added for variable %s", variableName);
		
		variableIssues.full().put(variableName, variableIssue);
		
		// Drops the cached rules so the next getCheckRules call rebuilds them from the current
		// issues.
		synchronized (this) {
			checkRules = null;
		}
	}
	
	/**
	 * Removes an issue for the given variable name.
	 * 
	 * @param variableName
	 *            name of the variable
	 */
	public void removeVariableIssue(String variableName) {
		Preconditions.checkNotNull(variableName);
		
		// The name is trimmed, as addVariableIssue trims the key it stores.
		variableIssues.full().remove(variableName.trim());
		
		synchronized (this) {
			checkRules = null;
		}
	}
	
	/**
	 * Each block opens a fresh scope for the declarations inside it. This must stay paired with
	 * the pop in endVisit, or names would leak into sibling blocks or the stack would underflow.
	 */
	public boolean visit(final BlockStatement statement, FinderContext context) {
		scopes.push(Sets.<String>newHashSet());
		return true;
	}
	
	public void endVisit(final BlockStatement statement, FinderContext context) {
		scopes.pop();
	}
	
	/**
	 * Records declared names in the innermost open block only. A variable declared in a block
	 * stops shadowing an issue once that block's scope is popped.
	 */
	public boolean visit(final DeclarationExpression expression, FinderContext context) {
		// A declaration outside any block is not recorded, so later uses of that name can still be
		// reported.
		if (scopes.isEmpty()) {
			// no active scope to record the declaration in
			return true;
		}
		
		// In a multiple assignment such as "def (a, b) = ...", each left element that is a plain
		// variable is recorded. Any other kind of element is skipped.
		if (expression.isMultipleAssignmentDeclaration()) {
			TupleExpression leftTuple = expression.getTupleExpression();
			for (final Expression leftExpr : leftTuple.getExpressions()) {
				if (leftExpr instanceof VariableExpression) {
					scopes.peek().add(((VariableExpression) leftExpr).getName());
				}
			}
			return true;
		}
		VariableExpression leftExpr = expression.getVariableExpression();
		scopes.peek().add(leftExpr.getName());
		return true;
	}
	
	public boolean visit(final VariableExpression expression, FinderContext context) {
		String variableName = expression.getName();
		
		// The filtered view leaves out names disabled through setCheckRuleEnabled, so disabled
		// issues are never reported here.
		VariableIssue varIssue = variableIssues.filtered().get(variableName);
		if (varIssue == null) {
			// no enabled issue for the variable
			return true;
		}
		
		// Any enclosing scope counts, not just the innermost one. The search order does not matter
		// because one match is enough.
		for (final Set<String> scope : scopes) {
			if (scope.contains(variableName)) {
				// the variable is declared in an enclosing scope
				return true;
			}
		}
		
		// this variable is not in scope: must create an issue
		
		List<ResolutionInfo> resolutions = Lists.newArrayListWithCapacity(varIssue.assistedCorrections.size());
		for (AssistedCorrection correction : varIssue.assistedCorrections) {
			resolutions.add(createResolution(variableName, varIssue, correction));
		}
		
		// Title, description and manual hints are evaluated without a correction, so only ${old}
		// applies to them. This matches the validation done in the VariableIssue constructor.
		Templater templater = new Templater(variableName, null);
		
		IssueInfo.Builder builder = IssueInfo.builder(templater.evaluate(varIssue.titleTemplate));
		if (varIssue.descriptionTemplate != null) {
			builder.description(templater.evaluate(varIssue.descriptionTemplate));
		}
		
		// Assisted resolutions are added first, followed by the manual hints, each in the order it
		// was added to the issue builder.
		for (ResolutionInfo resolution : resolutions) {
			builder.addResolution(resolution);
		}
		for (ManualCorrection correction : varIssue.manualCorrections) {
			builder.addCustomResolutionHint(templater.evaluate(correction.descriptionTemplate));
		}
		
		IssueInfo issue = builder.build();
		context.addIssue(expression, issue);
		return true;
	}
	
	/**
	 * Evaluates the correction's description with ${new} bound to its corrected name. When the
	 * correction has no description, a resolution without one is created.
	 */
	private ResolutionInfo createResolution(String variableName, VariableIssue varIssue, AssistedCorrection correction) {
		Templater templater = new Templater(variableName, correction);
		String description = correction.descriptionTemplate != null ? templater.evaluate(correction.descriptionTemplate)
				: null;
		if (description != null) {
			return ResolutionInfo.create(correction.correctedName, description);
		}
		return ResolutionInfo.create(correction.correctedName);
	}
	
	/**
	 * Creates a regular expression pattern that matches the undefined variable
	 * names in this finder.
	 */
	@Override
	public Optional<Pattern> createLooseMatchPattern() {
		// Built from the filtered keys, so disabled names are left out. When every name is
		// disabled or none is registered, the result is absent.
		List<String> variableNames = Lists.newArrayList(variableIssues.filtered().keySet());
		if (variableNames == null || variableNames.isEmpty())
			return Optional.absent();
		return Optional.of(Patterns.matchingSeparateWords(variableNames));
	}
	
	/**
	 * Starts creating a variable issue.
	 * 
	 * @param titleTemplate
	 *            the title for the issue, must not be empty
	 * @return builder for variable issues
	 */
	public static VariableIssue.Builder createIssue(String titleTemplate) {
		return new VariableIssue.Builder(titleTemplate);
	}
	
	/**
	 * An issue on an undefined variable.
	 */
	public static final class VariableIssue {
		
		/**
		 * @see GlobalVariableIssueFinder#createIssue(String)
		 */
		private final String titleTemplate;
		
		/**
		 * @see Builder#description(String)
		 */
		private final @Nullable String descriptionTemplate;
		
		/**
		 * @see Builder#addCorrection(AssistedCorrection)
		 */
		private final List<AssistedCorrection> assistedCorrections;
		
		/**
		 * @see Builder#addCorrection(ManualCorrection)
		 */
		private final List<ManualCorrection> manualCorrections;
		
		/**
		 * @see Builder#metadata(Object)
		 */
		private final @Nullable Object metadata;
		
		/**
		 * Allows to incrementally build a new issue.
		 * 
		 * Templates of the issue are validated in the {@link #build()} method.
		 */
		public static final class Builder {
			
			private final String titleTemplate;
			private @Nullable String descriptionTemplate = null;
			private final ImmutableList.Builder<AssistedCorrection> assistedCorrections = ImmutableList.builder();
			private final ImmutableList.Builder<ManualCorrection> manualCorrections = ImmutableList.builder();
			private @Nullable Object metadata = null;
			
			/**
			 * Only an empty title is rejected; a title of blanks is accepted. Placeholders are
			 * validated later, when the issue is built.
			 */
			private Builder(String title) {
				Preconditions.checkArgument(!title.isEmpty(), "Title template is empty");
				this.titleTemplate = title;
			}
			
			/**
			 * Specifies a description for the issue.
			 * 
			 * @param descriptionTemplate
			 *            a description, must not be empty
			 * @return the builder
			 */
			public Builder description(String descriptionTemplate) {
				Preconditions.checkState(this.descriptionTemplate == null, "Description already specified");
				Preconditions.checkArgument(!descriptionTemplate.isEmpty(), "Description template is empty");
				this.descriptionTemplate = descriptionTemplate;
				return this;
			}
			
			/**
			 * Adds a possible assisted correction for the issue.
			 * 
			 * @param assistedCorrection
			 *            the correction
			 * @return the builder
			 */
			public Builder addCorrection(AssistedCorrection assistedCorrection) {
				this.assistedCorrections.add(assistedCorrection);
				return this;
			}
			
			/**
			 * Adds a possible manual correction for the issue.
			 * 
			 * @param manualCorrection
			 *            the correction
			 * @return the builder
			 */
			public Builder addCorrection(ManualCorrection manualCorrection) {
				this.manualCorrections.add(manualCorrection);
				return this;
			}
			
			/**
			 * Sets a metadata associated with this issue for client use.
			 * 
			 * @param metadata
			 *            issue metadata, must not be null
			 * @return the builder
			 * @throws IllegalStateException
			 *             if metadata is already set
			 */
			public Builder metadata(Object metadata) {
				Preconditions.checkState(this.metadata == null, "Metadata already specified");
				this.metadata = Preconditions.checkNotNull(metadata);
				return this;
			}
			
			/**
			 * Creates a new issue.
			 * The issue can be added to variables using {@link GlobalVariableIssueFinder#addVariableIssue(String, VariableIssue)}.
			 * 
			 * @return a variable issue
			 */
			public VariableIssue build() {
				return new VariableIssue(this);
			}
			
		}
		
		/**
		 * Templates are validated here, so build() throws IllegalArgumentException for an unknown
		 * placeholder. It also throws if ${new} is used anywhere except an assisted correction's
		 * description.
		 */
		private VariableIssue(Builder builder) {
			this.titleTemplate = builder.titleTemplate;
			this.descriptionTemplate = builder.descriptionTemplate;
			this.assistedCorrections = builder.assistedCorrections.build();
			this.manualCorrections = builder.manualCorrections.build();
			this.metadata = builder.metadata;
			
			// validates the issue
			Templater.checkTemplate(titleTemplate, "Invalid issue title template", null);
			if (descriptionTemplate != null) {
				Templater.checkTemplate(descriptionTemplate, "Invalid issue description template", null);
			}
			for (AssistedCorrection correction : assistedCorrections) {
				// The correction is passed along so that ${new} is accepted. That correction
				// always has a corrected name, since its constructor requires one.
				if (correction.descriptionTemplate != null) {
					Templater.checkTemplate(correction.descriptionTemplate, "Invalid correction description template",
							correction);
				}
			}
			for (ManualCorrection correction : manualCorrections) {
				Templater.checkTemplate(correction.descriptionTemplate, "Invalid correction description template", null);
			}
		}
		
		/**
		 * Returns the metadata associated with this issue.
		 * 
		 * @see Builder#metadata(Object)
		 * @return metadata associated with issue, or null
		 */
		public Object getMetadata() {
			return metadata;
		}
		
	}
	
	/**
	 * Starts creating a correction that the {@code GlobalVariableIssueFinder}
	 * can automatically apply to code.
	 * 
	 * @return correction builder
	 */
	public static AssistedCorrection.Builder createAssistedCorrection() {
		return new AssistedCorrection.Builder();
	}
	
	/**
	 * A correction which can be automatically applied to the code.
	 * 
	 * The correction can perform a variable renaming.
	 */
	public static final class AssistedCorrection {
		
		/**
		 * The corrected name of the variable as defined by
		 * {@link Builder#correctedName(String)}.
		 */
		private final @Nullable String correctedName;
		
		/**
		 * The description of a correction as defined by
		 * {@link Builder#description(String)}.
		 */
		private final @Nullable String descriptionTemplate;
		
		/**
		 * Builder for a correction applied to a variable issue.
		 * The presence of a corrected name is checked in the {@link #build()} method.
		 */
		public static final class Builder {
			
			private @Nullable String correctedName = null;
			private @Nullable String descriptionTemplate = null;
			
			private Builder() {
			}
			
			/**
			 * The corrected name for the variable.
			 * 
			 * @param name
			 *            a name, must not be empty
			 * @return the builder
			 */
			public Builder correctedName(String name) {
				Preconditions.checkState(this.correctedName == null, "Corrected name already specified");
				// The name is trimmed, for example "  bar " becomes "bar". A name made only of
				// blanks fails the empty check.
				name = name.trim();
				Preconditions.checkArgument(!name.isEmpty(), "Corrected name is empty");
				this.correctedName = name;
				return this;
			}
			
			/**
			 * Optionally add a short description for the correction.
			 * 
			 * @param descriptionTemplate description,
			 *            must not be empty
			 * @return the builder
			 */
			public Builder description(String descriptionTemplate) {
				Preconditions.checkState(this.descriptionTemplate == null, "Description already specified");
				Preconditions.checkArgument(!descriptionTemplate.isEmpty(), "Description template is empty");
				this.descriptionTemplate = descriptionTemplate;
				return this;
			}
			
			/**
			 * Creates a new assisted correction.
			 * 
			 * @return a new correction
			 */
			public AssistedCorrection build() {
				return new AssistedCorrection(this);
			}
			
		}
		
		AssistedCorrection(Builder builder) {
			// A corrected name is required, so every AssistedCorrection has a non-null
			// correctedName.
			Preconditions.checkArgument(builder.correctedName != null, "A new name must be specified.");
			this.correctedName = builder.correctedName;
			this.descriptionTemplate = builder.descriptionTemplate;
		}
		
	}
	
	/**
	 * Creates a manual correction for a variable issue.
	 * 
	 * @param description
	 *            a human-readable description
	 * @return a manual correction
	 */
	public static ManualCorrection createManualCorrection(String description) {
		return new ManualCorrection(description);
	}
	
	/**
	 * A correction which must be applied manually.
	 */
	public static final class ManualCorrection {
		
		/**
		 * Human-readable description of how to correct the issue.
		 */
		private final String descriptionTemplate;
		
		ManualCorrection(String description) {
			Preconditions.checkArgument(!description.isEmpty(), "Description template is empty");
			this.descriptionTemplate = description;
		}
		
	}
	
	/**
	 * Evaluates templates, replacing placeholders with specified values.
	 */
	private static final class Templater {
		
		/**
		 * Matches "${name}", where name is any non-empty text without '}'. For example, "Use
		 * ${new} instead of ${old}" yields "new" and "old".
		 */
		private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{([^}]+)\\}");
		
		final String variableName;
		
		final @Nullable AssistedCorrection assistedCorrection;
		
		Templater(String variableName, @Nullable AssistedCorrection assistedCorrection) {
			this.variableName = variableName;
			this.assistedCorrection = assistedCorrection;
		}
		
		static void checkTemplate(String template, String errorMessagePrefix, @Nullable AssistedCorrection assistedCorrection) {
			Preconditions.checkNotNull(errorMessagePrefix);
			Matcher matcher = PLACEHOLDER_PATTERN.matcher(template);
			// Every placeholder in the template is checked. The first unknown or unavailable one
			// throws IllegalArgumentException.
			while (matcher.find()) {
				String placeholderName = matcher.group(1);
				if ("old".equals(placeholderName)) {
					// always available
				} else if ("new".equals(placeholderName)) {
					// available only if assistedCorrection is present
					// (it can be present but without corrected name)
					if (assistedCorrection == null || assistedCorrection.correctedName == null) {
						throw new IllegalArgumentException(String.format(errorMessagePrefix
								+ ": placeholder '%s' is not available for this template", placeholderName));
					}
				} else {
					throw new IllegalArgumentException(String.format(errorMessagePrefix
							+ ": unknown placeholder '%s' in template", placeholderName));
				}
			}
		}
		
		/**
		 * Binds ${old} to the variable name, and binds ${new} only when a correction with a
		 * corrected name is present.
		 */
		String evaluate(String template) {
			StringReplacer replacer = StringReplacer.withDefaultDelimiters();
			// always available
			replacer.var("old", variableName);
			// available only if assistedCorrection is present
			if (assistedCorrection != null && assistedCorrection.correctedName != null) {
				replacer.var("new", assistedCorrection.correctedName);
			}
			return replacer.replace(template);
		}
		
	}
	
	private static final CheckFamily DEFAULT_CHECK_FAMILY = new DefaultCheckFamily("Changed Variables");
	
	/**
	 * All the existing rules for each family.
	 */
	private @Nullable ListMultimap<CheckFamily, Rule> checkRules = null;
	
	@Override
	public Collection<? extends CheckFamily> getCheckFamilies() {
		return ImmutableList.of(DEFAULT_CHECK_FAMILY);
	}
	
	@Override
	public final Collection<? extends CheckRule> getCheckRules(CheckFamily family) {
		Preconditions.checkNotNull(family);
		synchronized (this) {
			// Rules are built lazily from the full map, so disabled issues still get rules and can
			// be enabled again. The cache is reset by addVariableIssue and removeVariableIssue.
			if (checkRules == null) {
				List<Rule> allRules = Lists.newArrayList();
				for (Map.Entry<String, VariableIssue> entry : this.variableIssues.full().entrySet()) {
					allRules.add(new Rule(entry.getKey(), entry.getValue()));
				}
				// Groups rules by the family that getVariableIssueCheckFamily gives each issue.
				// Asking for a family with no rules returns an empty list.
				checkRules = Multimaps.index(allRules, new Function<Rule, CheckFamily>() {
					@Override
					public CheckFamily apply(Rule rule) {
						return getVariableIssueCheckFamily(rule.variableIssue);
					}
				});
			}
			return checkRules.get(family);
		}
	}
	
	/**
	 * This finder uses a single family for all the variable issues.
	 * Subclasses may override to use their own families.
	 */
	protected CheckFamily getVariableIssueCheckFamily(VariableIssue variableIssue) {
		return DEFAULT_CHECK_FAMILY;
	}
	
	/**
	 * A check rule which works on top of a {@code VariableIssue}.
	 */
	private static final class Rule implements CheckRule {
		
		private final String variableName;
		private final VariableIssue variableIssue;
		
		private final List<Correction> corrections;
		
		/**
		 * Corrections follow the issue's order: all assisted corrections first, then all manual
		 * ones.
		 */
		private Rule(String originalVariableName, VariableIssue variableIssue) {
			this.variableName = originalVariableName;
			this.variableIssue = variableIssue;
			
			ImmutableList.Builder<Correction> corrections = ImmutableList.builder();
			for (AssistedCorrection ac : variableIssue.assistedCorrections) {
				corrections.add(new AssistedRuleCorrection(ac));
			}
			for (ManualCorrection mc : variableIssue.manualCorrections) {
				corrections.add(new ManualRuleCorrection(mc));
			}
			
			this.corrections = corrections.build();
		}
		
		@Override
		public String getOriginal() {
			return variableName;
		}
		
		@Override
		public List<? extends Correction> getCorrections() {
			return corrections;
		}
		
		@Override
		public String toString() {
			return getOriginal();
		}
		
		/**
		 * An assisted correction which works on top of an
		 * {@code AssistedCorrection}.
		 */
		private final class AssistedRuleCorrection implements Correction {
			
			private final AssistedCorrection correction;
			
			private AssistedRuleCorrection(AssistedCorrection correction) {
				this.correction = correction;
			}
			
			@Override
			public String getCorrected() {
				StringBuilder s = new StringBuilder();
				if (correction.correctedName != null) {
					// For example, correctedName "bar" yields "Rename to bar".
					s.append("Rename to ").append(correction.correctedName);
				}
				return s.toString();
			}
			
			@Override
			public String getNotes() {
				if (correction.descriptionTemplate == null) return null;
				return new Templater(variableName, correction).evaluate(correction.descriptionTemplate);
			}
			
		}
		
		/**
		 * A manual correction which works on top of a {@code ManualCorrection}.
		 */
		private final class ManualRuleCorrection implements Correction {
			
			private final ManualCorrection correction;
			
			private ManualRuleCorrection(ManualCorrection correction) {
				this.correction = correction;
			}
			
			@Override
			public String getCorrected() {
				return "Rewrite the code using the variable";
			}
			
			@Override
			public String getNotes() {
				if (correction.descriptionTemplate == null) return null;
				return new Templater(variableName, null).evaluate(correction.descriptionTemplate);
			}
			
		}
		
	}
	
	@Override
	public final boolean isCheckRuleEnabled(CheckRule rule) {
		// Only rules built by this class are accepted. Enabling works by name through the ignore
		// set and never adds or removes the issue itself.
		Preconditions.checkArgument(rule instanceof Rule, "Unknown check rule");
		return !variableIssues.isIgnoring(((Rule) rule).variableName);
	}
	
	@Override
	public final void setCheckRuleEnabled(CheckRule rule, boolean enabled) {
		Preconditions.checkArgument(rule instanceof Rule, "Unknown check rule");
		String variableName = ((Rule) rule).variableName;
		if (enabled) {
			variableIssues.stopIgnoring(variableName);
		} else {
			variableIssues.startIgnoring(variableName);
		}
	}
	
}
