package unnamed;

import java.io.Closeable;

public final class Closeables {

   private Closeables() {
   }

   /** Closes the resource after the given failure; an error while closing is kept as suppressed. */
   public static void closeFinally(Closeable closeable, Throwable cause) throws java.io.IOException {
      if (closeable == null) {
         return;
      }
      if (cause == null) {
         closeable.close();
         return;
      }
      try {
         closeable.close();
      } catch (Throwable closeError) {
         cause.addSuppressed(closeError);
      }
   }
}
