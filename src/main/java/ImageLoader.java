import javax.microedition.lcdui.Image;

/**
 * loads an image resource
 */
final class ImageLoader {
   /**
    * the image at that path, or null if loading fails
    */
   public Image loadImage(String path) {
      // Any Exception, whether a missing resource or an unreadable image, ends as null.
      try {
         return Image.createImage(path);
      } catch (Exception ex) {
         System.out.println("Error loading image " + path + ": " + ex);
         return null;
      }
   }
}
