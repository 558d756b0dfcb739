/*
 * Acts as a Java agent: premain reads options from the checks system property, records the classes
 * already loaded for each class loader, and registers a transformer that rewrites bytecode with
 * Javassist as later classes load. Every incoming class first passes through
 * doCommonModifications, which patches four named JUnit platform classes by replacing or wrapping
 * method bodies with Java source compiled into the class. Classes outside the library prefixes
 * then go through modifyClass, which adds a catch of Error to each @Test or @ParameterizedTest
 * method and rethrows failures as check.CheckThat error types. When patching fails, the error is
 * printed and the bytes that method received are returned.
 */
package check;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.Modifier;
import javassist.NotFoundException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;

/**
 * Instrumentation ({@link ClassFileTransformer}) tool that adds a
 * {@code try-catch} block to every test method to simplify their output in case
 * of failure.
 *
 * <p>
 * It also patches a few JUnit platform classes to shorten the printed test
 * summary and to hide boilerplate nodes of the test result tree.
 * </p>
 */
@SuppressWarnings("javadoc")
public class TestInstrumenter implements ClassFileTransformer {
	
	// libraries do not transform
	private static Set<String> modulePrefixs = Set.of(
			"java.",
			"jdk."
			);
	
	/**
	 * Prefixes are matched against the internal class name, which uses slashes, with plain
	 * startsWith. Because "java" has no trailing slash, it also skips names such as javax/... and
	 * javassist/..., and "check/" keeps the agent from instrumenting its own package.
	 */
	private static Set<String> packagePrefixs = Set.of(
			"[", // arrays
			"com/sun",
			"java",
			"jdk",
			"Ljdk.internal",
			"junit/framework",
			"junit/runner",
			"org/hamcrest",
			"org/junit",
			"org/opentest4j",
			"org/apiguardian",
			"org/eclipse",
			"sun.",
			"sun/",
			"check/"
			);
	
	/**
	 * Guards instrumentSwapPrintouts so that modifyPrintouts runs at most once per JVM, however
	 * many times the method is called.
	 */
	private static boolean isJUnitSummaryModified = false;
	
	/**
	 * Parsed once during class initialization, so changes to the checks property after this class
	 * loads have no effect.
	 */
	private static Map<String,String> opts = initOpts();
	
	/**
	 * Agent entry point, called before main when the JVM is started with this class as its agent.
	 */
	public static void premain(String agentArgs, Instrumentation inst) {
		
		// opted not to use checks
		if ("verbose".equals(opts.get("errors"))) return;
		
		// The single-argument addTransformer call below registers a transformer that is not
		// capable of retransformation, so classes already loaded at this point are only recorded
		// in classMap and never rewritten.
		AGENT = new TestInstrumenter();
		for (Class<?> clazz : inst.getAllLoadedClasses()) {
			AGENT.add(clazz);
		}
		inst.addTransformer(AGENT);
	}
	
	/**
	 * Turns the checks property into a map. For example
	 * "hide-success_and_simplify-summary_and_errors-verbose" gives {hide=success,
	 * simplify=summary, errors=verbose}. A bare key such as "foo" maps to "on", and in "a-b-c"
	 * only "b" is kept. A key repeated in one property value makes Collectors.toMap throw
	 * IllegalStateException during class initialization. An unset property becomes "", and the
	 * empty pieces are filtered out, so the map is empty.
	 */
	private static Map<String,String> initOpts() {
		Function<String,String[]> splitOpts = opt -> opt.split("_and_");
		Function<String,Map<String,String>> mkOpts =
				it -> Arrays.stream(splitOpts.apply(it))
					.filter(it2 -> !it2.isEmpty())
					.map(it2 -> it2.split("-"))
					.collect(Collectors.toMap(it2 -> it2[0], it2 -> it2.length == 1 ? "on" : it2[1]));
		return mkOpts.apply(Optional.ofNullable(System.getProperty("checks")).orElse(""));
	}
	
	/**
	 * Stays null when premain returns early because errors is set to verbose.
	 */
	private static TestInstrumenter AGENT = null;
	
	/**
	 * Functional interfaces like the java.util.function ones, except that they may throw checked
	 * exceptions. This lets Javassist calls that throw CannotCompileException or NotFoundException
	 * be passed as lambdas or method references.
	 */
	public interface ExcConsumer<T> {
		void consume(T a) throws Exception;
	}
	
	public interface ExcBiConsumer<T,U> {
		void consume(T a, U b) throws Exception;
	}
	
	public interface ExcBiFunction<T,U,V> {
		V apply(T a, U b) throws Exception;
	}
	
	/**
	 * Keyed weakly by class loader, so recording a class does not keep its loader from being
	 * garbage collected. WeakHashMap accepts the null key that the bootstrap loader reports.
	 */
	private final Map<ClassLoader, Set<String>> classMap = new WeakHashMap<>();
	
	private void add(Class<?> clazz) {
		add(clazz.getClassLoader(), clazz.getName());
	}
	
	private void add(ClassLoader loader, String name) {
		// transform can be called concurrently from several class-loading threads, and neither
		// WeakHashMap nor HashSet is thread-safe, so every access goes through this lock.
		synchronized (classMap) {
			Set<String> classes = classMap.get(loader);
			if (classes == null) {
				classes = new HashSet<>();
				classMap.put(loader, classes);
			}
			classes.add(name);
		}
	}
	
	/**
	 * Chooses a patch by exact internal class name. Each patch gets its own fresh copy of the
	 * class from the ClassPool, and any other class is returned unchanged. ConsoleLauncher is
	 * checked first only to return its bytes untouched.
	 */
	private byte[] doCommonModifications(String className, byte[] bytes) {
		if (className.equals("org/junit/platform/console/ConsoleLauncher")) return bytes;
		if (className.equals("org/junit/platform/launcher/core/EngineDiscoveryOrchestrator")) {
			return modifyClassBy(className, bytes, TestInstrumenter::instrumentUnsupportedClassVersion);
		}
		if (className.equals("org/junit/platform/launcher/listeners/MutableTestExecutionSummary")) {
			return modifyClassBy(className, bytes, TestInstrumenter::instrumentJUnitSummary);
		}
		if (className.equals("org/junit/platform/console/tasks/TreePrinter")) {
			return modifyClassBy(className, bytes, TestInstrumenter::instrumentCollapseTestResultStructure);
		}
		if (className.equals("org/junit/platform/launcher/TestIdentifier")) {
			return modifyClassBy(className, bytes, TestInstrumenter::instrumentTestDisplayName);
		}
		return bytes;
	}
	
	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		// Records the class before any patching, so it is recorded even when patching later fails.
		add(loader, className);

		byte[] bytes = doCommonModifications(className, classfileBuffer);
		
		// Only classes whose names match none of the library prefixes, such as user test classes,
		// get the test-method catch blocks.
		if (packagePrefixs.stream().noneMatch(className::startsWith)) {
			return modifyClass(className, bytes);
		}
		
		return bytes;
	}

	@Override
	public byte[] transform(Module module, ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		// Module.getName returns null for an unnamed module, which is where classpath classes
		// load, so null here means a classpath class.
		String moduleName = module == null ? null : module.getName();

		byte[] bytes = doCommonModifications(className, classfileBuffer);
		
		// Classes in named modules outside java.* and jdk.*, and unnamed-module classes outside
		// the library prefixes, are delegated to the module-less transform, which records the
		// loader and applies the package filter.
		if (moduleName != null && modulePrefixs.stream().noneMatch(moduleName::startsWith) ||
			moduleName == null && packagePrefixs.stream().noneMatch(className::startsWith))
		{
			return transform(loader, className, classBeingRedefined, protectionDomain, bytes);
		}
		
		// Reached only by classes in java.* or jdk.* modules, and by unnamed-module classes that
		// match a library prefix.
		if (packagePrefixs.stream().noneMatch(className::startsWith)) {
			return modifyClass(className, bytes);
		}
		
		return transform(loader, className, classBeingRedefined, protectionDomain, bytes);
	}
	
	/**
	 * The class is looked up by name in the default ClassPool, which reads it from the pool's
	 * class path rather than from the bytes argument. If the lookup or instrumentation throws, a
	 * one-line notice is printed and the bytes argument is returned as it came in.
	 */
	private byte[] modifyClass(String className, byte[] bytes) {
		ClassPool pool = ClassPool.getDefault();
		
		String classNameDot = className.replace("/", ".");
		
		// CtClass::detach is the closing action given to Resource, so the class leaves the pool
		// when the try block ends.
		try (Resource<CtClass> resource = Resource.of(pool.get(classNameDot), CtClass::detach)) {
			bytes = instrumentCatch(bytes, resource.get());
		}
		catch (Exception e) {
			System.out.printf("CheckThat could not simplify error messages in %s%n", className);
		}
		
		return bytes;
	}
	
	@SafeVarargs
	private static byte[] modifyClassBy(String className, byte[] bytes, ExcConsumer<CtClass>... consumers) {
		ClassPool pool = ClassPool.getDefault();
		
		String classNameDot = className.replace("/", ".");
		try (Resource<CtClass> resource = Resource.of(pool.get(classNameDot), CtClass::detach)) {
			CtClass cc = resource.get();
			
			for (ExcConsumer<CtClass> consumer : consumers) {
				try {
					consumer.consume(cc);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// toBytecode is called after all consumers have run, so every successful patch ends up
			// in the returned bytes.
			bytes = cc.toBytecode();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return bytes;
	}
	
	/**
	 * Replaces the body of printSource(PrintWriter, TestIdentifier) with an empty block, so that
	 * method prints nothing.
	 */
	private static void instrumentSkipSourceDisplayLine(CtClass cc) throws Exception {
		transformClass("""
			    {
			    }
			""", CtBehavior::setBody, cc,
				"printSource", "java.io.PrintWriter", "org.junit.platform.launcher.TestIdentifier");
	}
	
	/**
	 * Applies wrapper to the first declared method named target whose parameter types match
	 * directTypeNames exactly. When no method matches, findFirst().get() throws
	 * NoSuchElementException. That exception, like any compile error from the wrapper, is printed
	 * and swallowed, so the caller carries on.
	 */
	private static void transformClass(String code, ExcBiConsumer<CtMethod,String> wrapper, CtClass cc, String target, String... directTypeNames) {
		try {
			CtMethod meth = getMethodsByParamTypes(cc, target, directTypeNames).findFirst().get();
			wrapper.consume(meth, code);
		}
		catch (Exception e) {
			e.printStackTrace();
			System.err.println("CheckThat agent didn't succeed, moving on");
		}
	}
	
	private static void instrumentUnsupportedClassVersion(CtClass cc) throws Exception {
		// Javassist's addCatch source sees the caught exception as $e. The original exception is
		// rethrown unless a version-mismatch cause is found somewhere in its chain.
		String code = """
			    {
			        String unsupportedMsg = findUnsupportedClassVersionCauseBody($e);
			        if (unsupportedMsg != null) {
			            throw new check.WrongJavaVersionError(unsupportedMsg);
			        } else {
			            throw $e;
			        }
			    }
			""";

		
		// The message after the class name is reduced to digits, with each ")" turned into a space. For example,
		// "(class file version 65.0), ... up to 61.0" becomes "65 61". Subtracting 44 maps a
		// class-file major version to its Java release, giving Java 21 and Java 17.
		String helperSource = """
			    private static String findUnsupportedClassVersionCauseBody(java.lang.Throwable t) {
			        if (t instanceof check.WrongJavaVersionError) {
			            throw new check.WrongJavaVersionError(t.getMessage());
			        }
			        
			        if (t instanceof java.lang.UnsupportedClassVersionError) {
			            String msg = t.getMessage();
			            String className = msg.split(" ")[0].replaceAll("/", ".");
			            String[] parts = msg.substring(msg.indexOf(" "))
			                .replaceAll("[.]0", "")
			                .replaceAll("[^0-9)]+", "")
			                .replaceAll("[)]", " ")
			                .split(" ");
			            int majorVersionOffset = 44;
			            int compiledVersion = Integer.parseInt(parts[0]) - majorVersionOffset;
			            int runtimeVersion = Integer.parseInt(parts[1]) - majorVersionOffset;
			            Object[] varargs = { className, Integer.valueOf(compiledVersion), Integer.valueOf(runtimeVersion) };
			            return "Cannot use %s: it was compiled (javac) with Java %d but the current runtime (java) is Java %d".formatted(varargs);
			        }
			        
			        if (t.getCause() == null)    return null;
			        return findUnsupportedClassVersionCauseBody(t.getCause());
			    }
			""";

		// The helper is added before the catch is installed because the catch source calls it, and
		// Javassist compiles that call against the methods the class already has.
		cc.addMethod(CtNewMethod.make(helperSource, cc));
		// The catch covers java.lang.Throwable, so any failure in discoverSafely with the listed
		// four parameter types passes through the helper before propagating.
		transformClass(code, (m, b) -> { m.addCatch(b, ClassPool.getDefault().get("java.lang.Throwable")); }, cc,
				"discoverSafely",
				"org.junit.platform.launcher.LauncherDiscoveryRequest",
				"org.junit.platform.launcher.core.EngineDiscoveryOrchestrator$Phase",
				"org.junit.platform.launcher.LauncherDiscoveryListener",
				"java.util.function.Function");
	}
	
	private static void instrumentSwapPrintouts(CtClass cc) throws Exception {
		if (isJUnitSummaryModified) return;
		isJUnitSummaryModified = true;
		
		modifyPrintouts(cc);
	}
	
	/**
	 * Adds two public static fields and then compiles code that refers to them by class name. The
	 * fields must exist before those bodies are compiled, or compilation fails.
	 */
	private static void modifyPrintouts(CtClass cc) throws Exception {
		instrumentJUnitSummary(cc);
		
		CtField staticPrintListener = CtField.make("""
			org.junit.platform.console.tasks.TreePrintingListener staticPrintListener = null;
			""", cc);
		staticPrintListener.setModifiers(Modifier.PUBLIC | Modifier.STATIC);
		cc.addField(staticPrintListener);
		
		CtField staticRoot = CtField.make("""
			org.junit.platform.console.tasks.TreeNode printRoot = null;
			""", cc);
		staticRoot.setModifiers(Modifier.PUBLIC | Modifier.STATIC);
		cc.addField(staticRoot);
		
		// Replaces the body of testPlanExecutionFinished(TestPlan), so its original work no longer
		// runs.
		transformClass("""
			    {
			        if (org.junit.platform.console.tasks.TreePrintingListener.staticPrintListener != null) {
			            java.lang.System.out.println("execution finished, doing nothing, but got the static field");
			        }
			    }
			""",
				CtBehavior::setBody, cc, "testPlanExecutionFinished", "org.junit.platform.launcher.TestPlan");
		
		// insertAfter runs only on a normal return, so printRoot is set only when
		// testPlanExecutionStarted completes without throwing.
		transformClass("""
			    org.junit.platform.console.tasks.TreePrintingListener.printRoot = $0.root;
			""", (m, s) -> m.insertAfter(s), cc,
				"testPlanExecutionStarted", "org.junit.platform.launcher.TestPlan");
		
		// Only the first declared constructor is patched. An instance built through any other
		// constructor is not stored in staticPrintListener.
		cc.getDeclaredConstructors()[0].insertAfter("""
			    org.junit.platform.console.tasks.TreePrintingListener.staticPrintListener = $0;
			""");
		
		// Writing myField compiles only if the MutableTestExecutionSummary class seen by the pool
		// already has the static field that instrumentJUnitSummary adds.
		String getTreePrinterSource = """
			    public org.junit.platform.console.tasks.TreePrinter getTreePrinter() {
			        org.junit.platform.launcher.listeners.MutableTestExecutionSummary.myField = 2;
			        return treePrinter;
			    }
			""";
		cc.addMethod(CtMethod.make(getTreePrinterSource, cc));
		
		String getRootSource = """
			    public org.junit.platform.console.tasks.TreeNode getRoot() {
			        return root;
			    }
			""";
		cc.addMethod(CtMethod.make(getRootSource, cc));
		
		String getStaticPrintListenerSource = """
			    public static org.junit.platform.console.tasks.TreePrintingListener getStaticPrintListener() {
			        return staticPrintListener;
			    }
			""";
		cc.addMethod(CtMethod.make(getStaticPrintListenerSource, cc));
	}
	
	/**
	 * The field is added before the summary property is checked, so myField exists even in "full"
	 * mode. Javassist's compiler has no autoboxing or varargs, which is why the body boxes with
	 * Long.valueOf and builds Object arrays. The doubled %% survives String.format as a single %.
	 */
	private static void instrumentJUnitSummary(CtClass cc) throws Exception {
		String code = """
			    int myField = 1;
			""";
		CtField myField = CtField.make(code, cc);
		myField.setModifiers(Modifier.PUBLIC | Modifier.STATIC);
		cc.addField(myField);
		
		String prop = System.getProperty("summary", "off");
		// "full" keeps JUnit's original printTo output.
		if (prop.equals("full")) return;
		// With "time", a line with the run time in milliseconds is printed first. Otherwise the
		// first printf gets an empty format and prints nothing.
		boolean isTime = prop.equals("time");
		// Example: found 5, succeeded 3, skipped 1 gives failCount 5-3-1 = 1 and prints "[3/5
		// tests successful] [1/5 test failed] [1/5 test skipped]". With 4 of 4 succeeded it prints
		// "[All 4/4 tests successful]". With 0 found, 0 == 0 also prints "[All 0/0 tests
		// successful]".
		String summary = String.format("""
			{
				        	$1.printf(%s,
								new Object[]{
									Long.valueOf(java.time.Duration.ofNanos(this.timeFinishedNanos - this.timeStartedNanos).toMillis())
								}
							);
			
							$1.printf("[%%s%%d/%%d test%%s successful]",
								new Object[]{
									getTestsSucceededCount() == getTestsFoundCount() ? "All " : "",
									Long.valueOf(getTestsSucceededCount()),
									Long.valueOf(getTestsFoundCount()),
									getTestsSucceededCount() == 1 ? "" : "s"
								}
							);
			
							long failCount = getTestsFoundCount() - getTestsSucceededCount() - getTestsSkippedCount();
			
							if (failCount != 0L) {
								$1.printf(" [%%s%%d/%%d test%%s failed]",
									new Object[]{
										failCount == getTestsFoundCount() ? "All " : "",
										Long.valueOf(failCount),
										Long.valueOf(getTestsFoundCount()),
										failCount == 1L ? "" : "s"
									}
								);
							}
			
							if (getTestsSkippedCount() != 0L) {
								$1.printf(" [%%d/%%d test%%s skipped]",
									new Object[]{
										Long.valueOf(getTestsSkippedCount()),
										Long.valueOf(getTestsFoundCount()),
										getTestsSkippedCount() == 1L ? "" : "s"
									}
								);
							}
			
							$1.println();
							$1.flush();
						}
			""", isTime ? "\"Test run finished after %d ms%n\"" : "\"\"");
		// Matched by the single PrintWriter parameter, so only the printTo(PrintWriter) overload
		// is replaced.
		transformClass(summary, CtBehavior::setBody, cc, "printTo", "java.io.PrintWriter");
	}
	
	/**
	 * Removes the three engine names from every display name, so a root node named "JUnit Jupiter"
	 * becomes "". replaceAll takes a regex, which is safe here only because these names contain no
	 * regex metacharacters.
	 */
	private static void instrumentTestDisplayName(CtClass cc) throws Exception {
		String instrBody = """
			    {
			        return $0.displayName
			            .replaceAll("JUnit Platform Suite", "")
			            .replaceAll("JUnit Vintage", "")
			            .replaceAll("JUnit Jupiter", "");
			    }
			""";
		
		// No parameter types are given, so only the no-argument getDisplayName matches.
		transformClass(instrBody,
				CtBehavior::setBody, cc, "getDisplayName");
	}
	
	/**
	 * Adds three helper methods to the tree printer and calls them at the start of
	 * print(TreeNode), so visibility flags are set before the original printing code reads them.
	 */
	private static void instrumentCollapseTestResultStructure(CtClass cc) throws Exception {
		
		// Matched with contains, so any hide value containing "success" turns on hiding of passed
		// tests.
		boolean doHideSuccess = opts.getOrDefault("hide", "").contains("success");
		boolean doHideStacktraces = opts.getOrDefault("simplify", "").contains("summary");
		
		// Hides nodes without an identifier, engine root nodes, and any node whose display name is
		// blank. Since getDisplayName is also patched to strip the engine names, the isBlank check
		// is what catches those roots in practice.
		final String setBoilerplateInvisibleSource = """
			    private void setBoilerplateInvisible(org.junit.platform.console.tasks.TreeNode node) {
			        if (node.identifier().isEmpty()) {
			            node.visible = false;
			            return;
			        }
			    
			        org.junit.platform.launcher.TestIdentifier id = (org.junit.platform.launcher.TestIdentifier)node.identifier().get();
			        java.lang.String name = id.getDisplayName();
			    
			        if (name.equals("JUnit Jupiter") || name.equals("JUnit Vintage") || name.equals("JUnit Platform Suite") || name.isBlank()) {
			            node.visible = false;
			        }
			    }
			""";
		// Walks the tree in pre-order and applies setBoilerplateInvisible to every node, leaf
		// nodes included.
		final String recSetBoilerplateInvisibleSource = """
			    private void recSetBoilerplateInvisible(org.junit.platform.console.tasks.TreeNode node) {
			        setBoilerplateInvisible(node);
			    
			        java.util.Iterator it = node.children.iterator();
			        while (it.hasNext()) {
			            org.junit.platform.console.tasks.TreeNode next = (org.junit.platform.console.tasks.TreeNode)it.next();
			            recSetBoilerplateInvisible(next);
			        }
			    }
			""";
		// Post-order walk that returns whether the node stays relevant. A node stays visible only
		// if it was visible and it either did not succeed or has a failed descendant. For example,
		// a passing class node with one failing test stays visible while its passing sibling tests
		// are hidden. A node with no result yet counts as not successful.
		final String recSetTestVisibilitySource = """
			    private boolean recSetTestVisibility(org.junit.platform.console.tasks.TreeNode node) {
			        java.util.Optional ter = node.result();
			        boolean wasOriginallyVisible = node.visible;
			    
			        boolean isSuccess = ter.isPresent() && ((org.junit.platform.engine.TestExecutionResult)ter.get()).getStatus() == org.junit.platform.engine.TestExecutionResult.Status.SUCCESSFUL;
			    
			        boolean hasFailedChildren = false;
			        java.util.Iterator it = node.children.iterator();
			        while (it.hasNext()) {
			            org.junit.platform.console.tasks.TreeNode next = (org.junit.platform.console.tasks.TreeNode)it.next();
			            boolean hasFailedChild = recSetTestVisibility(next);
			            hasFailedChildren = hasFailedChildren || hasFailedChild;
			        }
			    
			        java.util.Optional nodeId = node.identifier();
			        boolean nameIsBoring = nodeId.isEmpty() || ((org.junit.platform.launcher.TestIdentifier)nodeId.get()).getDisplayName().isBlank();
			    
			        boolean needsVisible = wasOriginallyVisible && (!isSuccess || hasFailedChildren);
			        if (!needsVisible || nameIsBoring) {
			            node.visible = false;
			        }
			        return needsVisible;
			    }
			""";
		
		// Added in this order, but each is compiled only when it is added, so
		// setBoilerplateInvisible must come first because recSetBoilerplateInvisible calls it.
		// recSetTestVisibility calls only itself, so its place in the order does not matter.
		cc.addMethod(CtNewMethod.make(setBoilerplateInvisibleSource, cc));
		cc.addMethod(CtNewMethod.make(recSetBoilerplateInvisibleSource, cc));
		cc.addMethod(CtNewMethod.make(recSetTestVisibilitySource, cc));
		
		// Without hide-success, the placeholder is the empty string and only the boilerplate pass
		// runs.
		String insert = """
			{
			    %s
			    recSetBoilerplateInvisible($1);
			}
			""".formatted(doHideSuccess ? "recSetTestVisibility($1);" : "");
		transformClass(insert, CtBehavior::insertBefore, cc, "print", "org.junit.platform.console.tasks.TreeNode");
	}
	
	/**
	 * A method matches only if its name is equal and its ordered list of parameter type names
	 * equals paramNames exactly. Javassist names nested classes with "$", as in
	 * EngineDiscoveryOrchestrator$Phase. A method whose parameter types cannot be resolved is
	 * treated as not matching.
	 */
	private static Stream<CtMethod> getMethodsByParamTypes(CtClass cc, String targetMethodName, String... paramNames) {
		List<String> toFind = Arrays.asList(paramNames);
		return Arrays.stream(cc.getDeclaredMethods())
				.filter(m -> m.getName().equals(targetMethodName))
				.filter(m -> {
					try {
						return Arrays.stream(m.getParameterTypes())
								.map(CtClass::getName)
								.toList()
								.equals(toFind);
					}
					catch (Exception e) {
						return false;
					}
				});
	}
	
	private byte[] instrumentCatch(byte[] bytes, CtClass cc) throws IOException, CannotCompileException {
		// modify all methods annotated with @Test or @ParameterizedTest
		List<CtMethod> ctEntryPoints = Arrays.stream(cc.getDeclaredMethods())
				.filter(m -> m.hasAnnotation(Test.class) || m.hasAnnotation(ParameterizedTest.class))
				.toList();
		// Returning the original bytes skips reserializing classes that have no test methods.
		if (ctEntryPoints.isEmpty()) {
			return bytes;
		}
		
		// A failure on one method is reported and the loop continues, so the other test methods in
		// the class are still wrapped.
		ctEntryPoints.stream().forEach(method -> {
			try {
				addCatch(method);
			}
			catch (Exception e) {
				System.err.println("CheckThat error message simplification problem");
			}
		});
		
		return cc.toBytecode();
	}

	/**
	 * The catch wraps the whole method body. Only Errors are caught, so checked and runtime
	 * exceptions pass through unchanged. AssertionFailedError and MultipleFailuresError are
	 * AssertionErrors and are caught here. A MultipleFailuresError holding exactly one
	 * AssertionFailedError is unwrapped to the single-failure form, NoClassDefFoundError gets its
	 * own wrapper, and any other Error, such as StackOverflowError, becomes ToThePoint.
	 */
	public void addCatch(CtMethod method) throws CannotCompileException, NotFoundException {
		final String body = """
			    if ($e instanceof org.opentest4j.AssertionFailedError) {
			        throw new check.CheckThat.ToThePointEq((org.opentest4j.AssertionFailedError)$e);
			    } else {
			        if ($e instanceof org.opentest4j.MultipleFailuresError) {
			            org.opentest4j.MultipleFailuresError mfe = (org.opentest4j.MultipleFailuresError)$e;
			            if (mfe.getFailures().size() == 1 && mfe.getFailures().get(0) instanceof org.opentest4j.AssertionFailedError) {
			                throw new check.CheckThat.ToThePointEq((org.opentest4j.AssertionFailedError)mfe.getFailures().get(0));
			            }
			            throw new check.CheckThat.ToThePoints(mfe);
			        } else if ($e instanceof java.lang.NoClassDefFoundError) {
			            throw new check.CheckThat.NoClassFoundException((java.lang.NoClassDefFoundError)$e);
			        } else {
			            throw new check.CheckThat.ToThePoint($e);
			        }
			    }
			""";
		method.addCatch(body, ClassPool.getDefault().get("java.lang.Error"));
	}
	
	/**
	 * Rethrows any {@link Throwable} without the compiler requiring it to be
	 * declared. The {@link RuntimeException} return type lets callers write
	 * <code>throw sneakyThrow(t)</code> so the compiler sees the control flow end.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The cast to T is erased at compile time, so the JVM performs no runtime check and the
		// original Throwable is thrown as-is.
		throw (T) t;
	}
	
}
