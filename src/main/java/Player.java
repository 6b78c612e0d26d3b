/**
 * ScriptRunner.syncPosition copies originX and originY into the tile position.
 */
public class Player extends Actor {
   int counter = 0;
   int originX;
   int originY;
   boolean moving = false;
   boolean active = true;
}
