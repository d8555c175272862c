package unnamed;

/** A value made by its initializer on first use, once, thread-safe. */
public final class LazyValue {

   private LazyInitializer initializer;
   private Object value;

   public LazyValue(LazyInitializer initializer) {
      this.initializer = initializer;
   }

   public synchronized Object getValue() {
      if (initializer != null) {
         value = initializer.create();
         initializer = null;
      }
      return value;
   }
}
