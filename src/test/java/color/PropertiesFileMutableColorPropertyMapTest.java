package color;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A colour map whose file is not written yet, as on a first start, holds the default colours. */
class PropertiesFileMutableColorPropertyMapTest {

	@Test
	void aMapOfANewFileHoldsTheDefaultColors(@TempDir Path dir) {
		PropertiesFileMutableColorPropertyMap map = new PropertiesFileMutableColorPropertyMap(new File(dir.toFile(), "new-colors.properties"), null, null);
		assertEquals(Color.BLACK, map.getElementColor(ColoredElement.BACKGROUND));
	}
}
