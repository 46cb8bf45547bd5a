import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * the suite's MIDlet: shows one MarsGame canvas and runs it on its own thread
 */
public final class MarsMIDlet extends MIDlet {
   private MarsGame game;

   /**
    * also called when the MIDlet resumes, and the game thread then simply goes on
    */
   protected void startApp() {
      // startApp runs again on each resume, and the null check keeps it from starting a second
      // canvas and game thread.
      if (this.game == null) {
         this.game = new MarsGame(this);
         Display.getDisplay(this).setCurrent(this.game);
         (new Thread(this.game)).start();
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }
}
