/*
 * Keeps the application's configuration sections in one shared instance and reads and writes them
 * as conf.xml in a chosen directory. The instance starts with a single empty channel tree section.
 * The directory must be set, through setConfFileDir or createNewFile, before loadConfig or
 * saveConfig do anything; without it, both return false. loadConfig parses the file and replaces
 * the section list with one section per recognised Config element. saveConfig joins the XML lines
 * of each section in list order inside a Configuration root, so the sections load back in the same
 * order.
 */
package application.configuration;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class Configuration {		
	private static final Logger LOGGER = LoggerFactory.getLogger(Configuration.class);

	// Configuration file
	private File confFileDir = null;
	
	// Configurations
	private List<Config> configs = new ArrayList<Config>();

	// Configuration file constants
	public static final String CONFIG_FILE = "conf.xml";

	// Configuration
	private volatile static Configuration instance = null;

	// Constructors
	private Configuration() { this.initialiseWithDefaultConfiguration(); }

	// Singleton method
	public static Configuration getInstance() {
		if (instance == null) {
			synchronized(Configuration.class) {
				// The second check inside the lock stops two threads that both passed the first
				// check from each creating an instance.
				if (instance == null ) {
					instance = new Configuration();
				}
			}
		}
		return instance;
	}
	
	private void initialiseWithDefaultConfiguration() {
		configs.add(new ChannelsTreeConfig());
	}

	// Getters and setters
	public File getConfFileDir() { return confFileDir; }
	public void setConfFileDir(File confFileDir) { this.confFileDir = confFileDir; }
	public void setConfFileDir(String confFileDir) { this.confFileDir = new File(confFileDir); }
	/**
	 * Needs confFileDir to be set; with a null directory, the call on it throws
	 * NullPointerException.
	 */
	public File getConfFile() { return new File(this.confFileDir.getAbsolutePath() + File.separator + CONFIG_FILE); }

	// Create new configuration file
	public boolean createNewFile(String recordingDir) {
		// The directory is kept even if the steps below fail, so isConfLoaded then returns true.
		confFileDir = new File(recordingDir);
		File confFile;
		try {
			confFile = new File(recordingDir + File.separator + CONFIG_FILE);
			// File.createNewFile returns false when the file already exists, so an existing
			// configuration is left as it is and false is returned.
			boolean fileIOSuccess = confFile.createNewFile();
			if (fileIOSuccess == false) return false;
			fileIOSuccess = saveConfig();
			if (fileIOSuccess == false) return false;
			return fileIOSuccess;
		} catch (IOException exception) {
			LOGGER.error("Error creating new configuration file", exception);
			return false;
		}
	}

	public List<Config> getConfigs() {
		return configs;
	}

	/**
	 * Linear search that returns the first section whose element name matches, for example the
	 * channel tree section for "ChannelsTree", or null if none matches.
	 */
	public Config getConfig(String xmlElementName) {
		for (int i = 0; i < configs.size(); i++) {
			Config config = configs.get(i);
			if (config.xmlElementName().equals(xmlElementName) == true) {
				return config;
			}
		}
		return null;
	}
	
	public boolean isConfLoaded() {
		// Only checks that a directory is set, not that a file was read.
		if (this.confFileDir == null) return false;
		return true;
	}

	public boolean loadConfig() {
		if (this.confFileDir == null) return false;
		File file = this.getConfFile();
		// A missing directory or file returns false before the current sections are touched.
		if (file.exists() == false) return false;

		// Clear any existing configs if the file exists
		configs.clear();
		
		try (InputStream is = new FileInputStream(file)) {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// The configuration file never needs a DOCTYPE, so refuse any to block external entities
			documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.parse(is);
		    
			// Normalising merges adjacent text nodes, so each section reads an element's text as
			// one string.
			document.getDocumentElement().normalize();
			
			// Get our list of configuration elements
			NodeList nList = document.getElementsByTagName("Config");
					        
	        for (int i = 0; i < nList.getLength(); i++) {
	            Node node = nList.item(i);
	            if (node.getNodeType() == Node.ELEMENT_NODE) {
	                Element element = (Element) node;
	    	        Config config = this.elementToConfig(element);
	    	        // A Config element with an unknown name is skipped.
	    	        if (config != null) configs.add(config);
	            }
	        }
		} catch (SAXException | IOException | ParserConfigurationException exception) {
			LOGGER.error("Error loading configuration file", exception);
			// The list was already cleared, so a parse failure leaves it empty or partly filled.
			return false;
		}
		return true;
	}

	public boolean saveConfig() {
		if (this.confFileDir == null) return false;
		
		List<String> allConfigXML = new ArrayList<>();
		for (int i = 0; i < configs.size(); i++) {
			Config config = configs.get(i);
			List<String> configXML = config.getXMLConfig();
			allConfigXML.addAll(configXML);
		}
		
		File file = this.getConfFile();
		// Opening a FileOutputStream replaces any existing file content.
		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)))) {
			// The declaration and the opening root tag go on the same first line, before the first
			// section line.
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
			writer.write("<Configuration>");
			for (int i = 0; i < allConfigXML.size(); i++) {
				String line = allConfigXML.get(i);
				writer.write(line);
				// No newline follows the last line, so the closing root tag sits right after it.
				if (i == allConfigXML.size() - 1) continue;
				writer.newLine();
			}
			writer.write("</Configuration>");
		} catch (IOException exception) {
			LOGGER.error("Error saving configuration file", exception);
			return false;
		}
		return true;
	}
	
	private Config elementToConfig(Element element) {
		Config config = null;
		// A missing name attribute does not match, so an element without one returns null and is
		// skipped by loadConfig.
		String elementAttr = element.getAttribute("name");
		if (elementAttr.equals("ChannelsTree") == true) {
			config = new ChannelsTreeConfig(element);
		}
		return config;
	}
	
}
