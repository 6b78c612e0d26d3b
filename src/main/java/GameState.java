/**
 * Plain holder of game progress counters; limit starts equal to size, 4.
 */
public class GameState extends StateBase {
    byte mode = 0;
    int level = 0;
    int count = 0;
    int size = 4;
    int limit = size;

    public GameState() {
    }
}
