/*
 * Runs a small first-person 3D game on a full-screen canvas: run() shows a loading picture,
 * prepares two AMR sound players, holds a splash for 12 seconds and then calls runTitleScreen,
 * which returns only after Exit is chosen. The constructor must finish before run(), since it
 * loads the three M3G worlds, takes cameras, doors, a gun mesh and level groups out of them by
 * user ID, and sets both backgrounds. The title loop draws a spinning menu world under a
 * key-driven cursor. Choosing New Game enters a nested frame loop that renders marsWorld, turns
 * key states into steps and turns through updateMovement and turnByKey, and clamps the player
 * against walls. Each frame it also moves doors, a patrolling group, a trap and a projectile, then
 * draws the weapon and ammo overlays. Nearly all state sits in fields shared by these loops, and
 * keyPressed ends a game by setting exitRequested.
 */
import com.hellomoto.fullscreen.game.GAMECANVAS;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.World;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Every loop polls getKeyStates() and compares it with == against single values, so a frame with
 * two keys held down matches none of the key cases.
 */
final class MarsGame extends GAMECANVAS implements Runnable {
   private MIDlet midlet;
   private Graphics3D renderer;
   private Graphics canvasGraphics;
   private World marsWorld;
   private World menuWorld;
   private Camera gameCamera;
   private Camera menuCamera;
   /**
    * X positions of the two door meshes, stepped 0.05 per frame by the game loop; the Z values are
    * only read, and the pre-trigger branch allows movement only while doorLeftZ equals 4.8.
    */
   private float doorLeftX;
   private float doorLeftZ;
   private float doorRightX;
   private float doorRightZ;
   /**
    * Last polled key state. At heading 0, value 2 steps toward negative Z and 64 toward positive
    * Z; 4 and 32 turn, and 256 fires. Movement code zeroes it at the end of each frame's handling.
    */
   private int keyState;
   private int lastKey;
   /**
    * Heading counter in which one step is 0.1420118 degrees. A turn frame adds five steps per 0.71
    * degrees of viewYaw, and 5 × 0.1420118 ≈ 0.71, so turnSteps × 0.1420118 follows the camera's
    * total yaw.
    */
   private int turnSteps;
   /**
    * Signed length of the next step, changed by 0.75 per key frame and zeroed after each applied
    * step. It starts at 8 while the offsets start at 0, so the first step at heading 0 sets
    * playerZ to 8 − 0.75 = 7.25.
    */
   private float moveSpeed;
   private float playerZ;
   /**
    * Menu cursor position in pixels; it starts at (150, 200) and moves 2 per frame, so both values
    * stay even.
    */
   private int cursorY;
   private int cursorX;
   private int selectPressed;
   /**
    * Frames of the intro overlay shown so far; counting stops once introDone is set.
    */
   private int introFrame;
   /**
    * Degrees turned on the current frame. Each held turn frame moves it 0.71 further, up to ±7.81,
    * and any frame with no key down zeroes it, so a held turn key speeds up.
    */
   private float viewYaw;
   private float playerX;
   private float yawSnapshot;
   private float headingDegrees;
   /**
    * Running sums of all steps along X and Z; playerX is set from the negated sideOffset and
    * playerZ from forwardOffset.
    */
   private float sideOffset;
   private float forwardOffset;
   private float prevForwardOffset;
   private float prevSideOffset;
   private float playerZTarget;
   private float playerXTarget;
   private Group trapGroup;
   /**
    * Only the first three entries are read, as the Y axis for the 180-degree turns of the trap and
    * patrol groups.
    */
   private float[] rotationAxis = new float[] {0.0F, 1.0F, 0.0F, 0.0F};
   /**
    * Travel position of the trap along X at Z −8, changed 0.1 per frame. The group is drawn at
    * trapOffset, which copies trapX only when trapTimer wraps, while the shot test reads trapX
    * itself.
    */
   private float trapX;
   /**
    * 0 while trapX climbs, 1 while it falls.
    */
   private int trapPhase;
   /**
    * Trap animation time, raised 38 per frame and wrapped to 0 once above 982.
    */
   private int trapTimer;
   private long lastFrameTime;
   private Image weaponImage;
   private float screenWidth;
   /**
    * Raised for one frame per press of key 256; selectHeld records that the key is still down, so
    * holding it does not raise fireTriggered again.
    */
   private int fireTriggered;
   private int selectHeld;
   private Image weaponIdleImage;
   private Image weaponFireImage;
   /**
    * 1 from the frame a shot reaches the trap until the trap's hit animation passes 2400; while it
    * is 1 the trap's travel pauses.
    */
   private int eventState;
   /**
    * Count returned by weaponController.fire and passed back in on the next shot; zeroed on each
    * frame the reload image shows.
    */
   private int shotsFired;
   private float trapSpeed;
   private float trapOffset;
   private String marsModelPath;
   private String levelModelPath;
   private String handWeaponImagePath;
   private String handWeaponReloadPath;
   private String handWeaponFirePath;
   private String skyTexturePath;
   private String loadingBackgroundPath;
   private String menuBackgroundPath;
   private String cursorImagePath;
   private String newGameImagePath;
   private String loadGameImagePath;
   private String multiplayerImagePath;
   private String exitImagePath;
   private String starsTexturePath;
   private String marsBackgroundPath;
   private String menuOverlayPath;
   private String deadImagePath;
   private String scoreImagePath;
   private String deadOverlayPath;
   /**
    * Set to 1 by keyPressed and tested before each game frame; New Game clears it.
    */
   private int exitRequested;
   private Image cursorImage;
   private Image newGameImage;
   private Image loadGameImage;
   private Image multiplayerImage;
   private Image exitImage;
   private Image starsImage;
   private Image introFlash;
   private Image deadImage;
   private ModelLoader modelLoader;
   private ImageLoader imageLoader;
   private SceneSetup sceneSetup;
   private WeaponController weaponController;
   private DoorSetup doorSetup;
   private Display display;
   private String menuModelPath;
   private Image marsBackgroundImage;
   private Mesh menuMesh;
   private Light menuLight;
   /**
    * 0 until the intro overlay has finished. Once it is 1 the menu camera zooms in and the overlay
    * is skipped, including after each game.
    */
   private int introDone;
   private Mesh leftDoor;
   private Mesh rightDoor;
   private Mesh gunMesh;
   /**
    * World position of the gun mesh on X and Z; gunX slides between −3.4 and −5.6 according to
    * bobState.
    */
   private float gunX;
   private float gunZ;
   /**
    * 1 slides the gun mesh toward −5.6, 0 back toward −3.4; it is chosen at the end of each frame.
    */
   private int bobState;
   /**
    * turnByKey sets the pending flags for the game loop, which applies viewYaw to the camera once
    * and clears the flag.
    */
   private int turnDelta;
   private int turnLeftPending;
   private int turnRightPending;
   private Group liftGroup;
   /**
    * 0 while the lift group spins in the world. It becomes 1 once the player enters X above 2.38
    * with Z above 2, which removes the group and starts the weapon overlay.
    */
   private int liftState;
   /**
    * Screen Y of the rising weapon overlay, from 360 up to 284.
    */
   private int liftY;
   /**
    * 0 while the overlay rises and the first reload plays, 1 once firing is possible.
    */
   private int phase;
   private Image reloadImage;
   /**
    * Frames of the first reload image; at 7 reloadDone is set and phase moves to 1.
    */
   private int reloadDone;
   private int reloadCount;
   /**
    * Keeps the lift group's removal to a single call.
    */
   private int liftRemoved;
   private Player shotPlayer;
   private Player useSoundPlayer;
   private VolumeControl volumeControl;
   private Group patrolGroup;
   private Group shotGroup;
   /**
    * Patrol Z, walking between 3 and −12 at X −3.5.
    */
   private float patrolZ;
   /**
    * 0 walks toward positive Z, 1 toward negative Z.
    */
   private int patrolDirection;
   private int patrolFrame;
   private int patrolFrameHeld;
   private float patrolTimer;
   /**
    * 1 while the patrol is between Z −7.1 and 0; it also makes bobState slide the gun mesh toward
    * −5.6.
    */
   private int patrolNear;
   private int patrolAnimating;
   private Image ammoSpriteSheet;
   /**
    * Rounds left. The overlay has cells for 0 to 4, and a press at 0 reloads to 4.
    */
   private int rounds;
   private int shooting;
   private int shotTimer;
   /**
    * 1 on frames the reload image shows; a press on such a frame fires no shot.
    */
   private int reloadActive;
   /**
    * 1 while the single shot group is in flight.
    */
   private int projectileActive;
   /**
    * Signed distance travelled by the shot, falling 0.75 per frame; it is zeroed when the shot
    * ends.
    */
   private float projectileDistance;
   /**
    * turnSteps captured when firing, so the shot keeps its heading while the player turns.
    */
   private float projectileYaw;
   private float projectileZ;
   private float projectileX;
   private float projectileRenderZ;
   private float projectileRenderX;
   /**
    * Player position at the moment of firing; the shot's path is measured from here.
    */
   private float shotOriginZ;
   private float shotOriginX;
   private Image hitMarkerImage;
   /**
    * Set when the player's 0.5 box touches the patrol; it stays set until the next New Game and
    * keeps the hit overlay showing.
    */
   private int hitFlag;
   /**
    * 1 while the shot group plays its impact animation, 538 per frame.
    */
   private int impactActive;
   private int impactFrame;
   /**
    * 1 while the patrol's hit animation plays; the patrol stops walking until it ends.
    */
   private int enemyHit;
   private int eventFired;
   /**
    * Time of the trap's hit animation, starting at 1000.
    */
   private int trapFrame;
   /**
    * Set when the trap's hit animation starts; it keeps the trap's travel and animation off until
    * the next New Game.
    */
   private int trapDisabled;
   /**
    * canMove, blocked and blockedSide hold the results of the wall checks and are read on the next
    * frame. canMove 1 lets keys change moveSpeed and moves the camera, blocked 1 routes movement
    * through the wall-correction copy, and blockedSide 1 or 2 records whether the Z or the X limit
    * was crossed.
    */
   private int canMove;
   /**
    * 2 after a key-2 step, 1 after a key-64 step; the corner checks use it to push the player back
    * the other way.
    */
   private int strafeDirection;
   private int blocked;
   private int blockedSide;
   /**
    * 0 until the player passes Z 2.4 through the doorway, then 1; nothing in this class sets it
    * back.
    */
   private int triggerState;
   /**
    * Largest allowed Z: 8 at the start, and 2.4 once the trigger line is crossed.
    */
   private float zLimit;
   /**
    * 0 runs the doors' opening path, 1 the closing path.
    */
   private int doorsClosing;
   /**
    * Z of the front face of the block that reaches back to Z −5.
    */
   private float triggerZMin;
   /**
    * Cursor values from the last frame that changed them, used for the guide-line test.
    */
   private int previousCursorY;
   private int previousCursorX;

   /**
    * Applies one frame of turning for key state 4 or 32 and returns the new viewYaw for the caller
    * to store. Each frame adds the truncated viewYaw / 0.71 × 5 to turnSteps. Holding key 4 for
    * two frames gives viewYaw −0.71 then −1.42, so the deltas are −5 and −10 and turnSteps reaches
    * −15. That is −15 × 0.1420118 ≈ −2.13 degrees, matching the camera's two rotations of 0.71 and
    * 1.42.
    */
   private double turnByKey(int keyCode) {
      if (keyCode == 4) {
         this.viewYaw -= 0.71F;
         // A step that would pass −7.81 (11 steps of 0.71) is undone, so the per-frame yaw stays
         // between −7.81 and 7.81.
         if (this.viewYaw < -7.81F) {
            this.viewYaw += 0.71F;
         }

         this.yawSnapshot = this.viewYaw;
         this.turnDelta = (int)(this.yawSnapshot / 0.71F) * 5;
         this.turnSteps += this.turnDelta;
         this.turnLeftPending = 1;
      }

      if (keyCode == 32) {
         this.viewYaw += 0.71F;
         if (this.viewYaw > 7.81F) {
            this.viewYaw -= 0.71F;
         }

         this.yawSnapshot = this.viewYaw;
         this.turnDelta = (int)(this.yawSnapshot / 0.71F) * 5;
         this.turnSteps += this.turnDelta;
         this.turnRightPending = 1;
      }

      return (double)this.viewYaw;
   }

   /**
    * Sets every start value, then loads the menu, door and level worlds, the overlay images, the
    * game camera and both backgrounds. run() uses menuWorld and renderer, which are only set here.
    */
   public MarsGame(MIDlet midlet) {
      super(false);
      this.canvasGraphics = this.getGraphics();
      this.gameCamera = new Camera();
      this.menuCamera = new Camera();
      this.doorLeftX = -1.0F;
      this.doorLeftZ = 4.8F;
      this.doorRightX = 1.0F;
      this.doorRightZ = 4.8F;
      this.keyState = 2;
      this.lastKey = 0;
      this.moveSpeed = 8.0F;
      this.playerZ = 8.0F;
      this.cursorY = 200;
      this.cursorX = 150;
      this.selectPressed = 0;
      this.introFrame = 0;
      this.viewYaw = 0.0F;
      this.playerX = 0.0F;
      this.yawSnapshot = 0.0F;
      this.trapX = 0.0F;
      this.screenWidth = (float)this.getWidth();
      this.fireTriggered = 0;
      this.selectHeld = 0;
      this.eventState = 0;
      this.shotsFired = 0;
      this.trapOffset = 0.0F;
      this.marsModelPath = "/doors/mars.m3g";
      this.levelModelPath = "/rol1/s.m3g";
      this.handWeaponImagePath = "/avt/weapon_handin110011.png";
      this.handWeaponReloadPath = "/avt/weapon_handin000.png";
      this.handWeaponFirePath = "/avt/weapon_handin11001144.png";
      this.skyTexturePath = "/text/texsky1.png";
      this.loadingBackgroundPath = "/men/Doom3loadgame.png";
      this.menuBackgroundPath = "/men/Doom3bg11bak.png";
      this.cursorImagePath = "/men/Doom3mous.png";
      this.newGameImagePath = "/men/Doom3bg1newgame123.png";
      this.loadGameImagePath = "/men/Doom3bg1loadgame1.png";
      this.multiplayerImagePath = "/men/Doom3bg1multipl.png";
      this.exitImagePath = "/men/Doom3bg1exit.png";
      this.starsTexturePath = "/text/stars01.png";
      this.marsBackgroundPath = "/mars/bg1bg00011.png";
      this.menuOverlayPath = "/men/bg1bg0003.png";
      this.deadImagePath = "/men/dead042.png";
      this.scoreImagePath = "/men/schet4.png";
      this.deadOverlayPath = "/men/dead1.png";
      this.exitRequested = 0;
      this.modelLoader = new ModelLoader();
      this.imageLoader = new ImageLoader();
      this.sceneSetup = new SceneSetup();
      this.weaponController = new WeaponController();
      this.doorSetup = new DoorSetup();
      this.menuModelPath = "/mars/mar.m3g";
      this.introDone = 0;
      this.gunX = -3.6F;
      this.gunZ = -3.35F;
      this.bobState = 0;
      this.turnLeftPending = 0;
      this.turnRightPending = 0;
      this.liftState = 0;
      this.liftY = 360;
      this.phase = 0;
      this.reloadDone = 0;
      this.reloadCount = 0;
      this.liftRemoved = 0;
      this.patrolZ = -4.0F;
      this.patrolDirection = 0;
      this.patrolNear = 0;
      this.patrolAnimating = 1;
      this.rounds = 0;
      this.shooting = 0;
      this.shotTimer = 0;
      this.reloadActive = 0;
      this.projectileActive = 0;
      this.projectileDistance = 0.0F;
      this.hitFlag = 0;
      this.impactActive = 0;
      this.enemyHit = 0;
      this.eventFired = 0;
      this.trapDisabled = 0;
      this.canMove = 1;
      this.blocked = 0;
      this.blockedSide = 0;
      this.triggerState = 0;
      this.zLimit = 8.0F;
      this.doorsClosing = 0;
      this.triggerZMin = -0.99F;
      this.setFullScreenMode(true);
      this.midlet = midlet;
      this.menuWorld = this.modelLoader.loadWorld(this.menuModelPath);
      // World.find looks a node up by its user ID. Each remove/add pair re-attaches the node as a
      // direct child of the world; addChild rejects a node that still has a parent, so the removal
      // has to come first.
      this.menuMesh = (Mesh)this.menuWorld.find(15);
      this.menuWorld.removeChild(this.menuMesh);
      this.menuWorld.addChild(this.menuMesh);
      this.menuLight = (Light)this.menuWorld.find(14);
      this.menuWorld.removeChild(this.menuLight);
      this.menuWorld.addChild(this.menuLight);
      // The Camera created above for menuCamera is replaced by the one stored in the file.
      this.menuCamera = (Camera)this.menuWorld.find(13);
      this.menuWorld.removeChild(this.menuCamera);
      this.menuWorld.addChild(this.menuCamera);
      this.renderer = Graphics3D.getInstance();
      this.marsWorld = this.modelLoader.loadWorld(this.marsModelPath);
      // levelWorld is only a local. Its groups go to doorSetup.init together with marsWorld and
      // gameCamera, and later frames move and animate them through the fields.
      World levelWorld = this.modelLoader.loadWorld(this.levelModelPath);
      this.leftDoor = (Mesh)this.marsWorld.find(823);
      this.marsWorld.removeChild(this.leftDoor);
      this.marsWorld.addChild(this.leftDoor);
      this.rightDoor = (Mesh)this.marsWorld.find(824);
      this.marsWorld.removeChild(this.rightDoor);
      this.marsWorld.addChild(this.rightDoor);
      this.gunMesh = (Mesh)this.marsWorld.find(889);
      this.marsWorld.removeChild(this.gunMesh);
      this.marsWorld.addChild(this.gunMesh);
      this.trapGroup = (Group)levelWorld.find(437);
      this.liftGroup = (Group)levelWorld.find(439);
      this.patrolGroup = (Group)levelWorld.find(442);
      this.shotGroup = (Group)levelWorld.find(446);
      this.doorSetup.init(this.trapGroup, this.liftGroup, this.patrolGroup, this.shotGroup, levelWorld, this.marsWorld, this.gameCamera);
      // weaponImage and weaponIdleImage are loaded from the same path.
      this.weaponImage = this.imageLoader.loadImage(this.handWeaponImagePath);
      this.weaponIdleImage = this.imageLoader.loadImage(this.handWeaponImagePath);
      this.weaponFireImage = this.imageLoader.loadImage(this.handWeaponFirePath);
      this.reloadImage = this.imageLoader.loadImage(this.handWeaponReloadPath);
      this.sceneSetup.setup(this.marsWorld);
      float width = (float)this.getWidth();
      float height = (float)this.getHeight();
      // The camera sees 60 degrees vertically at the screen's aspect ratio and clips nearer than
      // 0.1 and farther than 250. The translate lifts it to eye height 3, and the game loop
      // repeats that lift after each setTranslation.
      this.gameCamera.setPerspective(60.0F, width / height, 0.1F, 250.0F);
      this.gameCamera.translate(0.0F, 3.0F, 0.0F);
      this.marsWorld.setActiveCamera(this.gameCamera);
      // The sky goes behind marsWorld and the stars behind menuWorld.
      Background skyBackground = new Background();

      try {
         Image skyImage = Image.createImage(this.skyTexturePath);
         // if loading fails, the error is only printed and the background is set
         // without an image
         skyBackground.setImage(new Image2D(Image2D.RGB, skyImage));
      } catch (Exception ex) {
         System.out.println("Erroor load texture !" + ex);
      }

      this.marsWorld.setBackground(skyBackground);
      Background starsBackground = new Background();

      try {
         Image starsTexture = Image.createImage(this.starsTexturePath);
         starsBackground.setImage(new Image2D(Image2D.RGB, starsTexture));
      } catch (Exception ex) {
         System.out.println("Erroor load texture !" + ex);
      }

      this.menuWorld.setBackground(starsBackground);
   }

   /**
    * Turns the polled key state into at most one step, one turn and one fire edge. It is used
    * before the trigger line, and afterwards on frames when the player is not against a wall.
    */
   private void updateMovement() {
      if (this.getKeyStates() != 0) {
         this.keyState = this.getKeyStates();
         // With canMove 0 the keys cannot change moveSpeed, but the step block below still runs
         // with whatever moveSpeed holds, which the corner checks preload.
         if (this.keyState == 2 && this.canMove == 1 || this.keyState == 64 && this.canMove == 1) {
            int keyStates = this.getKeyStates();
            double speed;
            if (keyStates == 2 && this.canMove == 1) {
               this.moveSpeed -= 0.75F;
               this.strafeDirection = 2;
               speed = this.moveSpeed;
            } else if (keyStates == 64 && this.canMove == 1) {
               this.moveSpeed += 0.75F;
               this.strafeDirection = 1;
               speed = this.moveSpeed;
            } else {
               speed = 0.0;
            }

            this.moveSpeed = (float)speed;
         }

         // turnByKey returns the field it has just set, so this assignment leaves viewYaw
         // unchanged.
         if (this.keyState == 4 || this.keyState == 32) {
            this.viewYaw = (float)this.turnByKey(this.getKeyStates());
         }
      }

      // Release must be tested before press. The press branch clears keyState, so if it came first
      // the release test would see keyState != 256 and undo the press in the same call.
      if (this.keyState != 256 && this.selectHeld == 1) {
         this.selectHeld = 0;
         this.fireTriggered = 0;
         this.keyState = 0;
      }

      if (this.keyState == 256 && this.selectHeld == 0) {
         this.fireTriggered = 1;
         this.selectHeld = 1;
         this.keyState = 0;
      }

      if (this.keyState == 2 || this.keyState == 64) {
         if (this.turnSteps != 0 || this.turnSteps == 0) {
            this.prevForwardOffset = this.forwardOffset;
            this.prevSideOffset = this.sideOffset;
            float speed = this.moveSpeed;
            // The heading in degrees is turned into radians for sin and cos. At heading 0 a step
            // of −0.75 changes only Z, by −0.75; a heading of 90 would put the whole step into X.
            this.headingDegrees = this.turnSteps * 0.1420118F;
            this.sideOffset = speed * (float)Math.sin(this.headingDegrees * Math.PI / 180.0);
            this.forwardOffset = speed * (float)Math.cos(this.headingDegrees * Math.PI / 180.0);
            // Adding the previous offsets makes the position a running sum of steps, each taken
            // along the heading in force when it was made.
            this.forwardOffset += this.prevForwardOffset;
            this.sideOffset += this.prevSideOffset;
            this.playerZTarget = this.forwardOffset;
            this.playerXTarget = this.sideOffset;
            this.moveSpeed = 0.0F;
         }

         this.playerZ = this.playerZTarget;
         this.playerX = -this.playerXTarget;
      }

      this.keyState = 0;
   }

   /**
    * Key events arrive apart from the getKeyStates polling. Code −6 sets exitRequested, which the
    * game loop tests only before starting a frame, so the current frame still completes.
    */
   protected final void keyPressed(int keyCode) {
      switch(keyCode) {
      case -6:
         this.exitRequested = 1;
         break;
      default:
         break;
      }
   }

   /**
    * Renders one frame of menuWorld at animation time 1 and covers it with the stars image, which
    * is reloaded on every call. Anchor 10 is RIGHT | VCENTER, so the image's right edge sits at X
    * 240 and its vertical centre at Y 154.
    */
   private void drawSplash() {
      this.starsImage = this.imageLoader.loadImage(this.starsTexturePath);
      this.menuWorld.animate(1);
      this.renderer.bindTarget(this.canvasGraphics);
      this.renderer.render(this.menuWorld);
      this.renderer.releaseTarget();
      this.canvasGraphics.drawImage(this.starsImage, 240, 154, 10);
      this.flushGraphics();

      try {
         // Sleeping 0 ms and then yielding gives other threads a turn without any real delay.
         Thread.sleep(0L);
      } catch (Exception ex) {
         System.out.println("Eroor e1 " + ex);
      }

      Thread.yield();
   }

   /**
    * Runs the title menu until Exit is chosen. The game is a nested loop inside the New Game
    * branch, so leaving a game resumes this menu with the cursor reset and the intro skipped.
    */
   private void runTitleScreen(Graphics graphics) {
      this.display = Display.getDisplay(this.midlet);
      this.display.setCurrent(this);
      // The menu background is loaded but the result is not kept.
      this.imageLoader.loadImage(this.menuBackgroundPath);
      this.cursorImage = this.imageLoader.loadImage(this.cursorImagePath);
      this.newGameImage = this.imageLoader.loadImage(this.newGameImagePath);
      this.loadGameImage = this.imageLoader.loadImage(this.loadGameImagePath);
      this.multiplayerImage = this.imageLoader.loadImage(this.multiplayerImagePath);
      this.exitImage = this.imageLoader.loadImage(this.exitImagePath);
      this.marsBackgroundImage = this.imageLoader.loadImage(this.marsBackgroundPath);
      this.introFlash = this.imageLoader.loadImage(this.menuOverlayPath);
      this.deadImage = this.imageLoader.loadImage(this.deadImagePath);
      this.ammoSpriteSheet = this.imageLoader.loadImage(this.scoreImagePath);
      this.hitMarkerImage = this.imageLoader.loadImage(this.deadOverlayPath);
      float width = (float)this.getWidth();
      float height = (float)this.getHeight();
      float fieldOfView = 50.0F;
      this.menuCamera.setPerspective(fieldOfView, width / height, 0.1F, 150.0F);
      // menuState only changes when Exit is selected (to 200), so this loop runs until then.
      int menuState = 0;

      while(menuState < 190) {
         // After the intro, or after a game, the field of view narrows by 0.5 degrees per frame
         // from 50 to 15, which takes 70 frames and zooms the menu camera in.
         if (this.introDone == 1) {
            fieldOfView -= 0.5F;
            if (fieldOfView < 15.0F) {
               fieldOfView = 15.0F;
            }

            this.menuCamera.setPerspective(fieldOfView, width / height, 0.1F, 150.0F);
         }

         this.menuWorld.animate(1);
         this.renderer.bindTarget(graphics);
         this.renderer.render(this.menuWorld);
         // These transforms are set after the render, so they show from the next frame. postRotate
         // adds −0.1 degrees about −Y on every frame, giving a steady spin, and setTranslation
         // leaves that orientation alone.
         this.menuMesh.setTranslation(0.0F, 5.0F, -5.0F);
         this.menuMesh.postRotate(-0.1F, 0.0F, -0.01F, 0.0F);
         this.renderer.releaseTarget();
         graphics.drawImage(this.marsBackgroundImage, 240, 154, 10);
         // selectPressed is cleared only on frames with a key down, so it keeps its last value
         // while no key is held.
         if (this.getKeyStates() != 0) {
            this.lastKey = this.getKeyStates();
            this.selectPressed = 0;
            if (this.lastKey == 2 || this.lastKey == 64) {
               int keyStates = this.getKeyStates();
               if (keyStates == 2) {
                  this.cursorY -= 2;
               }

               if (keyStates == 64) {
                  this.cursorY += 2;
               }
            }

            if (this.lastKey == 4 || this.lastKey == 32) {
               int keyStates = this.getKeyStates();
               if (keyStates == 4) {
                  this.cursorX -= 2;
               }

               if (keyStates == 32) {
                  this.cursorX += 2;
               }
            }

            if (this.lastKey == 256) {
               this.selectPressed = 1;
            }
         }

         // Menu items are hit boxes in screen pixels: New Game needs Y above 219 and below 236 and
         // X above 40 and below 220. The item image is drawn while the cursor is inside.
         if (this.cursorY > 219 && this.cursorY < 236 && this.cursorX > 40 && this.cursorX < 220) {
            graphics.drawImage(this.newGameImage, 245, 219, 10);
            if (this.selectPressed == 1) {
               // Only these three fields are reset for each game; position, doors, ammo, patrol
               // and lift state keep their values from an earlier game.
               this.exitRequested = 0;
               this.hitFlag = 0;
               this.trapDisabled = 0;

               // Each iteration is one frame. It renders marsWorld with the previous frame's
               // transforms, applies input, moves scene objects, tests hits and walls, then
               // releases the 3D target and draws the 2D overlays.
               while(this.exitRequested == 0) {
                  this.lastFrameTime = System.currentTimeMillis();
                  this.renderer.bindTarget(graphics);
                  this.renderer.render(this.marsWorld);
                  // After the trigger line the player may move in X. While blocked, the copy below
                  // replaces updateMovement so the next step starts from the wall rather than from
                  // the position past it.
                  if (this.triggerState == 1) {
                     if (this.blocked == 0) {
                        this.updateMovement();
                     }

                     if (this.blocked == 1) {
                        // movement while pushed against a wall: the offset is corrected back inside the bounds
                        if (this.getKeyStates() != 0) {
                           this.keyState = this.getKeyStates();
                           if (this.keyState == 2 && this.blocked == 1 || this.keyState == 64 && this.blocked == 1) {
                              int keyStates = this.getKeyStates();
                              double speed;
                              if (keyStates == 2 && this.blocked == 1) {
                                 this.moveSpeed -= 0.75F;
                                 this.strafeDirection = 2;
                                 speed = this.moveSpeed;
                              } else if (keyStates == 64 && this.blocked == 1) {
                                 this.moveSpeed += 0.75F;
                                 this.strafeDirection = 1;
                                 speed = this.moveSpeed;
                              } else {
                                 speed = 0.0;
                              }

                              this.moveSpeed = (float)speed;
                           }

                           if (this.keyState == 4 || this.keyState == 32) {
                              this.viewYaw = (float)this.turnByKey(this.getKeyStates());
                           }
                        }

                        if (this.keyState != 256 && this.selectHeld == 1) {
                           this.selectHeld = 0;
                           this.fireTriggered = 0;
                           this.keyState = 0;
                        }

                        if (this.keyState == 256 && this.selectHeld == 0) {
                           this.fireTriggered = 1;
                           this.selectHeld = 1;
                           this.keyState = 0;
                        }

                        if (this.keyState == 2 || this.keyState == 64) {
                           if (this.turnSteps != 0 || this.turnSteps == 0) {
                              this.prevForwardOffset = this.forwardOffset;
                              this.prevSideOffset = this.sideOffset;
                              float speed = this.moveSpeed;
                              this.headingDegrees = this.turnSteps * 0.1420118F;
                              this.sideOffset = speed * (float)Math.sin(this.headingDegrees * Math.PI / 180.0);
                              this.forwardOffset = speed * (float)Math.cos(this.headingDegrees * Math.PI / 180.0);
                              // Against a Z wall the new Z is the wall value plus this frame's
                              // step. With zLimit 2.4, playerZ 2.5 and heading 0, key 2 gives
                              // −0.75 + 2.4 = 1.65, back inside, while key 64 gives 3.15 and stays
                              // blocked. If no case matches, Z becomes the bare step.
                              if (this.blockedSide == 1) {
                                 if (this.playerZ < -12.18527F) {
                                    this.forwardOffset -= 12.18527F;
                                 }

                                 if (this.playerZ > this.zLimit) {
                                    this.forwardOffset += this.zLimit;
                                 }

                                 // The block spans Z −5 to −0.99 except for the lane between X
                                 // −4.2 and −2.8. A position in its front half (above Z −3) is set
                                 // to −0.99 plus the step, and one in its back half to −5 plus the
                                 // step.
                                 if (this.playerZ > -3.0F && (this.playerZ < this.triggerZMin && this.playerX > -2.8F || this.playerZ < this.triggerZMin && this.playerX < -4.2F)) {
                                    this.forwardOffset -= 0.99F;
                                 }

                                 if (this.playerZ < -3.0F && (this.playerZ > -5.0F && this.playerX > -2.8F || this.playerZ > -5.0F && this.playerX < -4.2F)) {
                                    this.forwardOffset += -5.0F;
                                 }

                                 this.sideOffset += this.prevSideOffset;
                              }

                              if (this.blockedSide == 2) {
                                 // X is stored negated, so adding 7.739789 to sideOffset puts
                                 // playerX at −7.739789 minus the step. The right wall works the
                                 // same way from 4.783398.
                                 if (this.playerX < -7.739789F) {
                                    this.sideOffset += 7.739789F;
                                 }

                                 if (this.playerX > 4.783398F) {
                                    this.sideOffset -= 4.783398F;
                                 }

                                 this.forwardOffset += this.prevForwardOffset;
                              }

                              this.playerZTarget = this.forwardOffset;
                              this.playerXTarget = this.sideOffset;
                              this.moveSpeed = 0.0F;
                           }

                           this.playerZ = this.playerZTarget;
                           this.playerX = -this.playerXTarget;
                        }

                        this.keyState = 0;
                     }
                  }

                  // Before the trigger line the player walks only along Z through the doorway,
                  // because playerX is forced to 0 every frame.
                  if (this.triggerState == 0) {
                     this.updateMovement();
                     if (this.doorLeftZ < 4.8F) {
                        this.canMove = 0;
                     }

                     if (this.doorLeftZ == 4.8F) {
                        this.canMove = 1;
                     }

                     this.playerX = 0.0F;
                     // Crossing Z 2.4 is one-way: zLimit drops to 2.4 so the wall checks stop the
                     // player walking back, and the doors switch to their closing path.
                     if (this.playerZ < 2.4F) {
                        this.triggerState = 1;
                        this.zLimit = 2.4F;
                        this.doorsClosing = 1;
                     }
                  }

                  // canMove here is the previous frame's wall result. setTranslation replaces only
                  // the translation, so the camera keeps the orientation built up by postRotate,
                  // and the translate lifts it to eye height 3.
                  if (this.canMove == 1) {
                     this.gameCamera.setTranslation(this.playerX, 0.0F, this.playerZ);
                     this.gameCamera.translate(0.0F, 3.0F, 0.0F);
                  }

                  // At a corner (canMove 0, blocked 0) the camera is not moved, so the view holds
                  // at the last accepted position.
                  if (this.canMove == 0 && this.blocked == 1) {
                     this.gameCamera.setTranslation(this.playerX, 0.0F, this.playerZ);
                     this.gameCamera.translate(0.0F, 3.0F, 0.0F);
                  }

                  // The rotation is about −Y, so the negative viewYaw from key 4 turns the
                  // opposite way from key 32's positive value; both flags use the same call.
                  if (this.turnLeftPending == 1) {
                     this.gameCamera.postRotate(this.viewYaw, 0.0F, -1.0F, 0.0F);
                     this.turnLeftPending = 0;
                  }

                  if (this.turnRightPending == 1) {
                     this.gameCamera.postRotate(this.viewYaw, 0.0F, -1.0F, 0.0F);
                     this.turnRightPending = 0;
                  }

                  if (this.getKeyStates() == 0) {
                     this.viewYaw = 0.0F;
                  }

                  // The doors slide apart 0.05 per frame from X ∓1 and are placed only while
                  // inside ±2.8, which takes about 36 frames. Past that the value is held at ±2.9,
                  // so the meshes stay where they were last placed.
                  if (this.doorsClosing == 0) {
                     this.doorLeftX -= 0.05F;
                     if (this.doorLeftX > -2.8) {
                        this.leftDoor.setTranslation(this.doorLeftX, 0.0F, this.doorLeftZ);
                        this.leftDoor.translate(0.0F, 2.7F, 0.0F);
                     }

                     if (this.doorLeftX < -2.8) {
                        this.doorLeftX = -2.9F;
                     }

                     this.doorRightX += 0.05F;
                     if (this.doorRightX < 2.8) {
                        this.rightDoor.setTranslation(this.doorRightX, 0.0F, this.doorRightZ);
                        this.rightDoor.translate(0.0F, 2.7F, 0.0F);
                     }

                     if (this.doorRightX > 2.8) {
                        this.doorRightX = 2.9F;
                     }
                  }

                  // On the first closing frame the left door moves to −2.85. After that its value
                  // is reset to 1.0 and stepped to 1.05 before each placement, so it sits at X
                  // 1.05, Z 6.3, and the right door mirrors it at −1.05.
                  if (this.doorsClosing == 1) {
                     this.doorLeftX += 0.05F;
                     this.leftDoor.setTranslation(this.doorLeftX, 0.0F, 6.3F);
                     this.leftDoor.translate(0.0F, 2.7F, 0.0F);
                     if (this.doorLeftX > -3.0) {
                        this.doorLeftX = 1.0F;
                     }

                     this.doorRightX -= 0.05F;
                     this.rightDoor.setTranslation(this.doorRightX, 0.0F, 6.3F);
                     this.rightDoor.translate(0.0F, 2.7F, 0.0F);
                     if (this.doorRightX < 3.0) {
                        this.doorRightX = -1.0F;
                     }
                  }

                  if (this.bobState != 0 && this.bobState != 1) {
                     this.gunX = -3.4F;
                     this.gunZ = -3.5F;
                  }

                  // gunX moves 0.35 per frame, so the full 2.2 between −3.4 and −5.6 takes about 7
                  // frames.
                  if (this.bobState == 1) {
                     this.gunX -= 0.35F;
                     if (this.gunX < -5.6) {
                        this.gunX = -5.6F;
                     }
                  }

                  if (this.bobState == 0) {
                     this.gunX += 0.35F;
                     if (this.gunX > -3.4F) {
                        this.gunX = -3.4F;
                     }
                  }

                  this.gunMesh.setTranslation(this.gunX, 0.0F, this.gunZ);
                  this.gunMesh.translate(0.0F, 2.0F, 0.0F);
                  if (this.liftState == 0) {
                     this.liftGroup.animate(1);
                     this.liftGroup.postRotate(-2.1F, 0.0F, 0.01F, 0.0F);
                  }

                  // The group is removed from marsWorld once; the spin above stops as soon as
                  // liftState is 1.
                  if (this.liftState == 1 && this.liftRemoved == 0) {
                     this.marsWorld.removeChild(this.liftGroup);
                     this.liftRemoved = 1;
                  }

                  if (this.trapDisabled == 0) {
                     // A trap hit from the previous frame starts the hit animation at time 1000
                     // and sets trapDisabled, which keeps this whole block off until a new game
                     // clears it.
                     if (this.eventState == 1 && this.eventFired == 0) {
                        this.trapFrame = 1000;
                        this.eventFired = 1;
                        this.projectileDistance = 0.0F;
                        this.projectileActive = 0;
                        this.impactActive = 1;
                        this.trapDisabled = 1;
                     }

                     if (this.eventState != 1) {
                        // trapTimer wraps after 26 frames (26 × 38 = 988 > 982). Only at the wrap
                        // does trapOffset, the drawn X, copy trapX, so the group jumps to its
                        // current travel position about every 26 frames.
                        this.trapTimer += 38;
                     }

                     if (this.trapTimer > 982 && this.eventState != 1) {
                        this.trapTimer = 0;
                        this.trapSpeed = 1.0F;
                        this.trapOffset = this.trapX;
                     }

                     if (this.eventState != 1) {
                        this.trapGroup.setTranslation(this.trapOffset, 0.0F, -8.0F);
                        this.trapGroup.translate(0.0F, 2.0F, 0.0F);
                        // Phase 0 raises trapX by 0.1 per frame until it passes 6, then turns the
                        // group 180 degrees and restarts it from 0 in phase 1. Phase 1 lowers it
                        // to below −10, turns again, and phase 0 climbs from there, so later
                        // climbs run from about −10 to 6.
                        if (this.trapPhase == 0) {
                           if (this.trapX > 6.0F && this.trapX < 8.0F) {
                              this.trapGroup.postRotate(180.0F, this.rotationAxis[0], this.rotationAxis[1], this.rotationAxis[2]);
                              this.trapX = 0.0F;
                              this.trapPhase = 1;
                           }

                           if (this.trapX < 6.0F) {
                              this.trapX += 0.1F;
                           }
                        } else if (this.trapPhase == 1) {
                           if (this.trapX < -10.0F && this.trapX > -12.0F) {
                              this.trapGroup.postRotate(180.0F, this.rotationAxis[0], this.rotationAxis[1], this.rotationAxis[2]);
                              this.trapPhase = 0;
                           }

                           if (this.trapX > -10.0F) {
                              this.trapX -= 0.1F;
                           }
                        }
                     }

                     if (this.trapTimer < 983 && this.eventState != 1) {
                        this.trapGroup.animate(this.trapTimer);
                     }
                  }

                  // The hit zeroed trapTimer, so it stays below 2400 and the hit animation
                  // advances by 38 on every frame while eventState is 1.
                  if (this.trapTimer < 2400 && this.eventState == 1) {
                     this.trapFrame += 38;
                     this.trapGroup.animate(this.trapFrame);
                  }

                  // The window of 100 is wider than the step of 38, so the value cannot skip past
                  // it. From 1000 it is reached after 37 frames, at 2406.
                  if (this.trapFrame > 2400 && this.trapFrame < 2500) {
                     this.eventState = 0;
                     this.trapSpeed = 1.0F;
                     this.trapOffset = 0.0F;
                     this.trapX = 0.0F;
                     this.trapTimer = 0;
                     this.eventFired = 0;
                     this.trapFrame = 1;
                     this.projectileDistance = 0.0F;
                     this.projectileActive = 0;
                  }

                  // the first pass runs from 0 and, once past 1590 (42 frames of 38), parks at
                  // 1079; patrolFrameHeld then stays 1, so the time holds at 1079 until a hit
                  if (this.patrolFrameHeld == 0 && this.patrolAnimating == 1) {
                     this.patrolFrame += 38;
                  }

                  if (this.patrolFrame > 1590 && this.enemyHit != 1) {
                     this.patrolFrame = 1079;
                     this.patrolFrameHeld = 1;
                     this.patrolAnimating = 0;
                  }

                  // The patrol walks at X −3.5, moving 0.05 per frame up to Z 3 and back to −12
                  // and turning 180 degrees at each end, which makes 300 frames per leg.
                  if (this.enemyHit != 1) {
                     this.patrolGroup.setTranslation(-3.5F, 3.3F, this.patrolZ);
                     if (this.patrolDirection == 0) {
                        this.patrolZ += 0.05F;
                        this.patrolNear = 1;
                        if (this.patrolZ > 3.0F) {
                           this.patrolGroup.postRotate(180.0F, this.rotationAxis[0], this.rotationAxis[1], this.rotationAxis[2]);
                           this.patrolDirection = 1;
                        }
                     } else if (this.patrolDirection == 1) {
                        this.patrolZ -= 0.05F;
                        this.patrolNear = 0;
                        if (this.patrolZ < -12.0F) {
                           this.patrolGroup.postRotate(180.0F, this.rotationAxis[0], this.rotationAxis[1], this.rotationAxis[2]);
                           this.patrolDirection = 0;
                        }
                     }

                     // these override the branch values: patrolNear ends as 1 for -7.1 ≤ Z < 0
                     // and 0 elsewhere, and only at exactly Z 0 does the branch value survive
                     if (this.patrolZ > -0.0F) {
                        this.patrolNear = 0;
                     }

                     if (this.patrolZ < -0.0F) {
                        this.patrolNear = 1;
                     }

                     if (this.patrolZ < -7.1F) {
                        this.patrolNear = 0;
                     }
                  }

                  if (this.patrolFrame < 1592 && this.enemyHit != 1) {
                     this.patrolGroup.animate(this.patrolFrame);
                     this.patrolAnimating = 1;
                  }

                  // While hit, the patrol's animation runs on by 38 per frame. From 1079 it passes
                  // 2499 after 38 frames (2523), when the block below resets the time to 1079 and
                  // lets the walk resume.
                  if (this.patrolFrame < 2499 && this.enemyHit == 1) {
                     this.patrolFrame += 38;
                     this.patrolGroup.animate(this.patrolFrame);
                  }

                  if (this.patrolFrame > 2499) {
                     this.enemyHit = 0;
                     this.patrolFrameHeld = 0;
                     this.patrolTimer = 0.0F;
                     this.patrolFrame = 1079;
                  }

                  // The shot moves 0.75 per frame along the heading stored at firing and is offset
                  // from the firing position, using the same sin, cos and X negation as the
                  // player's steps. Its distance passes −10 on the 14th frame (−10.5), when it is
                  // parked.
                  if (this.projectileActive == 1) {
                     this.projectileDistance -= 0.75F;
                     float distance = this.projectileDistance;
                     this.headingDegrees = this.projectileYaw * 0.1420118F;
                     this.projectileX = distance * (float)Math.sin(this.headingDegrees * Math.PI / 180.0);
                     this.projectileZ = distance * (float)Math.cos(this.headingDegrees * Math.PI / 180.0);
                     this.projectileZ += this.shotOriginZ;
                     this.projectileX -= this.shotOriginX;
                     this.projectileRenderZ = this.projectileZ;
                     this.projectileRenderX = -this.projectileX;
                     this.shotGroup.setTranslation(this.projectileRenderX, 0.0F, this.projectileRenderZ);
                     this.shotGroup.translate(0.0F, 2.8F, 0.0F);
                     this.shotGroup.setOrientation(0.1F, 0.0F, 0.1F, 1.0F);
                     if (this.projectileDistance < -10.0F) {
                        this.projectileDistance = 0.0F;
                        this.projectileActive = 0;
                        this.impactFrame = 0;
                        // (15, 15) lies outside both bounds, which parks the shot group out of
                        // the playing area between uses
                        this.shotGroup.setTranslation(15.0F, 0.0F, 15.0F);
                        this.shotGroup.translate(0.0F, 2.8F, 0.0F);
                        this.shotGroup.setOrientation(0.1F, 0.0F, 0.1F, 1.0F);
                     }
                  }

                  // overlap test: a box 0.5 each side of the shot against the group at X -3.5, Z
                  // patrolZ
                  if (this.projectileActive == 1 && this.projectileRenderX + 0.5F > -3.5F && this.projectileRenderX - 0.5F < -3.5F && this.projectileRenderZ - 0.5F < this.patrolZ && this.projectileRenderZ + 0.5F > this.patrolZ) {
                     this.projectileDistance = 0.0F;
                     this.projectileActive = 0;
                     this.impactActive = 1;
                     this.impactFrame = 0;
                     this.enemyHit = 1;
                  }

                  // The impact animation advances 538 per frame and ends after 5 frames (2690 >
                  // 2499); the shot group is then rewound and parked.
                  if (this.impactActive == 1) {
                     this.impactFrame += 538;
                     this.shotGroup.animate(this.impactFrame);
                     if (this.impactFrame > 2499) {
                        this.impactActive = 0;
                        this.impactFrame = 0;
                        this.shotGroup.animate(this.impactFrame);
                        this.shotGroup.setTranslation(15.0F, 0.0F, 15.0F);
                        this.shotGroup.translate(0.0F, 2.8F, 0.0F);
                        this.shotGroup.setOrientation(0.1F, 0.0F, 0.1F, 1.0F);
                     }
                  }

                  // This is the same 0.5 box test as the shot uses, applied to the player's own
                  // position.
                  if (this.playerX + 0.5F > -3.5F && this.playerX - 0.5F < -3.5F && this.playerZ - 0.5F < this.patrolZ && this.playerZ + 0.5F > this.patrolZ) {
                     this.hitFlag = 1;
                  }

                  // A shot within 0.5 of Z −8 and of trapX counts as a trap hit. impactActive
                  // starts the shot group's impact animation, and eventState drives the trap from
                  // the next frame.
                  if (this.projectileActive == 1 && this.projectileRenderZ + 0.5F > -8.0F && this.projectileRenderZ - 0.5F < -8.0F && this.projectileRenderX - 0.5F < this.trapX && this.projectileRenderX + 0.5F > this.trapX) {
                     this.eventState = 1;
                     this.projectileDistance = 0.0F;
                     this.projectileActive = 0;
                     this.impactActive = 1;
                     this.trapTimer = 0;
                  }

                  // The wall checks start from free movement each frame, and later checks override
                  // earlier ones. They test the position produced this frame, and their result
                  // chooses the next frame's movement path and camera update. The room spans X
                  // −7.739789 to 4.783398 and Z −12.18527 to zLimit.
                  this.canMove = 1;
                  this.blocked = 0;
                  if (this.playerZ > this.zLimit || this.playerZ < -12.18527F) {
                     this.blocked = 1;
                     this.canMove = 0;
                     this.blockedSide = 1;
                  }

                  // The X test overrides the Z test, so outside both limits blockedSide ends as 2
                  // before the corner checks.
                  if (this.playerX < -7.739789F || this.playerX > 4.783398F) {
                     this.blocked = 1;
                     this.canMove = 0;
                     this.blockedSide = 2;
                  }

                  // Outside on both axes the player is neither blocked nor free. updateMovement
                  // runs, but the keys cannot change moveSpeed, which is preloaded with 0.75
                  // against the last direction (strafeDirection 1 gives −0.75). The next movement
                  // key therefore steps the player back toward the room.
                  if (this.playerX < -7.739789F && this.playerZ > this.zLimit) {
                     this.blocked = 0;
                     this.canMove = 0;
                     this.moveSpeed = 0.0F;
                     if (this.strafeDirection == 1) {
                        this.moveSpeed -= 0.75F;
                     }

                     if (this.strafeDirection == 2) {
                        this.moveSpeed += 0.75F;
                     }
                  }

                  if (this.playerX > 4.783398F && this.playerZ > this.zLimit) {
                     this.blocked = 0;
                     this.canMove = 0;
                     this.moveSpeed = 0.0F;
                     if (this.strafeDirection == 1) {
                        this.moveSpeed -= 0.75F;
                     }

                     if (this.strafeDirection == 2) {
                        this.moveSpeed += 0.75F;
                     }
                  }

                  if (this.playerX < -7.739789F && this.playerZ < -12.18527F) {
                     this.blocked = 0;
                     this.canMove = 0;
                     this.moveSpeed = 0.0F;
                     if (this.strafeDirection == 1) {
                        this.moveSpeed -= 0.75F;
                     }

                     if (this.strafeDirection == 2) {
                        this.moveSpeed += 0.75F;
                     }
                  }

                  if (this.playerX > 4.783398F && this.playerZ < -12.18527F) {
                     this.blocked = 0;
                     this.canMove = 0;
                     this.moveSpeed = 0.0F;
                     if (this.strafeDirection == 1) {
                        this.moveSpeed -= 0.75F;
                     }

                     if (this.strafeDirection == 2) {
                        this.moveSpeed += 0.75F;
                     }
                  }

                  // Beyond Z 8, blocked is set to 1 even if a corner check above cleared it.
                  if (this.playerZ > 8.0F) {
                     this.blocked = 1;
                     this.canMove = 0;
                     this.moveSpeed = 0.0F;
                     if (this.strafeDirection == 1) {
                        this.moveSpeed -= 0.75F;
                     }

                     if (this.strafeDirection == 2) {
                        this.moveSpeed += 0.75F;
                     }
                  }

                  // Same pattern for the front half of the block (Z between −3 and −0.99): outside
                  // the lane it blocks on the Z side, and beyond an X wall as well it counts as a
                  // corner.
                  if (this.playerZ > -3.0F) {
                     if (this.playerZ < this.triggerZMin && this.playerX > -2.8F || this.playerZ < this.triggerZMin && this.playerX < -4.2F) {
                        this.blocked = 1;
                        this.canMove = 0;
                        this.blockedSide = 1;
                     }

                     if (this.playerX < -7.739789F && this.playerZ < this.triggerZMin) {
                        this.blocked = 0;
                        this.canMove = 0;
                        this.moveSpeed = 0.0F;
                        if (this.strafeDirection == 1) {
                           this.moveSpeed -= 0.75F;
                        }

                        if (this.strafeDirection == 2) {
                           this.moveSpeed += 0.75F;
                        }
                     }

                     if (this.playerX > 4.783398F && this.playerZ < this.triggerZMin) {
                        this.blocked = 0;
                        this.canMove = 0;
                        this.moveSpeed = 0.0F;
                        if (this.strafeDirection == 1) {
                           this.moveSpeed -= 0.75F;
                        }

                        if (this.strafeDirection == 2) {
                           this.moveSpeed += 0.75F;
                        }
                     }
                  }

                  // The back half of the block (Z between −5 and −3) is handled the same way.
                  if (this.playerZ < -3.0F) {
                     if (this.playerZ > -5.0F && this.playerX > -2.8F || this.playerZ > -5.0F && this.playerX < -4.2F) {
                        this.blocked = 1;
                        this.canMove = 0;
                        this.blockedSide = 1;
                     }

                     if (this.playerX < -7.739789F && this.playerZ > -5.0F) {
                        this.blocked = 0;
                        this.canMove = 0;
                        this.moveSpeed = 0.0F;
                        if (this.strafeDirection == 1) {
                           this.moveSpeed -= 0.75F;
                        }

                        if (this.strafeDirection == 2) {
                           this.moveSpeed += 0.75F;
                        }
                     }

                     if (this.playerX > 4.783398F && this.playerZ > -5.0F) {
                        this.blocked = 0;
                        this.canMove = 0;
                        this.moveSpeed = 0.0F;
                        if (this.strafeDirection == 1) {
                           this.moveSpeed -= 0.75F;
                        }

                        if (this.strafeDirection == 2) {
                           this.moveSpeed += 0.75F;
                        }
                     }
                  }

                  // 3D drawing ends here; everything after is 2D drawn on top of the rendered
                  // frame.
                  this.renderer.releaseTarget();
                  // Reaching X above 2.38 with Z above 2 starts the weapon sequence and removes
                  // the spinning lift group.
                  if (this.playerX > 2.38 && this.playerZ > 2.0F) {
                     this.liftState = 1;
                  }

                  if (this.liftState == 1) {
                     if (this.phase == 0) {
                        // The weapon overlay rises 4 pixels per frame from Y 360 to 284, which
                        // takes 19 frames. With anchor 10 its right edge sits at X 230.
                        graphics.drawImage(this.weaponImage, 230, this.liftY, 10);
                        if (this.liftY > 284) {
                           this.liftY -= 4;
                        }

                        // At Y 284 the reload image shows for 7 frames while rounds is set to 4.
                        // The count of 7 plays the use sound and moves to phase 1.
                        if (this.liftY == 284 && this.reloadDone == 0) {
                           if (this.reloadCount < 8) {
                              ++this.reloadCount;
                              graphics.drawImage(this.reloadImage, 230, 280, 10);
                              this.rounds = 4;
                           }

                           if (this.reloadCount == 7) {
                              this.playUseSound();
                              this.reloadDone = 1;
                              this.phase = 1;
                           }
                        }
                     }

                     if (this.phase == 1) {
                        if (this.fireTriggered == 0) {
                           this.canvasGraphics.drawImage(this.weaponImage, 230, 285, 10);
                        }

                        if (this.fireTriggered == 1) {
                           this.fireTriggered = 0;
                           this.keyState = 0;
                           // rounds runs from 0 to 4; a shot needs a round and
                           // reloadActive 0, and reloadActive here is last frame's value
                           if (this.rounds != 0 && this.reloadActive == 0) {
                              this.shotsFired = this.weaponController.fire(this.canvasGraphics, this.shotsFired, this.weaponImage, this.weaponFireImage, this.shotPlayer);
                              this.projectileActive = 1;
                              // The shot starts from the player's position and heading at this
                              // moment; later player movement does not affect it.
                              this.shotOriginZ = this.playerZ;
                              this.shotOriginX = this.playerX;
                              this.projectileYaw = this.turnSteps;
                              this.projectileRenderZ = this.playerZ;
                              this.projectileRenderX = this.playerX;
                           }

                           // With no rounds the press reloads instead of firing. rounds becomes 5,
                           // the decrement below brings it to 4, and shotTimer 0 starts the
                           // 4-frame reload image.
                           if (this.rounds == 0) {
                              this.shooting = 1;
                              this.playUseSound();
                              this.shotTimer = 0;
                              this.reloadActive = 1;
                              this.rounds = 5;
                              this.playUseSound();
                              this.shooting = 0;
                           }

                           // Each accepted press with rounds above 0 uses one: 4, 3, 2, 1, 0, and
                           // then the next press reloads.
                           if (this.shooting != 1 && this.rounds != 0) {
                              --this.rounds;
                           }
                        }

                        // reloadActive is rebuilt on every frame and is 1 only while the reload
                        // image shows. That covers 4 frames after shotTimer is zeroed, including
                        // the first 4 frames of phase 1, since shotTimer starts at 0.
                        this.reloadActive = 0;
                        if (this.shotTimer < 4) {
                           this.canvasGraphics.drawImage(this.reloadImage, 230, 280, 10);
                           ++this.shotTimer;
                           this.reloadActive = 1;
                           this.shotsFired = 0;
                        }
                     }
                  }

                  this.canvasGraphics.drawImage(this.deadImage, 243, 180, 10);
                  // Each value of rounds from 0 to 4 picks a 20 × 30 cell of the sheet at X 4, 32,
                  // 57, 85 or 110, drawn with its top-left at (140, 285); anchor 20 is TOP | LEFT.
                  if (this.rounds == 0) {
                     this.canvasGraphics.drawRegion(this.ammoSpriteSheet, 4, 0, 20, 30, 0, 140, 285, 20);
                  }

                  if (this.rounds == 1) {
                     this.canvasGraphics.drawRegion(this.ammoSpriteSheet, 32, 0, 20, 30, 0, 140, 285, 20);
                  }

                  if (this.rounds == 2) {
                     this.canvasGraphics.drawRegion(this.ammoSpriteSheet, 57, 0, 20, 30, 0, 140, 285, 20);
                  }

                  if (this.rounds == 3) {
                     this.canvasGraphics.drawRegion(this.ammoSpriteSheet, 85, 0, 20, 30, 0, 140, 285, 20);
                  }

                  if (this.rounds == 4) {
                     this.canvasGraphics.drawRegion(this.ammoSpriteSheet, 110, 0, 20, 30, 0, 140, 285, 20);
                  }

                  if (this.hitFlag == 1) {
                     this.canvasGraphics.drawImage(this.hitMarkerImage, 243, 169, 10);
                  }

                  // bobState becomes 1 when the player is below Z 0.19 or patrolNear is 1, and 0
                  // otherwise
                  if (!(this.playerZ < 0.19) && this.patrolNear != 1) {
                     if (this.playerZ > 0.19) {
                        this.bobState = 0;
                     } else if (this.playerZ == 0.19) {
                        this.bobState = 0;
                     }
                  } else {
                     this.bobState = 1;
                  }

                  this.canvasGraphics.setColor(65280);
                  this.flushGraphics();

                  try {
                     Thread.sleep(0L);
                  } catch (Exception ex) {
                     System.out.println("Eroor e " + ex);
                  }
               }

               // Back from a game, the cursor returns to its start, the zoom restarts from 50 and
               // the intro is marked done, so it is not shown again.
               this.cursorY = 200;
               this.cursorX = 150;
               fieldOfView = 50.0F;
               this.introDone = 1;
            }
         }

         if (this.cursorY > 248 && this.cursorY < 268 && this.cursorX > 40 && this.cursorX < 220) {
            graphics.drawImage(this.loadGameImage, 231, 248, 10);
         }

         if (this.cursorY > 277 && this.cursorY < 297 && this.cursorX > 40 && this.cursorX < 220) {
            graphics.drawImage(this.multiplayerImage, 241, 277, 10);
         }

         // Exit's box is smaller, Y above 306 and below 316, X above 97 and below 163. Choosing it
         // ends this loop and asks the MIDlet to be destroyed.
         if (this.cursorY > 306 && this.cursorY < 316 && this.cursorX > 97 && this.cursorX < 163) {
            graphics.drawImage(this.exitImage, 234, 306, 10);
            if (this.selectPressed == 1) {
               menuState = 200;
               this.introFrame = 0;
               this.midlet.notifyDestroyed();
            }
         }

         // guide lines are drawn when the cursor reaches a new multiple of 5
         if (this.cursorY != this.previousCursorY && (this.cursorY == 5 || this.cursorY == 10 || this.cursorY == 15 || this.cursorY == 20 || this.cursorY == 25 || this.cursorY == 30 || this.cursorY == 35 || this.cursorY == 40 || this.cursorY == 45 || this.cursorY == 50 || this.cursorY == 55 || this.cursorY == 60 || this.cursorY == 65 || this.cursorY == 70 || this.cursorY == 75 || this.cursorY == 80 || this.cursorY == 85 || this.cursorY == 90 || this.cursorY == 95 || this.cursorY == 100 || this.cursorY == 105 || this.cursorY == 110 || this.cursorY == 115 || this.cursorY == 120 || this.cursorY == 125 || this.cursorY == 130 || this.cursorY == 135 || this.cursorY == 140 || this.cursorY == 145 || this.cursorY == 150 || this.cursorY == 155 || this.cursorY == 160 || this.cursorY == 165 || this.cursorY == 170 || this.cursorY == 175 || this.cursorY == 180 || this.cursorY == 185 || this.cursorY == 190 || this.cursorY == 195 || this.cursorY == 200 || this.cursorY == 205 || this.cursorY == 210 || this.cursorY == 215 || this.cursorY == 220 || this.cursorY == 225 || this.cursorY == 230 || this.cursorY == 235 || this.cursorY == 240 || this.cursorY == 245 || this.cursorY == 250 || this.cursorY == 260 || this.cursorY == 265 || this.cursorY == 270 || this.cursorY == 275 || this.cursorY == 280 || this.cursorY == 285 || this.cursorY == 290 || this.cursorY == 295 || this.cursorY == 300 || this.cursorY == 305 || this.cursorY == 310 || this.cursorY == 315 || this.cursorY == 320 || this.cursorY == 325)) {
            // cursorY starts at 200 and moves by 2, so only the multiples of 10 in this list can
            // match. The lines sit 15 pixels left of and 10 above the cursor and span a fixed 240
            // × 320 area.
            graphics.setColor(3289650);
            graphics.drawLine(this.cursorX - 15, 0, this.cursorX - 15, 320);
            graphics.setColor(4473924);
            graphics.drawLine(0, this.cursorY - 10, 240, this.cursorY - 10);
         }

         // previousCursorY keeps the previous cursorY, so the lines are drawn only on the frame the
         // cursor arrives at a new value
         if (this.cursorY != this.previousCursorY) {
            this.previousCursorY = this.cursorY;
         }

         // same test for X, with previousCursorX keeping the previous cursorX; cursorX is even too
         if (this.cursorX != this.previousCursorX && (this.cursorX == 5 || this.cursorX == 10 || this.cursorX == 15 || this.cursorX == 20 || this.cursorX == 25 || this.cursorX == 30 || this.cursorX == 35 || this.cursorX == 40 || this.cursorX == 45 || this.cursorX == 50 || this.cursorX == 55 || this.cursorX == 60 || this.cursorX == 65 || this.cursorX == 70 || this.cursorX == 75 || this.cursorX == 80 || this.cursorX == 85 || this.cursorX == 90 || this.cursorX == 95 || this.cursorX == 100 || this.cursorX == 105 || this.cursorX == 110 || this.cursorX == 115 || this.cursorX == 120 || this.cursorX == 125 || this.cursorX == 130 || this.cursorX == 135 || this.cursorX == 140 || this.cursorX == 145 || this.cursorX == 150 || this.cursorX == 155 || this.cursorX == 160 || this.cursorX == 165 || this.cursorX == 170 || this.cursorX == 175 || this.cursorX == 180 || this.cursorX == 185 || this.cursorX == 190 || this.cursorX == 195 || this.cursorX == 200 || this.cursorX == 205 || this.cursorX == 210 || this.cursorX == 215 || this.cursorX == 220 || this.cursorX == 225 || this.cursorX == 230 || this.cursorX == 235 || this.cursorX == 240 || this.cursorX == 245 || this.cursorX == 250)) {
            graphics.setColor(3289650);
            graphics.drawLine(0, this.cursorY - 10, 240, this.cursorY - 10);
            graphics.setColor(4473924);
            graphics.drawLine(this.cursorX - 15, 0, this.cursorX - 15, 320);
         }

         if (this.cursorX != this.previousCursorX) {
            this.previousCursorX = this.cursorX;
         }

         // The cursor is drawn last, with anchor 10, so it lies over the item images and guide
         // lines.
         graphics.drawImage(this.cursorImage, this.cursorX, this.cursorY, 10);
         // The intro overlay is drawn 4 times for frames 0 to 19, 3 times for 20 to 39, twice for
         // 40 to 59, and once at 60, which also ends the intro, so it lasts 61 frames.
         if (this.introDone == 0) {
            if (this.introFrame > 80) {
               this.introFrame = 81;
            }

            if (this.introFrame < 20) {
               graphics.drawImage(this.introFlash, 240, 154, 10);
               graphics.drawImage(this.introFlash, 240, 154, 10);
               graphics.drawImage(this.introFlash, 240, 154, 10);
               graphics.drawImage(this.introFlash, 240, 154, 10);
            }

            if (this.introFrame == 20 || this.introFrame > 20 && this.introFrame < 40) {
               graphics.drawImage(this.introFlash, 240, 154, 10);
               graphics.drawImage(this.introFlash, 240, 154, 10);
               graphics.drawImage(this.introFlash, 240, 154, 10);
            }

            if (this.introFrame == 40 || this.introFrame > 40 && this.introFrame < 60) {
               graphics.drawImage(this.introFlash, 240, 154, 10);
               graphics.drawImage(this.introFlash, 240, 154, 10);
            }

            if (this.introFrame == 60 || this.introFrame > 60 && this.introFrame < 80) {
               graphics.drawImage(this.introFlash, 240, 154, 10);
               this.introDone = 1;
            }

            ++this.introFrame;
         }

         this.flushGraphics();

         try {
            Thread.sleep(0L);
         } catch (Exception ex) {
         }

         Thread.yield();
      }

      try {
         Thread.sleep(0L);
      } catch (Exception ex) {
      }

      Thread.yield();
   }

   /**
    * Starts the use-sound player. If creating it failed in run(), the field is null, and the
    * resulting NullPointerException is caught and printed like any other error.
    */
   private void playUseSound() {
      try {
         this.useSoundPlayer.start();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Runs on the calling thread through loading, the splash and the whole title menu, and returns
    * only after Exit is chosen.
    */
   public final void run() {
      Graphics graphics = this.getGraphics();
      // starsImage first holds the loading picture; drawSplash later replaces it with the stars
      // texture.
      this.starsImage = this.imageLoader.loadImage(this.loadingBackgroundPath);
      this.menuWorld.animate(1);
      this.renderer.bindTarget(this.canvasGraphics);
      this.renderer.render(this.menuWorld);
      this.renderer.releaseTarget();
      this.canvasGraphics.drawImage(this.starsImage, 240, 154, 10);
      this.flushGraphics();

      try {
         Thread.sleep(0L);
      } catch (Exception ex) {
         System.out.println("Eroor e1 " + ex);
      }

      Thread.yield();

      try {
         // Each player is realized and prefetched here so that starting it during play does not
         // wait for setup. The level of 70 is on VolumeControl's 0 to 100 scale.
         this.shotPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/snd/pistol_shot_02a.amr"), "audio/amr");
         this.shotPlayer.realize();
         this.shotPlayer.prefetch();
         this.volumeControl = (VolumeControl)this.shotPlayer.getControl("VolumeControl");
         this.volumeControl.setLevel(70);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      try {
         this.useSoundPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/snd/pistol_use_01.amr"), "audio/amr");
         this.useSoundPlayer.realize();
         this.useSoundPlayer.prefetch();
         this.useSoundPlayer.getControl("VolumeControl");
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      this.drawSplash();

      try {
         // The splash stays up for 12 seconds, and this thread blocks for the whole wait.
         Thread.sleep(12000L);
         Thread.yield();
      } catch (InterruptedException ex) {
         ex.printStackTrace();
      }

      this.setFullScreenMode(true);
      this.drawSplash();
      this.keyState = 2;
      this.runTitleScreen(graphics);
   }
}
