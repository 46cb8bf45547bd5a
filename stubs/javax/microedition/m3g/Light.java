package javax.microedition.m3g;

/**
 * Stand-in for the handset's M3G (JSR 184) Light.
 */
public class Light extends Node {
   public static final int AMBIENT = 128;

   /**
    * nothing is drawn, so the mode is not kept
    */
   public void setMode(int mode) {
   }
}
