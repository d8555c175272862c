/*
 * Builds an insertion-ordered set from an array; duplicates keep their first position.
 */
package unnamed;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class SetFactory {

   public static Set setOf(Object[] elements) {
      return new LinkedHashSet(Arrays.asList(elements));
   }
}
