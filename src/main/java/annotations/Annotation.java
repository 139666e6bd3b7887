/*
 * Models one annotation over a range of chart records, with JavaFX properties that views can bind
 * to. Start and end record numbers, type, visibility and the deleted flag live in properties held
 * here. Text, additional text, user type and y position are delegated to an AnnotationTextField.
 * The setters for text, user type and y position also bump a matching counter property, which is
 * how listeners learn of edits. JAXB maps the record numbers, type, text field, user type, y
 * position and text lines, while the property fields themselves are transient.
 */
package annotations;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;

/***** 
 * One annotation
 *
 */
public class Annotation {

	/**
	 * The transient flags and counters below are runtime state only: every new instance starts
	 * them at their defaults, and none of them is read from XML.
	 */
	@XmlTransient
	private BooleanProperty deletedProperty = new SimpleBooleanProperty(false);
	@XmlTransient
	private LongProperty startRecordNumberProperty= new SimpleLongProperty(-1L);
	@XmlTransient
	private LongProperty endRecordNumberProperty = new SimpleLongProperty(-1L);
	/**
	 * Bumped by one on each setText and setAdditionText call, so a listener fires even when the
	 * new lines equal the old ones; only the change in value carries meaning.
	 */
	@XmlTransient
	private IntegerProperty textChangedProperty = new SimpleIntegerProperty(0);	
	@XmlTransient
	private  final IntegerProperty yPositionChangeProperty = new SimpleIntegerProperty(0);
	@XmlTransient
	private final IntegerProperty userTypeChangeProperty = new SimpleIntegerProperty(0);
	
	/**
	 * Holds the text lines, additional text, user type and y position; setAnnotationTextField and
	 * the text-field constructor replace it as a whole.
	 */
	private AnnotationTextField ATF = new AnnotationTextField();
	private BooleanProperty visibleProperty = new SimpleBooleanProperty(true);
	private ObjectProperty<AnnotationTypes> annotationTypeProperty = new SimpleObjectProperty<>();
	/**
	 * Character limit for toString before the label is cut and given three dots.
	 */
	private int maxToStringLen=50;
	private int annotationLineWidth = 2;
	
	public Annotation(){
		setAnnotationType(AnnotationTypes.ANNOTATION);
	}
	
	public Annotation(AnnotationTypes annoType, long startRecordNumber, long endRecordNumber, AnnotationTextField ATF){
		setAnnotationType(annoType);
		setStartRecordNumber(startRecordNumber);
		setEndRecordNumber(endRecordNumber);
		// setText writes into the field-initialised text field and bumps the text counter once;
		// the passed field then replaces that field on the next line.
		setText(ATF.getAnnotationText());
		this.ATF=ATF;
	}
	
	/***** 
	 * Constructor for New annotation
	 */
	public Annotation(AnnotationTypes annoType, long startRecordNumber, long endRecordNumber, List<String> list){
		setAnnotationType(annoType);
		setStartRecordNumber(startRecordNumber);
		setEndRecordNumber(endRecordNumber);
		setText(list);
	}
	
	/***** 
	 * Constructor for New annotation
	 */
	public Annotation(AnnotationTypes annoType, long startRecordNumber, long endRecordNumber, String text){
		setAnnotationType(annoType);
		setStartRecordNumber(startRecordNumber);
		setEndRecordNumber(endRecordNumber);
		// An empty list is set first, so the text counter is bumped before the single line is
		// appended to the list getText returns; the append itself does not bump the counter.
		setText(new ArrayList<String>());
		getText().add(text);
	}


	/****
	 * 
	 * @return True if start record number is at or after minXRecNo and at or before maxXRecNo else returns False
	 */
	public boolean isStartInRange(long minXRecNo, long maxXRecNo){
		long startRecNo = getStartRecordNumber();  
		// Both bounds are inclusive: with minXRecNo 100 and maxXRecNo 200, a start of 200 gives
		// true and 201 gives false, and a reversed range with min above max always gives false.
		if (startRecNo >= minXRecNo && startRecNo <= maxXRecNo)
			return true;
		else
			return false;
	}
	
	@XmlElement(name="startRecordNumber")
	public long getStartRecordNumber() {
		return getStartRecordNumberProperty().get();
	}

	public void setStartRecordNumber(long startRecordNumber) {
		getStartRecordNumberProperty().set(startRecordNumber);
	}

	@XmlElement(name="endRecordNumber")
	public long getEndRecordNumber() {
		return getEndRecordNumberProperty().get();
	}

	public void setEndRecordNumber(long endRecordNumber) {
		getEndRecordNumberProperty().set(endRecordNumber);	
	}

	@XmlTransient
	public LongProperty getStartRecordNumberProperty() {
		return startRecordNumberProperty;
	}

	@XmlTransient
	public LongProperty getEndRecordNumberProperty() {
		return endRecordNumberProperty;
	}
	
	@XmlTransient
	public boolean isDeleted() {
		return getDeletedProperty().get();
	}

	public void setDeleted(boolean deleted) {
		getDeletedProperty().set(deleted);
	}

	@XmlTransient
	public BooleanProperty getDeletedProperty() {
		return deletedProperty;
	}
	
	public AnnotationTextField getAnnotationTextField(){
		return ATF;
	}
	
	@XmlElement(name="ATF")
	public void setAnnotationTextField(AnnotationTextField newATFObject){
		 ATF = newATFObject;
	}
	
	public String getUserType() {
		return  getAnnotationTextField().getUserType();
	}
	
	@XmlElement(name="UserType")
	public void setUserType(String ofType) {
		getAnnotationTextField().setUserType(ofType);
		// Counted after the delegate is updated, so a listener reading getUserType sees the new
		// value.
		userTypeChangeProperty.set((userTypeChangeProperty.get()+1));
	}
	
	@XmlElementWrapper(name="text")
	@XmlElement(name="line")
	public List<String> getLine(){		
		if (getAnnotationTextField().getAnnotationText().isEmpty())
			return getAnnotationTextField().getAnnotationText();
		else return null;
	}
	
	public List<String> getText() {
		return  getAnnotationTextField().getAnnotationText();
	}

	@XmlTransient
	public void setText(List<String> text) {		
		getAnnotationTextField().setAnnotationText(text);
	  	getTextChangedProperty().set(getTextChangedProperty().get()+1);
	}
	
	public List<String> getAdditionText() {
		return  getAnnotationTextField().getAdditionText();
	}
	
	@XmlTransient
	public void setAdditionText(List<String> additionalText) {		
		getAnnotationTextField().setAdditionText(additionalText);
	  	getTextChangedProperty().set(getTextChangedProperty().get()+1);
	}
		
	@XmlTransient	
	public IntegerProperty getTextChangedProperty() {
		return textChangedProperty;
	}

	public void setTextChangedProperty(IntegerProperty textChangedProperty) {
		// Swapping the property object means listeners on the old one hear nothing of later text
		// changes.
		this.textChangedProperty = textChangedProperty;
	}

	public AnnotationTypes getAnnotationType() {
		return getAnnotationTypeProperty().get();
	}

	@XmlElement(name="Type")
	public void setAnnotationType(AnnotationTypes annotationType) {
		getAnnotationTypeProperty().set(annotationType);
	}

	@XmlTransient	
	public ObjectProperty<AnnotationTypes> getAnnotationTypeProperty() {
		return annotationTypeProperty;
	}

	public void setAnnotationTypeProperty(ObjectProperty<AnnotationTypes> annotationTypeProperty) {
		this.annotationTypeProperty = annotationTypeProperty;
	}
	
	public Double getyPosition(){
		return getAnnotationTextField().getyPosition();
	}
	
	@XmlElement(name="yPos")
	public void setyPosition(Double yPosition){
		getAnnotationTextField().setyPosition(yPosition);		
 		// Incremented on every call, even with an unchanged position, so bound views always
 		// reposition.
 		yPositionChangeProperty.set((yPositionChangeProperty.get()+1));
	}
	
	@XmlTransient
	public BooleanProperty getVisibleProperty() {
		return visibleProperty;
	}

	public void setVisibleProperty(BooleanProperty visibleProperty) {
		this.visibleProperty = visibleProperty;
	}
	
	@XmlTransient
	public  boolean isVisible(){
		return getVisibleProperty().get();
	}
	
	public  void setVisible(boolean visible){
		getVisibleProperty().set(visible);
	}
	
	public int getAnnotationLineWidth() {
		return annotationLineWidth;
	}

	public void setAnnotationLineWidth(int annotationLineWidth) {
		this.annotationLineWidth = annotationLineWidth;
	}

	/****
	 * Returns this IntegerProperty, incremented on each change of the y position
	 */
	public IntegerProperty yPositionChangeProperty(){
		 return yPositionChangeProperty;
	}

	public IntegerProperty userTypeChangeProperty(){
		 return userTypeChangeProperty;
	}
	
	@Override
	public String toString(){
		// Picks the first non-empty line: for lines "", "Peak", "x" the label is "Peak".
		List<String> tl = getText();
		String txt="";
		if (tl != null && tl.size()>=1)
			for (String annoTxt: tl){
				if (!annoTxt.isEmpty()){ 
					txt=annoTxt;
					break;
				}
			}
			 
		if(txt.isEmpty()) {  // no text: fall back to the user type, then to the annotation type
			txt=getUserType();
			if (txt == null || txt.isEmpty())
				txt= getAnnotationType().getText();	
		}
		// Longer text is cut to maxToStringLen-2 characters plus three dots, so a 60-character
		// line becomes 48 characters and "...", 51 in all.
		if (txt.length() >  maxToStringLen)
			txt= txt.substring(0,maxToStringLen-2)+"...";
		return txt;			
	}
}
