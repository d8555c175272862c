/*
 * Both methods always throw, IllegalArgumentException or IllegalStateException, with the given
 * message.
 */
package unnamed;

public final class Errors {

   public static void invalidArgument(String message) {
      throw new IllegalArgumentException(message);
   }

   public static void invalidState(String message) {
      throw new IllegalStateException(message);
   }
}
