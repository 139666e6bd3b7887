package annotations;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.paint.Color;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Annotations
 *
 */
public class Annotations {
	private static final Logger LOGGER = LoggerFactory.getLogger(Annotations.class);
	public final static String		annotationFileName					= "annotations.xml";
	
	//-----------------------------------------------
	// class internal variables
	//-----------------------------------------------
	private String fileBasePath = "";

	private AnnotationData annotationData = AnnotationData.getInstance();

	//-----------------------------------------------
	// Constructors
	//-----------------------------------------------
    public Annotations() {
    	
    }

    /**
     * 
     * @param baseAnnos
     * @param startRecNo
     * @param endRecNo
     */
    public Annotations(Annotations baseAnnos, long startRecNo, long endRecNo) {

    	// create a new annotationData so we do not pollute this instance
    	annotationData = new AnnotationData();

    	// Copy certain fields across
    	fileBasePath = baseAnnos.fileBasePath;
    	annotationData.setSamplePeriod_nS(baseAnnos.annotationData.getSamplePeriod_nS());
    	annotationData.lastModified = baseAnnos.annotationData.lastModified;

    	// Get annotations that are in range
    	List<Annotation> annos = baseAnnos.getInRange(startRecNo, endRecNo);
    	// This list belongs to the new AnnotationData, so adding here leaves the base instance's
    	// list unchanged.
    	getObservableAnnotationList().addAll(annos);
    	
    }
    
	/**
	 * 
	 * @param fileBasePath
	 * @param samplePeriod_nS
	 */
	public Annotations(String fileBasePath, long samplePeriod_nS) {
		this.fileBasePath = fileBasePath;
		annotationData.setSamplePeriod_nS(samplePeriod_nS);
	}

	/**
	 * 
	 * @return success/fail
	 */
	public boolean loadFromFile() {
		boolean retVal = false;

		try {

			File file = new File(fileBasePath + annotationFileName);
			if (file.exists()) {

				// Load the xml file
				JAXBContext jaxbContext = JAXBContext.newInstance(AnnotationData.class);
				Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
				// The binding's factory (MyParamsFactory) fills the shared AnnotationData, which
				// annotationData already holds, so the parsed data is applied in place.
				AnnotationData newAnnotationData = (AnnotationData) jaxbUnmarshaller.unmarshal(file);

				// If we got here then all went well in creating the new instance
				retVal = true;
			} // annotations file exists
			else {
				System.out.println("File [" + file.getAbsolutePath() + "] not found");
			}

		} catch (JAXBException e) {
			// Failures are logged and reported as false; the exception is not passed on.
			LOGGER.error("Error loading the annotations file");
		}

		return (retVal);

	}

	/**
	 * 
	 * @return success/fail
	 */
	public boolean saveToFile() {
		return (saveToFile(fileBasePath + annotationFileName));
	}

	/**
	 * This is our list of current annotations which we have as an observable list
	 * @param fullFilePath
	 * @return success/fail
	 */
	public boolean saveToFile(String fullFilePath) {
		boolean retVal = true;

		try {
			// Annotations flagged as deleted are only removed from the list at save time.
			prepareForSave();

			// Date as string
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Stamping the time and format version just before marshalling keeps them in step with
			// what is written.
			annotationData.lastModified = sdf.format(date);
			annotationData.setAnnotationXMLVersion(1.0);

			JAXBContext jaxbContext = JAXBContext.newInstance(annotationData.getClass());
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

			// output pretty printed
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

			File annotationFile = new File(fullFilePath);
			jaxbMarshaller.marshal(annotationData, annotationFile);
		} catch (JAXBException e) {
			LOGGER.error("Unable to save file: " + fullFilePath, e);
			
			retVal = false;
		}

		return (retVal);
	}

	/**
	 * Share code between methods to prepare the data for saving
	 */
	private void prepareForSave() {
		if(annotationData.observableAnnotationList.isEmpty()) {
			return;
		}
		// Walking backwards lets remove(i) run without shifting the items still to be checked.
		for (int i = annotationData.observableAnnotationList.size() - 1; i >= 0; i--) {
			if (annotationData.observableAnnotationList.get(i).isDeleted()) {
				annotationData.observableAnnotationList.remove(i);
			}
		}
	}

	/**
	 * 
	 * @param minXRecNo
	 * @param maxXRecNo
	 * @return List<Annotation>
	 */
	public List<Annotation> getInRange(long minXRecNo, long maxXRecNo) {
		List<Annotation> retVal = new ArrayList<Annotation>();

		for (Annotation ano : annotationData.observableAnnotationList) {
			// An annotation is kept when either its start or its end falls inside the inclusive
			// range, or when it starts before and ends after the range.
			if (ano.getStartRecordNumber() < minXRecNo || ano.getStartRecordNumber() > maxXRecNo) {
				// The start rec number is out of range so is the end?
				if ((ano.getEndRecordNumber() < minXRecNo || ano.getEndRecordNumber() > maxXRecNo)
						&& !(ano.getStartRecordNumber() < minXRecNo && ano.getEndRecordNumber() > maxXRecNo)) {
					// we can exclude this one
				} else {
					// end is in range so include it
					retVal.add(ano);
				}
			} else {
				// annotation start is in the min/max range
				retVal.add(ano);
			}
		}

		return (retVal);
	}

	/**
	 * 
	 * @return annotationData.observableAnnotationList
	 */
	public ObservableList<Annotation> getAnnotationList() {
		return annotationData.observableAnnotationList;
	}
	
	/**
	 * 
	 * @param includeComments
	 * @return
	 */
	public ObservableList<Annotation> getAnnotationList(boolean includeComments) {
		// With comments included the live list is returned, so changes made by the caller reach
		// the stored data.
		ObservableList<Annotation> retList = annotationData.observableAnnotationList;

		if (!includeComments) {
			ObservableList<Annotation> temp = FXCollections.observableArrayList();

			for (Annotation annotation : retList) {
				AnnotationTypes annoType = annotation.getAnnotationType();

				// Only the ANNOTATION type passes this filter, so any other type is dropped along
				// with comments.
				if (annoType.name().equals("ANNOTATION")) {
					temp.add(annotation);
				}
			}

			retList = temp;
		}

		return retList;
	}
	
	/**
	 * 
	 * @return retList
	 */
	public ObservableList<Annotation> getCommentList() {
		ObservableList<Annotation> retList = FXCollections.observableArrayList();

		for (Annotation annotation : annotationData.observableAnnotationList) {
			AnnotationTypes annoType = annotation.getAnnotationType();

			if (annoType == AnnotationTypes.COMMENT) {
				retList.add(annotation);
			}
		}

		return retList;
	}

	public ObservableList<Annotation> getObservableAnnotationList() {
		return annotationData.observableAnnotationList;
	}

	/**
	 * Return a sorted copy of the Annotation List - sorted by Start Record Number
	 * Does not alter the original
     *
	 * @return List<Annotation>
	 */
	public List<Annotation> getSortedAnnotationList() {
		// Get our List from the observable list
		return getAnnotationList().stream()
	    		.sorted(Comparator.comparing(Annotation::getStartRecordNumber))
	    		.toList();
	}
	
	/**
	 * Return a sorted copy of an Annotation List that can exclude comments,
	 * sorted by Start Record Number.  Does not alter the original
	 * 
	 * @param includeComments
	 * @return List<Annotation>
	 */
	public List<Annotation> getSortedAnnotationList(boolean includeComments) {
		// Get our List from the observable list
		return getAnnotationList(includeComments).stream()
	    		.sorted(Comparator.comparing(Annotation::getStartRecordNumber))
	    		.toList();
	}
	
	/**
	 * 
	 * @param annotation
	 */
	public void add(Annotation annotation) {
		// An annotation already exists at the start record number of this one?
		if(isAnnotationAtRecordNumber(annotation.getStartRecordNumber())) {
			// Move it up a bit so our list of annotations can stay unique (not that this is a rule)
			annotation.setStartRecordNumber(annotation.getStartRecordNumber()+1L);
		}
		getObservableAnnotationList().add(annotation);
	}

    /**
     * 
     * @param annotation
     * @param performSameStartRecNumberCheck
     */
    public void add(Annotation annotation, boolean performSameStartRecNumberCheck) {
		if(performSameStartRecNumberCheck) {
			add(annotation);
		}
		else {
			getObservableAnnotationList().add(annotation);
		}
    }
    
	/**
	 * Answer true if we have an annotation at the provided start record number
	 * @param recNumber
	 * @return true or false
	 */
	public boolean isAnnotationAtRecordNumber(long recNumber) {
		return annotationData.isAnnotationAtStartRecNumber(recNumber);
	}
	
	/**
	 * Add a new annotation at a given time (microseconds)
	 * 
	 * @param annoType
	 * @param timeUS
	 * @param list
	 */
	public void addAtTimeUS(AnnotationTypes annoType, long timeUS, List<String> list) {
		// Get record number
		long recNo = (timeUS * 1000) / annotationData.getSamplePeriod_nS();
		// make and add the annotation
		Annotation ano = new Annotation(annoType, recNo, -1, list);
		add(ano);
	}

	/**
	 * Add a new annotation at a given time (microseconds), with an AnnotationTextField object
	 *
	 * @param text
	 * @param yPosition
	 * @param type
	 * @param colour
	 * @param textColour
	 */
	public void addAtTimeUS(AnnotationTypes annoType, long timeUS, List<String> text,
							List<String> extraText, int yPosition, String type,
							String colour, String textColour) {
		// convert yPosition to value between 0 and 1
		double yPositionNormalised = (double) yPosition / 100;

		// get color of annotation
		Color textColourRGB = JavaFXUtilities.hex_2_rgb(textColour);
		if(textColourRGB == null) {
			// no color was given, set value to default depending on annotation type
			if(annoType == AnnotationTypes.ANNOTATION){
				textColourRGB = Color.RED;
			}
			else {
				textColourRGB = Color.YELLOW;
			}
		}
		// The text colour string has opacity fixed at 1.0; with no annotation colour given, the
		// type colour uses it too.
		String textColourStr = textColourRGB.getRed() + " " + textColourRGB.getGreen() + " " + textColourRGB.getBlue() + " " + "1.0";
		Color colourRGB = JavaFXUtilities.hex_2_rgb(colour);
		String colourStr = (colourRGB == null) ? textColourStr
				: colourRGB.getRed() + " " + colourRGB.getGreen() + " " + colourRGB.getBlue() + " " + "1.0";

		// Get record number
		long recNo = (timeUS * 1000) / annotationData.getSamplePeriod_nS();

		// Make the annotation text field object
		AnnotationTextField ATF = new AnnotationTextField();
		ATF.setAnnotationText(text);
		ATF.setAdditionText(extraText);
		ATF.setyPosition(yPositionNormalised);
		ATF.setUserType(type);


		// Add the type to the UserType object
		// That userType object needs new UserTypeObject
		UserTypeObject userTypeObject = new UserTypeObject();
		userTypeObject.setBaseType(annoType);
		userTypeObject.setTypeColor(colourStr);
		userTypeObject.setTypeTextColor(textColourStr);

		// Add the new type to the user types
		annotationData.userTypes.addNewUserType(type, userTypeObject);


		// make and add the annotation
		Annotation ano = new Annotation(annoType, recNo, -1, ATF);
		add(ano);
	}

	/**
	 * Clear the list of annotations
	 */
	public void clear() {
		// The list is emptied in place, so anyone holding it from
		// getObservableAnnotationList keeps seeing the current list.
		getObservableAnnotationList().clear();
	}

	/**
	 * Return the Annotation Data sample period
	 *
	 * @return long
	 */
	public long getSamplePeriod_nS() {
		return annotationData.getSamplePeriod_nS();
	}

	/**
	 * Add a new annotation from XML formatted text
	 *
	 * @param annoType
	 * @param timeUS
	 * @param list
	 */
	public String addAtXml(AnnotationTypes annoType, long timeUS, List<String> list) {
		String xmlString;
		AnnotationXMLParser parsedXML = null;

		// join string
		xmlString = String.join ("", list);

		//check for validity and add to file (If xml cannot be generated here,
		// return error code and don't add annotation)
		//the outer << >> are wrapped in a <properties> root element
		if (xmlString.startsWith("<<") && xmlString.endsWith(">>")) {
			// Every "<<" and ">>" in the text is replaced, not only the outer pair, so the whole
			// input ends up wrapped in one properties root.
			xmlString = xmlString.replace("<<","<properties><");
			xmlString = xmlString.replace(">>","></properties>");


			//check for matching annoation end and start tags
			String xmlError = reportXMLErrors(xmlString);
			// This tag count check runs before schema validation, so that badly formed input gets
			// a short message.
			if (xmlError != null) {
				return xmlError;
			}

			//validate XML against schema, localised method, will return error message (i.e., attribute out of bounds)
			String xsdError = validateXSD(xmlString);
			if (xsdError != null) {
				return parseXSDErrors(xsdError);
			}

				//passes validation
				else {
					//passes validation, create java object
					try {
						JAXBContext jaxbContext = JAXBContext.newInstance(AnnotationXMLParser.class);
						Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
						StringReader reader = new StringReader(xmlString);
						parsedXML = (AnnotationXMLParser) jaxbUnmarshaller.unmarshal(reader);
					} catch (JAXBException e) {
						// If unmarshalling fails parsedXML stays null and setUserTypeColors then
						// throws NullPointerException.
						e.printStackTrace();
					}


					//pass value from text to colour object, if text is entered in the annotation xml
					String userTypeColorError = setUserTypeColors(parsedXML, annoType);
					if (userTypeColorError != null) {
						return userTypeColorError;
					}


					//If we've reached here, passes validation and usertype color, so add the annotation text field into an Annotation
					//add to observable list
					String atfSetError = passATFToAnnotation(annoType, timeUS, parsedXML);
					if (atfSetError != null) {
						return atfSetError;
					}
					return null;
			}
		}
		else {
			return "Fail: Invalid start or end XML, requires '<<' '>>' ";
		}

	}

	/**
	 * Takes the inputted xml and counts the number of opening tags, closing tags, and closing angle brackets.
	 * Returns an error if there are an unmatching number of start or end tags
	 * @param inputXML
	 * @return errorMessage or null
	 */
	private String reportXMLErrors(String inputXML){
		//get length of input XML
		double numOfOpenAngleBrackets = inputXML.length() - inputXML.replace("<","").length();
		double numOfCloseAngleBrackets = inputXML.length() - inputXML.replace(">","").length();

		//replace all forward slashes with s as these are not present in the open tags
		//forward slashes will be equal to end tags
		double numOfCloseTags = inputXML.length() - inputXML.replace("</","s").length();

		//if the number of open tags is not equal to number of close tags, report error
		if(numOfOpenAngleBrackets/2 != numOfCloseTags){
			if(numOfOpenAngleBrackets/2 < numOfCloseTags) {
				return "Fail: Missing an opening xml element";
			}
			else {
				return "Fail: Missing an end xml element";
			}
		}

		//if the number of open tags is equal to close tags, check for closing angle brackets
		//on each tag, report error if number of < is not equal to number of >
		else{
			if(numOfOpenAngleBrackets != numOfCloseAngleBrackets){
				if(numOfOpenAngleBrackets > numOfCloseAngleBrackets){
					return "Fail: Too many open xml tags";
				} else {
					return "Fail: Too many closing xml tags";
				}
			}
			else {
				return null;
			}
		}
	}

	/**
	 * checks the validity of the inputted xml with the xsd. Returns errors generated
	 * @param xmlString
	 * @return error or null
	 */
	private String validateXSD(String xmlString){
		try {
			StreamSource sSource = new StreamSource(new StringReader(xmlString));

			//find out where it is to get schema, should be  saved in annotations
			URL dir = getClass().getResource("AnnotationsXMLSchema.xsd");

			//get schema and xsd
			SchemaFactory sFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			// A null URL here, when the schema resource is not beside this class, fails before any
			// validation is done.
			Schema schema = sFactory.newSchema(dir);
			Validator validator = schema.newValidator();

			//validate and return null if passes
			validator.validate(sSource);
			return (null);

		} catch (SAXException e){
			return e.getLocalizedMessage().toString();
		} catch (IOException e2){
			return e2.getLocalizedMessage().toString();
		}
	}

	/**
	 * checks the error type thrown by xsd validation, and splits appropriately to return more informative error
	 * @param ErrorIn
	 * @return returns generated error message
	 */
	private String parseXSDErrors(String ErrorIn){
		//this splits the line up into chunks by each instance of ' and finds out what error happened.
		//happens because there are multiple apostrophes in a line, that may contain apostrophes
		String errorType = ErrorIn.substring(0,ErrorIn.indexOf(":"));

		// The quoted values sit in the odd indexes after splitting on single quotes, e.g. index 1
		// holds the value and index 3 the limit or allowed list.
		String[] splitMyString = ErrorIn.split("\'");

		switch (errorType){
			case "cvc-complex-type.2.4.a":
				return "Fail: Invalid / over-used XML element '"+splitMyString[1]+"'. Valid Elements are: "+splitMyString[3];

			case "cvc-minInclusive-valid":
				return "Fail: Value of '"+splitMyString[1]+"' is lower than set minimum "+splitMyString[3];

			case "cvc-maxInclusive-valid":
				return "Fail: Value of '"+splitMyString[1]+"' is higher than set maximum "+splitMyString[3];

			case "cvc-datatype-valid.1.2.1":
				return "Fail: Value '"+splitMyString[1]+"' is not a valid value for type "+splitMyString[3];

			case "cvc-enumeration-valid":
				return "Fail: Value '"+splitMyString[1]+"' is not a valid enum entry. Valid values are: "+splitMyString[3];

			case "cvc-minLength-valid":
				// The seventh quoted part ends in an extra character, which the substring strips.
				return "Fail: Type '"+splitMyString[7].substring(0,splitMyString[7].length()-1)+"' does not allow empty values";

			default:
				return "New Error"+ErrorIn;
		}

	}

	/**
	 * Deals with storing user types with their corresponding value (colour, text colour, base type).
	 * Checks for userType conflicts. Returns error if issue found
	 * @param parsedXML
	 * @param annoType
	 * @return error or null
	 */
	private String setUserTypeColors(AnnotationXMLParser parsedXML, AnnotationTypes annoType){

		String TextColor = parsedXML.getTextColor();
		if(TextColor!=null){
			try {
				Color color = Color.web(TextColor);
				// Colours are stored in the "r g b a" form of colorToString, not as the text the
				// user gave.
				TextColor = colorToString(color);
			} catch (Exception e) {
				return "Fail: Invalid text color";
			}
		}

		String AnnoColor = parsedXML.getAnnotationColor();
		if(AnnoColor!=null){
			//turns the color text into a color, returns an error if it is not valid
			try {
				Color color = Color.web(AnnoColor);
				AnnoColor = colorToString(color);
			} catch (Exception e) {
				return "Fail: Invalid annotation color";
			}
		}

		//if a usertype is not inputted but color is inputted, generate error
		if(parsedXML.getUserType() == null && (AnnoColor != null || TextColor !=null)){
			return "Fail: UserType required for color Specifications";
		}

		if(parsedXML.getUserType() != null) {
			//userType exists already and a color was inputted, return error
			if (annotationData.userTypes.getUserTypeObjects().containsKey(parsedXML.getUserType())
					&& (AnnoColor != null || TextColor != null)) {
				return "Fail: UserType already exists - Cannot overwrite";
			}

			//If the base type is also the same as current usertype
			if (annotationData.userTypes.getSpecificType(parsedXML.getUserType()) != null &&
					(annotationData.userTypes.getSpecificType(parsedXML.getUserType()).getBaseType() == annoType)) {

				//add to userTypes map
				if (TextColor != null) {
					annotationData.userTypes.getSpecificType(parsedXML.getUserType()).setTypeTextColor(TextColor);
				}
				// When the stored type has the same base type only given colours are set, so the
				// stored colours are kept when none was given.
				if (AnnoColor != null) {
					annotationData.userTypes.getSpecificType(parsedXML.getUserType()).setTypeColor(AnnoColor);
				}

			}
			//otherwise create a new user type
			else {
				UserTypeObject uTypeObject = new UserTypeObject();
				uTypeObject.setTypeTextColor(TextColor);
				uTypeObject.setTypeColor(AnnoColor);
				uTypeObject.setBaseType(annoType);
				annotationData.userTypes.addNewUserType(parsedXML.getUserType(), uTypeObject);
			}
		}

		return(null);
	}

	/**
	 * Sets the annotation text field, and time of annotation to annotation. Add the annotation to the observable list
	 * @param annoType
	 * @param timeUS
	 * @param parsedXML
	 * @return error or null
	 */
	private String passATFToAnnotation(AnnotationTypes annoType, long timeUS, AnnotationXMLParser parsedXML){
		//get annotation information and set in annotation object
		long recNo = 0;
		// With a zero time or a zero sample period the record number stays 0, so this path never
		// divides by zero.
		if(timeUS != 0 && annotationData.getSamplePeriod_nS() != 0) {
			// Get record number
			recNo = (timeUS * 1000) / annotationData.getSamplePeriod_nS();
		}

		// Make the annotation text field object
		AnnotationTextField atf = new AnnotationTextField();

		//split the text into lines on literal \n sequences
		if(parsedXML.getText() != null && !parsedXML.getText().isEmpty()) {
			// The regex matches a literal backslash followed by n, not a newline; the list from
			// Arrays.asList cannot grow or shrink.
			List<String> textLines = Arrays.asList(parsedXML.getText().split("\\\\n"));
			atf.setAnnotationText(textLines);
		}

		if(parsedXML.getAdditionalText() != null && !parsedXML.getAdditionalText().isEmpty()) {
			String[] lines = ((parsedXML.getAdditionalText()).substring(0,(parsedXML.getAdditionalText().length()))).split("\\\\n");
			List<String> anoText = new ArrayList<>(Arrays.asList(lines));
			atf.setAdditionText(anoText);
		}
		if(parsedXML.getUserType() != null){
			atf.setUserType(parsedXML.getUserType());
		}
		if(parsedXML.getyPos() != null){
			Double userSetYPos = Double.valueOf(parsedXML.getyPos());
			// yPos is read as a percentage and stored as a fraction between 0 and 1, e.g. 40
			// becomes 0.4.
			userSetYPos = userSetYPos/100;
			atf.setyPosition(userSetYPos);
		}

		// make and add the annotation
		Annotation ano = new Annotation(annoType, recNo, -1, atf);
		// This goes through add, so a clash with an existing start record moves this one on by one
		// record.
		add(ano);
		return(null);
	}

	/**
	 * Set to delete all the annotations
	 */
	public void setDeleteAll() {
		// Iterate over observable list
		for (int i = 0; i < annotationData.observableAnnotationList.size(); i++) {
			// This only flags the annotations; they stay in the list until the next save.
			annotationData.observableAnnotationList.get(i).setDeleted(true);
		}
	}

	/**
	 * Takes a javafx color and converts to a string representing its values as R,G,B,A
	 * @param c the color
	 * @return a string representing the color r.g.b.a
	 */
	static public String colorToString(Color c) {
		return(c.getRed()+" "+c.getGreen()+" "+c.getBlue()+" "+c.getOpacity());
	}

	/**
	 * Takes a string made of numbers separated by spaces and converts to a javafx color
	 * @param s the string to convert
	 * @return the javafx color or the color ALICEBLUE if there is an invalid input
	 */
	static public Color stringToColor(String s) {
		// A user type made by a command without this colour stores none
		if (s == null) return Color.ALICEBLUE;
		try {
			 String[] tokens = s.split(" ");

			 double red     = Double.parseDouble(tokens[0]);
			 double green   = Double.parseDouble(tokens[1]);
			 double blue    = Double.parseDouble(tokens[2]);
			 double opacity = Double.parseDouble(tokens[3]);

			 // Each value must lie between 0 and 1. Fewer than four numbers or a value out of
			 // range throws, since only NumberFormatException is caught here.
			 return (new Color(red, green, blue, opacity));
		}
		 catch(NumberFormatException e) {
			// If there was numeric conversion error then just return ALICEBLUE
			return (Color.ALICEBLUE);
		}

	}
}
