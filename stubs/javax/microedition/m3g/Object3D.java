package javax.microedition.m3g;

/**
 * Stand-in for the handset's M3G (JSR 184), written from the game's calls: no implementation is
 * served, and this package only keeps the scene graph that the game loads, builds and moves.
 */
public abstract class Object3D {
   int userID;

   /**
    * this object if it has the user ID; a group searches its descendants too
    */
   public Object3D find(int userID) {
      // M3G would also search referenced objects.
      return this.userID == userID ? this : null;
   }

   /**
    * the placeholder models hold no animation tracks, so nothing changes and the state stays
    * valid for ever
    */
   public final int animate(int time) {
      return Integer.MAX_VALUE;
   }
}
