/*
 * Wraps a split match and shifts its start and end by a fixed offset, leaving the matched text
 * unchanged.
 */
package com.cyderex.ide.model.transform;

import com.google.common.base.Preconditions;

final class OffsetMatch implements SplitMatcher.Match {
   private final SplitMatcher.Match match;
   private final int offset;

   /**
    * A null match is rejected; the offset is not checked.
    */
   static OffsetMatch of(SplitMatcher.Match match, int offset) {
      Preconditions.checkNotNull(match);
      return new OffsetMatch(match, offset);
   }

   private OffsetMatch(SplitMatcher.Match match, int offset) {
      this.match = match;
      this.offset = offset;
   }

   @Override
   public String get() {
      return match.get();
   }

   @Override
   public int start() {
      // Example: an inner match spanning 2 to 5 with offset 10 reports 12 to 15.
      return offset + match.start();
   }

   @Override
   public int end() {
      return offset + match.end();
   }

   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      }///endif

      if (!(obj instanceof OffsetMatch)) {
         return false;
      }///endif

      OffsetMatch that = (OffsetMatch) obj;

      if ((offset != that.offset) || !match.equals(that.match)) {
         return false;
      }///endif

      return true;
   }

   @Override
   public int hashCode() {
      // Uses only the inner match, which stays consistent with equals because equal instances have
      // equal inner matches.
      return match.hashCode();
   }

   @Override
   public String toString() {
      // Prints, for example, <12,15>abc.
      return String.format("<%d,%d>%s", start(), end(), get());
   }
}
