package unnamed;

/** One entry of a map made by MapFactory. */
public final class KeyValue {

   final String key;
   final Object value;

   public KeyValue(String key, Object value) {
      this.key = key;
      this.value = value;
   }
}
