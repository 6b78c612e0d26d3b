/**
 * ScriptRunner.syncPosition copies originX and originY into the tile position.
 */
public class Player extends Actor {
   int counter = 0;
   int originX;
   int originY;
   boolean moving = false;
   boolean active = true;
    // PlayerState.initActor: character waits unspawned; slotIndex records its slot (id - 300)
    boolean dormant;
    int slotIndex;
    // PlayerState.updateEnemyMovement: ticks the unit stays idle before it may chase again (0 = may chase)
    int idleTimer;
    /** One-shot flag: the unit skips its next decision in PlayerState.updateActors. */
    boolean skipTurn;
}
