import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.World;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game's jobs, in order, through MarsMIDlet as MicroEmulator starts it (headless, in-process).
 * Game state carries over from one test to the next, as it does from one run to the next. Keys
 * are held until the state waited for shows: a frame takes about 50 ms, but machines are noisy.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MarsGameTest {
   /**
    * Negative key codes that the emulated device reports for its arrows, select and left soft key.
    */
   private static final int UP = -1;
   private static final int DOWN = -2;
   private static final int LEFT = -3;
   private static final int RIGHT = -4;
   private static final int SELECT = -5;
   private static final int LEFT_SOFT_KEY = -6;
   private static long startTime;
   private static MarsGame game;
   private static DisplayAccess display;

   /**
    * Unlike BooleanSupplier it may throw, so conditions can read fields by reflection.
    */
   interface Condition {
      boolean holds() throws Exception;
   }

   @BeforeClass
   public static void startMIDlet() throws Exception {
      startTime = System.currentTimeMillis();
      // With the system class loader the MIDlet runs this test's MarsGame class, so the cast below
      // holds; on the 240 by 320 screen, (120, 160) is the centre.
      Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "MarsMIDlet"});
      display = MIDletBridge.getMIDletAccess().getDisplayAccess();
      waitFor("the game canvas", () -> display.getCurrent() instanceof MarsGame);
      game = (MarsGame)display.getCurrent();
   }

   @Test
   public void test1Start() throws Exception {
      // the splash (the stars placeholder, one dark colour) stands on the screen during the pause
      waitFor("the splash", () -> pixel(120, 160) == 0x182040);
      assertEquals(0, number("introFrame"), 0);
      waitFor("the title menu", () -> number("introFrame") > 0);
      // The time counts from before the emulator started, so start-up time can only help this 12 s
      // bound.
      assertTrue(System.currentTimeMillis() - startTime >= 12000);
      World menuWorld = (World)get("menuWorld");
      assertSame(get("menuCamera"), menuWorld.find(13));
      assertSame(get("menuCamera"), menuWorld.getActiveCamera());
      assertSame(get("menuLight"), menuWorld.find(14));
      assertSame(get("menuMesh"), menuWorld.find(15));
      World marsWorld = (World)get("marsWorld");
      assertSame(get("gameCamera"), marsWorld.getActiveCamera());
      String[] parts = new String[] {"leftDoor", "rightDoor", "gunMesh", "trapGroup", "liftGroup", "patrolGroup", "shotGroup"};
      int[] ids = new int[] {823, 824, 889, 437, 439, 442, 446};
      for (int i = 0; i < ids.length; i++) {
         assertSame(parts[i], get(parts[i]), marsWorld.find(ids[i]));
      }
   }

   @Test
   public void test2MenuCursor() throws Exception {
      // Each key first moves the cursor by 2.
      assertEquals(2, step(DOWN, "cursorY", "cursorX"), 0);
      assertEquals(-2, step(UP, "cursorY", "cursorX"), 0);
      assertEquals(2, step(RIGHT, "cursorX", "cursorY"), 0);
      assertEquals(-2, step(LEFT, "cursorX", "cursorY"), 0);
   }

   @Test
   public void test3NewGameAndWalking() throws Exception {
      // The cursor moves 2 a frame, so the zone is tested with >= rather than an exact value.
      hold(DOWN, "the New Game zone", () -> number("cursorY") >= 222);
      hold(SELECT, "the level", () -> number("doorLeftX") < -1.0F);
      waitFor("the doors open", () -> number("doorLeftX") < -2.8F && number("doorRightX") > 2.8F);
      hold(UP, "the level start", () -> number("triggerState") == 1);
      assertEquals(2.4F, number("zLimit"), 0);
      assertTrue(number("playerZ") < 2.4F);
      waitFor("the doors close", () -> number("doorLeftX") == 1.0F && number("doorRightX") == -1.0F);
      // forward runs into the slab between Z -0.99 and -5, which keeps the player on the near side
      hold(UP, "the wall", () -> number("blocked") == 1);
      // A second of held UP is about 20 frames at 50 ms, and sampling every 2 ms sees each of
      // them.
      long end = System.currentTimeMillis() + 1000;
      display.keyPressed(UP);
      while (System.currentTimeMillis() < end) {
         assertTrue(number("playerZ") > -3.0F);
         Thread.sleep(2);
      }
      display.keyReleased(UP);
      hold(DOWN, "a step back", () -> number("playerZ") > -0.99F);
      hold(RIGHT, "a right turn", () -> number("turnSteps") > 0);
      hold(LEFT, "a left turn", () -> number("turnSteps") < 0);
   }

   @Test
   public void test4WeaponPickup() throws Exception {
      // the lift area, set directly: 0.75 steps rarely land in its 0.4-deep band by keys
      set("playerX", 3.0F);
      set("playerZ", 2.2F);
      waitFor("the lift removed", () -> number("liftRemoved") == 1);
      // 439 is liftGroup's user ID from test1.
      assertNull(((World)get("marsWorld")).find(439));
      waitFor("the hand armed", () -> number("phase") == 1);
      assertEquals(284, number("liftY"), 0);
      assertEquals(4, number("rounds"), 0);
   }

   @Test
   public void test5FireAndReload() throws Exception {
      // heading set to 90° and the spot to one from which the shot crosses no target
      set("turnSteps", 634);
      set("playerX", 0.0F);
      set("playerZ", 1.0F);
      waitFor("the gun ready", MarsGameTest::ready);
      fire();
      assertEquals(3, number("rounds"), 0);
      assertEquals(1, number("shotsFired"), 0);
      waitFor("the shot flying", () -> number("projectileRenderX") > 2.0F);
      // The shot at 90° is expected to keep the player's Z of 1.0.
      assertEquals(1.0F, number("projectileRenderZ"), 0.01F);
      waitFor("the shot expired", () -> number("projectileActive") == 0);
      for (int round = 2; round >= 0; round--) {
         waitFor("the gun ready", MarsGameTest::ready);
         fire();
         assertEquals(round, number("rounds"), 0);
      }
      assertEquals(4, number("shotsFired"), 0);
      // With rounds at 0 this press reloads, giving 4 rounds and 0 shots since the reload.
      fire();
      assertEquals(4, number("rounds"), 0);
      assertEquals(0, number("shotsFired"), 0);
   }

   @Test
   public void test6Hits() throws Exception {
      // heading and positions set: the player stands where each target's path crosses the shot's;
      // the trap patrol walks 0.1 a frame and the shot reaches its line 3 frames after firing
      set("turnSteps", 0);
      set("playerX", -1.0F);
      set("playerZ", -5.5F);
      // a spent shot left on the patrol's line, kept under the trap for 20 frames, kills nothing
      waitFor("no shot in flight", () -> number("projectileActive") == 0);
      set("projectileRenderZ", -8.0F);
      long end = System.currentTimeMillis() + 1000;
      while (System.currentTimeMillis() < end) {
         set("projectileRenderX", number("trapX"));
         assertEquals(0, number("eventState"), 0);
         Thread.sleep(2);
      }
      // The trap must be within 0.1 of X -1.35 in phase 0, or of -0.65 in phase 1: 0.35 either
      // side of the player's X of -1.
      waitFor("the trap patrol coming in line", () -> ready()
         && Math.abs(number("trapX") + 1.0F + (number("trapPhase") == 0 ? 0.35F : -0.35F)) < 0.1F);
      fire();
      waitFor("the trap kill", () -> number("eventState") == 1 && number("trapFrame") > 1000);
      assertEquals(1, number("trapDisabled"), 0);
      waitFor("the patrol ahead", () -> number("patrolZ") < 0 && number("enemyHit") == 0 && ready());
      set("playerX", -3.5F);
      set("playerZ", number("patrolZ") + 2.0F);
      // Heading 0 shoots toward -Z (the trap line at -8 lay ahead of -5.5), and the player stands
      // 2.0 in front of the patrol.
      fire();
      waitFor("the patrol hit", () -> number("enemyHit") == 1);
      // A hit alone leaves hitFlag at 0, and the marker is expected once the player stands level
      // with the patrol.
      assertEquals(0, number("hitFlag"), 0);
      set("playerZ", number("patrolZ"));
      waitFor("the hit marker", () -> number("hitFlag") == 1);
   }

   @Test
   public void test7LeaveLevel() throws Exception {
      // Leaving the level puts the menu cursor back at (150, 200).
      hold(LEFT_SOFT_KEY, "the menu", () -> number("cursorY") == 200 && number("cursorX") == 150);
      hold(DOWN, "the menu cursor", () -> number("cursorY") > 200);
   }

   @Test
   public void test8Exit() throws Exception {
      hold(DOWN, "the Exit zone", () -> number("cursorY") >= 308);
      hold(SELECT, "the MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MarsMIDlet));
   }

   /**
    * By name this sorts before test1Start, so it runs first; it touches no game state.
    */
   @Test
   public void modelLoaderReturnsNullForMissingModel() {
      assertNull(new ModelLoader().loadWorld("/missing.m3g"));
   }

   private static Field field(Class<?> type, String name) throws Exception {
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field;
   }

   private static Object get(String name) throws Exception {
      return field(MarsGame.class, name).get(game);
   }

   private static float number(String name) throws Exception {
      return ((Number)get(name)).floatValue();
   }

   private static void set(String name, float value) throws Exception {
      Field field = field(MarsGame.class, name);
      if (field.getType() == int.class) {
         // The cast cuts toward zero, so whole values such as 634 pass exactly.
         field.setInt(game, (int)value);
      } else {
         field.setFloat(game, value);
      }
   }

   private static int pixel(int x, int y) throws Exception {
      int[] rgb = new int[1];
      Image screen = (Image)field(GameCanvas.class, "offscreenBuffer").get(game);
      screen.getRGB(rgb, 0, 1, x, y, 1, 1);
      // This drops the alpha byte so the colour compares as 0xRRGGBB.
      return rgb[0] & 0xFFFFFF;
   }

   /**
    * no shot in flight, and the reload image gone a frame ago: a press on the frame right after it
    * uses a round without firing
    */
   private static boolean ready() throws Exception {
      return number("projectileActive") == 0 && number("shotTimer") >= 4 && number("reloadActive") == 0;
   }

   /** one press of select on the armed gun: a shot or, on an empty gun, the reload */
   private static void fire() throws Exception {
      float rounds = number("rounds");
      hold(SELECT, "the shot", () -> number("rounds") != rounds);
      // Once the game has seen the release, the next hold counts as a fresh press.
      waitFor("select released", () -> number("selectHeld") == 0);
   }

   /** holds the key until the field changes: its first change, and the other field unmoved */
   private static float step(int key, String field, String other) throws Exception {
      float start = number(field);
      float still = number(other);
      float[] moved = new float[1];
      // The assignment records the first non-zero change, and the array carries it out of the
      // lambda.
      hold(key, field + " moving", () -> (moved[0] = number(field) - start) != 0);
      assertEquals(still, number(other), 0);
      return moved[0];
   }

   private static void hold(int key, String what, Condition condition) throws Exception {
      display.keyPressed(key);
      try {
         waitFor(what, condition);
      } finally {
         display.keyReleased(key);
      }
      // This is about 4 frames at 50 ms, so the game sees the release before the next key.
      Thread.sleep(200);
   }

   private static void waitFor(String what, Condition condition) throws Exception {
      long end = System.currentTimeMillis() + 40000;
      while (!condition.holds()) {
         // The deadline is checked only after a failing check, so a condition true at the deadline
         // still passes.
         assertFalse("timed out waiting for " + what, System.currentTimeMillis() > end);
         Thread.sleep(2);
      }
   }
}
