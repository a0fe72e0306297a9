import game.menu.MenuMidlet;

/**
 * The MIDlet a phone starts: the menu framework around the game canvas.
 */
public class GameMidlet extends MenuMidlet {
    public GameMidlet() {
        // sound and vibration toggles, both on at first; splash frame delays in ms
        super(new GameCanvas(), true, true, new int[] {1000, 1500});
    }
}  // </GameMidlet>
