package demo;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Fixture of the agent's integration test, run by it in a child console launcher. Most of its
 * tests fail on purpose, so the project's own test runs must not pick it up.
 */
class Example1 {
	
	@Test
	void passes() {
		assertEquals(2, 1 + 1);
	}
	
	@Test
	void equalsFails() {
		assertEquals("expected", "actual", "words differ");
	}
	
	@Test
	void twoFail() {
		assertAll("two checks", () -> assertEquals(1, 2, "first"), () -> assertTrue(false, "second"));
	}
	
	@Test
	void oneOfTwoFails() {
		assertAll(() -> assertEquals(1, 1), () -> assertTrue(false, "only one"));
	}
	
	@Test
	void classIsGone() {
		new Gone();
	}
	
	@Test
	void otherError() {
		throw new StackOverflowError("deep");
	}
	
	@Test
	void runtimeException() {
		throw new IllegalStateException("plain");
	}
	
	@ParameterizedTest
	@ValueSource(ints = { 1, 2 })
	void atMostOne(int number) {
		assertTrue(number <= 1, "too big");
	}
	
	@Disabled
	@Test
	void disabled() {
	}
}

/**
 * Left out of the class path that the child run gets.
 */
class Gone {
}
