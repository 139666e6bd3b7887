package annotations;

/**
 * Object factory for the XML binding of AnnotationData: reading an annotations file fills the
 * shared AnnotationData instance rather than a new one.
 */
public class MyParamsFactory {

	private MyParamsFactory() {}

	public static AnnotationData createMyParams() {
		// Always the shared instance, so reading a file fills the existing data.
		return AnnotationData.getInstance();
	}
}
