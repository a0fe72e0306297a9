import org.junit.After;
import org.junit.Before;

/** A test of GameMidlet on the phone: it starts from no record stores and no JAD properties. */
public abstract class PhoneTest {
    Phone phone;
    GameCanvas game;

    @Before
    public void clean() throws Exception {
        Phone.deleteStores();
        Phone.jad.clear();
    }

    @After
    public void quit() {
        if (phone != null) phone.quit();
    }

    void newGame(String difficulty) throws Exception {
        phone = Phone.newGame(difficulty);
        game = phone.game;
    }
}
