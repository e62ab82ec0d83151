import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/** Every test against the one game the host starts; Exit ends it, so it comes last. */
@RunWith(Suite.class)
@Suite.SuiteClasses({JobsTest.class, GameRulesTest.class, ScreenRulesTest.class, ExitTest.class})
public class AllTests {
}
