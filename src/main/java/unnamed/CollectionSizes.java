/*
 * Gives an iterable's size when it is a Collection, otherwise the default 10.
 */
package unnamed;

import java.util.Collection;

public final class CollectionSizes {

   private static final int DEFAULT_CAPACITY = 10;

   public static int sizeOrDefault(Iterable iterable) {
      return iterable instanceof Collection ? ((Collection)iterable).size() : DEFAULT_CAPACITY;
   }
}
