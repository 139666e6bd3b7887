package measure;

/**
 * The FixtureSupport feature of the device XML: which kind of fixture the device takes.
 */
public class FixtureSupport {

	public enum FixtureType {
		/**
		 * UNKNOWN is the only constant, so makeFixtureType returns it for every input, null
		 * included.
		 */
		UNKNOWN("UNKNOWN");

		private final String fixtureType;

		FixtureType(String fixtureType) {
			this.fixtureType = fixtureType;
		}

		/**
		 * Matching is case-sensitive on the type text; any unmatched text maps to UNKNOWN.
		 */
		public static FixtureType makeFixtureType(String fixtureType) {
			for (FixtureType type : values()) {
				if (type.fixtureType.equals(fixtureType))
					return type;
			}
			return UNKNOWN;
		}
	}

	protected FixtureType fixtureType;

	public FixtureSupport(FixtureType fixtureType) {
		this.fixtureType = fixtureType;
	}
}
