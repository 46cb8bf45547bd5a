package javax.microedition.m3g;

/**
 * Stand-in for the handset's M3G (JSR 184) Background.
 */
public class Background extends Object3D {
   /**
    * nothing is drawn, so the image is not kept
    */
   public void setImage(Image2D image) {
   }
}
