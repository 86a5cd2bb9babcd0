/*
 * Reads a YAML document that maps type names to lists of rules and turns each rule into a
 * CustomInputRule. parse composes the node tree, and parseTuple resolves each top-level key to a
 * type descriptor, wrapping it once in an array term for every trailing "[]". parseRule then
 * builds a context predicate from optional pattern fields and tries the immediate, factory and
 * properties forms in that order. Every error is added to the DomainObjectRulesParsingMessage held
 * by exceptionMessages, with a location from describeLocation, before a BaseException is thrown.
 * parseRule catches that exception, so only the failing rule is dropped, while node-shape errors
 * at the top level propagate out of parse.
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.ReflectionException;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.commons.adt.CollectionUtils;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.environment.DomainObjectRulesParsingMessage;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.shaded.org.yaml.snakeyaml.Yaml;
import com.zalviren.shaded.org.yaml.snakeyaml.error.Mark;
import com.zalviren.shaded.org.yaml.snakeyaml.nodes.MappingNode;
import com.zalviren.shaded.org.yaml.snakeyaml.nodes.Node;
import com.zalviren.shaded.org.yaml.snakeyaml.nodes.NodeTuple;
import com.zalviren.shaded.org.yaml.snakeyaml.nodes.ScalarNode;
import com.zalviren.shaded.org.yaml.snakeyaml.nodes.SequenceNode;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ArrayTypeTerm;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.types.unification.terms.VariableTypeTerm;
import com.zalviren.util.TypeHelper;

import java.io.Reader;
import java.lang.reflect.Executable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public class YamlRuleParser {
	static {
		// Result unused; called for its initialisation side effects
		LogSupport.getLogger(YamlRuleParser.class);
	}

	/**
	 * Keyed by Class.getName, so "int" maps to the descriptor for int.class; findType checks this
	 * table first because ClassLoader.loadClass does not resolve primitive names.
	 */
	private static final Map<String, TypeDescriptor2> primitiveTypes = Stream.of(boolean.class, byte.class, char.class,
			float.class, double.class, int.class, long.class, short.class)
	                                .collect(CollectorUtils.toMap(Class::getName, TypeDescriptor2::of));

	private final ClassLoaderProvider classLoaderSource;

	/**
	 * Used only for a relative 'file' properties rule, whose resolved path is relativized against
	 * this directory.
	 */
	private final Path baseDirectory;
	/**
	 * Its base message is cast to DomainObjectRulesParsingMessage at every error site, so it must
	 * hold a message of that type.
	 */
	private final BaseException exceptionMessages;
	/**
	 * Null means the rules were not read from a file: describeLocation then prints
	 * "internal-rules", and the 'file' properties form asserts it is set.
	 */
	@Nullable
	private final Path sourceFile;

	public YamlRuleParser(ClassLoaderProvider classLoaderSource,Path baseDirectory, BaseException exceptionMessages) {
		this(classLoaderSource,baseDirectory, null,exceptionMessages);
	}

	public YamlRuleParser(ClassLoaderProvider classLoaderSource, Path baseDirectory, @Nullable Path sourceFile,BaseException exceptionMessages) {
		this.classLoaderSource = classLoaderSource;
		this.baseDirectory = baseDirectory;
		this.sourceFile = sourceFile;
		this.exceptionMessages = exceptionMessages;
	}

	/**
	 * Returns an empty list if the document is empty.
	 */
	public final List<CustomInputRule> parse(Reader reader) {
		// SnakeYAML's compose returns null for an empty document, which the following check turns
		// into an empty list.
		final Yaml yaml = new Yaml();
		final Node rootNode = yaml.compose(reader);

		if (rootNode == null) {
			return Collections.emptyList();
		}
		// The root must be a mapping of type name to rule sequence; otherwise expectNode throws
		// and, as nothing here catches it, the exception leaves parse. The rules of every key are
		// flattened into one list in document order.
		return expectNode(rootNode, MappingNode.class).getValue().stream().map(this::parseTuple)
		                                              .flatMap(Collection::stream).collect(Collectors.toList());
	}

	/**
	 * Returns an empty list if the type cannot be found.
	 */
	private List<CustomInputRule> parseTuple(NodeTuple tuple) {
		final Node keyNode = tuple.getKeyNode();
		final Node valueNode = tuple.getValueNode();

		String typeText = expectNode(keyNode, ScalarNode.class).getValue();

		// Counts array dimensions by stripping "[]" suffixes, e.g. "int[][]" gives level 2 and
		// typeText "int".
		int level = 0;
		while (typeText.endsWith("[]")) {
			level++;
			typeText = typeText.substring(0, typeText.length() - 2);
		}

		TypeDescriptor2 type = findType(keyNode, typeText).orElse(null);

		// Rebuilds the dimensions around the element type, so "int[][]" becomes an array term of
		// an array term of int; a null type skips the loop.
		while (level > 0 && type != null) {
			level--;
			type = new ArrayTypeTerm(type);
		}

		// findType has already recorded the missing class, so the whole key and its rules are
		// skipped without throwing.
		if (type == null) {
			return Collections.emptyList();
		}

		final TypeDescriptor2 ruleType = type;
		final SequenceNode ruleNodes = expectNode(valueNode, SequenceNode.class);

		// A rule that fails yields an empty Optional and is filtered out, so one bad rule does not
		// discard its siblings.
		return ruleNodes.getValue().stream().map(entry -> parseRule(entry, ruleType)).filter(Optional::isPresent)
		                .map(Optional::get).collect(Collectors.toList());
	}

	/**
	 * Returns empty if the input cannot be found on the classpath.
	 */
	private Optional<TypeDescriptor2> findType(Node keyNode, String typeText) {
		// First try and check if it's a primitive
		final TypeDescriptor2 primitiveType = primitiveTypes.get(typeText);
		if (primitiveType != null) {
			return Optional.of(primitiveType);
		}

		// Then try and find a class
		try {
			// loadClass takes binary names, so a nested class must be written with '$', e.g.
			// "a.Outer$Inner".
			return Optional.of(TypeDescriptor2.of(classLoaderSource.getClassLoader().loadClass(typeText)));
		} catch (ClassNotFoundException exception) {
			((DomainObjectRulesParsingMessage)exceptionMessages.getBaseMessage()).addParsingError(describeLocation(keyNode),
					"Class '" + exception.getMessage() + "' cannot be found.");
			return Optional.empty();
		}
	}

	private Optional<? extends CustomInputRule> parseRule(Node ruleNode, TypeDescriptor2 type) {
		try {
			// The location is captured before the node is checked, so every rule this method
			// builds carries the position of its own YAML node.
			final String ruleLocation = describeLocation(ruleNode);
			final MappingNode ruleMap = expectNode(ruleNode, MappingNode.class);

			// Each of the five pattern keys is optional; the ones present are folded pairwise with
			// ContextPredicates.and, and a rule with none of them gets anyContext.
			final Predicate<ValueRequest> contextPredicate = Stream.of(
					findPredicate(ruleMap, "class", ContextPredicates::classNameMatches),
					findPredicate(ruleMap, "method", ContextPredicates::methodNameMatches),
					findPredicate(ruleMap, "parameter", ContextPredicates::parameterNameMatches),
					findPredicate(ruleMap, "classOrMethod", ContextPredicates::classOrMethodMatches),
					findPredicate(ruleMap, "concatenated", ContextPredicates::concatenatedMatches))
			                                                      .filter(Optional::isPresent).map(Optional::get)
			                                                      .reduce(ContextPredicates::and)
			                                                      .orElseGet(ContextPredicates::anyContext);

			// The forms are tried in a fixed order, so a rule holding both 'immediate' and
			// 'factory' keys becomes an immediate rule and the factory key is ignored.
			Optional<CustomInputRule> customInputRule = Optional.empty();
			// First, is it an immediate type?
			customInputRule = customInputRule.or(() -> ruleMap.getValue().stream().filter(
					tupleEntry -> expectNode(tupleEntry.getKeyNode(), ScalarNode.class).getValue().equals("immediate"))
			                                                  .findAny().map(tupleEntry -> {
						// For an array type only the component type is checked here, so int[]
						// passes through int while an array of a non-basic class fails.
						final Node immediateValueNode = tupleEntry.getValueNode();

						// The element type must be a String, primitive or boxed primitive
						final TypeDescriptor2 compareType = TypeTerms.isArrayType(type) ?
								((ArrayTypeTerm) type).getComponentType() :
								type;
						// String, primitive and boxed types are accepted; anything else is
						// recorded and the rule is dropped.
						if (!TypeTerms.stringType.equals(compareType) && !TypeTerms.isPrimitive(compareType) && !TypeTerms.isBoxed(compareType)) {
							throw new BaseException(((DomainObjectRulesParsingMessage)exceptionMessages.getBaseMessage()).addParsingError(describeLocation(tupleEntry.getKeyNode()),
									"Immediate rule is not a String, primitive or primitive object."));
						}

						// The full type is passed, so an array type expects a YAML sequence and
						// each element is parsed against the component type.
						final BlockResult blockResult =  parseImmediate(immediateValueNode, type);
						// Unboxing lets a boxed result such as Integer pass the check below as
						// int.
						final TypeDescriptor2 resultType = TypeHelper.unboxType(blockResult.getResult().getType());
						if (!TypeTerms.stringType.equals(resultType) //
								&& !TypeTerms.isPrimitive(resultType) //
								&& !TypeTerms.isArrayType(resultType)) {
							throw new BaseException(((DomainObjectRulesParsingMessage)exceptionMessages.getBaseMessage()).addParsingError(describeLocation(immediateValueNode),
									"Unknown primitive type '" + type + "'."));
						}

						// The rule keeps the built block, with its literal or array construction,
						// together with the context predicate and the source location.
						return new ImmediateTypeRule(classLoaderSource, contextPredicate, sourceFile, ruleLocation, blockResult);
					}));
			if (customInputRule.isPresent()) {
				return customInputRule;
			}

			// Second, is it a factory method?
			customInputRule = customInputRule.or(() -> ruleMap.getValue().stream().filter(
					tupleEntry -> expectNode(tupleEntry.getKeyNode(), ScalarNode.class).getValue().equals("factory"))
			                                                  .findAny().map(tupleEntry -> {
						// Check rule type
						if (TypeTerms.stringType.equals(type) || TypeTerms.isPrimitive(type) || TypeTerms.isBoxed(type) ||
								TypeTerms.isEnum(type)) {
							// Factory rules are limited to types other than String, primitives,
							// boxed primitives and enums, which are the kinds the immediate form
							// covers.
							throw new BaseException(((DomainObjectRulesParsingMessage)exceptionMessages.getBaseMessage()).addParsingError(describeLocation(tupleEntry.getKeyNode()),
									"Factory rule cannot be of primitive type."));
						}
						// The scalar form gives only the method, and ":()" is appended so it is
						// resolved as an empty parameter list.
						if (tupleEntry.getValueNode() instanceof ScalarNode) {
							final ScalarNode factoryMethodNode =
									expectNode(tupleEntry.getValueNode(), ScalarNode.class);
							ArgumentFlags factoryMethod =
									parseFactoryMethod(factoryMethodNode, factoryMethodNode.getValue() + ":()");

							// Check parameter number
							if (factoryMethod.getParameterTypes().length != 0) {
								throw new BaseException(((DomainObjectRulesParsingMessage)exceptionMessages.getBaseMessage())
										.addParsingError(describeLocation(expectNode(factoryMethodNode, ScalarNode.class)),
												"Factory method cannot take parameters."));
							}
							final TestTirBuilder testTirBuilder = TestTirBuilder.create(classLoaderSource);
							final Step step =
									testTirBuilder.invokeStatic(factoryMethod, Collections.emptyList());

							// The step is built with no helper blocks, since a call without
							// arguments needs no argument literals.
							final BlockResult blockResult = testTirBuilder.buildBlockResult((ActStep) step);
							return new FactoryRule(classLoaderSource, type, contextPredicate,
									sourceFile, ruleLocation, factoryMethod, blockResult);
						}
						// The mapping form needs a 'method' entry and may have a 'params'
						// sequence; any other value shape throws through expectNode.
						final MappingNode factoryMap =
								expectNode(tupleEntry.getValueNode(), MappingNode.class);

						// Find factory method
							ArgumentFlags factoryMethod =
								factoryMap.getValue().stream()
								                 .filter(entry -> expectNode(entry.getKeyNode(),
										                 ScalarNode.class)
										                 .getValue().equals("method")).map(
							                 entry -> expectNode(entry.getValueNode(), ScalarNode.class))
								                 .map(node -> parseFactoryMethod(node, node.getValue())) //
								                 .findAny().orElseThrow(() -> new BaseException(((DomainObjectRulesParsingMessage)exceptionMessages.getBaseMessage())
										.addParsingError(describeLocation(factoryMap), "Cannot find valid factory method.")));
						// Expected types come from the resolved method and are paired below, by
						// position, with the provided argument nodes.
						final Stream<TypeDescriptor2> expectedArgumentTypes =
								Stream.of(factoryMethod.getParameterTypes());

						// Read provided parameters from map
						final Stream<Node> providedArgumentNodes =
								factoryMap.getValue().stream()
								                 .filter(entry -> expectNode(entry.getKeyNode(),
										                 ScalarNode.class)
										                 .getValue().equals("params")).map(entry -> expectNode(entry.getValueNode(), SequenceNode.class)).findAny()
								                 .map(SequenceNode::getValue).map(List::stream)
								                 .orElseGet(Stream::empty);

						// Instantiate the provided arguments as literals of the expected types
						TestTirBuilder testTirBuilder =
								TestTirBuilder.create(classLoaderSource);
						// Collected to a list so the argument count can be compared once the
						// arguments have been parsed.
						final List<Node> providedArguments = providedArgumentNodes.collect(Collectors.toList());
						// Each pair is parsed as an immediate of the declared type, and its block
						// is added as a helper to the shared builder before its result is kept as
						// the argument value.
						final List factoryParameters =
								CollectionUtils.zip(providedArguments, expectedArgumentTypes.collect(Collectors.toList()))
								           .stream().map(arg -> parseImmediate(arg.first, arg.second))
								           .peek(testTirBuilder::addHelper).map(BlockResult::getResult)
								           .collect(Collectors.toList());

						// Check parameter number
						if (factoryMethod.getParameterTypes().length != providedArguments.size()) {
							throw new BaseException(((DomainObjectRulesParsingMessage)exceptionMessages.getBaseMessage())
									.addParsingError(describeLocation(factoryMap),
											MessageFormat.format(
													"Factory method takes {0} params but {1} were provided.",
													factoryMethod.getParameterTypes().length,
													providedArguments.size())));
						}

						// Create expression and concatenate all steps together
						Step step;
						// Constructors go through createAtStart, and static methods go through
						// createAtEnd.
						if (factoryMethod.isConstructor()) {
							step = testTirBuilder.construct(factoryMethod, factoryParameters);
						} else {
							step = testTirBuilder.invokeStatic(factoryMethod, factoryParameters);
						}

						// The builder holds the argument helpers added above, and the factory step
						// is built with them.
						final BlockResult blockResult = testTirBuilder.buildBlockResult((ActStep) step);
						return new FactoryRule(classLoaderSource, type, contextPredicate,
								sourceFile, ruleLocation, factoryMethod, blockResult);
					}));
			if (customInputRule.isPresent()) {
				return customInputRule;
			}

			// Third, is it a properties file?
			customInputRule = customInputRule.or(() -> ruleMap.getValue().stream().filter(
					tupleEntry -> expectNode(tupleEntry.getKeyNode(), ScalarNode.class).getValue().equals("properties"))
			                                                  .findAny().map(tupleEntry -> {
						// Check rule type
						if (!type.equals(PropertiesFileGenerator.propertiesType)) {
							throw new BaseException(((DomainObjectRulesParsingMessage)exceptionMessages.getBaseMessage()).addParsingError(describeLocation(tupleEntry.getKeyNode()),
									"Property rule type must be of type '" +
											PropertiesFileGenerator.propertiesType + "'."));
						}

						// Parse to key/value ScalarNode
						List<NodeTuple> nodes =
								expectNode(tupleEntry.getValueNode(), MappingNode.class).getValue();
						// Only a mapping with exactly one entry is accepted, either 'resource' or
						// 'file'.
						if (nodes.size() != 1) {
							throw new BaseException(((DomainObjectRulesParsingMessage)exceptionMessages.getBaseMessage()).addParsingError(describeLocation(tupleEntry.getValueNode()),
									"Too many elements in property rule."));
						}
						final NodeTuple rule = nodes.get(0);
						final String propertyKey =
								expectNode(rule.getKeyNode(), ScalarNode.class).getValue();
						final String propertyValue =
								expectNode(rule.getValueNode(), ScalarNode.class).getValue();

						if ("resource".equals(propertyKey)) {
							// The value is handed to the generator unchanged; it is not resolved
							// against any directory.
							return new PropertiesResourceGenerator(classLoaderSource, contextPredicate,
									sourceFile, ruleLocation, propertyValue);
						}
						if ("file".equals(propertyKey)) {
							// Depends on sourceFile being set by caller
							assert sourceFile != null: "properties file rule is not supported for internal rules";
							// An absolute path is used as it is. A relative one is resolved next
							// to the rules file and then made relative to baseDirectory; e.g.
							// /p/rules/r.yml with value a.properties and base /p gives
							// rules/a.properties. Path.relativize needs both paths absolute or
							// both relative.
							Path otherFile = Paths.get(propertyValue);
							return otherFile.isAbsolute() ?
									new PropertiesFileGenerator(classLoaderSource, contextPredicate, sourceFile,
											ruleLocation, otherFile) :
									new PropertiesFileGenerator(classLoaderSource, contextPredicate, sourceFile,
											ruleLocation, baseDirectory.relativize(sourceFile.resolveSibling(otherFile)));
						}
						// Any other key in the properties mapping is recorded as an error and the
						// rule is dropped.
						throw new BaseException(((DomainObjectRulesParsingMessage)exceptionMessages.getBaseMessage()).addParsingError(describeLocation(tupleEntry.getKeyNode()),
								"Property rules can only contain a 'file' or 'resources' field."));
					}));
			if (customInputRule.isPresent()) {
				return customInputRule;
			}

			((DomainObjectRulesParsingMessage)exceptionMessages.getBaseMessage()).addParsingError(describeLocation(ruleNode), "Invalid rule.");
			return Optional.empty();
		}catch (BaseException e){
			// The error has already been recorded in the parsing message
		}
		// Reached only through the catch above, whose throw sites all added their error before
		// throwing; exceptions of other types are not caught and leave parse.
		return Optional.empty();
	}

	private Optional<Predicate<ValueRequest>> findPredicate(MappingNode ruleMap,
	                                                        String fieldName,
	                                                        Function<Pattern, Predicate<ValueRequest>> predicateConstructor) {
		// Returns empty when the key is absent; a present key whose value is not a valid scalar
		// pattern throws instead.
		return ruleMap.getValue().stream().filter(
				n -> expectNode(n.getKeyNode(), ScalarNode.class).getValue().equals(fieldName)).findAny()
		              .map(NodeTuple::getValueNode).map(this::compilePattern).map(predicateConstructor);
	}

	/**
	 * Patterns anchored with ^ and $ are used as they are; anything else matches as a case-insensitive fragment.
	 */
	private Pattern compilePattern(Node pattern) {
		final String textPattern = expectNode(pattern, ScalarNode.class).getValue();
		try {
			// "^Foo$" is compiled verbatim and is case-sensitive; "user" becomes a quoted,
			// case-insensitive ".*user.*" that matches "getUserName". Text with only one of the
			// anchors, such as "^abc", is quoted literally as a fragment.
			return textPattern.startsWith("^") && textPattern.endsWith("$") ?
					// Pattern
					Pattern.compile(textPattern) :
					// Just a fragment
					Pattern.compile(".*" + Pattern.quote(textPattern) + ".*", Pattern.CASE_INSENSITIVE);
		} catch (IllegalArgumentException exception) {
			// PatternSyntaxException extends IllegalArgumentException, so invalid regular
			// expressions are recorded here with their location.
			throw new BaseException(((DomainObjectRulesParsingMessage)exceptionMessages.getBaseMessage()).addParsingError(describeLocation(pattern),
					"IllegalArgumentException compiling regular expression: " + exception.getMessage()));
		}
	}

	/**
	 * Expects a scalar, or a sequence for array types.
	 */
	private BlockResult parseImmediate(Node node, TypeDescriptor2 type) {
		// We assume it's a scalar, unless it's a list
		final TestTirBuilder testTirBuilder = TestTirBuilder.create(classLoaderSource);

		// Arrays recurse per element, so int[][] with [[1,2],[3]] builds two inner array literals,
		// each added as a helper before the outer literal is built.
		if (type instanceof ArrayTypeTerm) {
			final SequenceNode sequenceNode = expectNode(node, SequenceNode.class);
			// Array
			final TypeDescriptor2 compType = ((ArrayTypeTerm) type).getComponentType();
			final List elements = sequenceNode.getValue().stream()//
			                                                 .map(n -> parseImmediate(n, compType))
			                                                 .peek(testTirBuilder::addHelper).map(BlockResult::getResult)
			                                                 .collect(Collectors.toList());
			return testTirBuilder.buildBlockResult(testTirBuilder.newArrayLiteral(compType, elements));
		}

		final ScalarNode scalarNode = expectNode(node, ScalarNode.class);

		// Strings and their supertypes take the value as it is
		if (TypeTerms.stringType.equals(type) || TypeTerms.isSubtype(TypeTerms.stringType, type)) {
			return testTirBuilder.buildBlockResult(testTirBuilder.immediate(TypeTerms.stringType, scalarNode.getValue()));
		}

		// NumberFormatException from any of the numeric parsers below is caught at the end and
		// recorded with the type and the raw text.
		try {
			final Object value;
			if(TypeTerms.booleanType.equals(type) || TypeTerms.booleanBoxedType.equals(type)) {
				// parseBoolean never throws: only "true", in any case, gives true, and every other
				// text gives false.
				value = Boolean.parseBoolean(scalarNode.getValue());
			} else if(TypeTerms.byteType.equals(type) || TypeTerms.byteBoxedType.equals(type)) {
				// Out-of-range text such as "300" for byte throws NumberFormatException and is
				// recorded below.
				value = Byte.parseByte(scalarNode.getValue());
			} else if(TypeTerms.charType.equals(type) || TypeTerms.charBoxedType.equals(type)) {
				final String text = scalarNode.getValue();
				// A char needs exactly one character; "" or "ab" is rejected.
				if (text.length() != 1) {
					throw new BaseException(((DomainObjectRulesParsingMessage)exceptionMessages.getBaseMessage()).addParsingError(describeLocation(scalarNode), "Not a single character: '" + text + "'."));
				}
				value = text.charAt(0);
			}
			else if(TypeTerms.floatType.equals(type) || TypeTerms.floatBoxedType.equals(type)) {
				// Float.parseFloat also accepts forms such as "1e3" and "NaN".
				value = Float.parseFloat(scalarNode.getValue());
			}
			else if(TypeTerms.doubleType.equals(type) || TypeTerms.doubleBoxedType.equals(type)) {
				value = Double.parseDouble(scalarNode.getValue());
			}
			else if(TypeTerms.intType.equals(type) || TypeTerms.intBoxedType.equals(type)) {
				value = Integer.parseInt(scalarNode.getValue());
			}
			else if(TypeTerms.longType.equals(type) || TypeTerms.longBoxedType.equals(type)) {
				value = Long.parseLong(scalarNode.getValue());
			}
			else if(TypeTerms.shortType.equals(type) || TypeTerms.shortBoxedType.equals(type)) {
				value = Short.parseShort(scalarNode.getValue());
			}
			else if(type.getOptionalRawClass().map(c -> c.getName().equals(Class.class.getName())).orElse(false)) {
				// We have to treat Class<> slightly differently..
				return testTirBuilder.buildBlockResult(testTirBuilder.invokeStatic(ArgumentFlags.of(TypeHelper.findMethod(Class.class, "forName", String.class), //
				                                                    (ClassTypeTerm) TypeDescriptor2.of(Class.class, false), new TypeDescriptor2[0]), //
				                             testTirBuilder.immediate(scalarNode.getValue())));
			} else {
				// Any other type, e.g. a user class, has no literal form and is rejected.
				throw new BaseException(((DomainObjectRulesParsingMessage)exceptionMessages.getBaseMessage()).addParsingError(describeLocation(scalarNode), "Unknown immediate value '" + scalarNode + "'."));
			}

			// The parsed value is passed as an immediate of the requested type, so both int and
			// Integer go through this line.
			return testTirBuilder.buildBlockResult(testTirBuilder.immediate(type, value));
		}catch(NumberFormatException exception) {
			throw new BaseException(((DomainObjectRulesParsingMessage)exceptionMessages.getBaseMessage()).addParsingError(describeLocation(scalarNode), "NumberFormatException parsing to type '" + type + "' value: \"" + scalarNode.getValue() + "\""));
		}
	}


	private ArgumentFlags parseFactoryMethod(Node node, String methodSyntax) {
		try {
			// The text is parsed into a signature and resolved through the rule class loader;
			// failures surface as the exceptions caught below.
			MethodSignature methodSignature = MethodSignature.parse(methodSyntax);
			final Executable method = methodSignature.resolve(classLoaderSource.getClassLoader());
			// The declaring class becomes the owner term, and each type parameter of the method
			// becomes a VariableTypeTerm.
			ArgumentFlags factoryMethod = ArgumentFlags.of(method, //
					(ClassTypeTerm) TypeDescriptor2.of(methodSignature.getClass(classLoaderSource.getClassLoader()), false), //
					Arrays.stream(method.getTypeParameters()) //
					      .map(VariableTypeTerm::new) //
					      .collect(Collectors.toList()));

			// Only static methods and constructors can serve as factories, since no receiver
			// object is ever supplied.
			if (!factoryMethod.isStatic() && !factoryMethod.isConstructor()) {
				throw new BaseException(((DomainObjectRulesParsingMessage)exceptionMessages.getBaseMessage()).addParsingError(describeLocation(node),
						"Factory method should be static or a constructor."));
			}

			return factoryMethod;
		} catch (ReflectionException | IllegalArgumentException exception) {
			// Reflection and argument errors are recorded with the node location and the exception
			// message followed by a period.
			throw new BaseException(((DomainObjectRulesParsingMessage)exceptionMessages.getBaseMessage()).addParsingError(describeLocation(node), exception.getMessage() + "."));
		}
	}

	private <T extends Node> T expectNode(Node node, Class<T> classType) {
		// A null node fails isInstance, so it is reported as a mismatch too; describeLocation
		// handles the null location.
		if (classType.isInstance(node)) {
			return classType.cast(node);
		}
		throw new BaseException(((DomainObjectRulesParsingMessage)exceptionMessages.getBaseMessage()).addParsingError(describeLocation(node), "YAML node type mismatch."));
	}

	private static String formatMark(Node node) {
		Mark start = node.getStartMark();
		Mark end = node.getEndMark();
		String startRange = (start.getLine() + 1) + ":" + start.getColumn();
		// When start and end are equal, only the start position is printed, e.g. "5:2".
		return start.equals(end) ? startRange : startRange + "-" + (end.getLine() + 1) + ":" + end.getColumn();
	}

	/**
	 * Builds the prefix used by every parsing error, e.g. "rules.yml:5:2-5:9", or only the file
	 * part when the node is null.
	 */
	private String describeLocation(@Nullable Node location) {
		String file = sourceFile == null ? "internal-rules" : sourceFile.toString();

		return location == null ? file : file + ":" + formatMark(location);
	}
}
