import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

/**
 * loads the World of an .m3g resource
 */
final class ModelLoader {
   /**
    * the World among the file's root-level objects, or null if loading fails or there is none
    */
   public World loadWorld(String path) {
      try {
         Object3D[] roots = Loader.load(path);

         for(int i = 0; i < roots.length; ++i) {
            // The first World wins, and any other root, a second World included, is dropped.
            if (roots[i] instanceof World) {
               return (World)roots[i];
            }
         }
      } catch (Exception ex) {
         // The failure is only printed, and the caller sees null.
         System.out.println("Error loading model " + path + ": " + ex);
      }

      return null;
   }
}
