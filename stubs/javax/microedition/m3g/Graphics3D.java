package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the handset's M3G (JSR 184) renderer. It draws no geometry (the placeholder models
 * have none): render clears the bound target to black, the background colour that the game never
 * changes, and refuses a world that the real API refuses. It also takes a handset renderer's time,
 * about 50 ms a render: the game has no pacing of its own (every motion is a fixed step per frame),
 * so with an instant render it would run near a thousand frames a second and nobody could steer it.
 */
public class Graphics3D {
   private static final long RENDER_MILLIS = 50L;
   private static final Graphics3D INSTANCE = new Graphics3D();
   private Graphics target;

   public static Graphics3D getInstance() {
      return INSTANCE;
   }

   public void bindTarget(Object target) {
      this.target = (Graphics)target;
   }

   public void releaseTarget() {
      this.target = null;
   }

   public void render(World world) {
      Node root = world.getActiveCamera();
      if (root == null) {
         throw new IllegalStateException("the world has no active camera");
      }

      while(root.parent != null) {
         root = root.parent;
      }

      if (root != world) {
         throw new IllegalStateException("the active camera is not in the world");
      }

      // With no target bound this throws NullPointerException, where M3G throws
      // IllegalStateException.
      this.target.setColor(0);
      this.target.fillRect(this.target.getClipX(), this.target.getClipY(), this.target.getClipWidth(), this.target.getClipHeight());

      try {
         Thread.sleep(RENDER_MILLIS);
      } catch (InterruptedException ex) {
         Thread.currentThread().interrupt();
      }
   }
}
