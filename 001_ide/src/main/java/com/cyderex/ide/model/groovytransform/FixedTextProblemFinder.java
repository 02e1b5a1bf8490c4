package com.cyderex.ide.model.groovytransform;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static java.util.Collections.unmodifiableList;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.base.Patterns;
import com.cyderex.commons.base.StringReplacer;
import com.cyderex.commons.transform.OffsetMapper;
import com.cyderex.commons.transform.Span;
import com.cyderex.commons.transform.groovy.GroovyProblem;
import com.cyderex.commons.transform.groovy.GroovyProblem.Severity;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/** Finds issues which match fixed text patterns. */
public class FixedTextProblemFinder {
  /**
   * Keys are the exact registered texts. findProblems looks up each match by its matched text, so
   * a match must equal a key verbatim.
   */
  private final Map<String, ProblemInfo> problemInfos = Maps.newHashMap();
  /**
   * Built lazily from the keys of problemInfos. Every add and remove resets it to null, so it is
   * rebuilt on the next search.
   */
  @Nullable private Pattern pattern = null;

  /**
   * Adds a new fixed pattern.
   * 
   * @param text the text to match, not empty
   * @param problemSeverity the problem severity, not null
   * @param descriptionTemplate a template for problem description, not empty
   */
  public void addText(String text, GroovyProblem.Severity problemSeverity,
      String descriptionTemplate) {
    checkArgument(!text.isEmpty(), "Text is empty");
    checkNotNull(problemSeverity);
    checkArgument(!descriptionTemplate.isEmpty(), "Problem description template is empty");
    // Registering the same text twice throws IllegalStateException rather than replacing the
    // earlier entry.
    checkState(!problemInfos.containsKey(text), "There is already a problem registered for text '%s'",
        text);

    problemInfos.put(text, new ProblemInfo(problemSeverity, descriptionTemplate));
    // Drops the cached pattern so that the next findProblems also matches the new text.
    pattern = null;
  }

  /**
   * Removes a fixed pattern
   * 
   * @param text the text of the pattern to remove, not null
   */
  public void removeText(String text) {
    checkNotNull(text);
    problemInfos.remove(text);
    pattern = null;
  }

  /**
   * Finds fixed text matches in the source.
   * 
   * @param source the source to match, not null
   * @return the list of issues found in the source, not null
   */
  public List<GroovyProblem> findProblems(String source) {
    checkNotNull(source);

    // Null when no text is registered. The result is then an empty list with no scan.
    Pattern pattern = getPattern();
    if (pattern == null) {
      return ImmutableList.of();
    }

    List<GroovyProblem> problems = Lists.newArrayList();

    OffsetMapper mapper = new OffsetMapper(source);

    Matcher m = pattern.matcher(source);
    while (m.find()) {
      String text = m.group();
      // The start offset goes through the mapper into a source position. The length is the matched
      // text's character count.
      Span span = new Span(mapper.getPosition(m.start()), text.length());

      // Relies on the pattern matching only registered texts, character for character.
      ProblemInfo problemInfo = problemInfos.get(text);
      Severity severity = problemInfo.severity;
      // The template's "text" variable is replaced by the matched text.
      String description = StringReplacer.withDefaultDelimiters().var("text", text).replace(
          problemInfo.descriptionTemplate);
      problems.add(new GroovyProblem(severity, description, span));
    }

    return unmodifiableList(problems);
  }

  /**
   * Rebuilt only when invalidated and non-empty. Repeated searches reuse one compiled pattern.
   */
  @Nullable private Pattern getPattern() {
    if (pattern == null && !problemInfos.isEmpty()) {
      pattern = Patterns.matchingWords(problemInfos.keySet());
    }
    return pattern;
  }


  private static final class ProblemInfo {
    final Severity severity;
    final String descriptionTemplate;

    ProblemInfo(Severity severity, String descriptionTemplate) {
      this.severity = severity;
      this.descriptionTemplate = descriptionTemplate;
    }

  }
}
