import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The game starts once a run; the main menu's Exit ends it, so its test comes last.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({JobsTest.class, RulesTest.class, MainMenuTest.class})
public class AllTests {
}
