package check;

import check.TestInstrumenter.ExcConsumer;

/**
 * Holds a value for a {@code try}-with-resources block and hands it to the closer when the block
 * ends, for example a Javassist {@code CtClass} to {@code CtClass::detach}.
 */
public class Resource<T> implements AutoCloseable {
	
	private final T value;
	private final ExcConsumer<T> closer;
	
	private Resource(T value, ExcConsumer<T> closer) {
		this.value = value;
		this.closer = closer;
	}
	
	public static <T> Resource<T> of(T value, ExcConsumer<T> closer) {
		return new Resource<>(value, closer);
	}
	
	public T get() {
		return value;
	}
	
	@Override
	public void close() throws Exception {
		closer.consume(value);
	}
}
