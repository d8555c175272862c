/*
 * Returns the radix unchanged if within Character.MIN_RADIX to MAX_RADIX, else throws
 * IllegalArgumentException.
 */
package unnamed;

public final class RadixCheck {

   public static int checkRadix(int radix) {
      if (radix < Character.MIN_RADIX || radix > Character.MAX_RADIX) {
         throw new IllegalArgumentException("Bad radix " + radix);
      }
      return radix;
   }
}
