package javax.microedition.m3g;

/**
 * Stand-in for the handset's M3G (JSR 184) Image2D.
 */
public class Image2D extends Object3D {
   public static final int RGB = 99;

   /**
    * nothing is drawn, so the pixels are not kept
    */
   public Image2D(int format, Object image) {
   }
}
