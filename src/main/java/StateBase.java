/**
 * Holds a position, tile cell, layer and solid flag, solid by default.
 */
public class StateBase {
   boolean solid = true;
   byte layer;
   int posX;
   int posY;
   int tileColumn;
   int tileRow;
}
