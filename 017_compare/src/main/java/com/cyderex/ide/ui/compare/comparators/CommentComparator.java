/*
 * Comment comparator for IComment elements; it passes that interface and the compare manager to
 * the shared comment comparator base.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.AbstractCommentComparator;
import com.cyderex.ide.model.IComment;

public final class CommentComparator
  extends AbstractCommentComparator
{
  public CommentComparator(IMFCompareManager compareManager)
  {
    super(IComment.class, compareManager);
  }
}
