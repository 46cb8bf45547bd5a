package javax.microedition.m3g;

/**
 * Stand-in for the handset's M3G (JSR 184) Camera.
 */
public class Camera extends Node {
   /**
    * nothing is drawn, so the projection is not kept
    */
   public void setPerspective(float fovy, float aspectRatio, float near, float far) {
   }
}
