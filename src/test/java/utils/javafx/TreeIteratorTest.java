/*
 * Checks TreeIterator with true as its second argument: the root comes first, then a and b, then
 * a1 and b1, then a11, with siblings kept in the order they were added.
 */
package utils.javafx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TreeItem;

import org.junit.jupiter.api.Test;

/** The top-down iteration of a channel tree returns every item, level by level. */
class TreeIteratorTest {

	@Test
	void topDownReturnsEveryLevelInTurn() {
		// a holds a1, which holds a11; b holds b1, so the tree is three levels deep below root.
		TreeItem<String> a = new TreeItem<>("a"), b = new TreeItem<>("b"), a1 = new TreeItem<>("a1");
		a.getChildren().add(a1);
		b.getChildren().add(new TreeItem<>("b1"));
		a1.getChildren().add(new TreeItem<>("a11"));
		TreeItem<String> root = new TreeItem<>("root");
		root.getChildren().addAll(List.of(a, b));
		List<String> order = new ArrayList<>();
		new TreeIterator<>(root, true).forEachRemaining(item -> order.add(item.getValue()));
		assertEquals(List.of("root", "a", "b", "a1", "b1", "a11"), order);
	}
}
