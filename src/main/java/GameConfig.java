/**
 * The check table GameCanvas compares its keys with (charStatsKey … drawKey in slots 8 to 13).
 */
public class GameConfig {
    public static final int[] settingValues = {
        0, 0, 0, 0, 0, 0, 0, 0, 34303, 56152, 18994, 61513, 532, 56691
    };
}
