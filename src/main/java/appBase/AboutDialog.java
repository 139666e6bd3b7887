/*
 * Builds one lazily created About window from an FXML layout, fills its right-hand text flow with
 * styled sections of version, build, path, Java and operating-system details, and wires its
 * buttons and links. The constructor runs initialise, which loads the scene and stage and applies
 * the collapsed width, then addListeners and setExpandedText, which both use the controller that
 * initialise stores. The Details button flips isExpanded and re-applies showExpanded, which widens
 * the stage and reveals the right pane. showWindow positions and shows the stage, while OK and the
 * close control only hide it, so later calls reuse the same stage and text.
 */
package appBase;

import application.Globals;
import application.qpsMain;
import application.userMessages.UserMessageDialog;

import com.elsano.qc.utils.OS;
import com.elsano.qc.utils.OSInfo;
import com.elsano.qc.utils.WebUtilities;
import com.elsano.qc.utils.pairs.OSErrorPair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Border;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.CommonFiles;

/**
 * About dialog
 *
 */
public class AboutDialog
{

	/**
	 * SLF4j Logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger (AboutDialog.class);

	/**
	 * Instance
	 */
	private static AboutDialog INSTANCE = null;

	/**
	 * Controller
	 */
	private AboutController aboutController;

	/**
	 * Stage
	 */
	private Stage stage;

	/**
	 * Is expanded flag
	 */
	private boolean isExpanded = false;

	/**
	 * Returns AboutDialog instance
	 *
	 * @return AboutDialog instance
	 */
	public synchronized static AboutDialog getInstance ()
	{
		// The first call builds the window and all its text; later calls return that object, so
		// the detail text holds the values read at first construction.
		if (INSTANCE == null)
		{
			INSTANCE = new AboutDialog ();
		}

		return INSTANCE;
	}

	/**
	 * Constructor
	 */
	private AboutDialog ()
	{
		// initialise must run first because it assigns aboutController, which addListeners and
		// setExpandedText both dereference.
		initialise ();
		addListeners ();

		setExpandedText ();

		// Gives a 5-pixel inset on all four sides between the detail text and the edge of its
		// pane.
		aboutController.textFlowRHS.setPadding (new Insets (5));
	}

	/**
	 * Initialise
	 */
	private void initialise ()
	{
		//dialog/about window
		URL url = getClass ().getResource ("About.fxml");
		// The FXML name is resolved relative to this class's package, so the layout file must sit
		// beside this class.
		FXMLLoader fxmlLoader = new FXMLLoader (url);

		//initialise the fxml
		if (FXMLLoader.getDefaultClassLoader () == null)
			FXMLLoader.setDefaultClassLoader (getClass ().getClassLoader ());
		fxmlLoader.setBuilderFactory (new JavaFXBuilderFactory ());

		//load the fxml
		try
		{
			// The cast requires the FXML root to be an AnchorPane; any other root type throws
			// ClassCastException, which the IOException handler does not catch.
			AnchorPane root = (AnchorPane) fxmlLoader.load ();
			Scene scene = new Scene (root);
			stage = new Stage ();
			// Uses the raw version from AppVersion, without the "v" prefix that
			// getQualifiedAppVersion adds.
			String title = "About QPS" + " [" + AppVersion.getAppVersion () + "]";
			stage.setTitle (title);
			// requireNonNull makes a missing icon resource fail here with NullPointerException
			// rather than inside Image.
			stage.getIcons ().add (new Image (Objects.requireNonNull (getClass ().getResourceAsStream ("icons/QPS_16x16.png"))));
			stage.setScene (scene);
			stage.setResizable (false);
			// The owner must be set before the stage is first shown; show() later reads it to
			// place the window over the main window.
			stage.initOwner (Globals.primaryStage);
			stage.setAlwaysOnTop (true);

			// Routes the close control through hide, like OK, so the stage is only hidden and the
			// singleton can show it again.
			stage.setOnCloseRequest (windowEvent -> AboutDialog.this.hide ());
		}
		catch (IOException exception)
		{
			LOGGER.error ("Error loading the About dialog", exception);
			return;
		}

		//get the controller
		aboutController = fxmlLoader.getController ();

		// isExpanded starts false, so the window first opens collapsed at width 415.
		showExpanded ();
	}

	/**
	 * Add listeners
	 */
	private void addListeners ()
	{

		//define event: show expanded/collapsed dialog
		aboutController.btnDetails.setOnAction (event ->
		                                        {
			                                        // The flag lives on the singleton, so the expanded
			                                        // or collapsed state carries over to the next time
			                                        // the window is shown.
			                                        isExpanded = !isExpanded;
			                                        showExpanded ();
		                                        });

		//define event: hide dialog
		aboutController.btnOK.setOnAction (event -> hide ());

		//email
		aboutController.hlEmail.setOnAction (event ->
		                                     {
			                                     String receiver = "support@vendor.example";
			                                     String subject = "Elsano Power Studio - Support";
			                                     // The configuration part comes from aboutText, a
			                                     // shorter plain-text summary than the detail pane,
			                                     // with each line ending in CRLF.
			                                     String body = "Message:\r\n\n\nConfiguration:\r\n\n" + aboutText ();

			                                     OSErrorPair<Boolean> response = WebUtilities.startEmail (receiver, subject, body);
			                                     if (response.isError ())
			                                     {
				                                     String responseError = response.getQ ();
				                                     // Splits the error message at its first colon, so
				                                     // "Mail: no client" gives header "Mail" and content
				                                     // "no client"; the message must contain a colon for
				                                     // this split to work.
				                                     String header = responseError.substring (0, responseError.indexOf (":")).trim ();
				                                     String content = responseError.substring (responseError.indexOf (":") + 1).trim ();
				                                     UserMessageDialog.showInfo (header, content);
			                                     }
		                                     });

		//website
		aboutController.hlWebsite.setOnAction (event ->
		                                       {
			                                       OSErrorPair<Boolean> response = WebUtilities.startBrowser ("http://www.vendor.example");
			                                       if (response.isError ())
			                                       {
				                                       String responseError = response.getQ ();
				                                       // Same first-colon split of the error message into
				                                       // dialog header and content as the email handler.
				                                       String header = responseError.substring (0, responseError.indexOf (":")).trim ();
				                                       String content = responseError.substring (responseError.indexOf (":") + 1).trim ();
				                                       UserMessageDialog.showInfo (header, content);
			                                       }
		                                       });

		//remove hyperlink/button border
		aboutController.hlEmail.setBorder (Border.EMPTY);
		aboutController.hlWebsite.setBorder (Border.EMPTY);
	}

	/**
	 * Returns build time
	 * <p>
	 * Can return null if unable to retrieve
	 */
	private String buildTime ()
	{
		// Stays null when the class is not loaded from a jar, when no Build-Time attribute exists,
		// or when reading the manifest fails.
		String buildTime = null;

		try
		{
			Class<qpsMain> cls = qpsMain.class;
			String className = cls.getSimpleName () + ".class";
			// From a jar this gives a URL like
			// "jar:file:/opt/app/app.jar!/application/qpsMain.class"; from a class directory it
			// starts with "file" and no manifest is read.
			String classPath = cls.getResource (className).toString ();

			if (classPath.startsWith ("jar"))
			{
				// Keeps everything up to and including the last "!", so the example becomes
				// "jar:file:/opt/app/app.jar!/META-INF/MANIFEST.MF".
				String manifestPath = classPath.substring (0, classPath.lastIndexOf ("!") + 1) + "/META-INF/MANIFEST.MF";

				URI manifestURI = new URI (manifestPath);
				URL manifestURL = manifestURI.toURL ();

				InputStream iStream = manifestURL.openStream ();
				Manifest manifest = new Manifest (iStream);
				Attributes mainAttributes = manifest.getMainAttributes ();
				for (Map.Entry<Object, Object> entry : mainAttributes.entrySet ())
				{
					Object key = entry.getKey ();
					Object value = entry.getValue ();

					// Main-section keys are Attributes.Name objects; the name is compared with
					// equals, so the match is exact and case-sensitive.
					if ((value != null) && (key instanceof Attributes.Name keyAttributeName))
					{
						String keyAttributeNameString = keyAttributeName.toString ();
						if (keyAttributeNameString.equals ("Build-Time"))
						{
							buildTime = value.toString ();
							break;
						}
					}
				}
			}
		}
		catch (URISyntaxException | IOException exception)
		{
			//nothing we can do here
		}

		return buildTime;
	}

	/**
	 * Returns a string representation of the critical parts of the about text
	 * <p>
	 * Used when building support email
	 *
	 * @return String representation
	 */
	private String aboutText ()
	{
		List<String> aboutTextList = new ArrayList<> ();

		String appDir = utils.CommonFiles.getApplicationDirectoryPath ();
		// Only the "%20" escape is decoded; other percent escapes in the path stay as they are.
		appDir = appDir.replaceAll ("%20", " ");

		aboutTextList.add ("App Dir: " + appDir);
		aboutTextList.add ("User Dir: " + System.getProperty ("user.dir"));
		aboutTextList.add ("User Home: " + System.getProperty ("user.home"));
		aboutTextList.add ("Java Home: " + System.getProperty ("java.home"));
		aboutTextList.add ("Java FX: " + System.getProperties ().get ("javafx.runtime.version"));
		aboutTextList.add ("File Separator: " + File.separator);

		List<String> aboutText = new ArrayList<> ();

		int year = Calendar.getInstance ().get (Calendar.YEAR);
		String text = AppVersion.getAppName () + " " + AppVersion.getQualifiedAppVersion () + " (C) Acme Instruments Inc " + year;
		aboutText.add (text);

		aboutText.add ("");
		aboutText.add ("");

		aboutText.addAll (aboutTextList);

		String title = "";
		String aboutStr = "";
		for (String s : aboutText)
		{
			if (title.isEmpty ())
			{
				title = s;
			}
			else
			{
				if (!s.isEmpty ())
				{
					aboutStr = aboutStr + s + "\r\n";
				}
			}
		}

		return aboutStr;
	}

	/**
	 * Sets the expanded text
	 * <p>
	 * So we can set rules for fonts, sizes, etc dependent on the part of the text
	 * </p>
	 */
	private void setExpandedText ()
	{
		// One builder is reused for every Text node and cleared with setLength(0) before each
		// section; headings get a bold 12-point font, bodies keep the default.
		StringBuilder sb = new StringBuilder ();

		//App version
		sb.append (AppVersion.getAppName ()).append ("\n");
		Text t0 = new Text (sb.toString ());
		t0.setFont (Font.font ("Helvetica", FontWeight.BOLD, 12));
		aboutController.textFlowRHS.getChildren ().add (t0);

		sb.setLength (0);
		sb.append (AppVersion.getQualifiedAppVersion ()).append ("\n");
		int year = Calendar.getInstance ().get (Calendar.YEAR);
		sb.append ("(C) Acme Instruments Inc ").append (year).append ("\n");
		sb.append ("\n");
		Text t1 = new Text (sb.toString ());
		aboutController.textFlowRHS.getChildren ().add (t1);

		//APP PROPERTIES
		sb.setLength (0);
		sb.append ("Application Properties").append ("\n");
		Text t2 = new Text (sb.toString ());
		t2.setFont (Font.font ("Helvetica", FontWeight.BOLD, 12));
		aboutController.textFlowRHS.getChildren ().add (t2);

		sb.setLength (0);

		String buildTime = buildTime ();
		// The Build Time line appears only when the manifest lookup succeeded, for example when
		// running from a jar.
		if (buildTime != null)
		{
			sb.append ("Build Time: ").append (buildTime).append ("\n");
		}

		String appLoc = utils.CommonFiles.getApplicationDirectoryPath ();
		appLoc = appLoc.replaceAll ("%20", " ");
		// Unlike aboutText, slashes become the platform separator, so on Windows "C:/Program
		// Files/app" shows as "C:\Program Files\app".
		appLoc = appLoc.replace ("/", File.separator);
		sb.append ("App Dir: ").append (appLoc).append ("\n");
		sb.append ("User Dir: ").append (System.getProperty ("user.dir")).append ("\n");
		sb.append ("User Home: ").append (System.getProperty ("user.home")).append ("\n");
		sb.append ("Java Home: ").append (System.getProperty ("java.home")).append ("\n");
		sb.append ("Java FX: ").append (System.getProperties ().get ("javafx.runtime.version")).append ("\n");
		sb.append ("File Separator: ").append (File.separator).append ("\n");
		Text t3 = new Text (sb.toString ());
		aboutController.textFlowRHS.getChildren ().add (t3);

		//QIS version
		sb.setLength (0);
		// qisVersion sends a version command to the connected server and returns an empty string
		// when no server is set or the reply does not have exactly two lines, leaving "Version: "
		// blank.
		String qisVersion = AppVersion.qisVersion ();
		// The leading newline puts a blank line between the previous body and this heading.
		sb.append ("\n");
		sb.append ("QIS Properties").append ("\n");
		Text t4 = new Text (sb.toString ());
		t4.setFont (Font.font ("Helvetica", FontWeight.BOLD, 12));
		aboutController.textFlowRHS.getChildren ().add (t4);

		sb.setLength (0);
		sb.append ("Version: ").append (qisVersion).append ("\n");
		Text t5 = new Text (sb.toString ());
		aboutController.textFlowRHS.getChildren ().add (t5);

		//JAVA Properties
		sb.setLength (0);
		sb.append ("\n");
		sb.append ("Java Properties").append ("\n");
		Text t6 = new Text (sb.toString ());
		t6.setFont (Font.font ("Helvetica", FontWeight.BOLD, 12));
		aboutController.textFlowRHS.getChildren ().add (t6);

		sb.setLength (0);
		sb.append ("Version: ").append (System.getProperty ("java.version")).append ("\n");
		sb.append ("Vendor: ").append (System.getProperty ("java.vendor")).append ("\n");
		sb.append ("Vendor URL: ").append (System.getProperty ("java.vendor.url")).append ("\n");
		sb.append ("VM Name: ").append (System.getProperty ("java.vm.name")).append ("\n");
		sb.append ("VM Vendor: ").append (System.getProperty ("java.vm.vendor")).append ("\n");
		sb.append ("VM Specification Name: ").append (System.getProperty ("java.vm.specification.name")).append ("\n");
		sb.append ("VM Specification Vendor: ").append (System.getProperty ("java.vm.specification.vendor")).append ("\n");
		sb.append ("VM Specification Version: ").append (System.getProperty ("java.vm.specification.version")).append ("\n");
		Text t7 = new Text (sb.toString ());
		aboutController.textFlowRHS.getChildren ().add (t7);

		//OS Properties
		sb.setLength (0);
		sb.append ("\n");
		sb.append ("OS Properties").append ("\n");
		Text t8 = new Text (sb.toString ());
		t8.setFont (Font.font ("Helvetica", FontWeight.BOLD, 12));
		aboutController.textFlowRHS.getChildren ().add (t8);

		sb.setLength (0);
		//in the unexpected situation where we weren't able to obtain a value for 'os', set it to an empty string
		//so we don't get a null pointer exception in the code below

		boolean isWin = OS.isWindows ();
		boolean isMac = OS.isMac ();
		boolean isLin = OS.isUnix ();

		// Checks run Windows, then macOS, then Unix and the first match wins; if none match, os
		// stays empty and the line reads "OS: ".
		String os = "";
		if (isWin)
		{
			os = "Windows";
		}
		else if (isMac)
		{
			os = "macOS";
		}
		else if (isLin)
		{
			os = "Linux";
		}

		String osName = OS.osName ();
		String osArch = OS.osArch ();
		String osVersion = OS.osVersion ();

		sb.append ("OS: ").append (os).append ("\n");
		sb.append ("Name: ").append (osName).append ("\n");
		sb.append ("Architecture: ").append (osArch).append ("\n");
		sb.append ("Version: ").append (osVersion).append ("\n");

		// The Environment line is added only on Unix-like systems when both the Linux info and its
		// platform name are non-null.
		if (isLin)
		{
			OSInfo osInfo = OS.linuxInfo ();
			if (osInfo != null)
			{
				String platformName = osInfo.getPlatformName ();
				if (platformName != null)
				{
					sb.append ("Environment: ").append (platformName).append ("\n");
				}
			}
		}

		Text t9 = new Text (sb.toString ());
		aboutController.textFlowRHS.getChildren ().add (t9);

		sb.setLength (0);
	}

	/**
	 * Shows the expanded dialog, if required
	 */
	private void showExpanded ()
	{
		// Expanded uses width 800, collapsed 415; setManaged(false) drops the nodes from layout so
		// they take no space, and setVisible(false) stops them from being drawn, so both are
		// switched together.
		if (isExpanded)
		{
			//show expanded dialog
			stage.setWidth (800);

			aboutController.textFlowRHS.setManaged (true);
			aboutController.splitPaneRHS.setManaged (true);

			aboutController.textFlowRHS.setVisible (true);
			aboutController.splitPaneRHS.setVisible (true);
		}
		else
		{
			//show collapsed dialog
			stage.setWidth (415);

			aboutController.textFlowRHS.setManaged (false);
			aboutController.splitPaneRHS.setManaged (false);

			aboutController.textFlowRHS.setVisible (false);
			aboutController.splitPaneRHS.setVisible (false);
		}
	}

	/**
	 * Show window
	 */
	public static void showWindow ()
	{
		AboutDialog.getInstance ().show ();
	}

	/**
	 * Show window
	 */
	private void show ()
	{
		//attempt to position the 'About' window centrally over the parent window
		Window owner = stage.getOwner ();

		// Moving onto the owner first puts the window on the owner's screen, so the centring that
		// follows happens on that screen.
		if (owner != null)
		{
			if (owner.isShowing ())
			{
				//position the window over the possible parent
				stage.setX (owner.getX ());
				stage.setY (owner.getY ());
			}
		}

		//centre the window in the screen
		stage.centerOnScreen ();

		//now show the window
		stage.show ();
		// If the window is already open, show alone does not raise it, so toFront brings it above
		// other windows.
		stage.toFront ();
	}

	/**
	 * Hide window
	 */
	private void hide ()
	{
		// Only hides the stage; its scene, text and expanded state are kept for the next
		// showWindow.
		stage.hide ();
	}

}
