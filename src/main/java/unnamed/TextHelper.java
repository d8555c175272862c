/*
 * Splits text on any of a set of delimiter characters and tests prefixes, optionally ignoring
 * case.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class TextHelper {

   /** The parts between the delimiters, empty parts kept. */
   public static List split(String text, char[] delimiters) {
      List parts = new ArrayList();
      int start = 0;
      for (int i = 0; i < text.length(); ++i) {
         if (isDelimiter(text.charAt(i), delimiters)) {
            parts.add(text.substring(start, i));
            start = i + 1;
         }
      }
      // The tail is always added: "a,,b" on ',' gives "a", "", "b", and empty text gives one empty
      // part.
      parts.add(text.substring(start));
      return parts;
   }

   private static boolean isDelimiter(char c, char[] delimiters) {
      for (char delimiter : delimiters) {
         if (c == delimiter) {
            return true;
         }
      }
      return false;
   }

   public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
      // Gives false, not an exception, when the prefix is longer than the text.
      return text.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
   }
}
