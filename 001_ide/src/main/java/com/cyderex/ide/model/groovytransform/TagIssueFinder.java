package com.cyderex.ide.model.groovytransform;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.cyderex.commons.base.Patterns;
import com.cyderex.commons.base.StringReplacer;
import com.cyderex.commons.transform.groovy.convert.AbstractTemplateIssueFinder;
import com.cyderex.commons.transform.groovy.convert.FinderContext;
import com.cyderex.commons.transform.groovy.convert.IssueInfo;
import com.cyderex.commons.transform.groovy.convert.ResolutionInfo;
import com.cyderex.commons.transform.groovy.convert.tree.Tag;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * This {@link IssueChecker} implementation allows its users to  
 * {@link #addTagIssue(String, String, TagIssue) add} "tag replacement" issues. Each 
 *  such issue specifies:
 *  <ol>
 *  <li>the tag name and prefix
 *  <li>a {@link TagIssue} specification (obtained through {@link #createIssue(String)}),
 *   including issue title and description, as well as auto-resolutions, if applicable.
 *  </ol>
 */
public class TagIssueFinder extends AbstractTemplateIssueFinder implements IssueChecker {

	/**
	 * Keyed by "prefix:name". visit() and createLooseMatchPattern() read the filtered view, while
	 * getCheckRules() reads the full view. That way a rule switched off through
	 * setCheckRuleEnabled() is still listed but no longer reported.
	 */
	private final ObjectView.MapViewByKey<String, TagIssue> tagIssues = ObjectView.onNewHashMapByKey();

	/**
	 * Adds a tag replacement issue to this finder.
	 * @param tagPrefix tag prefix (only the {@code bs} part in 
	 * {@code <bs:select>} tags)
	 * @param tagName tag name, without prefix (only the {@code select} part in 
	 * {@code <bs:select>} tags)
	 * @param tagIssue the issue specification
	 */
	public void addTagIssue(String tagPrefix, String tagName, TagIssue tagIssue) {
		checkNotNull(tagIssue);
		// Trimmed before the emptiness checks, so " bs " and "bs" give the same key and a blank
		// part is rejected. A null prefix or name fails here with a NullPointerException.
		tagPrefix = tagPrefix.trim();
		tagName = tagName.trim();
		checkArgument(!tagPrefix.isEmpty(), "Tag prefix is empty");
		checkArgument(!tagName.isEmpty(), "Tag name is empty");
		String tagFullName = constructTagFullName(tagPrefix, tagName);
		// Only one issue per full tag name. A second add for the same tag throws
		// IllegalStateException instead of replacing the first.
		checkState(!tagIssues.full().containsKey(tagFullName), "Issue already added for tag %s", tagFullName);
		tagIssues.full().put(tagFullName, tagIssue);
		// Drops the cached rules under the same lock getCheckRules() uses, so the next call
		// rebuilds them from the changed map.
		synchronized (this) {
			checkRules = null;
		}
	}
	
	/**
	 * Removes an issue added through {@link #addTagIssue(String, String, TagIssue)}.
	 * @param tagPrefix tag prefix
	 * @param tagName tag name
	 */
	public void removeTagIssue(String tagPrefix, String tagName) {
		checkNotNull(tagPrefix);
		checkNotNull(tagName);
		String tagFullName = constructTagFullName(tagPrefix.trim(), tagName.trim());
		tagIssues.full().remove(tagFullName);
		synchronized (this) {
			checkRules = null;
		}
	}
	
	@Override
	public boolean visit(Tag tag, FinderContext context) {
		// Must build the key exactly as addTagIssue() does, or registered tags are never found.
		String tagFullName = constructTagFullName(tag.getPrefix(), tag.getName());
		TagIssue tagIssue = tagIssues.filtered().get(tagFullName);
		if (tagIssue == null) {
			return true;
		}
		// A tag rejected by the issue's filter gets no issue at all.
		if (tagIssue.filter != null && !tagIssue.filter.apply(tag)) {
			return true;
		}
		// One tag can get both a structure issue and one text issue per text correction.
		addStructureIssue(tag, tagIssue, context);
		addTextIssues(tag, tagIssue, context);
		return true;
	}

	/**
	 * Reports a single issue that carries every structured resolution. If the issue has no
	 * structured corrections, nothing is reported.
	 */
	private void addStructureIssue(Tag tag, TagIssue tagIssue, FinderContext context) {
		List<ResolutionInfo> resolutions = Lists.newArrayListWithCapacity(tagIssue.assistedCorrections.size());
		for (AssistedCorrection correction : tagIssue.assistedCorrections) {
			ResolutionInfo resolution = createStructureResolution(tag, tagIssue, correction);
			if (resolution != null) {
				resolutions.add(resolution);
			}
		}
		if (resolutions.isEmpty()) {
			return;
		}
		// Counts only structured corrections so the index lines up with the resolutions list. For
		// example, corrections [text, A, B] where only B matches perfectly give resolutions [A, B]
		// and perfectIndex 1.
		int perfectIndex = -1;
		// position in resolutions, which only holds structured corrections
		int resolutionIndex = 0;
		for (int i = 0; i < tagIssue.assistedCorrections.size(); i++) {
			AssistedCorrection correction = tagIssue.assistedCorrections.get(i);
			if (!(correction.refactoringReplacer instanceof StructuredTagReplacer)) {
				continue;
			}
			if (correction.perfectMatchPredicate != null && correction.perfectMatchPredicate.apply(tag)) {
				// A second perfect match means there is no default, so the search stops with no
				// suggestion.
				if (perfectIndex >= 0) {
					// more than one perfect match: suggest none
					perfectIndex = -1;
					break;
				}
				perfectIndex = resolutionIndex;
			}
			resolutionIndex++;
		}
		
		ResolutionInfo suggestedResolution;
		if (perfectIndex >= 0) {
			suggestedResolution = resolutions.get(perfectIndex); 
		} else {
			suggestedResolution = null;
		}
		
		// ${old} is replaced by the full name, e.g. "bs:select".
		Templater templater = new Templater(tag.getPrefix(), tag.getName());
		IssueInfo.Builder b = IssueInfo.builder(templater.evaluate(tagIssue.titleTemplate));
		if (tagIssue.descriptionTemplate != null) {
			b.description(templater.evaluate(tagIssue.descriptionTemplate));
		}
		for (ResolutionInfo resolution : resolutions) {
			b.addResolution(resolution);
		}
		if (suggestedResolution != null) {
			b.suggestedResolution(suggestedResolution);
		}
		IssueInfo issue = b.build();
		context.addIssue(tag, issue);
	}

	@Nullable
	private ResolutionInfo createStructureResolution(Tag tag, TagIssue tagIssue, AssistedCorrection correction) {
		if (!(correction.refactoringReplacer instanceof StructuredTagReplacer)) {
			return null;
		}
		StructuredTagReplacer replacer = (StructuredTagReplacer) correction.refactoringReplacer;
		Templater templater = new Templater(tag.getPrefix(), tag.getName());
		String description = correction.descriptionTemplate != null 
				? templater.evaluate(correction.descriptionTemplate) 
						: null;
				Tag replacement = replacer.constructTag(tag);
				if (description != null) {
					return ResolutionInfo.create(replacement, description);
				} else {
					return ResolutionInfo.create(replacement);
				}
	}
	
	/**
	 * Each text correction becomes its own issue with three variants: for the standalone, opening
	 * and closing forms of the tag.
	 */
	private void addTextIssues(Tag tag, TagIssue tagIssue, FinderContext context) {
		List<TagStruct<ResolutionInfo>> resolutionSets = Lists.newArrayListWithCapacity(tagIssue.assistedCorrections.size());
		for (AssistedCorrection correction : tagIssue.assistedCorrections) {
			TagStruct<ResolutionInfo> resolutions = createTextResolutions(tag, tagIssue, correction);
			if (resolutions != null) {
				resolutionSets.add(resolutions);
			}
		}
		if (resolutionSets.isEmpty()) {
			return;
		}
		// All issues are built before any is added, so a failing replacer adds nothing to the
		// context.
		List<TagStruct<IssueInfo>> issueSets = Lists.newArrayListWithCapacity(resolutionSets.size());
		Templater templater = new Templater(tag.getPrefix(), tag.getName());
		for (TagStruct<ResolutionInfo> resolutions : resolutionSets) {
			TagStruct<IssueInfo> issues = new TagStruct<IssueInfo>();
			IssueInfo.Builder b;
			b = IssueInfo.builder(templater.evaluate(tagIssue.titleTemplate));
			if (tagIssue.descriptionTemplate != null) {
				b.description(templater.evaluate(tagIssue.descriptionTemplate));
			}
			b.addResolution(resolutions.standalone);
			issues.standalone = b.build();
			b = IssueInfo.builder(templater.evaluate(tagIssue.titleTemplate));
			if (tagIssue.descriptionTemplate != null) {
				b.description(templater.evaluate(tagIssue.descriptionTemplate));
			}
			b.addResolution(resolutions.open);
			issues.open = b.build();
			b = IssueInfo.builder(templater.evaluate(tagIssue.titleTemplate));
			if (tagIssue.descriptionTemplate != null) {
				b.description(templater.evaluate(tagIssue.descriptionTemplate));
			}
			b.addResolution(resolutions.close);
			issues.close = b.build();
			
			issueSets.add(issues);
		}
		for (TagStruct<IssueInfo> issues : issueSets) {
			context.addIssue(tag, issues.standalone, issues.open, issues.close);
		}
	}

	@Nullable
	private TagStruct<ResolutionInfo> createTextResolutions(Tag tag, TagIssue tagIssue, AssistedCorrection correction) {
		if (!(correction.refactoringReplacer instanceof TextTagReplacer)) {
			return null;
		}
		TextTagReplacer replacer = (TextTagReplacer) correction.refactoringReplacer;
		Templater templater = new Templater(tag.getPrefix(), tag.getName());
		String description = correction.descriptionTemplate != null 
				? templater.evaluate(correction.descriptionTemplate) 
						: null;
		TagStruct<ResolutionInfo> resolutions = new TagStruct<ResolutionInfo>();
		if (description != null) {
			resolutions.standalone = ResolutionInfo.create(replacer.constructStandaloneText(tag), description);
			resolutions.open = ResolutionInfo.create(replacer.constructOpenText(tag), description);
			resolutions.close = ResolutionInfo.create(replacer.constructCloseText(tag), description);
		} else {
			resolutions.standalone = ResolutionInfo.create(replacer.constructStandaloneText(tag));
			resolutions.open = ResolutionInfo.create(replacer.constructOpenText(tag));
			resolutions.close = ResolutionInfo.create(replacer.constructCloseText(tag));
		}
		return resolutions;
	}
	
	/**
	 * Holds one value per tag form. createTextResolutions() sets all three.
	 */
	private static final class TagStruct<T> {
		@Nullable T standalone;
		@Nullable T open;
		@Nullable T close;
	}
	
	/**
	 * "bs" and "select" give "bs:select".
	 */
	private static String constructTagFullName(String tagPrefix, String tagName) {
		return new StringBuilder().append(tagPrefix).append(':').append(tagName).toString();
	}
	
	@Override
	public Optional<Pattern> createLooseMatchPattern() {
		List<String> tagFullNames = Lists.newArrayList(tagIssues.filtered().keySet());
		if (tagFullNames == null || tagFullNames.isEmpty()) {
			return Optional.absent();
		}
		Pattern namesPttern = Patterns.matchingSeparateWords(tagFullNames);
		// Matches "<" or "</" and a registered name followed by ">", "/" or whitespace, then up to the
		// first ">". It matches "<bs:select id='x'>" and "</bs:select>", but not "<bs:selectAll>".
		return Optional.of(Pattern.compile(new StringBuilder()
				.append("</?").append(namesPttern.pattern()).append("(?=>|/|\\s).*?>").toString()));
	}
	
	/**
	 * Creates a builder for specifying a tag issue.
	 * @param titleTemplate the issue title template. It will be
	 * translated through {@link StringReplacer}, and can use ${old} 
	 * to access the old tag name. It should probably start
	 * uppercase.
	 */
	public static TagIssue.Builder createIssue(String titleTemplate) {
		return new TagIssue.Builder(titleTemplate);
	}

	/**
	 * Specification for a "Transform Tag" issue.
	 */
	public static final class TagIssue {

		/**
		 * Builds a {@link TagIssue}.
		 */
		public static final class Builder {
			
			private final String titleTemplate;
			@Nullable private TagPredicate filter = null;
			@Nullable private String descriptionTemplate = null;
			private final ImmutableList.Builder<AssistedCorrection> assistedCorrections = 
					ImmutableList.builder();
			
			private Builder(String titleTemplate) {
				// A null title fails here with a NullPointerException.
				checkArgument(!titleTemplate.isEmpty(), "Title template is empty");
				this.titleTemplate = titleTemplate;
			}

			/**
			 * Specifies a filter for this issue. If a filter is not specified, the
			 * issue applies to all matching tags. Otherwise, the issue will apply to a
			 * tag only if invoking {@link TagPredicate#apply(Tag) 
			 * TagPredicate.apply(tag)} returns {@code true}.
			 */
			public Builder filter(TagPredicate filter) {
				checkState(this.filter == null, "Filter already specified");
				this.filter = filter;
				return this;
			}
			
			public Builder description(String descriptionTemplate) {
				checkState(this.descriptionTemplate == null, "Description already specified");
				checkArgument(!descriptionTemplate.isEmpty(), "Description template is empty");
				this.descriptionTemplate = descriptionTemplate;
				return this;
			}
			
			public Builder addCorrection(AssistedCorrection assistedCorection) {
				assistedCorrections.add(assistedCorection);
				return this;
			}
			
			public TagIssue build() {
				return new TagIssue(this);
			}
		}

		private final String titleTemplate;
		@Nullable private final TagPredicate filter;
		@Nullable private final String descriptionTemplate;
		private final List<AssistedCorrection> assistedCorrections;
		
		private TagIssue(Builder builder) {
			titleTemplate = builder.titleTemplate;
			descriptionTemplate = builder.descriptionTemplate;
			filter = builder.filter;
			// Snapshot of the builder's corrections. Corrections added to the builder later do not
			// reach this issue.
			assistedCorrections = builder.assistedCorrections.build();
			// check templates
			Templater.checkTemplate(titleTemplate, "Invalid issue title template");
			if (descriptionTemplate != null) {
				Templater.checkTemplate(descriptionTemplate, "Invalid issue description template");
			}
		}
	}
	
	private static final class Templater {
		final String tagFullName;
		/**
		 * Captures the name inside ${...}. "${old}" yields "old".
		 */
		private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{([^}]+)\\}");

		Templater(String tagPrefix, String tagName) {
			this(TagIssueFinder.constructTagFullName(tagPrefix, tagName));
		}
		
		Templater(String tagFullName) {
			this.tagFullName = tagFullName;
		}
		
		/**
		 * Checks that the specified format template is conforming.
		 * @throws IllegalArgumentException if invalid
		 */
		static void checkTemplate(String template, String errorMessagePrefix) {
			checkNotNull(errorMessagePrefix);
			Matcher m = PLACEHOLDER_PATTERN.matcher(template);
			// Any placeholder other than old fails. "${new}" in a title gives "Invalid issue title
			// template: unknown placeholder 'new' in template".
			while (m.find()) {
				String placeholderName = m.group(1);
				if ("old".equals(placeholderName)) {
					continue;
				}
				throw new IllegalArgumentException(String.format(
						new StringBuilder().append(errorMessagePrefix).append(
								": unknown placeholder '%s' in template").toString(), placeholderName));
			}
		}
		
		String evaluate(String template) {
			StringReplacer replacer = StringReplacer.withDefaultDelimiters();
			replacer.var("old", tagFullName);
			return replacer.replace(template);
		}
	}
	
	/**
	 * Represents an assited correction for a "Transform Tag" issue.
	 */
	public static final class AssistedCorrection {
		
		/**
		 * Builds an {@link AssistedCorrection}.
		 */
		public static final class Builder {
			
			@Nullable private TagReplacer refactoringReplacer = null;
			@Nullable private String descriptionTemplate = null;
			@Nullable private TagPredicate perfectMatchPredicate = null;

			private Builder() {}
			
			/**
			 * Specifies the {@link TagReplacer} which constructs the refactoring(s)
			 * to be applied when this assisted correction is slected.
			 * @param refactoringReplacer the replacer
			 */
			public Builder refactoring(TagReplacer refactoringReplacer) {
				checkState(this.refactoringReplacer == null, "Refactoring already specified");
				this.refactoringReplacer = checkNotNull(refactoringReplacer);
				return this;
			}
			
			/**
			 * <p>A description for this refactoring.
			 * @param descriptionTemplate the template for the description. It will
			 * be translated via {@link StringReplacer}, and can use ${old}
			 * for referring to the old tag name. 
			 */
			public Builder description(String descriptionTemplate) {
				checkState(this.descriptionTemplate == null, "Description already specified");
				checkArgument(!descriptionTemplate.isEmpty(), "Description template is empty");
				this.descriptionTemplate = descriptionTemplate;
				return this;
			}
			
			/**
			 * Specifies a {@link TagPredicate} for isolating occurrences of the tag
			 * which look <em>likely</em> to need this assisted correction. 
			 * If exactly one correction's perfect matcher accepts a tag, that
			 * correction is suggested as the default for the issue.
			 */
			public Builder perfectMatcher(TagPredicate perfectMatchPredicate) {
				checkState(this.perfectMatchPredicate == null, "Perfect match strategy already specified");
				this.perfectMatchPredicate = checkNotNull(perfectMatchPredicate);
				return this;
			}
			
			public AssistedCorrection build() {
				return new AssistedCorrection(this);
			}
		}
		
		private final TagReplacer refactoringReplacer;
		@Nullable private final String descriptionTemplate;
		@Nullable private final TagPredicate perfectMatchPredicate;
		
		AssistedCorrection(Builder builder) {
			// A correction without a refactoring is rejected, so code reading refactoringReplacer
			// never sees null.
			checkArgument(builder.refactoringReplacer != null, "A refactoring must be specified.");
			this.refactoringReplacer = builder.refactoringReplacer;
			this.descriptionTemplate = builder.descriptionTemplate;
			this.perfectMatchPredicate = builder.perfectMatchPredicate; 
		}
	}
	
	/**
	 * Creates a builder for an {@link AssistedCorrection}.
	 */
	public static AssistedCorrection.Builder createAssistedCorrection() {
		return new AssistedCorrection.Builder();
	}

	/**
	 * Strategy interface for testing tag applicability, as well as "perfect match".
	 */
	public static interface TagPredicate {
		/**
		 * Tells whether this instance applies to the specified tag.
		 */
		boolean apply(Tag tag);
	}
	
	/**
	 * Provides a name and description for a tag refactoring, intended to decide and
	 * inform the user before the latter applies the relevant fixes.
	 */
	public static interface TagReplacer {
		/**
		 * Name describing this tag refactoring. It should describe the new tag to
		 * which the user's old tag would be transformed. It should also probably
		 * start uppercase.
		 */
		String getDescription();
	}
	
	/**
	 * Structured tag replacer: returns a new tag given an old tag.
	 */
	public static interface StructuredTagReplacer extends TagReplacer {
		Tag constructTag(Tag tag);
	}
	
	/**
	 * Replacer for a tag converted to text. May convert opening to open text, closing to 
	 * close text and standalone/empty to standalone text.
	 */
	public static interface TextTagReplacer extends TagReplacer {
		String constructStandaloneText(Tag tag);
		String constructOpenText(Tag tag);
		String constructCloseText(Tag tag);
	}
	
	private static final CheckFamily DEFAULT_CHECK_FAMILY = new DefaultCheckFamily("Changed Tags");

	/**
	 * Cache guarded by this. It is cleared by addTagIssue() and removeTagIssue().
	 */
	@Nullable private ListMultimap<CheckFamily, Rule> checkRules = null;

	@Override
	public Collection<? extends CheckFamily> getCheckFamilies() {
		return ImmutableList.of(DEFAULT_CHECK_FAMILY);
	}

	@Override
	public final Collection<? extends CheckRule> getCheckRules(CheckFamily family) {
		checkNotNull(family);
		synchronized (this) {
			if (checkRules == null) {
				// lazy construct
				List<Rule> allRules = Lists.newArrayList();
				for (Map.Entry<String, TagIssue> entry : tagIssues.full().entrySet()) {
					allRules.add(new Rule(entry.getKey(), entry.getValue()));
				}
				// Groups the rules by the family returned from the overridable callback. A family
				// with no rules gets an empty list.
				checkRules = Multimaps.index(allRules, new Function<Rule, CheckFamily>() {
					@Override
					public CheckFamily apply(Rule rule) {
						return getTagIssueCheckFamily(rule.tagIssue);
					}
				});
			}
			// The returned list comes from the cache as it was built, and later adds or removes do
			// not change it.
			return checkRules.get(family);
		}
	}
	
	/**
	 * Callback for inferring a {@link CheckFamily} for the specified tag issue.
	 * By default, all tag issues return {@link #DEFAULT_CHECK_FAMILY}.
	 * @param tagIssue tag issue
	 * @return the tag's check family.
	 */
	protected CheckFamily getTagIssueCheckFamily(TagIssue tagIssue) {
		return DEFAULT_CHECK_FAMILY;
	}
	
	private static final class Rule implements CheckRule {

		private final String tagFullName;
		private final TagIssue tagIssue;
		private final List<Correction> corrections;
		
		private Rule(String tagFullName, TagIssue tagIssue) {
			this.tagFullName = tagFullName;
			this.tagIssue = tagIssue;
			ImmutableList.Builder<Correction> corrections = ImmutableList.builder();
			for (AssistedCorrection ac : tagIssue.assistedCorrections) {
				corrections.add(new AssistedRuleCorrection(ac));
			}
			this.corrections = corrections.build();
		}
		
		@Override
		public String getOriginal() {
			return tagFullName;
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
		 * Non-static, so it can read the enclosing rule's tagFullName for ${old}.
		 */
		private final class AssistedRuleCorrection implements Correction {
			
			private final AssistedCorrection correction;
			
			private AssistedRuleCorrection(AssistedCorrection correction) {
				this.correction = correction;
			}

			@Override
			public String getCorrected() {
				return correction.refactoringReplacer.getDescription();
			}
			
			@Override
			public String getNotes() {
				if (correction.descriptionTemplate == null) {
					return null;
				}
				return new Templater(tagFullName).evaluate(correction.descriptionTemplate);
			}
		}
	}

	@Override
	public final boolean isCheckRuleEnabled(CheckRule rule) {
		// Accepts only rules made by a TagIssueFinder. Any other CheckRule throws
		// IllegalArgumentException.
		checkArgument(rule instanceof Rule, "Unknown check rule");
		return !tagIssues.isIgnoring(((Rule) rule).tagFullName);
	}

	@Override
	public final void setCheckRuleEnabled(CheckRule rule, boolean enabled) {
		checkArgument(rule instanceof Rule, "Unknown check rule");
		String tagFullName = ((Rule) rule).tagFullName;
		if (enabled) {
			tagIssues.stopIgnoring(tagFullName);
		} else {
			tagIssues.startIgnoring(tagFullName);
		}
	}
}
