/*
 * Checks CommandParser on its own, with one parser reused across several parses in each test.
 * parse returns true or false; after a failure getParseErrorMsg holds the reason, and after a
 * success getParsedCommand gives the command text and its argument map, with defaults filled in.
 */
package externalInterface.cmdparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class CommandParserTest {

	private final CommandParser parser = new CommandParser();

	@Test
	void typedHelpCommandIsParsedWithItsDefaultArgument() {
		// The error message is passed as the assertion message, so a failure shows why the parse
		// was refused.
		assertTrue(parser.parse("$help"), parser.getParseErrorMsg());
		Command command = parser.getParsedCommand();
		assertEquals("$help", command.fullCommandString());
		// With no argument given, $help gets type "all" by default.
		assertEquals(Map.of("type", "all"), command.argumentValueMap());

		// "$help $echo" is answered with the summary of the other command
		assertTrue(parser.parse("$help $echo"), parser.getParseErrorMsg());
		assertTrue(parser.getParsedCommand().argumentValueMap().get("type").startsWith("commandArg=$echo, response=Command: $echo"));
	}

	@Test
	void argumentsAreCheckedAgainstTheCommandDefinition() {
		assertFalse(parser.parse("$no such command"));
		assertTrue(parser.getParseErrorMsg().contains("No matching command found"));

		// $help takes one argument, so two are too many.
		assertFalse(parser.parse("$help all more"));
		assertTrue(parser.getParseErrorMsg().startsWith("Fail: Too many arguments specified"));

		// $annotate needs at least one argument.
		assertFalse(parser.parse("$annotate"));
		assertTrue(parser.getParseErrorMsg().startsWith("Fail: Too few arguments specified"));

		// acceptable values: any case, and a comma-separated list where several are allowed
		assertFalse(parser.parse("$stream channel list bogus"));
		assertTrue(parser.getParseErrorMsg().startsWith("Fail: Argument value is invalid"));
		assertTrue(parser.parse("$stream channel list USER"), parser.getParseErrorMsg());
		assertTrue(parser.parse("$chart snapshot chart,key"), parser.getParseErrorMsg());
		// One unacceptable entry fails the whole list.
		assertFalse(parser.parse("$chart snapshot chart,nope"));

		// named arguments: known names take their value, unknown names are refused
		assertTrue(parser.parse("$stream annotations table type = comments"), parser.getParseErrorMsg());
		assertEquals("comments", parser.getParsedCommand().argumentValueMap().get("type"));
		assertFalse(parser.parse("$stream annotations table bogus=1"));
	}

	@Test
	void quotedValuesKeepTheirSpacesAndPlaces() {
		assertTrue(parser.parse("$chart channel hide group=\"my  group\" channel=\"A\""), parser.getParseErrorMsg());
		// The quotes are stripped, the double space inside them is kept, and named arguments may
		// come in any order.
		assertEquals(Map.of("group", "my  group", "channel", "A"), parser.getParsedCommand().argumentValueMap());
	}
}
