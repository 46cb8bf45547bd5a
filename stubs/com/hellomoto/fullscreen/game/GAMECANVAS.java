package com.hellomoto.fullscreen.game;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * Stand-in for GAMECANVAS of the full-screen porting library that games bundle and that no
 * registry serves, written from the game's calls: everything the game uses is MIDP's own
 * GameCanvas. Like the library's canvas, it is full-screen from the start; in MicroEmulator this
 * also keeps the off-screen buffer from being replaced (as a later switch to full screen does)
 * under the Graphics that the game takes in its constructor.
 */
public abstract class GAMECANVAS extends GameCanvas {
   protected GAMECANVAS(boolean suppressKeyEvents) {
      super(suppressKeyEvents);
      this.setFullScreenMode(true);
   }
}
