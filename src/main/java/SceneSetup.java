import javax.microedition.m3g.Light;
import javax.microedition.m3g.World;

/**
 * lights the level world, which brings no light of its own
 */
final class SceneSetup {
   public void setup(World world) {
      Light light = new Light();
      // An ambient light has no direction, so it needs no placement in the world.
      light.setMode(Light.AMBIENT);
      world.addChild(light);
   }
}
