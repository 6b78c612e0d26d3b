public class Actor extends GameState {
   short kind;
   short spriteIndex;
   byte facing = 0;
   byte stance = 0;
   int health;
   int maxHealth;
   int lifetime = 0;
   byte animFrame = 0;
   boolean dead = false;
   byte targetSlot = -1;
   Actor attached = null;
   boolean visible = false;
   int priority = 0;

   /**
    * Setting limit equal to size marks any move as finished for ScriptRunner.
    */
   public void reset() {
      this.mode = 2;
      this.level = 0;
      this.stance = 0;
      this.limit = this.size;
   }

   /**
    * Health is capped at maxHealth but has no lower bound, so a negative amount can take it below
    * zero.
    */
   public void addHealth(int amount) {
      this.health += amount;
      if(this.health > this.maxHealth) {
         this.health = this.maxHealth;
      }

   }
    // PlayerState: the unbuffed base of size (ticks per 16-px step, 16 / size px a tick)
    int baseSpeed;
    // PlayerState.initGame: side the actor belongs to (hero = 2)
    int faction;
    // PlayerState.applyTileEffect: push direction handed to the target's targetSlot by castSkill (-1 = none)
    byte pendingTarget = -1;
}
