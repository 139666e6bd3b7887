/*
 * Records whether a generation step succeeded, as a single boolean key in a properties file on
 * disk. The file is either given directly or derived from a recording directory under a timeline
 * or stats subfolder. Each read reloads the file and each write replaces its whole contents, so no
 * value is kept between calls.
 */
package utils.stats;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class PropertiesFile {
	private File propertiesFile;

	public PropertiesFile( File propertiesFile ) {
		this.propertiesFile = propertiesFile;
	}

	/**
	 * With recDir "rec", isTimeline true gives rec/timeline/tl.properties and false gives
	 * rec/stats/stats.properties; no folder is created here.
	 */
	public PropertiesFile( File recDir, boolean isTimeline ) {
		if( isTimeline ) {
			propertiesFile = new File( recDir + File.separator + "timeline" + File.separator + "tl.properties" );
		} else {
			propertiesFile = new File( recDir + File.separator + "stats" + File.separator + "stats.properties" );
		}
	}

	public File getPropertiesFile() {
		return propertiesFile;
	}

	public void setPropertiesFile( File propertiesFile ) {
		this.propertiesFile = propertiesFile;
	}

	public boolean exists() {
		return propertiesFile.exists();
	}
	
	/**
	 * Returns false when the file is missing, unreadable or lacks the key; Boolean.valueOf yields
	 * true only for the text "true", in any letter case.
	 */
	public boolean getGenerateSuccess() {
		if( exists() == false ) {
			return false;
		}
		Properties properties = load();
		String property = properties.getProperty( "generate.success" );
		if( property == null ) {
			return false;
		}
		return Boolean.valueOf( property );
	}
	
	public void setGenerateSuccess( boolean generateSuccess ) {
		store( generateSuccess );
	}

	private Properties load() {
		Properties properties = new Properties();

		try( InputStream input = new FileInputStream( propertiesFile ) ) {
			// Load the properties file
			properties.load( input );
		} catch( IOException exception ) {
			// A read failure is only printed, so the caller gets an empty or partly filled
			// Properties, and getGenerateSuccess then falls back to false.
			exception.printStackTrace();
		}

		return properties;
	}

	private void store( boolean generateSuccess ) {
		// Opening the stream truncates the file, so afterwards it holds only the generate.success
		// key; if the parent folder does not exist, the open fails and the error is only printed.
		try( OutputStream output = new FileOutputStream( propertiesFile ) ) {
			Properties properties = new Properties();

			// Set values to the properties (using key-value pairs)
			properties.setProperty( "generate.success", String.valueOf( generateSuccess ) );
			// Save the properties to the file
			properties.store( output, null );
		} catch( IOException exception ) {
			exception.printStackTrace();
		}
	}

}
