import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.World;

/**
 * moves the level's parts into the world that MarsGame renders
 */
final class DoorSetup {
   /**
    * the four groups leave the level world, which is never rendered, for marsWorld, and the game
    * camera joins them there so that marsWorld can render through it
    */
   public void init(Group trap, Group lift, Group patrol, Group shot, World levelWorld, World marsWorld, Camera camera) {
      Group[] groups = new Group[] {trap, lift, patrol, shot};

      for(int i = 0; i < groups.length; ++i) {
         // M3G refuses to add a node that still has a parent, so each group leaves levelWorld
         // first.
         levelWorld.removeChild(groups[i]);
         marsWorld.addChild(groups[i]);
      }

      marsWorld.addChild(camera);
   }
}
