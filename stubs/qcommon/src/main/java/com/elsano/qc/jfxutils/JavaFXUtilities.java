// Replaces a class of the maker's library (JavaFX helpers); written from its callers in the project.
package com.elsano.qc.jfxutils;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Static helpers for the FX thread, placing stages and popups on screen, and converting colours.
 */
public final class JavaFXUtilities {

	private JavaFXUtilities() {
	}

	/**
	 * Runs the action at once when called on the FX thread, otherwise queues it there.
	 */
	public static void runOnFxThread(Runnable runnable) {
		if (Platform.isFxApplicationThread()) {
			runnable.run();
		} else {
			Platform.runLater(runnable);
		}
	}

	/**
	 * The node's local bounds in screen coordinates.
	 */
	public static Bounds screenCoordinates(Node node) {
		return node.localToScreen(node.getBoundsInLocal());
	}

	/**
	 * Screen x of the node's top-left corner.
	 */
	public static double screenX(Node node) {
		Point2D p = node.localToScreen(0.0, 0.0);
		return p == null ? 0.0 : p.getX();
	}

	/**
	 * Screen y of the node's top-left corner.
	 */
	public static double screenY(Node node) {
		Point2D p = node.localToScreen(0.0, 0.0);
		return p == null ? 0.0 : p.getY();
	}

	/**
	 * The screen that holds most of the stage (the primary screen when it lies on none).
	 */
	public static Screen stageScreen(Stage stage) {
		return windowScreen(stage);
	}

	/**
	 * Position of the screen in {@link Screen#getScreens()}, or -1.
	 */
	public static int screenIndex(Screen screen) {
		return Screen.getScreens().indexOf(screen);
	}

	/**
	 * Centres a stage of the given size over its owner, or on its screen when it has no owner.
	 */
	public static void centreStage(Stage stage, double width, double height) {
		Window owner = stage.getOwner();
		if (owner != null) {
			centreOver(stage, width, height, owner.getX(), owner.getY(), owner.getWidth(), owner.getHeight());
		} else {
			Rectangle2D bounds = windowScreen(stage).getVisualBounds();
			centreOver(stage, width, height, bounds.getMinX(), bounds.getMinY(), bounds.getWidth(), bounds.getHeight());
		}
	}

	/**
	 * Centres a stage of the given size over the window that shows the parent scene.
	 */
	public static void centreStage(Stage stage, double width, double height, Scene parentScene) {
		Window parent = parentScene.getWindow();
		centreOver(stage, width, height, parent.getX(), parent.getY(), parent.getWidth(), parent.getHeight());
	}

	/**
	 * Places the stage next to its owner, top edges level: on the right when it fits on the owner's
	 * screen, else on the left, else centred over the owner. The stage must be showing so that it
	 * has its real size.
	 */
	public static void positionAlongsideOwner(Stage stage, Stage owner) {
		if (owner == null) {
			stage.centerOnScreen();
			return;
		}
		Rectangle2D screen = windowScreen(owner).getVisualBounds();
		double w = stage.getWidth();
		double x;
		if (owner.getX() + owner.getWidth() + w <= screen.getMaxX()) {
			x = owner.getX() + owner.getWidth();
		} else if (owner.getX() - w >= screen.getMinX()) {
			x = owner.getX() - w;
		} else {
			x = owner.getX() + (owner.getWidth() - w) / 2.0;
		}
		double y = owner.getY();
		if (y + stage.getHeight() > screen.getMaxY()) {
			y = screen.getMaxY() - stage.getHeight();
		}
		stage.setX(Math.max(x, screen.getMinX()));
		stage.setY(Math.max(y, screen.getMinY()));
	}

	public static java.awt.Color jfxColorToAWTColor(Color color) {
		return new java.awt.Color((float) color.getRed(), (float) color.getGreen(), (float) color.getBlue(),
				(float) color.getOpacity());
	}

	public static Color awtColorToJFXColor(java.awt.Color color) {
		return Color.rgb(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() / 255.0);
	}

	/**
	 * Parses a hex colour such as "#FF0000" or "ff0000".
	 *
	 * @return the colour, or null when the text is empty or not a hex colour
	 */
	public static Color hex_2_rgb(String hex) {
		if (hex == null) {
			return null;
		}
		String s = hex.trim();
		if (s.startsWith("#")) {
			s = s.substring(1);
		} else if (s.startsWith("0x") || s.startsWith("0X")) {
			s = s.substring(2);
		}
		if (!s.matches("[0-9a-fA-F]{6}([0-9a-fA-F]{2})?")) {
			return null;
		}
		return Color.web("#" + s);
	}

	private static void centreOver(Stage stage, double width, double height, double x, double y, double w, double h) {
		stage.setX(x + (w - width) / 2.0);
		stage.setY(y + (h - height) / 2.0);
	}

	private static Screen windowScreen(Window window) {
		double w = Double.isNaN(window.getWidth()) ? 1.0 : Math.max(window.getWidth(), 1.0);
		double h = Double.isNaN(window.getHeight()) ? 1.0 : Math.max(window.getHeight(), 1.0);
		double x = Double.isNaN(window.getX()) ? 0.0 : window.getX();
		double y = Double.isNaN(window.getY()) ? 0.0 : window.getY();
		Screen best = Screen.getPrimary();
		double bestArea = 0.0;
		for (Screen screen : Screen.getScreensForRectangle(x, y, w, h)) {
			Rectangle2D b = screen.getBounds();
			double iw = Math.min(b.getMaxX(), x + w) - Math.max(b.getMinX(), x);
			double ih = Math.min(b.getMaxY(), y + h) - Math.max(b.getMinY(), y);
			double area = Math.max(iw, 0.0) * Math.max(ih, 0.0);
			if (area > bestArea) {
				bestArea = area;
				best = screen;
			}
		}
		return best;
	}
}
