/*
 * Rewrites element ids in serialized model text between a logical (used) project id and a physical
 * project id, in either direction. The constructor builds the patterns and replacement strings for
 * both directions once. When the two ids are equal, the replacer is empty and both replace methods
 * return the content unchanged. doReplace swaps a non-empty source prefix for the target prefix;
 * with an empty source it prefixes every changeable id attribute with the target id instead.
 */
package com.cyderex.ide.core.enterprise;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.ide.core.WRCoreDebug;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.resources.MultiFileProjectSaver;
import com.cyderex.model.Constants;

import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IFile;

final class DefaultProjectIdsReplacer implements MultiFileProjectSaver.IProjectIdsReplacer {

  private static final Pattern ID_STARTING_PATTERN;

  static {
    List<String> list = Lists.newArrayList();
    for (String id : WebMLElementHelper.getUnchangeableIds()) {
      list.add(Pattern.quote(id));
    }
    // Matches ` id="` only when it is not followed by an unchangeable id and its closing quote;
    // the lookahead consumes nothing. If "root" is unchangeable, ` id="root"` is left alone, while
    // ` id="area1"` has its ` id="` part replaced, giving ` id="P<sep>area1"` for target "P".
    ID_STARTING_PATTERN = Pattern.compile(" id=\"(?!(?:" + Joiner.on('|').join(list) + ")\")");
  }

  private static abstract class AbstractProjectId {
    public final String id;

    protected AbstractProjectId(String id) {
      this.id = Preconditions.checkNotNull(id);
    }

    @Override
    public final String toString() {
      return this.getClass().getSimpleName() + '@' + id;
    }
  }

  /**
   * Every pattern is built from quoted text, so ids containing regex metacharacters match
   * literally.
   */
  private static final class SourceIds extends AbstractProjectId {
    private final String idWithSep;
    private final Pattern idWithSepPattern;
    private final Pattern idTextPattern;
    private final Pattern webProjectIdTextPattern;

    public SourceIds(String id) {
      super(id);
      idWithSep = id + Constants.ID_SEPARATOR_PATH;
      idWithSepPattern = Pattern.compile(Pattern.quote(idWithSep));
      idTextPattern = Pattern.compile(Pattern.quote(" id=\"" + id + '"'));
      // Independent of the id; it locates the first WebProject tag so that an id can be inserted
      // into it.
      webProjectIdTextPattern = Pattern.compile("<WebProject ");
    }
  }

  /**
   * Holds the replacement texts that pair with SourceIds; idStarting serves the empty-source
   * prefixing case.
   */
  private static final class TargetIds extends AbstractProjectId {
    private final String idWithSep;
    private final String idText;
    private final String idStarting;
    private final String webProjectIdTextReplacer;

    public TargetIds(String id) {
      super(id);
      idWithSep = id + Constants.ID_SEPARATOR_PATH;
      idText = " id=\"" + id + '"';
      idStarting = " id=\"" + id + Constants.ID_SEPARATOR_PATH;
      webProjectIdTextReplacer = "<WebProject id=\"" + id + "\" ";
    }
  }

  private final SourceIds logicToPhysicalSrc;
  private final TargetIds logicToPhysicalTgx;

  private final SourceIds physicalToLogicSrc;
  private final TargetIds physicalToLogicTgx;

  private final boolean fIsEmpty;
  private final String asString;

  private final String fUsedProjectId;
  private final String fPhysicalProjectId;

  DefaultProjectIdsReplacer(String usedProjectId, String physicalProjectId) {
    super();
    fUsedProjectId = Strings.nullToEmpty(usedProjectId);
    fPhysicalProjectId = Strings.nullToEmpty(physicalProjectId);

    asString = new StringBuilder(DefaultProjectIdsReplacer.class.getSimpleName()).append("{ logic:")
        .append(fUsedProjectId)
        .append(" to physical:")
        .append(fPhysicalProjectId)
        .append("}")
        .toString();

    // Equal ids need no rewriting, so no patterns are built and the four direction fields stay
    // null.
    fIsEmpty = fPhysicalProjectId.equals(fUsedProjectId);
    if (fIsEmpty) {
      logicToPhysicalSrc = null;
      logicToPhysicalTgx = null;
      physicalToLogicSrc = null;
      physicalToLogicTgx = null;
    } else {
      // When the ids differ, the used id must be non-empty. An empty physical id makes the
      // physical-to-logic direction take the prefixing branch of doReplace.
      Preconditions.checkState(!Strings.isNullOrEmpty(fUsedProjectId));
      logicToPhysicalSrc = new SourceIds(fUsedProjectId);
      logicToPhysicalTgx = new TargetIds(fPhysicalProjectId);
      physicalToLogicSrc = new SourceIds(fPhysicalProjectId);
      physicalToLogicTgx = new TargetIds(fUsedProjectId);
    }
  }

  @Override
  public String getUsedProjectId() {
    return fUsedProjectId;
  }


  @Override
  public String getPhysicalProjectId() {
    return fPhysicalProjectId;
  }

  @Override
  public boolean isEmpty() {
    return fIsEmpty;
  }

  @Override
  public String replacePhysicalToLocic(@Nonnull String content, @Nonnull IFile file) {
    if (fIsEmpty) {
      return content;
    }

    return doReplace(content, physicalToLogicSrc, physicalToLogicTgx, file);
  }

  @Override
  public String replaceLocicToPhysical(@Nonnull String content, @Nonnull IFile file) {
    if (fIsEmpty) {
      return content;
    }

    return doReplace(content, logicToPhysicalSrc, logicToPhysicalTgx, file);
  }

  private static String doReplace(@Nonnull String content, @Nonnull SourceIds src, @Nonnull TargetIds tgx,
      @Nonnull IFile file) {
    String oldContent = content;

    // The target id must be non-empty in both branches.
    Preconditions.checkState(!Strings.isNullOrEmpty(tgx.id));

    if (!Strings.isNullOrEmpty(src.id)) {
      // Every source prefix is replaced, but only the first exact ` id="source"` attribute.
      content = src.idWithSepPattern.matcher(content).replaceAll(tgx.idWithSep);
      content = src.idTextPattern.matcher(content).replaceFirst(tgx.idText);

      // After the rewrite, no source prefix may remain in the content.
      Preconditions.checkState(content.indexOf(src.idWithSep) < 0);
    } else {
      // Empty source id: prefix every changeable id with the target id
      content = ID_STARTING_PATTERN.matcher(content).replaceAll(tgx.idStarting);

      // Only the Model.wr file has the target id inserted into its first WebProject tag.
      if ("Model.wr".equals(file.getName())) {
        content = src.webProjectIdTextPattern.matcher(content).replaceFirst(tgx.webProjectIdTextReplacer);
      }
    }

    // The debug line only reports whether the content changed and which ids were used.
    if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
      boolean changed = !oldContent.equals(content);
      WRCoreDebug.ENTERPRISE_PROJECT.debug(
          "[%s] Content of file " + file + " is " + (changed ? "" : "not ") + "changed by data %s to %s",
          DefaultProjectIdsReplacer.class, src, tgx);

      // Dead code
      if ("".equals("x") && changed) {
        System.out.println(oldContent + "\n\n\n=>\n\n\n" + content + "\n\n\n\n\n");
      }
    }

    return content;
  }

  @Override
  public String toString() {
    return asString;
  }
}
