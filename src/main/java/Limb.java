/*
 * One animated instance of a FrameSet: the current animation, the position inside it, a tick
 * counter, a finished flag and a screen position in 22.10 fixed point. Used for logos, the
 * player's trail and exhaust, enemy bodies and other parts that animate on their own. It does not
 * apply the animation's steps; callers set the position before painting.
 */
import javax.microedition.lcdui.Graphics;

final class Limb {

   /** The sprite set animated; callers may swap it and then call restart. */
   FrameSet frameSet;

   /** Current animation id. */
   int anim;

   /** Position inside the current animation. */
   int animFrame;

   /** Screen X in 22.10 fixed point (pixels << 10). */
   int x;

   /** Screen Y in 22.10 fixed point (pixels << 10). */
   int y;

   /** Ticks spent on the current position. */
   private int tick;

   /** True once the animation has completed a pass; cleared by restart or a new animation. */
   private boolean finished;

   /** Creates a limb on fs, at animation 0, position 0. */
   Limb(FrameSet fs) {
      frameSet = fs;
   }

   /**
    * Switches to animation a from its start. Asking for the running animation changes nothing, so
    * this may be called every tick.
    */
   void setAnimation(int a) {
      if (a == anim) {
         return;
      }
      anim = a;
      restart();
   }

   /** Goes back to position 0 of the current animation and clears the finished flag. */
   void restart() {
      animFrame = 0;
      tick = 0;
      finished = false;
   }

   /**
    * Advances one tick. When the position's ticks run out it moves on; after the last position it
    * wraps to 0 and marks the animation finished. A position with 0 ticks is held and counts as
    * finished.
    */
   void update() {
      int ticks = frameSet.frameTicks[anim][animFrame];
      if (ticks == 0) {
         finished = true;
         return;
      }
      if (++tick >= ticks) {
         tick = 0;
         if (++animFrame >= frameSet.frameCounts[anim]) {
            animFrame = 0;
            finished = true;
         }
      }
   }

   /** Returns true once the animation has completed a pass since it was last started. */
   boolean isFinished() {
      return finished;
   }

   /** Places the limb at screen pixel (px, py). */
   void setPosition(int px, int py) {
      x = px << 10;
      y = py << 10;
   }

   /** Draws the current frame at the limb's position. */
   void paint(Graphics g) {
      frameSet.drawFrame(g, anim, animFrame, x >> 10, y >> 10, 0);
   }
}
