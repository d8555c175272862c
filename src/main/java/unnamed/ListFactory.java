/*
 * Wraps an array as a fixed-size list; element changes write through to it.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ListFactory {

   public static List listOf(Object[] elements) {
      return Arrays.asList(elements);
   }
}
