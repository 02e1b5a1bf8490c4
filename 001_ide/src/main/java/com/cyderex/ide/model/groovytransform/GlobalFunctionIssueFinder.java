package com.cyderex.ide.model.groovytransform;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.cyderex.commons.base.Patterns;
import com.cyderex.commons.base.StringReplacer;
import com.cyderex.commons.transform.groovy.convert.AbstractGroovyIssueFinder;
import com.cyderex.commons.transform.groovy.convert.FinderContext;
import com.cyderex.commons.transform.groovy.convert.IssueInfo;
import com.cyderex.commons.transform.groovy.convert.ResolutionInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.TupleExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;

/**
 * Convenience class which makes easy to implement function renames, function refactoring, and
 * generally function semantic changes.
 */
public class GlobalFunctionIssueFinder extends AbstractGroovyIssueFinder implements IssueChecker {
  // ------------------------------------------------------------------------
  // GlobalFunctionIssueFinder public API
  // ------------------------------------------------------------------------
  private final ObjectView.MapViewByKey<String, FunctionIssue> functionIssues = ObjectView
      .onNewHashMapByKey();

  /**
   * Adds a function issue
   * 
   * @param functionName the name of the function to fix
   * @param functionIssue the issue, whose relevant parts are: the issue title, description,
   *          corrections list.
   */
  public void addFunctionIssue(String functionName, FunctionIssue functionIssue) {
    // Keyed by function name. visit and createLooseMatchPattern read filtered(), while rule
    // building reads full(). A rule therefore exists for every registered function, whatever its
    // enabled state.
    checkNotNull(functionIssue);

    // The name is stored trimmed, so " f " and "f" are the same key.
    functionName = functionName.trim();
    checkArgument(!functionName.isEmpty(), "Function name is empty");
    // A second issue for the same name throws IllegalStateException.
    checkState(!functionIssues.full().containsKey(functionName),
        "Issue already added for function %s", functionName);

    functionIssues.full().put(functionName, functionIssue);

    // Invalidates the cached rules under the same lock getCheckRules uses, so the next call
    // rebuilds them from the current map.
    synchronized (this) {
      checkRules = null;
    }
  }

  /** Removes a function issue */
  public void removeFunctionIssue(String functionName) {
    checkNotNull(functionName);

    functionIssues.full().remove(functionName.trim());

    synchronized (this) {
      checkRules = null;
    }
  }

  // ------------------------------------------------------------------------
  // AbstractGroovyIssueFinder visit API
  // ------------------------------------------------------------------------
  /** For internal use only. */
  public boolean visit(MethodCallExpression call, FinderContext context) {
    // Only calls without an explicit receiver, such as f(x) but not obj.f(x), are treated as
    // global function calls.
    if (!call.isImplicitThis()) {
      return true;
    }

    String functionName = call.getMethodAsString();
    // Groovy returns null here when the method name is not a constant, as in a dynamic name. Such
    // calls are skipped.
    if (functionName == null) {
      return true;
    }

    FunctionIssue funcIssue = functionIssues.filtered().get(functionName);
    if (funcIssue == null) {
      return true;
    }

    // Extract function arguments, if any
    List<Expression> functionArgs;
    // Arguments that are not a tuple are treated as an empty argument list.
    if (call.getArguments() instanceof TupleExpression) {
      TupleExpression tuple = (TupleExpression) call.getArguments();
      functionArgs = ImmutableList.copyOf(tuple.getExpressions());
    } else {
      functionArgs = ImmutableList.of();
    }

    // If there is at least one refactoring, then the expression must be accurately
    // reconstructed. In this case we choose to mark all expression as issue expression.
    boolean mayRefactor = false;
    for (AssistedCorrection correction : funcIssue.assistedCorrections) {
      if (correction.refactoringReplacer != null) {
        mayRefactor = true;
        break;
      }
    }

    // Create auto-resolutions
    List<ResolutionInfo> resolutions = Lists
        .newArrayListWithCapacity(funcIssue.assistedCorrections.size());
    // Resolutions keep the order of assistedCorrections, so perfectIndex below indexes both lists.
    for (AssistedCorrection correction : funcIssue.assistedCorrections) {
      resolutions.add(createResolution(functionName, functionArgs, funcIssue, correction,
          mayRefactor));
    }



    // Find possible suggested resolution (if any).
    // Suggested resolution must be 'perfect', that is, equivalent to the original function call.
    int perfectIndex = -1;
    // A suggestion is made only when exactly one predicate matches. If corrections 0 and 2 both
    // match, perfectIndex ends at -1 and nothing is suggested.
    for (int i = 0; i < funcIssue.assistedCorrections.size(); i++) {
      AssistedCorrection correction = funcIssue.assistedCorrections.get(i);
      if (correction.perfectMatchPredicate == null) {
        continue;
      }
      if (!correction.perfectMatchPredicate.apply(functionName, functionArgs)) {
        continue;
      }

      if (perfectIndex >= 0) {
        perfectIndex = -1; // If more than one, ignore
        break;
      }

      perfectIndex = i;
    }

    ResolutionInfo suggestedResolution;
    if (perfectIndex >= 0) {
      suggestedResolution = resolutions.get(perfectIndex);
    } else {
      suggestedResolution = null;
    }

    // Create issue
    Templater templater = new Templater(functionName, null);

    IssueInfo.Builder issueBuilder = IssueInfo.builder(templater.evaluate(funcIssue.titleTemplate));
    if (funcIssue.descriptionTemplate != null) {
      issueBuilder.description(templater.evaluate(funcIssue.descriptionTemplate));
    }

    for (ResolutionInfo resolution : resolutions) {
      issueBuilder.addResolution(resolution);
    }
    if (suggestedResolution != null) {
      issueBuilder.suggestedResolution(suggestedResolution);
    }

    // Possible manual corrections. NOTE: not used for actual transformation.
    for (ManualCorrection correction : funcIssue.manualCorrections) {
      issueBuilder.addCustomResolutionHint(templater.evaluate(correction.descriptionTemplate));
    }

    IssueInfo issue = issueBuilder.build();

    // If mayRefactor, then we mark the entire expression as issue source.
    // Otherwise, we mark only the function name.
    ASTNode attachNode = mayRefactor ? call : call.getMethod();
    context.addIssue(attachNode, issue);

    return true;
  }

  /**
   * forceAST is true when any correction of the issue refactors. All resolutions of one issue then
   * use the same span: the whole call.
   */
  private ResolutionInfo createResolution(String functionName, List<Expression> functionArgs,
      FunctionIssue functionIssue, AssistedCorrection correction, boolean forceAST) {
    Templater templater = new Templater(functionName, correction);
    String description = correction.descriptionTemplate != null ? //
        templater.evaluate(correction.descriptionTemplate) //
        : null;

    // If neither refactoring nor forced AST is required, then it is sufficient to provide
    // the replacement text (corrected function name).
    if (!forceAST && correction.correctedName != null && correction.refactoringReplacer == null) {
      if (description != null) {
        return ResolutionInfo.create(correction.correctedName, description);
      }

      return ResolutionInfo.create(correction.correctedName);
    }

    // Regeneration required, we need to build the complete AST

    // Use the corrected name if present, otherwise keep the original function name.
    String newName = Objects.firstNonNull(correction.correctedName, functionName);


    Expression replacement;
    if (correction.refactoringReplacer != null) {
      replacement = correction.refactoringReplacer.constructExpression(newName, functionArgs);
    } else {
      // A rename forced to AST form is rebuilt as an implicit-this call with the new name and the
      // same argument expressions.
      replacement = new MethodCallExpression(VariableExpression.THIS_EXPRESSION, newName,
          new TupleExpression(functionArgs));
    }

    if (description != null) {
      return ResolutionInfo.create(replacement, description);
    }
    return ResolutionInfo.create(replacement);
  }



  /** For internal use only. */
  @Override public Optional<Pattern> createLooseMatchPattern() {
    List<String> functionNames = Lists.newArrayList(functionIssues.filtered().keySet());
    // Empty when every function is filtered out or none is registered. No pattern is returned
    // then.
    if (functionNames == null || functionNames.isEmpty()) {
      return Optional.absent();
    }
    // Built only from names in the filtered view.
    return Optional.of(Patterns.matchingSeparateWords(functionNames));
  }

  // ------------------------------------------------------------------------
  // FunctionIssue API
  // ------------------------------------------------------------------------
  /** Creates a function issue builder */
  public static FunctionIssue.Builder createIssue(String titleTemplate) {
    // Fails with IllegalArgumentException on an empty title template.
    return new FunctionIssue.Builder(titleTemplate);
  }

  /**
   * Represents a function rename/refactoring/etc. issue.
   * <p>
   * Instances of this class are immutable. Construction is done via the {@link Builder} class.
   * 
   * <h4>Title and description templates</h4>
   * <p>
   * Both strings are used to provide general information to the user, so contain no specific
   * information about the operation done by the correction.
   * <p>
   * Both strings can contain the ${old} placeholder, which is replaced by the original function
   * name as found in the source.
   * <p>
   * <h5>Title</h5> In case of more than one correction, the title must be simple words which
   * indicates the semantics of all the possible corrections. For example:
   * <ul>
   * <li>"Code Variables" in case of two choices, such as correcting oldconst into newconst or
   * newvar_with_the_value_oldf - this title makes the user understand that the programmer must
   * choose between using a constant and using a variable.
   * <li>"Deprecated Function" in case of a function deprecated, and replaceable with two other
   * functions. Or "Deprecated Object", if the user knows that he/she can replace the object with
   * one of two constants.
   * </ul>
   * If the are no more than one corrections, a template like "Changed ${old}" is suitable.
   * <p>
   * <h5>Description</h5> The description should describe the change in some detail. If it
   * corresponds with a short change reported in some RELEASE-NOTES, it can be a copy. More usually,
   * the item should describe briefly the correction and its consequences. Example: "The constant
   * oldf has been deprecated. The like of oldf should be replaced with layout variables.
   */
  public static final class FunctionIssue {
    /**
     * Each single-valued setter may be called once. A second call throws IllegalStateException.
     */
    public final static class Builder {
      private final String titleTemplate;
      @Nullable private String descriptionTemplate = null;
      private final ImmutableList.Builder<AssistedCorrection> assistedCorrections = ImmutableList
          .builder();
      private final ImmutableList.Builder<ManualCorrection> manualCorrections = ImmutableList
          .builder();
      @Nullable private Object metadata = null;

      private Builder(String titleTemplate) {
        checkArgument(!titleTemplate.isEmpty(), "Title template is empty");
        this.titleTemplate = titleTemplate;
      }

      /**
       * Appends a description to the issue
       * 
       * @param descriptionTemplate the description as string template. It can contain the ${old}
       *          placeholder.
       * @return this builder
       */
      public Builder description(String descriptionTemplate) {
        checkState(this.descriptionTemplate == null, "Description already specified");
        checkArgument(!descriptionTemplate.isEmpty(), "Description template is empty");
        this.descriptionTemplate = descriptionTemplate;

        return this;
      }

      /**
       * Guava's ImmutableList.Builder rejects null elements, so a null correction fails here.
       */
      public Builder addCorrection(AssistedCorrection assistedCorection) {
        assistedCorrections.add(assistedCorection);
        return this;
      }

      public Builder addCorrection(ManualCorrection manualCorrection) {
        manualCorrections.add(manualCorrection);
        return this;
      }

      /**
       * Attaches generic user meta data to the issue. All check rules that make from this issue
       * will have the same metadata.
       * 
       * @param metadata the metadata, not null.
       * @return this builder
       */
      public Builder metadata(Object metadata) {
        checkState(this.metadata == null, "Metadata already specified");
        this.metadata = checkNotNull(metadata);
        return this;
      }

      public FunctionIssue build() {
        return new FunctionIssue(this);
      }

    }

    /**
     * Every template is validated at build time, so a bad placeholder fails on build() rather than
     * during visit. Issue-level templates are checked without a correction, which rules out
     * ${new}.
     */
    private FunctionIssue(Builder builder) {
      this.titleTemplate = builder.titleTemplate;
      this.descriptionTemplate = builder.descriptionTemplate;

      this.assistedCorrections = builder.assistedCorrections.build();
      this.manualCorrections = builder.manualCorrections.build();

      this.metadata = builder.metadata;

      Templater.checkTemplate(titleTemplate, "Invalid issue title template", null);
      if (descriptionTemplate != null) {
        Templater.checkTemplate(descriptionTemplate, "Invalid issue description template", null);
      }

      for (AssistedCorrection correction : assistedCorrections) {
        if (correction.descriptionTemplate != null) {
          // Checked against its own correction, so ${new} is accepted only when this correction
          // has a corrected name.
          Templater.checkTemplate(correction.descriptionTemplate,
              "Invalid correction description template", correction);
        }
      }

      for (ManualCorrection correction : manualCorrections) {
        Templater.checkTemplate(correction.descriptionTemplate,
            "Invalid correction description template", null);
      }
    }

    private final String titleTemplate;
    @Nullable private final String descriptionTemplate;

    private final List<AssistedCorrection> assistedCorrections;
    private final List<ManualCorrection> manualCorrections;

    @Nullable private final Object metadata;

    /**
     * Null unless metadata() was called on the builder.
     */
    public Object getMetadata() {
      return metadata;
    }
  }

  /** Creates an assisted correction builder */
  public static AssistedCorrection.Builder createAssistedCorrection() {
    return new AssistedCorrection.Builder();
  }

  /**
   * Represents a correction of a function call in the source code.
   * <p>
   * Corrections are described either by a simple renaming, or by a more complex refactoring. They
   * can be automatically applied to the source code via proper user action (quick fix, or so).
   * <p>
   * Instances of this class are immutable and are constructed via the {@link Builder} class.
   * <p>
   * Two kind of corrections can be specified with this class:
   * <ul>
   * <li>Renaming. In this case, instances of this class signal that the function name must be
   * renamed to corrrectedName, leaving arguments unchanged.
   * <li>Refactoring. The function name and/or the number of parameters are changed.
   * 
   * "Refactoring" is somewhat confusing: it is the most generic term applicable to these case. This
   * doesn't mean that the refactoring is automatically made without user confirmation.
   */
  public static final class AssistedCorrection {
    /**
     * Each setter may be called once, and build() needs a corrected name or a refactoring.
     */
    public static final class Builder {
      @Nullable private String correctedName = null;
      @Nullable private CallReplacer refactoringReplacer = null;
      @Nullable private String descriptionTemplate = null;
      @Nullable private CallPredicate perfectMatchPredicate = null;

      private Builder() {
      }

      /**
       * Instructs the correction to rename the function to the given new name. Can be used with
       * parameterized calls.
       * <p>
       * Example: renaming oldf(a) to newf(a).
       * 
       * @param correctedName the name of the function after correction
       * @return this builder
       */
      public Builder correctedName(String correctedName) {
        checkState(this.correctedName == null, "Corrected name already specified");
        // The name is trimmed before the emptiness check, so a blank name is rejected.
        correctedName = correctedName.trim();
        checkArgument(!correctedName.isEmpty(), "Corrected name is empty");

        this.correctedName = correctedName;
        return this;
      }

      /**
       * Sets a refactoring to apply when correcting the function.
       * <p>
       * How to refactor the function call is specified through a {@link CallReplacer} object.
       * 
       * @param refactoringReplacer the replacer corresponding with the refactoring
       * @return this builder
       */
      public Builder refactoring(CallReplacer refactoringReplacer) {
        checkState(this.refactoringReplacer == null, "Refactoring already specified");
        this.refactoringReplacer = checkNotNull(refactoringReplacer);
        return this;
      }

      /**
       * Sets a description to the correction.
       * <p>
       * The description provides more detailed human-readable description of the given correction.
       * It usually includes parameter transformations.
       * 
       * @param descriptionTemplate A string which may contain the ${old} placeholder, and the
       *          ${new} placeholder when a corrected name is set.
       * @return this builder
       */
      public Builder description(String descriptionTemplate) {
        checkState(this.descriptionTemplate == null, "Description already specified");
        checkArgument(!descriptionTemplate.isEmpty(), "Description template is empty");
        this.descriptionTemplate = descriptionTemplate;

        return this;
      }

      /**
       * Sets a perfect matcher for this correction.
       * <p>
       * It is used to automatically detect the possible correction while construction the
       * {@link IssueInfo} data structure, since one and only one perfect
       * matching correction can be marked as suggested resoltion.
       * 
       * @param perfectMatchPredicate the call predicate which corresponds with a perfect matching
       *          correction.
       * @return this builder
       */
      public Builder perfectMatcher(CallPredicate perfectMatchPredicate) {
        checkState(this.perfectMatchPredicate == null, "Perfect match strategy already specified");
        this.perfectMatchPredicate = checkNotNull(perfectMatchPredicate);
        return this;
      }

      public AssistedCorrection build() {
        return new AssistedCorrection(this);
      }
    }

    AssistedCorrection(Builder builder) {
      // Without either, the correction would have nothing to apply. The error is
      // IllegalArgumentException.
      checkArgument(builder.correctedName != null || builder.refactoringReplacer != null,
          "Either a new name or a refactoring must be specified.");
      this.correctedName = builder.correctedName;
      this.refactoringReplacer = builder.refactoringReplacer;
      this.descriptionTemplate = builder.descriptionTemplate;
      this.perfectMatchPredicate = builder.perfectMatchPredicate;
    }

    /**
     * Corrected name, or null if the correction is a code refactoring. Always not null when
     * refactoringReplacer is null.
     */
    @Nullable private final String correctedName;

    /** Replacer to change the function call. May be null. */
    @Nullable private final CallReplacer refactoringReplacer;

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - //
    // Metadata

    /**
     * The correction description template. See {@link FunctionIssue} for details.
     * <p>
     * Null is allowed, but not suggested.
     */
    @Nullable private final String descriptionTemplate;


    /**
     * Implemented by helper object to check whether the correction with given function name and
     * arguments is a perfect match. This is used to find the suggested correction of a set of
     * corrections, if any.
     */
    @Nullable private final CallPredicate perfectMatchPredicate;
  }

  /** Creates a manual correction with the given description template */
  public static ManualCorrection createManualCorrection(String descriptionTemplate) {
    return new ManualCorrection(descriptionTemplate);
  }

  /**
   * Represents a possible correction to propose to the user which has not general means to be
   * applied automatically.
   * <p>
   * Instances of this class are immutable and are constructed via a static function.
   */
  public static final class ManualCorrection {
    private final String descriptionTemplate;

    ManualCorrection(String descriptionTemplate) {
      checkArgument(!descriptionTemplate.isEmpty(), "Description template is empty");
      this.descriptionTemplate = descriptionTemplate;
    }
  }

  /**
   * Substitutes ${old} with the function name as found in the source. It substitutes ${new} with
   * the correction's corrected name when one is bound.
   */
  private static final class Templater {
    private final String functionName;
    @Nullable private final AssistedCorrection assistedCorrection;

    Templater(String functionName, @Nullable AssistedCorrection assistedCorrection) {
      this.functionName = functionName;
      this.assistedCorrection = assistedCorrection;
    }

    /**
     * Matches ${name} with the name in group 1. In "Changed ${old}", group 1 is "old".
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{([^}]+)\\}");

    static void checkTemplate(String template, String errorMessagePrefix,
        @Nullable AssistedCorrection assistedCorrection) {
      checkNotNull(errorMessagePrefix);
      Matcher m = PLACEHOLDER_PATTERN.matcher(template);
      while (m.find()) {
        String placeholderName = m.group(1);
        if ("old".equals(placeholderName)) { // always OK
          continue;
        } else if ("new".equals(placeholderName)) {
          // ${new} is only available for corrections with a corrected name
          checkArgument(assistedCorrection != null && assistedCorrection.correctedName != null,
              errorMessagePrefix + ": placeholder '%s' is not available for this template",
              placeholderName);
          continue;
        }
        // Any placeholder other than old and new is rejected. An empty one is never matched at
        // all, since the group needs at least one character.
        throw new IllegalArgumentException(String
            .format(errorMessagePrefix + ": unknown placeholder '%s' in template", placeholderName));
      }
    }

    /**
     * ${new} is bound only when the correction has a corrected name. This is the same condition
     * checkTemplate enforces.
     */
    String evaluate(String template) {
      StringReplacer replacer = StringReplacer.withDefaultDelimiters();

      replacer.var("old", functionName);
      if (assistedCorrection != null && assistedCorrection.correctedName != null) {
        replacer.var("new", assistedCorrection.correctedName);
      }

      return replacer.replace(template);
    }
  }

  /**
   * Receives the name as found in the source and the call's argument expressions. Returning true
   * marks the correction as a perfect match.
   */
  public static interface CallPredicate {
    boolean apply(String functionName, List<Expression> functionArgs);
  }

  /**
   * Receives the corrected name, or the original name when none is set, plus the original
   * arguments. Returns the expression that replaces the whole call.
   */
  public static interface CallReplacer {
    Expression constructExpression(String newName, List<Expression> functionArgs);
  }

  // ------------------------------------------------------------------------
  // Support for IssueCheckers
  // ------------------------------------------------------------------------
  public Collection<? extends CheckFamily> getCheckFamilies() {
    // Lists only the default family. Rules that getFunctionIssueCheckFamily places elsewhere are
    // reached only by asking getCheckRules for that family.
    return ImmutableList.of(DEFAULT_CHECK_FAMILY);
  }

  public final Collection<? extends CheckRule> getCheckRules(CheckFamily family) {
    checkNotNull(family);

    // The index is built lazily under this object's lock. add and remove reset it under the same
    // lock.
    synchronized (this) {
      if (checkRules == null) {
        List<Rule> allRules = Lists.newArrayList();
        for (Map.Entry<String, FunctionIssue> entry : functionIssues.full().entrySet()) {
          allRules.add(new Rule(entry.getKey(), entry.getValue()));
        }

        // Guava's index keeps map iteration order within each family and rejects null keys, so the
        // override must not return null.
        this.checkRules = Multimaps.index(allRules, new Function<Rule, CheckFamily>() {
          public CheckFamily apply(Rule rule) {
            return getFunctionIssueCheckFamily(rule.functionIssue);
          }
        });
      }

      // A family with no rules yields an empty list, not null.
      return checkRules.get(family);
    }
  }

  /**
   * Extension point for derived classes to tell a configuration-friendly check family for
   * particular functions.
   * 
   * @param functionIssue the function issue
   * @return the family to be used to categorize/classify the issue
   */
  protected CheckFamily getFunctionIssueCheckFamily(FunctionIssue functionIssue) {
    // Override to spread rules over several families. The result must not be null.
    return DEFAULT_CHECK_FAMILY;
  }

  private static final CheckFamily DEFAULT_CHECK_FAMILY = new DefaultCheckFamily(
      "Changed Functions");

  /**
   * Guarded by this object's lock. Null means it must be rebuilt.
   */
  @Nullable private ListMultimap<CheckFamily, Rule> checkRules = null;

  private static final class Rule implements CheckRule {
    private final String functionName;
    private final FunctionIssue functionIssue;
    private final List<Correction> corrections;

    /**
     * Assisted corrections come first, then manual ones, each in the order they were added.
     */
    private Rule(String functionName, FunctionIssue functionIssue) {
      this.functionName = functionName;
      this.functionIssue = functionIssue;

      ImmutableList.Builder<Correction> corrections = ImmutableList.builder();
      for (AssistedCorrection ac : functionIssue.assistedCorrections) {
        corrections.add(new AssistedRuleCorrection(ac));
      }

      for (ManualCorrection mc : functionIssue.manualCorrections) {
        corrections.add(new ManualRuleCorrection(mc));
      }

      this.corrections = corrections.build();
    }

    public String getOriginal() {
      return functionName;
    }

    public List<? extends Correction> getCorrections() {
      return corrections;
    }

    @Override public String toString() {
      return getOriginal();
    }

    private final class AssistedRuleCorrection implements Correction {
      private final AssistedCorrection correction;

      private AssistedRuleCorrection(AssistedCorrection correction) {
        this.correction = correction;
      }

      /**
       * Never empty, since each assisted correction has a name or a refactoring. With both set,
       * the text is "Rename to newf and Refactor the function call."
       */
      public String getCorrected() {
        StringBuilder s = new StringBuilder();
        if (correction.correctedName != null) {
          s.append("Rename to " + correction.correctedName);
        }
        if (correction.refactoringReplacer != null) {
          if (correction.correctedName != null) {
            s.append(" and ");
          }
          s.append("Refactor the function call.");
        }

        return s.toString();
      }

      public String getNotes() {
        if (correction.descriptionTemplate == null) {
          return null;
        }

        // Bound to the correction so that ${new} resolves to its corrected name.
        return new Templater(functionName, correction)
            .evaluate(correction.descriptionTemplate);
      }

    }

    private final class ManualRuleCorrection implements Correction {
      private final ManualCorrection correction;

      private ManualRuleCorrection(ManualCorrection correction) {
        this.correction = correction;
      }

      public String getCorrected() {
        return "Rewrite the code using the function";
      }

      public String getNotes() {
        if (correction.descriptionTemplate == null) {
          return null;
        }

        return new Templater(functionName, null)
            .evaluate(correction.descriptionTemplate);
      }
    }
  }

  public final boolean isCheckRuleEnabled(CheckRule rule) {
    // Only rules produced by this finder are accepted. Any other rule throws
    // IllegalArgumentException.
    checkArgument(rule instanceof Rule, "Unknown check rule");

    // Enabled state is kept per function name in functionIssues, not in the Rule, so it survives
    // rule rebuilds.
    return !functionIssues.isIgnoring(((Rule) rule).functionName);
  }

  public final void setCheckRuleEnabled(CheckRule rule, boolean enabled) {
    checkArgument(rule instanceof Rule, "Unknown check rule");

    String functionName = ((Rule) rule).functionName;
    if (enabled) {
      functionIssues.stopIgnoring(functionName);
    } else {
      functionIssues.startIgnoring(functionName);
    }
  }

}
