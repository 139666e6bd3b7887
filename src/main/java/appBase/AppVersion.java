package appBase;

import commands.CmdStruct;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import qis.QISIOServer;
import qis.QISManager;

/**
 * Encapsulates the reading of appversion.properties
 */
public class AppVersion
{

	/**
	 * QIS version number pattern
	 */
	public static final Pattern QIS_VERSION_NUMBER_PATTERN = Pattern.compile ("v?(?<majorMinorNumber>\\d+\\.\\d+)(\\.\\d+)?.*", Pattern.CASE_INSENSITIVE);

	/**
	 * App version
	 */
	private final String appVersion;

	/**
	 * Expected QIS version
	 */
	private final String expectedQisVersion;

	/**
	 * App name
	 */
	private final String appName = "Elsano Power Studio";

	/**
	 * Instance
	 */
	private static AppVersion instance;

	/**
	 * Major version number
	 */
	private final double majorAsDouble;

	/**
	 * Constructor
	 */
	private AppVersion ()
	{
		//load the properties
		Properties properties = new Properties ();
		// The resource must exist and contain both keys. A missing key makes trim throw a
		// NullPointerException, and a failed read becomes a RuntimeException at the first
		// getInstance call.
		try (InputStream inputStream = this.getClass ().getResourceAsStream ("/appBase/appversion.properties"))
		{
			properties.load (inputStream);

			this.appVersion = properties.getProperty ("app.version").trim ();
			this.expectedQisVersion = properties.getProperty ("app.expected.qis.version").trim ();

			// The pattern is applied to the app version, not a QIS version. "1.23.4" gives 1.23,
			// "v2.5beta" gives 2.5, and a non-matching value gives -1.
			Matcher matcher = QIS_VERSION_NUMBER_PATTERN.matcher (appVersion);
			if (matcher.matches ())
			{
				// Major and minor are parsed as a double, so "1.10" becomes 1.1 and compares equal
				// to "1.1".
				majorAsDouble = Double.parseDouble (matcher.group ("majorMinorNumber"));
			}
			else
			{
				majorAsDouble = -1;
			}
		}
		catch (IOException exception)
		{
			throw new RuntimeException (exception);
		}
	}

	/**
	 * Get instance
	 *
	 * @return version details instance
	 */
	public synchronized static AppVersion getInstance ()
	{
		if (instance == null)
		{
			instance = new AppVersion ();
		}

		return instance;
	}

	/**
	 * Returns application version
	 *
	 * @return Application version
	 */

	public static String getAppVersion ()
	{
		return getInstance ().appVersion;
	}

	/**
	 * Returns qualified value of applications version
	 *
	 * @return Qualified value of applications version
	 */
	public static String getQualifiedAppVersion ()
	{
		// Adds the "v" prefix for display; the stored version is kept without it.
		return "v" + getAppVersion ();
	}

	/**
	 * Returns application name
	 *
	 * @return Application name
	 */
	public static String getAppName ()
	{
		return getInstance ().appName;
	}

	/**
	 * Returns application name as a file name
	 *
	 * @return Application name as a file name
	 */
	public static String getAppNameAsFileName (String replaceSpaceWith)
	{
		return getInstance ().appName.replace (" ", replaceSpaceWith);
	}

	/**
	 * Returns QIS version
	 *
	 * @return Currently connected system's QIS version
	 */
	public static String qisVersion ()
	{
		QISIOServer qisServer = QISManager.getInstance ().getQISIOServer ();
		if (qisServer != null)
		{
			CmdStruct cmdStruct = new CmdStruct ("$version");
			QISManager.getInstance ().getQISIOServerBlocking ().executeCommand (cmdStruct);
			List<String> cmdResponse = cmdStruct.response;
			// Only a two-line response is accepted. Its first line has every "v" removed, so
			// "v1.2" becomes "1.2"; any other response shape yields an empty string.
			if (cmdResponse.size () == 2)
			{
				String version = cmdResponse.getFirst ();
				version = version.replace ("v", "").trim ();
				return version;
			}
		}

		return "";
	}

	/**
	 * Returns expected QIS version
	 *
	 * @return Expected QIS version
	 */
	public static String getExpectedQisVersion ()
	{
		return getInstance ().expectedQisVersion;
	}

	//
	// Version numbers
	//

	public static double majorVersionNumber ()
	{
		return getInstance ().majorAsDouble;
	}

}
