/*
 * Saves annotations to a file and reads them back, adds a comment from automation XML properties,
 * finds annotations by range, and checks XML refusals and lookups of types by name. Annotations
 * fill and read the AnnotationData singleton, so tests clear its annotation list before use and
 * the after-each hook empties its user types.
 */
package annotations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import javafx.scene.paint.Color;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnnotationsTest {

	/** The user types are the program's shared state; later tests open views that read them. */
	@AfterEach
	void leaveNoUserTypes() {
		AnnotationData.getInstance().userTypes.getUserTypeObjects().clear();
	}

	@Test
	void annotationsAreSavedAndReadBack(@TempDir Path dir) {
		// Cleared first so that only this test's two annotations are counted.
		AnnotationData.getInstance().observableAnnotationList.clear();
		Annotations annotations = new Annotations(dir + "/", 1000);
		annotations.add(new Annotation(AnnotationTypes.ANNOTATION, 10, -1, "first"));
		// an automation command's XML properties: text lines, a new user type with its colour, a y position in percent
		assertNull(annotations.addAtXml(AnnotationTypes.COMMENT, 50,
				List.of("<<text>hello\\nworld</text><userType>mine</userType><textColor>red</textColor><yPos>40</yPos>>")));
		assertTrue(annotations.saveToFile());

		// reading the file fills the shared annotation data
		AnnotationData.getInstance().observableAnnotationList.clear();
		AnnotationData.getInstance().userTypes.getUserTypeObjects().clear();
		Annotations loaded = new Annotations(dir + "/", 1000);
		assertTrue(loaded.loadFromFile());

		// Sorted by start record, so the annotation at 10 comes before the comment at 50.
		List<Annotation> list = loaded.getSortedAnnotationList();
		assertEquals(2, list.size());
		assertEquals(AnnotationTypes.ANNOTATION, list.get(0).getAnnotationType());
		assertEquals(List.of("first"), list.get(0).getText());
		Annotation comment = list.get(1);
		assertEquals(AnnotationTypes.COMMENT, comment.getAnnotationType());
		assertEquals(50, comment.getStartRecordNumber());
		// The XML text holds a backslash followed by n (the Java literal doubles the backslash),
		// which comes back split into two lines.
		assertEquals(List.of("hello", "world"), comment.getText());
		assertEquals("mine", comment.getUserType());
		// A yPos of 40 percent is stored as the fraction 0.4.
		assertEquals(0.4, comment.getyPosition(), 1e-9);
		// The user type named in the XML now exists in the shared user types, with the comment's
		// type as its base.
		UserTypeObject userType = AnnotationData.getInstance().userTypes.getSpecificType("mine");
		assertEquals(AnnotationTypes.COMMENT, userType.getBaseType());
		// Red as red, green, blue and opacity components: 1, 0, 0, 1.
		assertEquals("1.0 0.0 0.0 1.0", userType.getTypeTextColor());
		// given no fill colour, the annotations list and chart draw it in the fallback colour
		assertEquals(Color.ALICEBLUE, AnnotationIconUtil.getIconColor(AnnotationTypes.COMMENT, "mine", null));
	}

	@Test
	void anAnnotationSpanningTheRangeIsInIt() {
		AnnotationData.getInstance().observableAnnotationList.clear();
		Annotations annotations = new Annotations("", 1000);
		// Spans records 10 to 100, so it covers the range 20 to 50 even though neither of its ends
		// lies inside that range.
		annotations.add(new Annotation(AnnotationTypes.ANNOTATION, 10, 100, "long"));
		assertEquals(1, annotations.getInRange(20, 50).size());
		AnnotationData.getInstance().observableAnnotationList.clear();
	}

	@Test
	void badXmlPropertiesAreRefusedWithTheSchemaReason(@TempDir Path dir) {
		Annotations annotations = new Annotations(dir + "/", 1000);
		// Each refusal comes back as a message starting with "Fail:", while a null return means
		// the properties were accepted; here 140 exceeds the yPos maximum of 100.
		assertEquals("Fail: Value of '140' is higher than set maximum 100.0",
				annotations.addAtXml(AnnotationTypes.COMMENT, 0, List.of("<<yPos>140</yPos>>")));
		assertEquals("Fail: Type 'text' does not allow empty values",
				annotations.addAtXml(AnnotationTypes.COMMENT, 0, List.of("<<text></text>>")));
		// Only the start of this message is checked.
		assertTrue(annotations.addAtXml(AnnotationTypes.COMMENT, 0, List.of("<<bogus>1</bogus>>"))
				.startsWith("Fail: Invalid / over-used XML element 'bogus'"));
		// A colour is refused unless the same properties also name a user type.
		assertEquals("Fail: UserType required for color Specifications",
				annotations.addAtXml(AnnotationTypes.COMMENT, 0, List.of("<<textColor>red</textColor>>")));
	}

	@Test
	void typesAreFoundByTheirShownAndExportedNames() {
		// CSV export writes toString(), CSV import and the search dialog read the names back
		assertEquals(AnnotationTypes.COMMENT, AnnotationTypes.getByText(AnnotationTypes.COMMENT.toString()));
		assertEquals(AnnotationTypes.ANNOTATION, AnnotationTypes.getByText("Annotation"));
		// "Note" matches no type's name, so the lookup returns null rather than some default type.
		assertNull(AnnotationTypes.getByText("Note"));
	}
}
