package check;

/**
 * Thrown by the patched test discovery in place of an {@link UnsupportedClassVersionError}, with a
 * message that names the Java version a test class was compiled for and the one that runs it.
 */
public class WrongJavaVersionError extends Error {
	
	private static final long serialVersionUID = 1L;
	
	public WrongJavaVersionError(String message) {
		super(message);
	}
}
