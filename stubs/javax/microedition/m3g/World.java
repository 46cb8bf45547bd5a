package javax.microedition.m3g;

/**
 * Stand-in for the handset's M3G (JSR 184) World: the root of a scene, rendered through its
 * active camera.
 */
public class World extends Group {
   private Camera activeCamera;

   public void setActiveCamera(Camera camera) {
      // M3G refuses null here.
      this.activeCamera = camera;
   }

   public Camera getActiveCamera() {
      return this.activeCamera;
   }

   /**
    * the stand-in draws no image, so the background is not kept
    */
   public void setBackground(Background background) {
   }
}
