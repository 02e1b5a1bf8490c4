/*
 * Supplies the documentation view for WebML model elements through one shared controller instance.
 * The controller accepts a WebML element unless it is a comment or a definitions bag, and creates
 * a single panel for it. That panel maps such elements to no model and enables itself for WebML
 * elements. It turns edited text into a command only when the normalized text differs from the
 * stored text. The command calls back into the panel for a new comment node, which
 * WebMLCommentProvider creates; the provider also supplies the comment's XPath for a root element.
 */
package com.cyderex.ide.ui.views;

import com.google.common.collect.ImmutableList;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.NewCommentNode;
import com.cyderex.commons.mf.ui.commands.UpdateLocalizedCommentCommand;
import com.cyderex.commons.mf.ui.views.AbstractDocumentationViewController;
import com.cyderex.commons.mf.ui.views.DocumentationPanel;
import com.cyderex.commons.mf.ui.views.DocumentationView;
import com.cyderex.commons.mf.ui.views.IDocumentationViewController;
import com.cyderex.ide.core.WebMLCommentProvider;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IDefinitionsBag;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.graphics.Image;

/**
 * Implements {@link IDocumentationViewController} to provide support for WebML documentation.
 */
final class WebMLDocumentationViewController extends AbstractDocumentationViewController {

  /**
   * Shared singleton; the private constructor keeps it the only instance, and the perspective
   * contributor returns it as its documentation controller.
   */
  public static final IDocumentationViewController INSTANCE = new WebMLDocumentationViewController();

  private WebMLDocumentationViewController() {

  }

  @Override
  public boolean isAffected(final IMFElement model) {
    // Anything that is not a WebML element is rejected first; comments and definitions bags are
    // then excluded even though they are WebML elements.
    if (!(model instanceof IWebMLElement)) {
      return false;
    } else if (model instanceof IComment || model instanceof IDefinitionsBag) {
      return false;
    } else {
      return true;
    }
  }

  @Override
  public List<DocumentationPanel> createDocumentationPanels(final DocumentationView documentationView) {
    return ImmutableList.<DocumentationPanel>of(new ProjectDocumentationPanel(documentationView));
  }

  private static abstract class AbstractDocumentationPanel extends DocumentationPanel {

    public AbstractDocumentationPanel(final String title, final Image image, final DocumentationView documentationView) {
      super(title, image, title, documentationView);
    }

    @Override
    protected IMFElement computeModel(final IMFElement model) {
      // Applies the same exclusion as isAffected: a comment or definitions bag yields null, and
      // any other element passes through unchanged.
      return (model instanceof IComment || model instanceof IDefinitionsBag) ? null : model;
    }

    @Override
    protected boolean isEnabledFor(final IMFElement model) {
      return model instanceof IWebMLElement;
    }

  }

  abstract static class AbstractLocalizedCommentPanel extends AbstractDocumentationPanel {

    public AbstractLocalizedCommentPanel(final String title, final Image image, final DocumentationView documentationView) {
      super(title, image, documentationView);
    }

    @Override
    protected final Command getCommand(final IMFElement model, String text) {
      // Null text becomes empty and whitespace-only text collapses to empty, so "  \n" is compared
      // as "". Both sides are line-separator normalized, so a change of line endings alone does
      // not count as an edit.
      text = StringUtils.defaultIfEmpty(text, "");
      text = MFElementHelper.normalizeLineSeparator(StringUtils.isWhitespace(text) ? "" : text);
      final String oldTxt = MFElementHelper.normalizeLineSeparator(getTextValue(model));
      // A null result means no command is issued when nothing changed, e.g. stored "a\r\n" and
      // typed "a\n" match once both are normalized.
      if (oldTxt.equals(text)) {
        return null;
      } else {
        // The anonymous subclass hands creation of the new comment node back to the concrete
        // panel, so the command needs no knowledge of the comment provider.
        Command cmd = new UpdateLocalizedCommentCommand(model, text, getCommentXPath(), leaveEmptyNode(model)) {

          @Override
          protected NewCommentNode getNewLocalizedComment() {
            return AbstractLocalizedCommentPanel.this.getNewLocalizedComment(model);
          }

        };
        return cmd;
      }
    }

    /**
     * Creates the comment associated with the <code>model</code>.
     */
    protected abstract NewCommentNode getNewLocalizedComment(IMFElement model);

  }

  private static class ProjectDocumentationPanel extends AbstractLocalizedCommentPanel {

    public ProjectDocumentationPanel(final DocumentationView documentationView) {
      // The tab title is the generic label for IComment, and the icon is the comment tab image.
      super(WebMLElementLabelProvider.getGenericText(IComment.class), WebMLImages.TAB_COMMENT.get(), documentationView);
    }

    @Override
    protected String computeCommentXPath(final IMFRootElement rootElement) {
      return WebMLCommentProvider.INSTANCE.getDocumentationCommentXPath(rootElement);
    }

    @Override
    protected NewCommentNode getNewLocalizedComment(final IMFElement model) {
      return WebMLCommentProvider.INSTANCE.createNewDocumentationComment(model);
    }

  }
}
