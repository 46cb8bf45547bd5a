import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * one shot of the hand weapon
 */
final class WeaponController {
   /**
    * draws the firing hand where the idle hand stands (MarsGame skips it on a shot frame), starts
    * the shot sound and returns the shots fired since the last reload, this one included; a
    * missing or failing player is printed and the shot goes on
    */
   public int fire(Graphics g, int shotsFired, Image weaponImage, Image fireImage, Player shotPlayer) {
      // Anchor 10 is RIGHT | VCENTER (8 + 2), so (230, 285) is the midpoint of the image's right
      // edge.
      g.drawImage(fireImage, 230, 285, 10);

      try {
         shotPlayer.start();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      return shotsFired + 1;
   }
}
