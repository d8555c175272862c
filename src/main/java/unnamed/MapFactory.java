package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapFactory {

   /** An ordered map of the given entries. */
   public static Map mapOf(KeyValue[] entries) {
      Map map = new LinkedHashMap(entries.length * 2);
      for (KeyValue entry : entries) {
         map.put(entry.key, entry.value);
      }
      return map;
   }
}
