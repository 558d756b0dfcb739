/*
 * Runs the built agent in a child JVM with the console launcher, on a copy of the demo.Example1
 * fixture, and checks the text it prints, with stderr merged into stdout. The run with no options
 * happens once in runWithoutOptions and fills plainOutput, so every test that reads that field
 * depends on it having run first. Other tests start their own runs with system properties.
 * framesAfter finds a failure message in that output and gathers the indented frame lines under
 * it. One test builds a ToThePointEq directly in this JVM.
 */
package check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opentest4j.AssertionFailedError;

/**
 * Starts the console launcher with the built agent jar on the fixture demo.Example1, as users do,
 * and reads what it prints.
 */
class AgentIT {
	
	/**
	 * Relative to the working directory, so the tests must run from the project root, where target
	 * holds the fixture, the agent jar and the launcher jar.
	 */
	private static final Path FIXTURE = Path.of("target/test-classes/demo/Example1.class");
	
	/**
	 * Example1 has ten tests: two pass (passes and atMostOne with 1), seven fail (five plain
	 * tests, twoFail counted once, and atMostOne with 2), and one is skipped (disabled).
	 */
	private static final String SUMMARY = "[2/10 tests successful] [7/10 tests failed] [1/10 test skipped]";
	
	// the fixture without its class Gone
	@TempDir
	static Path classPath;
	
	private static String plainOutput;
	
	@BeforeAll
	static void runWithoutOptions() throws Exception {
		// Only Example1.class is copied, so Gone is missing and classIsGone hits a
		// NoClassDefFoundError.
		Files.createDirectories(classPath.resolve("demo"));
		Files.copy(FIXTURE, classPath.resolve("demo/Example1.class"));
		plainOutput = run(classPath);
	}
	
	private static String run(Path classPath, String... options) throws IOException, InterruptedException {
		// Uses the java of the running JVM, so the child has the same feature version that
		// namesTheJavaVersionsOfANewerClass compares against.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-javaagent:target/test-instrumenter.jar"));
		// Options go before -jar, so they become JVM system properties and not launcher arguments.
		command.addAll(List.of(options));
		command.addAll(List.of("-jar", "target/junit-platform-console-standalone-1.12.2.jar", "execute",
				"--disable-banner", "--disable-ansi-colors", "--details=tree",
				"--class-path", classPath.toString(), "--select-class", "demo.Example1"));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Reads all output before waitFor, so the child cannot block on a full pipe.
		String output = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return output;
	}
	
	/**
	 * The stack frames that the failure list prints under a failure's message.
	 */
	private static List<String> framesAfter(String message) {
		int at = plainOutput.indexOf("=> " + message + "\n");
		assertTrue(at >= 0, message);
		// Skipping the message plus four characters ("=> " and the newline) lands on the next
		// line; frames are the lines indented by seven spaces that follow.
		return plainOutput.substring(at + message.length() + 4).lines()
				.takeWhile(line -> line.startsWith("       "))
				.map(String::strip)
				.toList();
	}
	
	@Test
	void hidesEngineNodeAndShortensSummary() {
		assertFalse(plainOutput.contains("JUnit Jupiter"), plainOutput);
		assertTrue(plainOutput.contains("Example1"));
		assertFalse(plainOutput.contains("tests found"));
		// The reduce keeps the last line of the output.
		assertEquals(SUMMARY, plainOutput.strip().lines().reduce((first, second) -> second).get());
	}
	
	@Test
	void failuresAreToThePoint() {
		assertFalse(plainOutput.contains("check.CheckThat"));
		assertFalse(plainOutput.contains("Caused by"));
		assertEquals(List.of("demo.Example1.equalsFails(Example1.java:25)"),
				framesAfter("words differ ==> expected: <expected> but was: <actual>"));
		assertEquals(List.of("demo.Example1.twoFail(Example1.java:30)"),
				framesAfter("two checks (2 failures)\n\tfirst ==> expected: <1> but was: <2>\n\tsecond ==> expected: <true> but was: <false>"));
		// Only the first frame is checked, since the method that called the lambda may follow it.
		assertEquals("demo.Example1.lambda$oneOfTwoFails$3(Example1.java:35)",
				framesAfter("only one ==> expected: <true> but was: <false>").get(0));
		assertEquals(List.of("demo.Example1.classIsGone(Example1.java:40)"), framesAfter("Class demo.Gone was not found"));
		assertEquals(List.of("demo.Example1.otherError(Example1.java:45)"), framesAfter("java.lang.StackOverflowError: deep"));
		assertEquals(List.of("demo.Example1.atMostOne(Example1.java:56)"),
				framesAfter("too big ==> expected: <true> but was: <false>"));
		
		// not an Error: as JUnit reports it
		List<String> frames = framesAfter("java.lang.IllegalStateException: plain");
		assertEquals("demo.Example1.runtimeException(Example1.java:50)", frames.get(0));
		// IllegalStateException is not an Error, so it stays unwrapped and its JDK frames with
		// module prefixes remain.
		assertTrue(frames.get(1).startsWith("java.base/"), frames.toString());
	}
	
	@Test
	void keepsExpectedAndActualForTools() {
		AssertionFailedError failure = new CheckThat.ToThePointEq(new AssertionFailedError("differ", 1, 2));
		assertEquals(1, failure.getExpected().getValue());
		assertEquals(2, failure.getActual().getValue());
		// A failure made without values must report none through the wrapper as well.
		assertFalse(new CheckThat.ToThePointEq(new AssertionFailedError("no values")).isExpectedDefined());
	}
	
	@Test
	void hidesSuccessfulTests() throws Exception {
		String output = run(classPath, "-Dchecks=hide-success");
		assertFalse(output.contains("passes()"), output);
		// "[1] 1" is the passing atMostOne invocation.
		assertFalse(output.contains("[1] 1"));
		assertTrue(output.contains("├─ equalsFails()"));
		assertTrue(output.contains("Example1"));
	}
	
	@Test
	void summaryOptions() throws Exception {
		// (?s) lets the dots cross newlines, and \Q...\E quotes the brackets in SUMMARY.
		assertTrue(run(classPath, "-Dsummary=time").matches("(?s).*\nTest run finished after \\d+ ms\n\\Q" + SUMMARY + "\\E\n"));
		String full = run(classPath, "-Dsummary=full");
		assertTrue(full.contains("[        10 tests found           ]"), full);
		assertFalse(full.contains(SUMMARY));
	}
	
	@Test
	void errorsVerboseTurnsTheAgentOff() throws Exception {
		String output = run(classPath, "-Dchecks=errors-verbose");
		assertTrue(output.contains("JUnit Jupiter"), output);
		assertTrue(output.contains("tests found"));
		assertTrue(output.contains("org.opentest4j.AssertionFailedError: first"));
	}
	
	@Test
	void namesTheJavaVersionsOfANewerClass(@TempDir Path newer) throws Exception {
		byte[] bytes = Files.readAllBytes(FIXTURE);
		int feature = Runtime.version().feature();
		// Class file bytes 6 and 7 hold the major version, which is the feature version plus 44;
		// for example, on Java 21 this writes 66, which is Java 22.
		bytes[6] = 0;
		bytes[7] = (byte) (feature + 45);
		Files.createDirectories(newer.resolve("demo"));
		Files.write(newer.resolve("demo/Example1.class"), bytes);
		String expected = "Cannot use demo.Example1: it was compiled (javac) with Java %d but the current runtime (java) is Java %d"
				.formatted(feature + 1, feature);
		String output = run(newer);
		assertTrue(output.contains(expected), output);
	}
}
