package unnamed;

import java.io.Closeable;

public final class Closeables {

   /** Closes the resource after the given failure; an error while closing is kept as suppressed. */
   public static void closeFinally(Closeable closeable, Throwable cause) {
      try {
         closeable.close();
      } catch (Throwable closeError) {
         cause.addSuppressed(closeError);
      }
   }
}
