package check;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.opentest4j.AssertionFailedError;
import org.opentest4j.MultipleFailuresError;
import org.opentest4j.ValueWrapper;

/**
 * The errors that the catch added by {@link TestInstrumenter#addCatch} throws in place of a test
 * failure. Each one is printed as its message alone, and its stack trace keeps only the frames of
 * the test's own code, so the first frame is the line of the test where the failure was raised.
 */
public class CheckThat {
	
	// frames of the test framework, the assertion library and the JDK
	private static final String[] hiddenFramePrefixs = { "org.junit.", "org.opentest4j.", "java.", "jdk.", "sun." };
	
	/**
	 * Gives the error the frames of the wrapped failure, less the hidden ones. No cause is set.
	 */
	private static void keepOwnFrames(Throwable error, Throwable wrapped) {
		error.setStackTrace(Arrays.stream(wrapped.getStackTrace())
				.filter(frame -> Arrays.stream(hiddenFramePrefixs).noneMatch(frame.getClassName()::startsWith))
				.toArray(StackTraceElement[]::new));
	}
	
	/**
	 * Keeps the expected and actual values, so tools can still show the difference.
	 */
	public static class ToThePointEq extends AssertionFailedError {
		
		private static final long serialVersionUID = 1L;
		
		private final AssertionFailedError wrapped;
		
		public ToThePointEq(AssertionFailedError e) {
			super(e.getMessage());
			wrapped = e;
			keepOwnFrames(this, e);
		}
		
		@Override
		public boolean isExpectedDefined() {
			return wrapped.isExpectedDefined();
		}
		
		@Override
		public boolean isActualDefined() {
			return wrapped.isActualDefined();
		}
		
		@Override
		public ValueWrapper getExpected() {
			return wrapped.getExpected();
		}
		
		@Override
		public ValueWrapper getActual() {
			return wrapped.getActual();
		}
		
		@Override
		public String toString() {
			String message = getMessage();
			return message == null || message.isBlank() ? wrapped.toString() : message;
		}
	}
	
	/**
	 * The heading line of the wrapped message, then each failure's message on a line of its own.
	 */
	public static class ToThePoints extends MultipleFailuresError {
		
		private static final long serialVersionUID = 1L;
		
		private final String heading;
		
		public ToThePoints(MultipleFailuresError e) {
			super(null, e.getFailures());
			heading = e.getMessage().split("\\R", 2)[0];
			keepOwnFrames(this, e);
		}
		
		@Override
		public String getMessage() {
			String separator = System.lineSeparator() + "\t";
			return getFailures().stream()
					.map(Throwable::getMessage)
					.collect(Collectors.joining(separator, heading + separator, ""));
		}
		
		@Override
		public String toString() {
			return getMessage();
		}
	}
	
	public static class NoClassFoundException extends RuntimeException {
		
		private static final long serialVersionUID = 1L;
		
		public NoClassFoundException(NoClassDefFoundError e) {
			super("Class %s was not found".formatted(e.getMessage().replace('/', '.')));
			keepOwnFrames(this, e);
		}
		
		@Override
		public String toString() {
			return getMessage();
		}
	}
	
	/**
	 * Any other error, named by its type and message.
	 */
	public static class ToThePoint extends Error {
		
		private static final long serialVersionUID = 1L;
		
		public ToThePoint(Error e) {
			super(e.toString());
			keepOwnFrames(this, e);
		}
		
		@Override
		public String toString() {
			return getMessage();
		}
	}
}
