/*
 * Turns rule text into a tree of expression records that later evaluate against an
 * EvaluationContext. Each public entry point picks a RootMode and a grammar: an output program
 * (one `${...}` expression or a text template), a bare condition, or a signal strength. compile
 * checks the size budgets, runs Parser or ConditionParser to build PathExpression,
 * LiteralExpression, FunctionExpression, IfExpression, SwitchExpression and condition nodes, then
 * walks the tree with collectRoots to check root-mode and reference rules. Parsers record the
 * absolute source span of each named-root selector, and renameNamedRoots splices replacement
 * selectors into those spans from the end backwards before compiling again. At evaluation time
 * every node first asks context.access(), and path steps yield absent, missing or error states
 * that the functions pass through or handle themselves.
 */
package com.daltedex.structured;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Compiles structured rule source into evaluable expressions.
 *
 * <p>A rule is either a single {@code ${...}} expression, a template that mixes
 * literal text with {@code ${...}} fields, a condition, or a signal strength.
 * Paths, literals, comparisons, logical operators and a fixed set of built-in
 * functions are parsed into an AST before a rule is accepted; syntax errors and
 * budget violations produce {@link StructuredDiagnostic} values.</p>
 */
public final class StructuredRuleCompiler {
    /** Which roots a rule may read. */
    public enum RootMode {
        /**
         * A path reads one unnamed root; a leading shorthand name becomes the first key step on
         * that root instead of naming a root.
         */
        SINGLE,
        /**
         * The first selector after `$`, or a shorthand name or quoted bracket key, names a root;
         * compile rejects any path that reads bare `$`.
         */
        NAMED,
        /**
         * Named roots are allowed as in NAMED, but a bracket index right after `$` or in shorthand
         * starts a path on the unnamed root instead of failing.
         */
        MULTI
    }

    /**
     * Not instantiable; every operation is a static entry point.
     */
    private StructuredRuleCompiler() {
    }

    public static CompiledRule compileSingle(String source, StructuredLimits limits) {
        return compile(source, RootMode.SINGLE, limits);
    }

    public static CompiledRule compileNamed(String source, StructuredLimits limits) {
        return compile(source, RootMode.NAMED, limits);
    }

    public static CompiledRule compileMulti(String source, StructuredLimits limits) {
        return compile(source, RootMode.MULTI, limits);
    }

    /**
     * Bridge output rules use the same grammar and root mode as compileNamed.
     */
    public static CompiledRule compileBridge(String source, StructuredLimits limits) {
        return compileNamed(source, limits);
    }

    /**
     * Condition grammar over named roots: the whole source is a boolean expression, not a
     * template.
     */
    public static CompiledRule compileBridgeCondition(String source, StructuredLimits limits) {
        return compile(source, RootMode.NAMED, limits, true);
    }

    /**
     * Signal-strength grammar over named roots: either a bare number or an output program whose
     * result must be numeric.
     */
    public static CompiledRule compileBridgeSignalStrength(
            String source, StructuredLimits limits) {
        return compile(source, RootMode.NAMED, limits, false, true);
    }

    /**
     * Same result as compileSingle; kept as a separate entry name.
     */
    public static CompiledRule compileSingleInput(String source, StructuredLimits limits) {
        return compileSingle(source, limits);
    }

    public static CompiledRule compileSingleCondition(String source, StructuredLimits limits) {
        return compile(source, RootMode.SINGLE, limits, true);
    }

    public static CompiledRule compileSingleSignalStrength(
            String source, StructuredLimits limits) {
        return compile(source, RootMode.SINGLE, limits, false, true);
    }

    /**
     * Public form for output rules: neither the condition grammar nor the signal-strength grammar.
     */
    public static CompiledRule compile(String source, RootMode mode, StructuredLimits limits) {
        return compile(source, mode, limits, false);
    }

    private static CompiledRule compile(String source, RootMode mode,
            StructuredLimits limits, boolean condition) {
        return compile(source, mode, limits, condition, false);
    }

    /**
     * A null source is treated as empty, so it reaches the blank check and returns an invalid rule
     * instead of throwing. Size is checked before any parsing, so an oversized source never
     * reaches the parsers. Only CompileFailure is turned into an invalid rule; any other runtime
     * exception propagates to the caller.
     */
    private static CompiledRule compile(String source, RootMode mode,
            StructuredLimits limits, boolean condition, boolean signalStrength) {
        Objects.requireNonNull(mode, "structured root mode");
        Objects.requireNonNull(limits, "structured limits");
        String safe = source == null ? "" : source;
        // Both budgets apply: "é" counts as 2 UTF-8 bytes but 1 code point, so a source can pass
        // one limit and still fail the other.
        if (safe.getBytes(StandardCharsets.UTF_8).length > limits.maxSourceUtf8Bytes()
                || safe.codePointCount(0, safe.length()) > limits.maxSourceCodePoints()) {
            return CompiledRule.invalid(safe, limits, mode,
                    StructuredDiagnostic.BUDGET_EXCEEDED, "rule source exceeds the configured limit");
        }
        // Runs after the size check, so whitespace-only text within budget gets INVALID_EXPRESSION
        // rather than BUDGET_EXCEEDED.
        if (safe.isBlank()) {
            return CompiledRule.invalid(safe, limits, mode,
                    StructuredDiagnostic.INVALID_EXPRESSION, "a rule source cannot be blank");
        }
        try {
            // The condition flag wins over signalStrength; when both are false the source is
            // parsed as a single expression or a template.
            ParsedProgram program = condition ? parseCondition(safe, mode, limits)
                    : signalStrength ? parseSignalStrength(safe, mode, limits)
                            : parseProgram(safe, mode, limits);
            CompiledRule.Expression expression = program.expression();
            // A LinkedHashSet keeps first-seen order and drops duplicates, so `${a.x} ${a.y}`
            // yields the single root {a}.
            LinkedHashSet<String> namedRoots = new LinkedHashSet<>();
            CompiledRule.RootFlags rootFlags = new CompiledRule.RootFlags();
            expression.collectRoots(namedRoots, rootFlags);
            // Counts distinct named roots; the parsers already capped individual path occurrences,
            // so this limits variety rather than volume.
            if (namedRoots.size() > limits.maxReferences()) {
                throw new CompileFailure(StructuredDiagnostic.BUDGET_EXCEEDED,
                        "rule has too many references");
            }
            // Builds the result directly instead of through invalid, so the collected root names
            // and root references are still attached to the rejected rule.
            if (mode == RootMode.NAMED && rootFlags.bareRoot) {
                return new CompiledRule(safe, limits, mode, null,
                        StructuredDiagnostic.INVALID_EXPRESSION,
                        "a named-root rule cannot read bare '$'", new ArrayList<>(namedRoots),
                        program.rootReferences(), true);
            }
            // A condition that reads nothing, such as `true == true`, is rejected; a bare `$` path
            // counts as reading data because it sets bareRoot.
            if (condition && namedRoots.isEmpty() && !rootFlags.bareRoot) {
                throw new CompileFailure(StructuredDiagnostic.INVALID_EXPRESSION,
                        "a condition must reference channel data");
            }
            return CompiledRule.valid(safe, limits, mode, expression,
                    namedRoots, program.rootReferences(), rootFlags);
        } catch (CompileFailure failure) {
            // Every CompileFailure thrown at any depth of parsing or budget checking ends here as
            // an invalid rule carrying its diagnostic and message.
            return CompiledRule.invalid(safe, limits, mode, failure.diagnostic, failure.getMessage());
        }
    }

    /**
     * When the only block spans the whole source apart from surrounding whitespace, the rule is
     * that expression and keeps its value type. Otherwise the parts are joined into a text
     * template. Example: "  ${a} " returns a's value, while "x${a}" returns a string.
     */
    private static ParsedProgram parseProgram(String source, RootMode mode, StructuredLimits limits) {
        List<TemplateBlock> blocks = scanTemplateBlocks(source);
        if (blocks.size() == 1 && isLegacySingleExpression(source, blocks.getFirst())) {
            ParsedExpression single = parseExpression(source, blocks.getFirst(), mode, limits);
            return new ParsedProgram(single.expression(), single.rootReferences());
        }
        ArrayList<TemplatePart> parts = new ArrayList<>();
        ArrayList<CompiledRule.RootReference> rootReferences = new ArrayList<>();
        // Starts at 1 to count the TemplateExpression node itself, which its constructor requires
        // to be at least one.
        int totalAstNodes = 1;
        int totalPathReferences = 0;
        int cursor = 0;
        // Blocks come in source order; cursor marks the end of the previous block, and the text
        // between two blocks becomes a literal part.
        for (TemplateBlock block : blocks) {
            if (block.openingStart() > cursor) {
                String literal = source.substring(cursor, block.openingStart());
                validateTemplateLiteral(literal);
                parts.add(new LiteralTemplatePart(literal));
            }
            ParsedExpression parsed = parseExpression(source, block, mode, limits);
            // parseExpression checks each block against maxAstNodes alone; this sum enforces the
            // same cap across all blocks of the template.
            totalAstNodes = boundedAdd(totalAstNodes, parsed.astNodes(), limits.maxAstNodes(),
                    "rule AST is too large");
            totalPathReferences = boundedAdd(totalPathReferences, parsed.pathReferences(),
                    limits.maxReferences(), "rule has too many path references");
            rootReferences.addAll(parsed.rootReferences());
            parts.add(new ExpressionTemplatePart(parsed.expression()));
            cursor = block.closingEnd();
        }
        // A source with no `${` compiles to a constant text template made of one literal part.
        if (blocks.isEmpty()) {
            validateTemplateLiteral(source);
            parts.add(new LiteralTemplatePart(source));
        } else if (cursor < source.length()) {
            String literal = source.substring(cursor);
            validateTemplateLiteral(literal);
            parts.add(new LiteralTemplatePart(literal));
        }
        return new ParsedProgram(new TemplateExpression(parts, totalAstNodes), rootReferences);
    }

    /**
     * Parses the whole source with the condition grammar, then wraps the result so absent data
     * evaluates to false. The wrapper adds one node, counted both in the parser's running total
     * and in the wrapper's own size.
     */
    private static ParsedProgram parseCondition(String source, RootMode mode,
            StructuredLimits limits) {
        ConditionParser parser = new ConditionParser(source, mode, limits);
        CompiledRule.Expression expression = parser.parseOr();
        parser.skipWhitespace();
        if (!parser.atEnd()) {
            parser.fail("unexpected trailing condition data");
        }
        parser.addNodes(1);
        return new ParsedProgram(
                new ConditionExpression(expression, expression.nodes() + 1),
                parser.rootReferences);
    }

    /**
     * Any `${` sends the source through the full output-program parser. Without one, the text must
     * be a single numeric JSON literal, so "7" compiles while "\"7\"" or "true" fail. Either way,
     * one node is added for the SignalStrengthExpression wrapper.
     */
    private static ParsedProgram parseSignalStrength(
            String source, RootMode mode, StructuredLimits limits) {
        ParsedProgram program;
        if (source.contains("${")) {
            program = parseProgram(source, mode, limits);
        } else {
            // sourceOffset is 0 and no paths can appear, so the resulting program carries no root
            // references.
            Parser parser = new Parser(source, mode, limits, 0);
            parser.skipWhitespace();
            CompiledRule.Expression literal = parser.parseLiteral();
            parser.skipWhitespace();
            if (!parser.atEnd()) {
                parser.fail("unexpected trailing signal-strength data");
            }
            // parseLiteral accepts any JSON value; only a number is kept here.
            if (!(literal instanceof LiteralExpression number) || !(number.value()
                    instanceof StructuredValue.NumberValue)) {
                parser.fail("signal strength must be a number or an output-rule expression");
            }
            program = new ParsedProgram(literal, List.of());
        }
        int nodes = boundedAdd(program.expression().nodes(), 1,
                limits.maxAstNodes(), "rule AST is too large");
        return new ParsedProgram(
                new SignalStrengthExpression(program.expression(), nodes),
                program.rootReferences());
    }

    /**
     * Unwraps a one-element array result, passes unavailable states through unchanged, and
     * requires a number. Example: [5] gives 5, while "5" gives a type mismatch that points to
     * number().
     */
    private record SignalStrengthExpression(CompiledRule.Expression expression, int nodes)
            implements CompiledRule.Expression {
        @Override
        public StructuredResolution evaluate(EvaluationContext context) {
            if (!context.access()) {
                return context.failure();
            }
            StructuredResolution value;
            try {
                // Any runtime exception thrown while evaluating the subtree becomes an
                // INVALID_EXPRESSION result, so evaluation returns a resolution instead of
                // throwing.
                value = StructuredRuleCompiler.conditionScalar(expression.evaluate(context));
            } catch (RuntimeException exception) {
                return StructuredResolution.error(StructuredDiagnostic.INVALID_EXPRESSION,
                        "signal-strength evaluation failed");
            }
            if (!value.hasValue()) {
                return value;
            }
            return value.value() instanceof StructuredValue.NumberValue
                    ? value
                    : Function.typeMismatch(
                            "signal strength result must be a number; use number() for text");
        }

        @Override
        public void collectRoots(LinkedHashSet<String> roots, CompiledRule.RootFlags flags) {
            expression.collectRoots(roots, flags);
        }

        @Override
        public boolean containsJsonCall() {
            return expression.containsJsonCall();
        }
    }

    /**
     * Shared by both parsers and by ConditionBinary; AND and OR are handled there with
     * short-circuit evaluation.
     */
    private enum ConditionOperator {
        EQ, NE, LT, GT, LE, GE, AND, OR
    }

    /**
     * Only an array of exactly one element is unwrapped. Empty or longer arrays, other values and
     * unavailable states pass through unchanged. Example: [true] becomes true, but [1,2] stays an
     * array and later fails scalar checks. Conditions, if(), switch() and the Function helpers all
     * use this.
     */
    private static StructuredResolution conditionScalar(StructuredResolution value) {
        if (value.hasValue() && value.value() instanceof StructuredValue.ArrayValue array
                && array.values().size() == 1) {
            return StructuredResolution.value(array.values().getFirst());
        }
        return value;
    }

    /**
     * Root of a compiled condition. Unlike the signal-strength wrapper, it turns absent or missing
     * data into false and lets only errors through.
     */
    private record ConditionExpression(CompiledRule.Expression expression, int nodes)
            implements CompiledRule.Expression {
        @Override
        public StructuredResolution evaluate(EvaluationContext context) {
            if (!context.access()) {
                return context.failure();
            }
            StructuredResolution value;
            try {
                value = StructuredRuleCompiler.conditionScalar(expression.evaluate(context));
            } catch (RuntimeException exception) {
                return StructuredResolution.error(StructuredDiagnostic.INVALID_EXPRESSION,
                        "condition evaluation failed");
            }
            // A missing path yields false; an ERROR state is returned as it is so the diagnostic
            // is kept.
            if (!value.hasValue()) {
                return value.state() == StructuredResolution.State.ERROR
                        ? value : StructuredRuleCompiler.conditionBoolean(false);
            }
            return value.value() instanceof StructuredValue.BooleanValue
                    ? value
                    : Function.typeMismatch("condition result must be a boolean");
        }

        @Override
        public void collectRoots(LinkedHashSet<String> roots, CompiledRule.RootFlags flags) {
            expression.collectRoots(roots, flags);
        }

        @Override
        public boolean containsJsonCall() {
            return expression.containsJsonCall();
        }
    }

    private static StructuredResolution conditionBoolean(boolean value) {
        return StructuredResolution.value(new StructuredValue.BooleanValue(value));
    }

    /**
     * Created by `!` in either parser. An unavailable operand is returned unchanged rather than
     * negated; the enclosing ConditionExpression later turns it into false.
     */
    private record ConditionNot(CompiledRule.Expression operand, int nodes)
            implements CompiledRule.Expression {
        @Override
        public StructuredResolution evaluate(EvaluationContext context) {
            if (!context.access()) {
                return context.failure();
            }
            StructuredResolution value = StructuredRuleCompiler.conditionScalar(
                    operand.evaluate(context));
            if (!value.hasValue()) {
                return value;
            }
            return value.value() instanceof StructuredValue.BooleanValue bool
                    ? StructuredRuleCompiler.conditionBoolean(!bool.value())
                    : Function.typeMismatch("logical negation requires a boolean");
        }

        @Override
        public void collectRoots(LinkedHashSet<String> roots, CompiledRule.RootFlags flags) {
            operand.collectRoots(roots, flags);
        }

        @Override
        public boolean containsJsonCall() {
            return operand.containsJsonCall();
        }
    }

    /**
     * Left is evaluated first, and an unavailable left returns at once, so right is never
     * evaluated. For AND and OR, left must be boolean and can decide the result alone. Other
     * operators compare two scalars of the same type.
     */
    private record ConditionBinary(ConditionOperator operator,
            CompiledRule.Expression left, CompiledRule.Expression right, int nodes)
            implements CompiledRule.Expression {
        @Override
        public StructuredResolution evaluate(EvaluationContext context) {
            if (!context.access()) {
                return context.failure();
            }
            StructuredResolution leftResolution = StructuredRuleCompiler.conditionScalar(
                    left.evaluate(context));
            if (!leftResolution.hasValue()) {
                return leftResolution;
            }
            boolean logical = operator == ConditionOperator.AND
                    || operator == ConditionOperator.OR;
            if (logical) {
                if (!(leftResolution.value() instanceof StructuredValue.BooleanValue leftBool)) {
                    return Function.typeMismatch("logical operators require booleans");
                }
                if (operator == ConditionOperator.AND && !leftBool.value()) {
                    return StructuredRuleCompiler.conditionBoolean(false);
                }
                if (operator == ConditionOperator.OR && leftBool.value()) {
                    return StructuredRuleCompiler.conditionBoolean(true);
                }
            }
            StructuredResolution rightResolution = StructuredRuleCompiler.conditionScalar(
                    right.evaluate(context));
            if (!rightResolution.hasValue()) {
                return rightResolution;
            }
            // Once left has not decided the result, the right operand is the result: `true && x`
            // returns x, which must be boolean.
            if (logical) {
                return rightResolution.value() instanceof StructuredValue.BooleanValue
                        ? rightResolution
                        : Function.typeMismatch("logical operators require booleans");
            }
            StructuredValue leftValue = leftResolution.value();
            StructuredValue rightValue = rightResolution.value();
            // No coercion across types: `1 == "1"` is a type mismatch, not false.
            if (leftValue.type() != rightValue.type()) {
                return Function.typeMismatch("comparison types must match");
            }
            if (leftValue instanceof StructuredValue.ArrayValue
                    || leftValue instanceof StructuredValue.ObjectValue) {
                return Function.typeMismatch("comparison requires scalar values; "
                        + "select an item or aggregate");
            }
            // Numbers use compareTo so 1.0 equals 1 even though BigDecimal.equals would treat the
            // different scales as unequal; other scalars use record equality.
            if (operator == ConditionOperator.EQ || operator == ConditionOperator.NE) {
                boolean equal = leftValue instanceof StructuredValue.NumberValue leftNumber
                        ? leftNumber.value().compareTo(
                                ((StructuredValue.NumberValue) rightValue).value()) == 0
                        : leftValue.equals(rightValue);
                return StructuredRuleCompiler.conditionBoolean(
                        operator == ConditionOperator.EQ ? equal : !equal);
            }
            // LT, GT, LE and GE accept only numbers; strings and booleans of matching type still
            // fail here.
            if (!(leftValue instanceof StructuredValue.NumberValue leftNumber)) {
                return Function.typeMismatch("ordered comparison requires numbers");
            }
            int comparison = leftNumber.value().compareTo(
                    ((StructuredValue.NumberValue) rightValue).value());
            boolean value = switch (operator) {
                case LT -> comparison < 0;
                case GT -> comparison > 0;
                case LE -> comparison <= 0;
                case GE -> comparison >= 0;
                // Not reachable: EQ and NE returned above, and AND and OR returned after the right
                // operand.
                default -> throw new IllegalStateException("not an ordered comparison");
            };
            return StructuredRuleCompiler.conditionBoolean(value);
        }

        @Override
        public void collectRoots(LinkedHashSet<String> roots, CompiledRule.RootFlags flags) {
            left.collectRoots(roots, flags);
            right.collectRoots(roots, flags);
        }

        @Override
        public boolean containsJsonCall() {
            return left.containsJsonCall() || right.containsJsonCall();
        }
    }

    /**
     * Recursive-descent parser for bare condition text. Precedence from loosest to tightest is
     * `||`, `&&`/`&`, one comparison, then a value. A value is `!`, a parenthesised group, a
     * `${...}` block handed to parseExpression, a `$` path or function call parsed by a temporary
     * Parser, or a JSON scalar. nodes, references and rootReferences collect totals across all
     * these sub-parses.
     */
    private static final class ConditionParser {
        private final String source;
        private final RootMode mode;
        private final StructuredLimits limits;
        private final ArrayList<CompiledRule.RootReference> rootReferences = new ArrayList<>();
        private int offset;
        private int nodes;
        private int references;
        private int groupDepth;

        private ConditionParser(String source, RootMode mode, StructuredLimits limits) {
            // The replacements swap one char for one char, so every offset here, including
            // recorded root-reference spans, also indexes the caller's original source.
            this.source = StructuredRuleCompiler.normalizeExpressionPunctuation(source);
            this.mode = mode;
            this.limits = limits;
        }

        private CompiledRule.Expression parseOr() {
            CompiledRule.Expression expression = parseAnd();
            // Left-associative: `a || b || c` builds `(a || b) || c`.
            while (consume("||")) {
                expression = binary(ConditionOperator.OR, expression, parseAnd());
            }
            return expression;
        }

        private CompiledRule.Expression parseAnd() {
            CompiledRule.Expression expression = parseComparison();
            // "&&" is tried before "&", so a double ampersand is one operator; a single `&` is
            // also read as AND.
            while (consume("&&") || consume("&")) {
                expression = binary(ConditionOperator.AND, expression, parseComparison());
            }
            return expression;
        }

        /**
         * At most one comparison per level: in `a == b == c` the second `==` is left unparsed and
         * parseCondition reports trailing data.
         */
        private CompiledRule.Expression parseComparison() {
            CompiledRule.Expression expression = parseValue();
            ConditionOperator operator;
            // Longer tokens are tried first ("==" before "=", ">=" before ">"), so `>=` is never
            // split into `>` followed by `=`.
            if (consume("==") || consume("=")) {
                operator = ConditionOperator.EQ;
            } else if (consume("!=")) {
                operator = ConditionOperator.NE;
            } else if (consume(">=") || consume("\u2265")) {
                operator = ConditionOperator.GE;
            } else if (consume("<=") || consume("\u2264")) {
                operator = ConditionOperator.LE;
            } else if (consume(">")) {
                operator = ConditionOperator.GT;
            } else if (consume("<")) {
                operator = ConditionOperator.LT;
            } else {
                return expression;
            }
            return binary(operator, expression, parseValue());
        }

        private CompiledRule.Expression parseValue() {
            skipWhitespace();
            if (atEnd()) {
                fail("missing condition operand");
            }
            // `!` and `(` share groupDepth, bounded by maxCallDepth; "!!!a" uses three levels.
            if (consume("!")) {
                if (++groupDepth > limits.maxCallDepth()) {
                    budget("condition grouping is too deep");
                }
                CompiledRule.Expression operand = parseValue();
                groupDepth--;
                addNodes(1);
                return new ConditionNot(operand, operand.nodes() + 1);
            }
            if (consume("(")) {
                if (++groupDepth > limits.maxCallDepth()) {
                    budget("condition grouping is too deep");
                }
                CompiledRule.Expression expression = parseOr();
                if (!consume(")")) {
                    fail("expected ')' after condition");
                }
                groupDepth--;
                return expression;
            }
            // The closing brace is found with the same nesting rules as templates, and the body is
            // parsed with the condition flag set so `$name` can name a root inside the block.
            if (source.startsWith("${", offset)) {
                int opening = offset;
                int closing = StructuredRuleCompiler.findTemplateClosingBrace(source, opening + 2);
                if (closing < 0) {
                    fail("unclosed ${...} condition operand");
                }
                // Offsets are positions in this parser's source: the body starts two characters
                // after the `$`, and the block ends one past the brace.
                ParsedExpression parsed = StructuredRuleCompiler.parseExpression(
                        source, new TemplateBlock(opening, opening + 2, closing, closing + 1),
                        mode, limits, true);
                addNodes(parsed.astNodes());
                references = StructuredRuleCompiler.boundedAdd(references,
                        parsed.pathReferences(), limits.maxReferences(),
                        "condition has too many path references");
                rootReferences.addAll(parsed.rootReferences());
                offset = closing + 1;
                return parsed.expression();
            }

            // Bare operand: start is kept so scalar text can be cut out and decoded as JSON after
            // the scan.
            int start = offset;
            char first = source.charAt(offset);
            if (first == '$' || Character.isLetter(first) || first == '_') {
                // The temporary Parser reads the full condition source from the current offset
                // with sourceOffset 0, because its positions are already absolute. Its counters
                // start at zero, so adopt copies them back.
                Parser value = new Parser(source, mode, limits, 0);
                value.allowDollarName = true;
                value.offset = offset;
                if (first == '$') {
                    CompiledRule.Expression expression = value.parsePath(true);
                    adopt(value);
                    return expression;
                }
                // A bare name without `(` is accepted only as true, false or null; channel data
                // must come through `${...}` or a `$` path.
                String name = value.parseIdentifier();
                value.skipWhitespace();
                if (!value.atEnd() && source.charAt(value.offset) == '(') {
                    CompiledRule.Expression expression = value.parseFunction(name);
                    adopt(value);
                    return expression;
                }
                if (name.equals("true") || name.equals("false") || name.equals("null")) {
                    // Only this parser's offset moves; the keyword text is decoded by the JSON
                    // parse below.
                    offset = start + name.length();
                } else {
                    fail("use ${channel} or an explicit $ path for channel data");
                }
            } else if (first == '"') {
                // The string reader checks the quoted text; this parser then takes its end offset,
                // and the same span is decoded again below.
                Parser stringParser = new Parser(source, mode, limits, 0);
                stringParser.offset = offset;
                stringParser.parseExpressionString();
                offset = stringParser.offset;
            } else if (first == '-' || first >= '0' && first <= '9') {
                if (first == '-') {
                    offset++;
                }
                while (!atEnd() && Character.isDigit(source.charAt(offset))) {
                    offset++;
                }
                if (!atEnd() && source.charAt(offset) == '.') {
                    offset++;
                    while (!atEnd() && Character.isDigit(source.charAt(offset))) {
                        offset++;
                    }
                }
                if (!atEnd() && (source.charAt(offset) == 'e'
                        || source.charAt(offset) == 'E')) {
                    offset++;
                    if (!atEnd() && (source.charAt(offset) == '+'
                            || source.charAt(offset) == '-')) {
                        offset++;
                    }
                    while (!atEnd() && Character.isDigit(source.charAt(offset))) {
                        offset++;
                    }
                }
            } else {
                fail("expected a condition scalar, function or ${...} operand");
            }
            // Decoding failures keep the codec's own diagnostic and detail.
            StructuredResolution parsed = StructuredValueCodec.parseJson(
                    source.substring(start, offset), limits);
            if (!parsed.hasValue()) {
                throw new CompileFailure(parsed.diagnostic(), parsed.detail());
            }
            addNodes(1);
            return new LiteralExpression(parsed.value(), 1);
        }

        /**
         * Copies the temporary parser's end offset and adds its node and reference counts into
         * this parser's totals, with the same caps.
         */
        private void adopt(Parser parser) {
            offset = parser.offset;
            addNodes(parser.astNodes);
            references = StructuredRuleCompiler.boundedAdd(references, parser.references,
                    limits.maxReferences(), "condition has too many path references");
            rootReferences.addAll(parser.rootReferences);
        }

        private CompiledRule.Expression binary(ConditionOperator operator,
                CompiledRule.Expression left, CompiledRule.Expression right) {
            addNodes(1);
            return new ConditionBinary(operator, left, right,
                    left.nodes() + right.nodes() + 1);
        }

        /**
         * The running node total is checked against maxAstNodes after every addition.
         */
        private void addNodes(int added) {
            nodes = StructuredRuleCompiler.boundedAdd(nodes, added, limits.maxAstNodes(),
                    "condition AST is too large");
        }

        /**
         * Leading whitespace is skipped first, so operators and parentheses may be spaced freely.
         */
        private boolean consume(String token) {
            skipWhitespace();
            if (!source.startsWith(token, offset)) {
                return false;
            }
            offset += token.length();
            return true;
        }

        private void skipWhitespace() {
            while (!atEnd() && Character.isWhitespace(source.charAt(offset))) {
                offset++;
            }
        }

        private boolean atEnd() {
            return offset >= source.length();
        }

        /**
         * The reported position is an offset in the normalized source, which has the same length
         * as the input.
         */
        private void fail(String detail) {
            throw new CompileFailure(StructuredDiagnostic.INVALID_EXPRESSION,
                    detail + " at character " + offset);
        }

        private void budget(String detail) {
            throw new CompileFailure(StructuredDiagnostic.BUDGET_EXCEEDED, detail);
        }
    }

    private static ParsedExpression parseExpression(String source, TemplateBlock block, RootMode mode,
            StructuredLimits limits) {
        return parseExpression(source, block, mode, limits, false);
    }

    /**
     * The Parser sees only the body text, but sourceOffset is the body's start, so recorded root
     * references hold full-source positions. The final node check repeats the running cap over the
     * whole body.
     */
    private static ParsedExpression parseExpression(String source, TemplateBlock block, RootMode mode,
            StructuredLimits limits, boolean condition) {
        String body = source.substring(block.bodyStart(), block.bodyEnd());
        Parser parser = new Parser(body, mode, limits, block.bodyStart());
        // `$name` is accepted as a root only inside condition blocks.
        parser.allowDollarName = condition;
        CompiledRule.Expression expression = parser.parseTopLevel();
        parser.skipWhitespace();
        if (!parser.atEnd()) {
            parser.fail("unexpected trailing expression data");
        }
        if (parser.astNodes > limits.maxAstNodes()) {
            parser.budget("rule AST is too large");
        }
        return new ParsedExpression(expression, parser.rootReferences,
                parser.astNodes, parser.references);
    }

    /**
     * Full-width parentheses and commas outside double-quoted strings become their ASCII forms.
     * Backslash escapes are tracked so `\"` inside a string does not end it. The source is copied
     * only on the first replacement, and the result has the same length as the input.
     */
    private static String normalizeExpressionPunctuation(String source) {
        StringBuilder normalized = null;
        boolean quoted = false;
        boolean escaped = false;
        for (int index = 0; index < source.length(); index++) {
            char character = source.charAt(index);
            if (quoted) {
                if (escaped) {
                    escaped = false;
                } else if (character == '\\') {
                    escaped = true;
                } else if (character == '"') {
                    quoted = false;
                }
                continue;
            }
            if (character == '"') {
                quoted = true;
                continue;
            }
            char replacement = switch (character) {
                case '\uFF08' -> '(';
                case '\uFF09' -> ')';
                case '\uFF0C' -> ',';
                default -> character;
            };
            if (replacement != character) {
                if (normalized == null) {
                    normalized = new StringBuilder(source);
                }
                normalized.setCharAt(index, replacement);
            }
        }
        return normalized == null ? source : normalized.toString();
    }

    /**
     * Each search resumes after the previous closing brace, so a `${` inside an already matched
     * block does not start a new one. An unclosed block fails with the position of its `$`.
     */
    private static List<TemplateBlock> scanTemplateBlocks(String source) {
        ArrayList<TemplateBlock> blocks = new ArrayList<>();
        int cursor = 0;
        while (cursor < source.length()) {
            int opening = source.indexOf("${", cursor);
            if (opening < 0) {
                break;
            }
            int closing = findTemplateClosingBrace(source, opening + 2);
            if (closing < 0) {
                throw new CompileFailure(StructuredDiagnostic.INVALID_EXPRESSION,
                        "unclosed ${...} expression at character " + opening);
            }
            blocks.add(new TemplateBlock(opening, opening + 2, closing, closing + 1));
            cursor = closing + 1;
        }
        return blocks;
    }

    /**
     * Returns the first `}` outside strings where parenthesis, bracket and brace depth are all
     * zero, or -1. For the body `json({"k":1})}` the inner `}` only closes the brace level,
     * because a parenthesis is still open. Extra `)` or `]` never drive a count below zero.
     */
    private static int findTemplateClosingBrace(String source, int bodyStart) {
        int nestedParentheses = 0;
        int nestedBrackets = 0;
        int nestedBraces = 0;
        boolean quoted = false;
        boolean escaped = false;
        for (int cursor = bodyStart; cursor < source.length(); cursor++) {
            char character = source.charAt(cursor);
            if (quoted) {
                if (escaped) {
                    escaped = false;
                } else if (character == '\\') {
                    escaped = true;
                } else if (character == '"') {
                    quoted = false;
                }
                continue;
            }
            switch (character) {
                case '"' -> quoted = true;
                case '(' -> nestedParentheses++;
                case ')' -> {
                    if (nestedParentheses > 0) {
                        nestedParentheses--;
                    }
                }
                case '[' -> nestedBrackets++;
                case ']' -> {
                    if (nestedBrackets > 0) {
                        nestedBrackets--;
                    }
                }
                case '{' -> nestedBraces++;
                case '}' -> {
                    if (nestedParentheses == 0 && nestedBrackets == 0
                            && nestedBraces == 0) {
                        return cursor;
                    }
                    if (nestedBraces > 0) {
                        nestedBraces--;
                    }
                }
                default -> {
                }
            }
        }
        return -1;
    }

    /**
     * True when the block starts at the first non-whitespace character and ends at the last one: "
     * ${a} " matches, "${a}!" does not.
     */
    private static boolean isLegacySingleExpression(String source, TemplateBlock block) {
        int contentStart = 0;
        while (contentStart < source.length()
                && Character.isWhitespace(source.charAt(contentStart))) {
            contentStart++;
        }
        int contentEnd = source.length();
        while (contentEnd > contentStart
                && Character.isWhitespace(source.charAt(contentEnd - 1))) {
            contentEnd--;
        }
        return block.openingStart() == contentStart && block.closingEnd() == contentEnd;
    }

    /**
     * Literal template text must pass StructuredValueCodec.safeString, or the rule fails to
     * compile.
     */
    private static void validateTemplateLiteral(String literal) {
        if (!StructuredValueCodec.safeString(literal)) {
            throw new CompileFailure(StructuredDiagnostic.INVALID_EXPRESSION,
                    "template literal contains unsafe Unicode");
        }
    }

    /**
     * Compares the addition with the room left rather than summing first, so the int never
     * overflows. With current 90 and maximum 100, adding 10 returns 100 while adding 11 throws.
     */
    private static int boundedAdd(int current, int addition, int maximum, String detail) {
        if (addition > maximum - current) {
            throw new CompileFailure(StructuredDiagnostic.BUDGET_EXCEEDED, detail);
        }
        return current + addition;
    }

    /**
     * Holds an immutable copy of the root references.
     */
    private record ParsedProgram(
            CompiledRule.Expression expression, List<CompiledRule.RootReference> rootReferences) {
        private ParsedProgram {
            rootReferences = List.copyOf(rootReferences);
        }
    }

    /**
     * Recursive-descent parser for `${...}` bodies and function arguments. astNodes and references
     * are running totals, while callDepth plus groupDepth is bounded by maxCallDepth.
     * rootReferences records each named-root selector span, shifted by sourceOffset into
     * full-source coordinates.
     */
    private static final class Parser {
        private final String source;
        private final RootMode mode;
        private final StructuredLimits limits;
        private int offset;
        private int astNodes;
        private int references;
        private int callDepth;
        private int groupDepth;
        /**
         * When set, `$name` reads a root; only condition parsing turns it on.
         */
        private boolean allowDollarName;
        private final ArrayList<CompiledRule.RootReference> rootReferences = new ArrayList<>();
        private final int sourceOffset;

        private Parser(String source, RootMode mode, StructuredLimits limits, int sourceOffset) {
            this.source = StructuredRuleCompiler.normalizeExpressionPunctuation(source);
            this.mode = mode;
            this.limits = limits;
            this.sourceOffset = sourceOffset;
        }

        /**
         * Shorthand is passed only down the leftmost chain, so only the first operand of a block
         * may be a bare name, bracket or index path.
         */
        private CompiledRule.Expression parseTopLevel() {
            return parseOr(true);
        }

        private CompiledRule.Expression parseArgument() {
            return parseOr(false);
        }

        private CompiledRule.Expression parseOr(boolean shorthand) {
            CompiledRule.Expression expression = parseAnd(shorthand);
            // Right-hand operands, and everything inside parentheses or after `!`, use argument
            // rules, where `$` paths, function calls and literals are allowed.
            while (consumeOperator("||")) {
                expression = binary(ConditionOperator.OR, expression, parseAnd(false));
            }
            return expression;
        }

        private CompiledRule.Expression parseAnd(boolean shorthand) {
            CompiledRule.Expression expression = parseComparison(shorthand);
            // "&&" is tried before "&", so a double ampersand is one operator.
            while (consumeOperator("&&") || consumeOperator("&")) {
                expression = binary(ConditionOperator.AND, expression, parseComparison(false));
            }
            return expression;
        }

        /**
         * At most one comparison per level, as in ConditionParser.
         */
        private CompiledRule.Expression parseComparison(boolean shorthand) {
            CompiledRule.Expression expression = parseUnary(shorthand);
            ConditionOperator operator;
            if (consumeOperator("==") || consumeOperator("=")) {
                operator = ConditionOperator.EQ;
            } else if (consumeOperator("!=")) {
                operator = ConditionOperator.NE;
            } else if (consumeOperator(">=") || consumeOperator("\u2265")) {
                operator = ConditionOperator.GE;
            } else if (consumeOperator("<=") || consumeOperator("\u2264")) {
                operator = ConditionOperator.LE;
            } else if (consumeOperator(">")) {
                operator = ConditionOperator.GT;
            } else if (consumeOperator("<")) {
                operator = ConditionOperator.LT;
            } else {
                return expression;
            }
            return binary(operator, expression, parseUnary(false));
        }

        private CompiledRule.Expression parseUnary(boolean shorthand) {
            skipWhitespace();
            if (atEnd()) {
                fail("missing expression operand");
            }
            // `!` counts as a nesting level just like a parenthesis.
            if (consume('!')) {
                enterGroup();
                CompiledRule.Expression operand = parseUnary(false);
                groupDepth--;
                addNode();
                return new ConditionNot(operand, operand.nodes() + 1);
            }
            if (consume('(')) {
                enterGroup();
                CompiledRule.Expression expression = parseOr(false);
                skipWhitespace();
                if (!consume(')')) {
                    fail("expected ')' after expression");
                }
                groupDepth--;
                return expression;
            }
            return shorthand ? parseTopLevelOperand() : parseArgumentOperand();
        }

        /**
         * Group and call nesting share one budget. Example: with maxCallDepth 8 and three open
         * calls, a sixth group level gives 3 + 6 = 9 and fails.
         */
        private void enterGroup() {
            if (++groupDepth + callDepth > limits.maxCallDepth()) {
                budget("expression nesting is too deep");
            }
        }

        private CompiledRule.Expression binary(ConditionOperator operator,
                CompiledRule.Expression left, CompiledRule.Expression right) {
            addNode();
            return new ConditionBinary(operator, left, right,
                    left.nodes() + right.nodes() + 1);
        }

        /**
         * Skips whitespace before matching, unlike consume(char), which matches only at the exact
         * offset.
         */
        private boolean consumeOperator(String token) {
            skipWhitespace();
            if (!source.startsWith(token, offset)) {
                return false;
            }
            offset += token.length();
            return true;
        }

        /**
         * Allows every operand form: `$` path, `[...]` shorthand, identifier as a function or root
         * name, digit index path, or JSON literal. Anything else fails.
         */
        private CompiledRule.Expression parseTopLevelOperand() {
            skipWhitespace();
            if (atEnd()) {
                fail("empty rule expression");
            }
            char first = source.charAt(offset);
            if (first == '$') {
                return parsePath(true);
            }
            if (first == '[') {
                return parseShortBracketPath();
            }
            if (isIdentifierStart(first)) {
                int saved = offset;
                String name = parseIdentifier();
                skipWhitespace();
                if (!atEnd() && source.charAt(offset) == '(') {
                    return parseFunction(name);
                }
                // true, false and null are literals only when an operator follows;
                // otherwise the identifier is read as a root path.
                if (!(name.equals("true") || name.equals("false") || name.equals("null"))
                        || atEnd() || "=!<>≤≥&|".indexOf(source.charAt(offset)) < 0) {
                    // Example: `${status}` in NAMED mode reads root "status". The offset is
                    // rewound so parseShortNamedPath reads the identifier again and records its
                    // span.
                    offset = saved;
                    return parseShortNamedPath();
                }
                // A keyword followed by an operator, as in `${true == $.on}`, is decoded as a JSON
                // literal.
                offset = saved;
                return parseLiteral();
            }
            // Digits count as an index path only when followed, after any whitespace, by the end,
            // `.` or `[`. So "3", "0.name" and "1[2]" are paths, while "3 == $.x" is a literal.
            if (first >= '0' && first <= '9' && isAllIndexShorthand()) {
                return parseShortIndexPath();
            }
            if (first == '"' || first == '-' || first >= '0' && first <= '9') {
                return parseLiteral();
            }
            // fail always throws; the return only satisfies the compiler.
            fail("a top-level rule must be a path or function call");
            return null;
        }

        /**
         * No bare-name, bracket or index shorthand here. An identifier without `(` is rewound and
         * decoded as JSON, so only true, false and null succeed.
         */
        private CompiledRule.Expression parseArgumentOperand() {
            skipWhitespace();
            if (atEnd()) {
                fail("missing function argument");
            }
            char first = source.charAt(offset);
            if (first == '$') {
                return parsePath(true);
            }
            if (isIdentifierStart(first)) {
                int saved = offset;
                String name = parseIdentifier();
                skipWhitespace();
                if (!atEnd() && source.charAt(offset) == '(') {
                    return parseFunction(name);
                }
                offset = saved;
            }
            return parseLiteral();
        }

        /**
         * Checks nesting, looks up the name without regard to case, and parses arguments up to the
         * configured count. It then checks arity and per-function argument roles. The node total
         * for the call is one plus each argument's own total.
         */
        private CompiledRule.Expression parseFunction(String name) {
            // depth is 1 only when no other call is open in this Parser, which is what lets json()
            // be checked as outermost.
            int depth = ++callDepth;
            if (depth + groupDepth > limits.maxCallDepth()) {
                budget("function call nesting is too deep");
            }
            Function function = Function.named(name);
            if (function == null) {
                fail("unknown function '" + name + "'");
            }
            if (!consume('(')) {
                fail("expected '(' after function name");
            }
            ArrayList<CompiledRule.Expression> arguments = new ArrayList<>();
            skipWhitespace();
            if (!consume(')')) {
                while (true) {
                    // Checked before each argument is parsed, so no more than maxFunctionArguments
                    // arguments are ever built.
                    if (arguments.size() >= limits.maxFunctionArguments()) {
                        budget("function has too many arguments");
                    }
                    CompiledRule.Expression argument = parseArgument();
                    // Rejects json() at any depth inside an argument, including inside if() or
                    // switch() branches.
                    if (argument.containsJsonCall()) {
                        fail("json() may only be the outermost function");
                    }
                    arguments.add(argument);
                    skipWhitespace();
                    if (consume(')')) {
                        break;
                    }
                    if (!consume(',')) {
                        fail("expected ',' or ')' in function call");
                    }
                }
            }
            if (arguments.size() < function.minimumArguments
                    || arguments.size() > function.maximumArguments) {
                fail("function '" + name + "' has the wrong argument count");
            }
            validateArgumentRoles(function, arguments);
            int literalArguments = 0;
            for (CompiledRule.Expression argument : arguments) {
                if (argument instanceof LiteralExpression) {
                    literalArguments++;
                }
            }
            if (literalArguments > limits.maxFunctionArguments()) {
                budget("function has too many literal arguments");
            }
            // Each Parser counts its own depth, so json() directly inside a `${...}` block or
            // condition operand has depth 1.
            if (function == Function.JSON && depth != 1) {
                fail("json() may only be the outermost function");
            }
            // addNode adds one to the parser-wide total and returns 1. The loop adds each
            // argument's subtree size to get this node's own size; those nodes were already added
            // to astNodes while parsing.
            int nodes = addNode();
            for (CompiledRule.Expression argument : arguments) {
                nodes = StructuredRuleCompiler.boundedAdd(nodes, argument.nodes(),
                        limits.maxAstNodes(), "rule AST is too large");
            }
            // Restored only on success; every failure path throws, so the depth is never read
            // again.
            callDepth--;
            // validateArgumentRoles already required a PathExpression here, so the cast matches.
            if (function == Function.STRENGTH) {
                return new StrengthExpression(
                        (PathExpression) arguments.getFirst(), nodes);
            }
            // if() and switch() become lazy nodes that evaluate only the chosen branch; other
            // functions evaluate all arguments eagerly.
            if (function == Function.IF) {
                return new IfExpression(arguments.get(0), arguments.get(1), arguments.get(2), nodes);
            }
            if (function == Function.SWITCH) {
                return switchExpression(arguments, nodes);
            }
            return new FunctionExpression(function, arguments, nodes);
        }

        /**
         * Argument layout: selector, then match/result pairs, then a default when the count is
         * even. Example: switch($.a, 1, "one", 2, "two", "other") has six arguments, pairLimit 5,
         * cases at indices 1 and 3, and default "other". With five arguments there is no default.
         */
        private CompiledRule.Expression switchExpression(
                List<CompiledRule.Expression> arguments, int nodes) {
            ArrayList<SwitchCase> cases = new ArrayList<>();
            int pairLimit = arguments.size() % 2 == 0 ? arguments.size() - 1 : arguments.size();
            for (int index = 1; index + 1 < pairLimit; index += 2) {
                // Match arguments were checked as scalar literals by validateArgumentRoles.
                StructuredValue match = ((LiteralExpression) arguments.get(index)).value();
                cases.add(new SwitchCase(match, arguments.get(index + 1)));
            }
            CompiledRule.Expression fallback = arguments.size() % 2 == 0
                    ? arguments.getLast() : null;
            return new SwitchExpression(arguments.getFirst(), cases, fallback, nodes);
        }

        /**
         * Compile-time rules on argument kinds, chosen by function. Violations fail compilation
         * rather than producing a runtime type mismatch.
         */
        private void validateArgumentRoles(Function function, List<CompiledRule.Expression> arguments) {
            // if() accepts any expression for its condition and branches.
            if (function == Function.IF) {
                return;
            }
            if (function == Function.SWITCH) {
                // Needs a selector plus at least one match/result pair. With four arguments, the
                // last is the default.
                if (arguments.size() < 3) {
                    fail("switch requires at least one match/result pair");
                }
                int pairLimit = arguments.size() % 2 == 0 ? arguments.size() - 1 : arguments.size();
                for (int index = 1; index < pairLimit; index += 2) {
                    CompiledRule.Expression argument = arguments.get(index);
                    if (!(argument instanceof LiteralExpression)) {
                        fail("switch match values must be JSON scalar literals");
                    }
                    StructuredValue match = ((LiteralExpression) argument).value();
                    if (match instanceof StructuredValue.ArrayValue
                            || match instanceof StructuredValue.ObjectValue) {
                        fail("switch match values must be JSON scalar literals");
                    }
                }
                return;
            }
            // Only a root with no steps is allowed: strength($.lamp) compiles,
            // strength($.lamp.level) fails.
            if (function == Function.STRENGTH) {
                if (!(arguments.getFirst() instanceof PathExpression path)
                        || !path.steps().isEmpty()) {
                    fail("strength requires a direct static root path without keys or indices");
                }
                return;
            }
            // Literal operands must be numbers, and at least one operand must be a path or call,
            // so add(1, 2) fails while add($.x, 1) compiles.
            if (function == Function.ADD || function == Function.SUB
                    || function == Function.MUL || function == Function.DIV) {
                boolean hasDynamicArgument = false;
                for (CompiledRule.Expression argument : arguments) {
                    if (argument instanceof LiteralExpression literal) {
                        if (!(literal.value() instanceof StructuredValue.NumberValue)) {
                            fail("arithmetic literal arguments must be numbers");
                        }
                    } else {
                        hasDynamicArgument = true;
                    }
                }
                if (!hasDynamicArgument) {
                    fail("arithmetic requires at least one path or function argument");
                }
                return;
            }
            // Remaining functions read data from their first argument, so it may not be a
            // constant.
            if (arguments.getFirst() instanceof LiteralExpression) {
                fail("function source must be a static path or another function");
            }
            // Path-first functions take their remaining parameters as literal
            // configuration.
            int firstLiteral = switch (function) {
                case DEFAULT, SUBSTR, CONTAINS, STARTS_WITH, ENDS_WITH, REPLACE,
                        SPLIT, ROUND, JOIN -> 1;
                case CLAMP -> 1;
                default -> arguments.size();
            };
            for (int index = firstLiteral; index < arguments.size(); index++) {
                if (!(arguments.get(index) instanceof LiteralExpression)) {
                    fail("function configuration arguments must be JSON literals");
                }
            }
        }

        /**
         * Consumes `$`. In SINGLE mode the rest is steps on the one root. Otherwise `$` at the end
         * or before `,` or `)` is the bare root; `$.name` and `$["name"]` name a root; `$[0]`
         * starts a bare-root path in MULTI; `$name` works only with allowDollarName. Any other
         * next character also yields the bare root and leaves the text to the caller.
         */
        private CompiledRule.Expression parsePath(boolean explicit) {
            if (!consume('$')) {
                fail("expected '$'");
            }
            ArrayList<PathStep> steps = new ArrayList<>();
            String namedRoot = null;
            if (mode == RootMode.SINGLE) {
                parsePathTail(steps);
                return path(explicit, null, steps);
            }
            if (atEnd() || source.charAt(offset) == ',' || source.charAt(offset) == ')') {
                return path(true, null, steps);
            }
            // The recorded span starts after `$`, so it covers ".name", `["name"]` or "name". A
            // rename writes ".new" or `["new"]` into it, giving "$.new" even from the `$name`
            // form.
            int selectorStart = offset;
            String first;
            if (consume('.')) {
                first = parseIdentifier();
            } else if (!atEnd() && source.charAt(offset) == '[') {
                ParsedBracket bracket = parseBracket();
                // An index bracket carries no root name.
                if (bracket.key == null) {
                    if (mode == RootMode.NAMED) {
                        fail("a named root must begin with a channel name");
                    }
                    steps.add(bracket.step());
                    parsePathTail(steps);
                    return path(explicit, null, steps);
                }
                first = bracket.key;
            } else {
                if (allowDollarName && !atEnd() && isIdentifierStart(source.charAt(offset))) {
                    // Conditions may name a root directly after '$'.
                    String rootName = parseIdentifier();
                    namedRoot = rootName;
                    addRootReference(rootName, selectorStart, offset, true);
                    parsePathTail(steps);
                    return path(explicit, namedRoot, steps);
                }
                // Example: `$ == 1` reaches here and becomes a bare-root path, which compile later
                // rejects in NAMED mode.
                return path(true, null, steps);
            }
            namedRoot = first;
            addRootReference(first, selectorStart, offset, true);
            parsePathTail(steps);
            return path(explicit, namedRoot, steps);
        }

        /**
         * In SINGLE mode "name.x" means the same as `$.name.x`. In the other modes the name is a
         * root, recorded as not explicit so a rename writes it back without a leading dot.
         */
        private CompiledRule.Expression parseShortNamedPath() {
            int selectorStart = offset;
            String first = parseIdentifier();
            ArrayList<PathStep> steps = new ArrayList<>();
            String namedRoot;
            if (mode == RootMode.SINGLE) {
                namedRoot = null;
                steps.add(new KeyStep(first));
            } else {
                namedRoot = first;
                addRootReference(first, selectorStart, offset, false);
            }
            parsePathTail(steps);
            return path(false, namedRoot, steps);
        }

        /**
         * Bracket shorthand such as `["my lamp"].x`: a key or index step in SINGLE mode, an index
         * starting from the bare root in MULTI, and a quoted key required in NAMED.
         */
        private CompiledRule.Expression parseShortBracketPath() {
            int selectorStart = offset;
            ParsedBracket first = parseBracket();
            ArrayList<PathStep> steps = new ArrayList<>();
            String namedRoot = null;
            if (mode == RootMode.SINGLE) {
                steps.add(first.step());
            } else if (first.key == null) {
                if (mode == RootMode.NAMED) {
                    fail("named-root shorthand must start with a string channel name");
                }
                steps.add(first.step());
            } else {
                namedRoot = first.key;
                addRootReference(first.key, selectorStart, offset, false);
            }
            parsePathTail(steps);
            return path(false, namedRoot, steps);
        }

        /**
         * Example: in "x ${a}" the body starts at 4, so an identifier at body offsets 0 to 1 is
         * recorded as 4 to 5.
         */
        private void addRootReference(String name, int bodyStart, int bodyEnd, boolean explicit) {
            rootReferences.add(new CompiledRule.RootReference(name,
                    bodyStart + sourceOffset, bodyEnd + sourceOffset, explicit));
        }

        private CompiledRule.Expression parseShortIndexPath() {
            int start = offset;
            while (!atEnd() && Character.isDigit(source.charAt(offset))) {
                offset++;
            }
            int index = parseIndex(source.substring(start, offset));
            ArrayList<PathStep> steps = new ArrayList<>();
            steps.add(new IndexStep(index));
            parsePathTail(steps);
            return path(false, null, steps);
        }

        /**
         * Looks ahead without moving offset.
         */
        private boolean isAllIndexShorthand() {
            int cursor = offset;
            while (cursor < source.length() && Character.isDigit(source.charAt(cursor))) {
                cursor++;
            }
            while (cursor < source.length() && Character.isWhitespace(source.charAt(cursor))) {
                cursor++;
            }
            return cursor == source.length()
                    || source.charAt(cursor) == '.'
                    || source.charAt(cursor) == '[';
        }

        /**
         * Repeats `.key` or `[...]` steps; no whitespace is skipped before them, so "$.a .b" stops
         * after a and leaves " .b" as trailing data.
         */
        private void parsePathTail(ArrayList<PathStep> steps) {
            while (!atEnd()) {
                if (consume('.')) {
                    steps.add(new KeyStep(parseIdentifier()));
                } else if (!atEnd() && source.charAt(offset) == '[') {
                    steps.add(parseBracket().step());
                } else {
                    break;
                }
                // A path may hold exactly maxPathDepth steps; in SINGLE shorthand the leading name
                // counts as one.
                if (steps.size() > limits.maxPathDepth()) {
                    budget("path is too deep");
                }
            }
        }

        private PathExpression path(boolean explicit, String namedRoot, List<PathStep> steps) {
            // Counts each path occurrence, so reading the same root twice uses two references even
            // though compile counts distinct roots once.
            if (++references > limits.maxReferences()) {
                budget("rule has too many path references");
            }
            int nodes = addNode();
            return new PathExpression(explicit, namedRoot, steps, nodes);
        }

        /**
         * Exactly one of key and index is set.
         */
        private record ParsedBracket(String key, Integer index) {
            PathStep step() {
                return key != null ? new KeyStep(key) : new IndexStep(index);
            }
        }

        /**
         * Whitespace is allowed inside the brackets. An index takes plain digits only, with no
         * sign, so `[-1]` fails.
         */
        private ParsedBracket parseBracket() {
            if (!consume('[')) {
                fail("expected '['");
            }
            skipWhitespace();
            if (!atEnd() && source.charAt(offset) == '"') {
                String key = parseExpressionString();
                skipWhitespace();
                if (!consume(']')) {
                    fail("expected ']' after path key");
                }
                return new ParsedBracket(key, null);
            }
            int start = offset;
            while (!atEnd() && Character.isDigit(source.charAt(offset))) {
                offset++;
            }
            if (start == offset) {
                fail("path brackets accept a quoted key or non-negative index");
            }
            int index = parseIndex(source.substring(start, offset));
            skipWhitespace();
            if (!consume(']')) {
                fail("expected ']' after array index");
            }
            return new ParsedBracket(null, index);
        }

        /**
         * Input is digits only, so parseInt fails only when the value exceeds the int range, which
         * is reported as a budget error; the return after budget is not reached.
         */
        private int parseIndex(String text) {
            try {
                return Integer.parseInt(text);
            } catch (NumberFormatException exception) {
                budget("array index is too large");
                return 0;
            }
        }

        /**
         * Trailing whitespace is trimmed and offset is placed at the token's end, so the operator
         * scan that follows sees it. Each nested value counts as a node: [1,[2,3]] counts 1 + 1 +
         * 3 = 5.
         */
        private CompiledRule.Expression parseLiteral() {
            int start = offset;
            int end = scanLiteralEnd();
            if (end <= start) {
                fail("expected JSON literal argument");
            }
            String token = source.substring(start, end).stripTrailing();
            offset = start + token.length();
            StructuredResolution parsed = StructuredValueCodec.parseJson(token, limits);
            if (!parsed.hasValue()) {
                throw new CompileFailure(parsed.diagnostic(), parsed.detail());
            }
            int valueNodes = countValueNodes(parsed.value(), 1);
            astNodes += valueNodes;
            if (astNodes > limits.maxAstNodes()) {
                budget("rule AST is too large");
            }
            return new LiteralExpression(parsed.value(), valueNodes);
        }

        /**
         * Stops at the first `,`, `)` or operator character outside strings and outside `[...]` or
         * `{...}`. So the comma in [1,2] is kept, while `"a,b", 2` ends after the closing quote.
         * Spaces do not stop the scan, so "1 2" reaches the JSON decoder as one token.
         */
        private int scanLiteralEnd() {
            int cursor = offset;
            int square = 0;
            int curly = 0;
            boolean string = false;
            boolean escaped = false;
            while (cursor < source.length()) {
                char character = source.charAt(cursor);
                if (string) {
                    if (escaped) {
                        escaped = false;
                    } else if (character == '\\') {
                        escaped = true;
                    } else if (character == '"') {
                        string = false;
                    }
                } else {
                    if (character == '"') {
                        string = true;
                    } else if (character == '[') {
                        square++;
                    } else if (character == ']') {
                        square--;
                    } else if (character == '{') {
                        curly++;
                    } else if (character == '}') {
                        curly--;
                    } else if (square == 0 && curly == 0
                            && (character == ',' || character == ')'
                            || "=!<>≤≥&|".indexOf(character) >= 0)) {
                        return cursor;
                    }
                }
                cursor++;
            }
            return cursor;
        }

        /**
         * The top value is depth 1; any nesting beyond maxJsonDepth fails compilation.
         */
        private int countValueNodes(StructuredValue value, int depth) {
            if (depth > limits.maxJsonDepth()) {
                budget("literal nesting is too deep");
            }
            int count = 1;
            if (value instanceof StructuredValue.ArrayValue array) {
                for (StructuredValue child : array.values()) {
                    count += countValueNodes(child, depth + 1);
                }
            } else if (value instanceof StructuredValue.ObjectValue object) {
                for (StructuredValue child : object.values().values()) {
                    count += countValueNodes(child, depth + 1);
                }
            }
            return count;
        }

        /**
         * offset is on the opening quote. The scan runs to the matching unescaped quote, or to the
         * end if none, and the whole span is decoded as JSON to resolve escapes. A decode failure
         * or a non-string value fails with the codec's diagnostic, or INVALID_EXPRESSION when it
         * gave none.
         */
        private String parseExpressionString() {
            int start = offset;
            offset++;
            boolean escaped = false;
            while (!atEnd()) {
                char character = source.charAt(offset++);
                if (escaped) {
                    escaped = false;
                } else if (character == '\\') {
                    escaped = true;
                } else if (character == '"') {
                    break;
                }
            }
            String token = source.substring(start, offset);
            StructuredResolution parsed = StructuredValueCodec.parseJson(token, limits);
            if (parsed.hasValue() && parsed.value() instanceof StructuredValue.StringValue string) {
                return string.value();
            }
            throw new CompileFailure(parsed.diagnostic() == StructuredDiagnostic.NONE
                    ? StructuredDiagnostic.INVALID_EXPRESSION : parsed.diagnostic(),
                    parsed.detail().isEmpty() ? "invalid quoted path key" : parsed.detail());
        }

        /**
         * A letter or underscore, then letters, digits, underscores or hyphens, read by code point
         * so letters outside the BMP work. "temp-2" is one identifier.
         */
        private String parseIdentifier() {
            if (atEnd()) {
                fail("expected a path name");
            }
            int start = offset;
            int first = source.codePointAt(offset);
            if (!Character.isLetter(first) && first != '_') {
                fail("invalid path name");
            }
            offset += Character.charCount(first);
            while (!atEnd()) {
                int point = source.codePointAt(offset);
                if (!Character.isLetterOrDigit(point) && point != '_' && point != '-') {
                    break;
                }
                offset += Character.charCount(point);
            }
            return source.substring(start, offset);
        }

        /**
         * The argument is not used; the check reads the code point at the current offset.
         */
        private boolean isIdentifierStart(char ignored) {
            int point = source.codePointAt(offset);
            return Character.isLetter(point) || point == '_';
        }

        private int addNode() {
            if (++astNodes > limits.maxAstNodes()) {
                budget("rule AST is too large");
            }
            return 1;
        }

        /**
         * Matches only at the exact offset, with no whitespace skipping.
         */
        private boolean consume(char expected) {
            if (!atEnd() && source.charAt(offset) == expected) {
                offset++;
                return true;
            }
            return false;
        }

        private void skipWhitespace() {
            while (!atEnd() && Character.isWhitespace(source.charAt(offset))) {
                offset++;
            }
        }

        private boolean atEnd() {
            return offset >= source.length();
        }

        private void fail(String message) {
            throw new CompileFailure(StructuredDiagnostic.INVALID_EXPRESSION,
                    message + " at character " + offset);
        }

        private void budget(String message) {
            throw new CompileFailure(StructuredDiagnostic.BUDGET_EXCEEDED, message);
        }
    }

    /**
     * Each step takes the previous resolution; unavailable inputs pass through unchanged.
     */
    private sealed interface PathStep permits KeyStep, IndexStep {
        StructuredResolution apply(StructuredResolution source, EvaluationContext context);
    }

    /**
     * Renames one named root wherever the rule references it. The rewritten
     * source is compiled again before it is returned.
     */
    public static RewriteResult renameNamedRoot(String source, String oldName,
            String newName, StructuredLimits limits) {
        // A null name leaves the source as it is and only compiles it.
        if (oldName == null || newName == null) {
            CompiledRule original = compileNamed(source, limits);
            return new RewriteResult(source, original, false);
        }
        return renameNamedRoots(source, Map.of(oldName, newName), limits);
    }

    /** Renames several named roots in one pass. */
    public static RewriteResult renameNamedRoots(String source,
            Map<String, String> renames, StructuredLimits limits) {
        return renameNamedRoots(source, renames, limits, false);
    }

    /**
     * Compiles with the condition grammar, whose parser records different operand forms, so
     * references match how the rule is really parsed.
     */
    public static RewriteResult renameBridgeConditionRoots(String source,
            Map<String, String> renames, StructuredLimits limits) {
        return renameNamedRoots(source, renames, limits, true);
    }

    public static RewriteResult renameBridgeSignalStrengthRoots(
            String source, Map<String, String> renames, StructuredLimits limits) {
        return renameNamedRoots(source, renames, limits, false, true);
    }

    private static RewriteResult renameNamedRoots(String source,
            Map<String, String> renames, StructuredLimits limits, boolean condition) {
        return renameNamedRoots(source, renames, limits, condition, false);
    }

    /**
     * Compiles with the matching grammar first; an invalid rule or no renames returns unchanged.
     * Entries that are null or map a name to itself are dropped. Matching references are replaced
     * from the end of the source, and the result is compiled again. A true changed flag does not
     * mean the rewritten rule is valid, so callers must check valid().
     */
    private static RewriteResult renameNamedRoots(String source,
            Map<String, String> renames, StructuredLimits limits, boolean condition,
            boolean signalStrength) {
        Objects.requireNonNull(limits, "structured limits");
        CompiledRule original = condition ? compileBridgeCondition(source, limits)
                : signalStrength ? compileBridgeSignalStrength(source, limits)
                : compileNamed(source, limits);
        if (!original.valid() || renames == null || renames.isEmpty()) {
            return new RewriteResult(source, original, false);
        }

        LinkedHashMap<String, String> exact = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : renames.entrySet()) {
            String oldName = entry.getKey();
            String newName = entry.getValue();
            if (oldName == null || newName == null || oldName.equals(newName)) {
                continue;
            }
            // The new name must be expressible as a quoted path key.
            if (quotePathKey(newName, limits) == null) {
                // One new name that cannot be quoted fails the whole request, even when the other
                // entries are fine, and the source is left as it was.
                CompiledRule invalid = CompiledRule.invalid(source, limits,
                        RootMode.NAMED, StructuredDiagnostic.INVALID_EXPRESSION,
                        "new named root cannot be represented as a safe path key");
                return new RewriteResult(source, invalid, false);
            }
            exact.put(oldName, newName);
        }
        if (exact.isEmpty()) {
            return new RewriteResult(source, original, false);
        }
        record Match(CompiledRule.RootReference reference, String replacement) {
        }
        ArrayList<Match> matches = new ArrayList<>();
        // References were recorded in parse order, which moves left to right through the source.
        for (CompiledRule.RootReference reference : original.rootReferences()) {
            String replacement = exact.get(reference.name());
            if (replacement != null) {
                matches.add(new Match(reference, replacement));
            }
        }
        if (matches.isEmpty()) {
            return new RewriteResult(source, original, false);
        }

        StringBuilder rewritten = new StringBuilder(source);
        // Walking backwards keeps earlier offsets valid when a replacement changes length.
        // Renaming "a" to "alpha" at spans 3..4 and 10..11 rewrites 10..11 first, so 3..4 still
        // points at the first "a".
        for (int index = matches.size() - 1; index >= 0; index--) {
            Match match = matches.get(index);
            CompiledRule.RootReference reference = match.reference();
            String newName = match.replacement();
            String selector;
            // Names that pass safeBareName keep the short form, with a leading dot when the
            // reference followed `$`: ".a" becomes ".b" and shorthand "a" becomes "b". Other names
            // such as "my lamp" become `["my lamp"]`, which parses both after `$` and as
            // shorthand.
            if (safeBareName(newName)) {
                selector = (reference.explicitDollarRoot() ? "." : "") + newName;
            } else {
                selector = "[" + quotePathKey(newName, limits) + "]";
            }
            rewritten.replace(reference.sourceStart(), reference.sourceEnd(), selector);
        }
        String result = rewritten.toString();
        // Compiled again with the same grammar, so the returned rule reflects the new text.
        CompiledRule compiled = condition ? compileBridgeCondition(result, limits)
                : signalStrength ? compileBridgeSignalStrength(result, limits)
                : compileNamed(result, limits);
        return new RewriteResult(result, compiled, true);
    }

    /**
     * Returns null when the value fails safeString, exceeds maxStringLiteralUtf8Bytes, or cannot
     * be encoded.
     */
    private static String quotePathKey(String value, StructuredLimits limits) {
        if (!StructuredValueCodec.safeString(value)
                || StructuredValueCodec.utf8Length(value)
                > limits.maxStringLiteralUtf8Bytes()) {
            return null;
        }
        // Encodes the name as a JSON string literal.
        StructuredValueCodec.Encoding encoded = StructuredValueCodec.stableJson(
                new StructuredValue.StringValue(value), limits, false);
        return encoded.valid() ? encoded.text() : null;
    }

    /**
     * Applies the same character rules as parseIdentifier, so a name that passes is read back as
     * one identifier.
     */
    private static boolean safeBareName(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        int offset = 0;
        int first = value.codePointAt(offset);
        if (!Character.isLetter(first) && first != '_') {
            return false;
        }
        offset += Character.charCount(first);
        while (offset < value.length()) {
            int point = value.codePointAt(offset);
            if (!Character.isLetterOrDigit(point) && point != '_' && point != '-') {
                return false;
            }
            offset += Character.charCount(point);
        }
        return true;
    }

    /**
     * Unavailable input is returned before the access check. A missing key gives MISSING, and a
     * non-object gives a TYPE_MISMATCH error that ends the path walk.
     */
    private record KeyStep(String key) implements PathStep {
        @Override
        public StructuredResolution apply(StructuredResolution source, EvaluationContext context) {
            if (!source.hasValue()) {
                return source;
            }
            if (!context.access()) {
                return context.failure();
            }
            if (source.value() instanceof StructuredValue.ObjectValue object) {
                StructuredValue value = object.values().get(key);
                return value == null ? StructuredResolution.missing() : StructuredResolution.value(value);
            }
            return StructuredResolution.error(StructuredDiagnostic.TYPE_MISMATCH,
                    "object key access requires an object");
        }
    }

    /**
     * An out-of-range index gives MISSING rather than an error: index 2 of [10,20] is missing, and
     * a non-array is a type mismatch.
     */
    private record IndexStep(int index) implements PathStep {
        @Override
        public StructuredResolution apply(StructuredResolution source, EvaluationContext context) {
            if (!source.hasValue()) {
                return source;
            }
            if (!context.access()) {
                return context.failure();
            }
            if (source.value() instanceof StructuredValue.ArrayValue array) {
                return index >= 0 && index < array.values().size()
                        ? StructuredResolution.value(array.values().get(index))
                        : StructuredResolution.missing();
            }
            return StructuredResolution.error(StructuredDiagnostic.TYPE_MISMATCH,
                    "array index access requires an array");
        }
    }

    /**
     * Starts from the provider's bare or named root and applies each step. A null root becomes
     * ABSENT for the bare root but MISSING for a named root. Only an error stops the loop early; a
     * missing value is carried through the remaining steps unchanged.
     */
    private record PathExpression(boolean explicitRoot, String namedRoot,
            List<PathStep> steps, int nodes) implements CompiledRule.Expression {
        private PathExpression {
            steps = List.copyOf(steps);
        }

        @Override
        public StructuredResolution evaluate(EvaluationContext context) {
            if (!context.access()) {
                return context.failure();
            }
            StructuredResolution current = namedRoot == null
                    ? context.provider().root() : context.provider().named(namedRoot);
            if (current == null) {
                current = namedRoot == null ? StructuredResolution.absent() : StructuredResolution.missing();
            }
            for (PathStep step : steps) {
                current = step.apply(current, context);
                if (current.state() == StructuredResolution.State.ERROR) {
                    break;
                }
            }
            return current;
        }

        @Override
        public void collectRoots(LinkedHashSet<String> roots, CompiledRule.RootFlags flags) {
            if (namedRoot == null) {
                flags.bareRoot = true;
            } else {
                roots.add(namedRoot);
            }
        }

        @Override
        public boolean containsJsonCall() {
            return false;
        }
    }

    /**
     * A constant, returned whenever the context grants access.
     */
    private record LiteralExpression(StructuredValue value, int nodes)
            implements CompiledRule.Expression {
        @Override
        public StructuredResolution evaluate(EvaluationContext context) {
            return context.access() ? StructuredResolution.value(value) : context.failure();
        }

        @Override
        public void collectRoots(LinkedHashSet<String> roots, CompiledRule.RootFlags flags) {
        }

        @Override
        public boolean containsJsonCall() {
            return false;
        }
    }

    /**
     * Reads strength for the path's root from the provider, where a null namedRoot means the bare
     * root. A null answer becomes MISSING. A number is clamped to 0..15 and floored: 7.9 gives 7,
     * -3 gives 0, 20 gives 15.
     */
    private record StrengthExpression(PathExpression source, int nodes)
            implements CompiledRule.Expression {
        @Override
        public StructuredResolution evaluate(EvaluationContext context) {
            if (!context.access() || !context.access()) {
                return context.failure();
            }
            StructuredResolution result = context.provider().strength(source.namedRoot());
            if (result == null) {
                return StructuredResolution.missing();
            }
            if (!result.hasValue()) {
                return result;
            }
            if (!(result.value() instanceof StructuredValue.NumberValue number)) {
                return Function.typeMismatch("activation strength must be a number");
            }
            BigDecimal bounded = number.value()
                    .max(BigDecimal.ZERO)
                    .min(BigDecimal.valueOf(15L))
                    .setScale(0, RoundingMode.FLOOR);
            return StructuredResolution.value(new StructuredValue.NumberValue(bounded));
        }

        @Override
        public void collectRoots(LinkedHashSet<String> roots, CompiledRule.RootFlags flags) {
            source.collectRoots(roots, flags);
            if (source.namedRoot() == null) {
                flags.rootStrength = true;
            } else {
                flags.strengthRoots.add(source.namedRoot());
            }
        }

        @Override
        public boolean containsJsonCall() {
            return false;
        }
    }

    /**
     * Evaluates every argument in order and stops as soon as the context reports a failure.
     * Argument states, including errors and missing values, are left for Function.apply to judge.
     */
    private record FunctionExpression(Function function,
            List<CompiledRule.Expression> arguments, int nodes)
            implements CompiledRule.Expression {
        private FunctionExpression {
            arguments = List.copyOf(arguments);
        }

        @Override
        public StructuredResolution evaluate(EvaluationContext context) {
            if (!context.access()) {
                return context.failure();
            }
            ArrayList<StructuredResolution> evaluated = new ArrayList<>(arguments.size());
            for (CompiledRule.Expression argument : arguments) {
                StructuredResolution value = argument.evaluate(context);
                evaluated.add(value);
                if (context.failed()) {
                    return context.failure();
                }
            }
            return function.apply(evaluated, context);
        }

        @Override
        public void collectRoots(LinkedHashSet<String> roots, CompiledRule.RootFlags flags) {
            for (CompiledRule.Expression argument : arguments) {
                argument.collectRoots(roots, flags);
            }
        }

        @Override
        public boolean containsJsonCall() {
            return function == Function.JSON
                    || arguments.stream().anyMatch(CompiledRule.Expression::containsJsonCall);
        }
    }

    /**
     * Only the chosen branch is evaluated. A missing or absent condition picks the else branch, so
     * if($.on, "yes", "no") gives "no" when on is missing. An error condition is returned, and a
     * non-boolean is a type mismatch.
     */
    private record IfExpression(CompiledRule.Expression condition,
            CompiledRule.Expression whenTrue,
            CompiledRule.Expression whenFalse,
            int nodes) implements CompiledRule.Expression {
        @Override
        public StructuredResolution evaluate(EvaluationContext context) {
            if (!context.access()) {
                return context.failure();
            }
            StructuredResolution test = StructuredRuleCompiler.conditionScalar(
                    condition.evaluate(context));
            // A context failure raised while evaluating the condition wins over the condition's
            // own state.
            if (context.failed()) {
                return context.failure();
            }
            if (!test.hasValue()) {
                // An unavailable condition selects the else branch; errors propagate.
                return test.state() == StructuredResolution.State.ERROR
                        ? test
                        : whenFalse.evaluate(context);
            }
            if (!(test.value() instanceof StructuredValue.BooleanValue bool)) {
                return Function.typeMismatch("if condition must be a boolean");
            }
            return (bool.value() ? whenTrue : whenFalse).evaluate(context);
        }

        @Override
        public void collectRoots(LinkedHashSet<String> roots, CompiledRule.RootFlags flags) {
            condition.collectRoots(roots, flags);
            whenTrue.collectRoots(roots, flags);
            whenFalse.collectRoots(roots, flags);
        }

        @Override
        public boolean containsJsonCall() {
            return condition.containsJsonCall()
                    || whenTrue.containsJsonCall()
                    || whenFalse.containsJsonCall();
        }
    }

    private record SwitchCase(StructuredValue match, CompiledRule.Expression result) {
        private SwitchCase {
            Objects.requireNonNull(match, "switch match value");
            Objects.requireNonNull(result, "switch result expression");
        }
    }

    /**
     * The selector is unwrapped like other scalars, so [2] matches 2. An error selector is
     * returned; an unavailable one runs the default, or is returned when there is none. Cases are
     * tried in order and the first match wins; with no match and no default the result is MISSING.
     */
    private record SwitchExpression(CompiledRule.Expression selector,
            List<SwitchCase> cases, CompiledRule.Expression defaultExpression,
            int nodes) implements CompiledRule.Expression {
        private SwitchExpression {
            cases = List.copyOf(cases);
        }

        @Override
        public StructuredResolution evaluate(EvaluationContext context) {
            if (!context.access()) {
                return context.failure();
            }
            StructuredResolution value = Function.scalar(selector.evaluate(context));
            if (context.failed()) {
                return context.failure();
            }
            if (value.state() == StructuredResolution.State.ERROR) {
                return value;
            }
            if (!value.hasValue()) {
                return defaultExpression == null ? value : defaultExpression.evaluate(context);
            }
            if (value.value() instanceof StructuredValue.ArrayValue
                    || value.value() instanceof StructuredValue.ObjectValue) {
                return Function.typeMismatch("switch selector must be a scalar value");
            }
            for (SwitchCase candidate : cases) {
                // Access is checked before each case is compared.
                if (!context.access()) {
                    return context.failure();
                }
                if (sameScalar(value.value(), candidate.match())) {
                    return candidate.result().evaluate(context);
                }
            }
            return defaultExpression == null
                    ? StructuredResolution.missing() : defaultExpression.evaluate(context);
        }

        /**
         * Types must match, so 1 never matches "1". Numbers compare by value, so 2 matches 2.00;
         * other scalars use equals.
         */
        private static boolean sameScalar(StructuredValue left, StructuredValue right) {
            if (left.type() != right.type()) {
                return false;
            }
            if (left instanceof StructuredValue.NumberValue leftNumber
                    && right instanceof StructuredValue.NumberValue rightNumber) {
                return leftNumber.value().compareTo(rightNumber.value()) == 0;
            }
            return left.equals(right);
        }

        @Override
        public void collectRoots(LinkedHashSet<String> roots, CompiledRule.RootFlags flags) {
            selector.collectRoots(roots, flags);
            for (SwitchCase candidate : cases) {
                candidate.result().collectRoots(roots, flags);
            }
            if (defaultExpression != null) {
                defaultExpression.collectRoots(roots, flags);
            }
        }

        @Override
        public boolean containsJsonCall() {
            return selector.containsJsonCall()
                    || cases.stream().anyMatch(candidate -> candidate.result().containsJsonCall())
                    || defaultExpression != null && defaultExpression.containsJsonCall();
        }
    }

    private sealed interface TemplatePart permits LiteralTemplatePart, ExpressionTemplatePart {
    }

    private record LiteralTemplatePart(String value) implements TemplatePart {
        private LiteralTemplatePart {
            // A null literal becomes empty text.
            value = value == null ? "" : value;
        }
    }

    private record ExpressionTemplatePart(CompiledRule.Expression expression)
            implements TemplatePart {
        private ExpressionTemplatePart {
            Objects.requireNonNull(expression, "template expression");
        }
    }

    private record ParsedExpression(CompiledRule.Expression expression,
            List<CompiledRule.RootReference> rootReferences,
            int astNodes, int pathReferences) {
        private ParsedExpression {
            rootReferences = List.copyOf(rootReferences);
        }
    }

    /**
     * Four offsets: the `$`, the body start, the closing brace, and one past it. For "ab${x}"
     * these are 2, 4, 5, 6.
     */
    private record TemplateBlock(int openingStart, int bodyStart,
            int bodyEnd, int closingEnd) {
    }

    /**
     * Joins the parts into one string. The first expression part that is unavailable ends
     * evaluation with that state, so one missing field makes the whole template missing rather
     * than partly filled.
     */
    private record TemplateExpression(List<TemplatePart> parts, int nodes)
            implements CompiledRule.Expression {
        private TemplateExpression {
            parts = List.copyOf(parts);
            if (nodes < 1) {
                throw new IllegalArgumentException("template must contain one AST node");
            }
        }

        @Override
        public StructuredResolution evaluate(EvaluationContext context) {
            if (!context.access()) {
                return context.failure();
            }
            // A fresh output buffer per evaluation keeps byte and code-point totals from carrying
            // over between runs.
            TemplateOutput output = new TemplateOutput(context.limits());
            for (TemplatePart part : parts) {
                StructuredResolution failure;
                if (part instanceof LiteralTemplatePart literal) {
                    failure = output.append(literal.value());
                } else {
                    CompiledRule.Expression expression =
                            ((ExpressionTemplatePart) part).expression();
                    StructuredResolution value = expression.evaluate(context);
                    if (context.failed()) {
                        return context.failure();
                    }
                    if (!value.hasValue()) {
                        return value;
                    }
                    failure = output.append(value.value(), context);
                }
                if (failure != null) {
                    return failure;
                }
            }
            return StructuredResolution.value(
                    new StructuredValue.StringValue(output.text()));
        }

        @Override
        public void collectRoots(LinkedHashSet<String> roots, CompiledRule.RootFlags flags) {
            for (TemplatePart part : parts) {
                if (part instanceof ExpressionTemplatePart expression) {
                    expression.expression().collectRoots(roots, flags);
                }
            }
        }

        @Override
        public boolean containsJsonCall() {
            for (TemplatePart part : parts) {
                if (part instanceof ExpressionTemplatePart expression
                        && expression.expression().containsJsonCall()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Keeps running UTF-8 byte and code-point totals. The byte cap is the smaller of the
     * intermediate and output limits, and the code-point cap is maxOutputCodePoints.
     */
    private static final class TemplateOutput {
        private final StructuredLimits limits;
        private final StringBuilder value = new StringBuilder();
        private final int byteLimit;
        private int utf8Bytes;
        private int codePoints;

        private TemplateOutput(StructuredLimits limits) {
            this.limits = limits;
            this.byteLimit = Math.min(
                    limits.maxIntermediateUtf8Bytes(), limits.maxOutputUtf8Bytes());
        }

        /**
         * Arrays and objects are charged to the context and then rendered as stable JSON. Scalars
         * are rendered directly, with numbers through stableNumber and JSON null as "null".
         */
        private StructuredResolution append(StructuredValue inserted,
                EvaluationContext context) {
            String text;
            if (inserted instanceof StructuredValue.ArrayValue
                    || inserted instanceof StructuredValue.ObjectValue) {
                if (!context.chargeStructure(inserted, false)) {
                    return context.failure();
                }
                StructuredValueCodec.Encoding encoded =
                        StructuredValueCodec.stableJson(inserted, limits, false);
                if (!encoded.valid()) {
                    return StructuredResolution.error(encoded.diagnostic(), encoded.detail());
                }
                text = encoded.text();
            } else {
                text = switch (inserted) {
                    case StructuredValue.StringValue string -> string.value();
                    case StructuredValue.NumberValue number ->
                            StructuredValueCodec.stableNumber(number.value());
                    case StructuredValue.BooleanValue bool ->
                            Boolean.toString(bool.value());
                    case StructuredValue.NullValue ignored -> "null";
                    default -> throw new IllegalStateException("unknown structured template value");
                };
            }
            return append(text);
        }

        /**
         * Returns null on success and an error resolution otherwise. The checks subtract from the
         * limit to avoid overflow: with a cap of 100 and 95 bytes used, adding 6 bytes fails and
         * nothing is appended.
         */
        private StructuredResolution append(String text) {
            if (!StructuredValueCodec.safeString(text)) {
                return StructuredResolution.error(StructuredDiagnostic.INVALID_JSON,
                        "template output contains unsafe Unicode");
            }
            int addedBytes = StructuredValueCodec.utf8Length(text);
            int addedCodePoints = text.codePointCount(0, text.length());
            if (addedBytes > byteLimit - utf8Bytes
                    || addedCodePoints > limits.maxOutputCodePoints() - codePoints) {
                return StructuredResolution.error(StructuredDiagnostic.OUTPUT_TOO_LARGE,
                        "template output exceeds the configured boundary");
            }
            value.append(text);
            utf8Bytes += addedBytes;
            codePoints += addedCodePoints;
            return null;
        }

        private String text() {
            return value.toString();
        }
    }

    /**
     * Each constant carries its minimum and maximum argument count, checked by parseFunction.
     * SWITCH and ADD have no upper bound here but are still capped by maxFunctionArguments.
     */
    private enum Function {
        DEFAULT(2, 2), EXISTS(1, 1), TYPE(1, 1), SIZE(1, 1), UNIT_NUMBER(1, 1),
        SUBSTR(2, 3), CONTAINS(2, 2), STARTS_WITH(2, 2), ENDS_WITH(2, 2),
        REPLACE(3, 3), SPLIT(2, 2), TRIM(1, 1), LOWER(1, 1), UPPER(1, 1),
        NUMBER(1, 1), GAME_TIME(1, 1), STRENGTH(1, 1), TEXT(1, 1), BOOLEAN(1, 1),
        JSON(1, 1), SUM(1, 1), AVG(1, 1), MIN(1, 1), MAX(1, 1), ROUND(2, 2),
        CLAMP(3, 3), JOIN(2, 2), IF(3, 3), SWITCH(3, Integer.MAX_VALUE),
        ADD(2, Integer.MAX_VALUE), SUB(2, 2), MUL(2, 2), DIV(2, 2);

        /**
         * 34 significant digits, half-even rounding; used by the aggregates, while add/sub/mul/div
         * use the context's MathContext.
         */
        private static final MathContext DECIMAL128 =
                new MathContext(34, RoundingMode.HALF_EVEN);
        private final int minimumArguments;
        private final int maximumArguments;

        Function(int minimumArguments, int maximumArguments) {
            this.minimumArguments = minimumArguments;
            this.maximumArguments = maximumArguments;
        }

        /**
         * Case-insensitive: "starts_with" and "Starts_With" both give STARTS_WITH; unknown names
         * give null.
         */
        static Function named(String name) {
            try {
                return Function.valueOf(name.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException exception) {
                return null;
            }
        }

        /**
         * The first ERROR argument is returned as it is. Except for DEFAULT, EXISTS and TYPE,
         * which inspect unavailable arguments themselves, the first unavailable argument then ends
         * the call as absent or missing. Every result passes through validateIntermediate.
         */
        StructuredResolution apply(
                List<StructuredResolution> args, EvaluationContext context) {
            for (StructuredResolution argument : args) {
                if (argument.state() == StructuredResolution.State.ERROR) {
                    return argument;
                }
            }
            if (this != DEFAULT && this != EXISTS && this != TYPE) {
                for (StructuredResolution argument : args) {
                    if (!argument.hasValue()) {
                        return propagate(argument);
                    }
                }
            }
            StructuredResolution result = switch (this) {
                // Falls back when the first argument is absent, missing or JSON null; the fallback
                // itself may also be unavailable.
                case DEFAULT -> isUnavailableOrNull(args.get(0)) ? args.get(1) : args.get(0);
                case EXISTS -> StructuredResolution.value(new StructuredValue.BooleanValue(
                        args.get(0).state() == StructuredResolution.State.VALUE));
                case TYPE -> StructuredResolution.value(
                        new StructuredValue.StringValue(typeName(args.get(0))));
                case SIZE -> size(args.get(0));
                case UNIT_NUMBER -> unitNumber(args.get(0), context.limits());
                case SUBSTR, CONTAINS, STARTS_WITH, ENDS_WITH, REPLACE, SPLIT,
                        TRIM, LOWER, UPPER -> textOperation(args, this, context.limits());
                case NUMBER -> number(args.get(0), context.limits());
                case GAME_TIME -> gameTime(args.get(0), context.limits());
                // parseFunction builds dedicated nodes for strength(), if() and switch(), so a
                // FunctionExpression does not normally hold them; these arms return a type
                // mismatch.
                case STRENGTH -> typeMismatch(
                        "strength requires a static root selector");
                case TEXT -> text(args.get(0));
                case BOOLEAN -> bool(args.get(0));
                case JSON -> json(args.get(0), context);
                case SUM -> aggregate(args.get(0), Aggregate.SUM);
                case AVG -> aggregate(args.get(0), Aggregate.AVG);
                case MIN -> aggregate(args.get(0), Aggregate.MIN);
                case MAX -> aggregate(args.get(0), Aggregate.MAX);
                case ROUND -> round(args.get(0), args.get(1), context.limits());
                case CLAMP -> clamp(args.get(0), args.get(1), args.get(2));
                case JOIN -> join(args.get(0), args.get(1), context.limits());
                case IF, SWITCH -> typeMismatch(
                        "branching function was not compiled as a lazy expression");
                case ADD, SUB, MUL, DIV -> arithmetic(args, this, context);
            };
            return validateIntermediate(result, context.limits());
        }

        /**
         * Left fold: the first number is the start, and each later operand is applied with the
         * context's MathContext. Every partial result is range-checked, so an overflowing step
         * stops the fold at once. Example: add($.a, 2, 3) with a = 1 gives 6, and div($.x, 0)
         * gives DIVISION_BY_ZERO.
         */
        private static StructuredResolution arithmetic(List<StructuredResolution> arguments,
                Function operation, EvaluationContext evaluation) {
            MathContext context = evaluation.arithmeticMathContext();
            BigDecimal result = null;
            for (StructuredResolution argument : arguments) {
                BigDecimal value = requireNumber(argument);
                if (value == null) {
                    return typeMismatch(operation.name().toLowerCase(Locale.ROOT)
                            + " requires numeric arguments");
                }
                if (result == null) {
                    result = value;
                    continue;
                }
                if (operation == DIV && value.signum() == 0) {
                    return StructuredResolution.error(
                            StructuredDiagnostic.DIVISION_BY_ZERO,
                            "div divisor must not be zero");
                }
                result = switch (operation) {
                    case ADD -> result.add(value, context);
                    case SUB -> result.subtract(value, context);
                    case MUL -> result.multiply(value, context);
                    case DIV -> result.divide(value, context);
                    default -> throw new IllegalArgumentException("not an arithmetic function: " + operation);
                };
                StructuredResolution bounded = validateIntermediate(
                        numeric(result), evaluation.limits());
                if (!bounded.hasValue()) {
                    return bounded;
                }
            }
            return numeric(result);
        }

        /**
         * Numbers must have at most maxNumberSignificantDigits digits and an exponent magnitude
         * within maxAbsoluteExponent. The exponent is precision - scale - 1: 12345 gives 4, 0.001
         * gives -3, and zero is 0. Text is capped at maxIntermediateUtf8Bytes.
         */
        private static StructuredResolution validateIntermediate(
                StructuredResolution result, StructuredLimits limits) {
            if (!result.hasValue()) {
                return result;
            }
            if (result.value() instanceof StructuredValue.NumberValue number) {
                BigDecimal value = number.value();
                int adjusted = value.signum() == 0
                        ? 0 : value.precision() - value.scale() - 1;
                if (value.precision() > limits.maxNumberSignificantDigits()
                        || Math.abs(adjusted) > limits.maxAbsoluteExponent()) {
                    return StructuredResolution.error(
                            StructuredDiagnostic.NUMBER_OUT_OF_RANGE,
                            "numeric result exceeds the configured decimal range");
                }
            } else if (result.value() instanceof StructuredValue.StringValue string
                    && StructuredValueCodec.utf8Length(string.value())
                            > limits.maxIntermediateUtf8Bytes()) {
                return StructuredResolution.error(StructuredDiagnostic.OUTPUT_TOO_LARGE,
                        "text result exceeds the configured intermediate limit");
            }
            return result;
        }

        private static boolean isUnavailableOrNull(StructuredResolution value) {
            return value.state() == StructuredResolution.State.ABSENT
                    || value.state() == StructuredResolution.State.MISSING
                    || value.hasValue() && value.value() instanceof StructuredValue.NullValue;
        }

        /**
         * Unavailable states get their own names, and values use the type's external name.
         */
        private static String typeName(StructuredResolution value) {
            return switch (value.state()) {
                case ABSENT -> "absent";
                case MISSING -> "missing";
                case ERROR -> "error";
                case VALUE -> value.value().type().externalName();
            };
        }

        /**
         * Passes errors through unchanged and maps any other unavailable state
         * to absent or missing.
         */
        private static StructuredResolution propagate(StructuredResolution value) {
            if (value.state() == StructuredResolution.State.ERROR) {
                return value;
            }
            return value.state() == StructuredResolution.State.ABSENT
                    ? StructuredResolution.absent() : StructuredResolution.missing();
        }

        /**
         * Strings count code points, so a surrogate pair counts once; arrays count elements and
         * objects count entries.
         */
        private static StructuredResolution size(StructuredResolution resolution) {
            if (!resolution.hasValue()) {
                return propagate(resolution);
            }
            int size = switch (resolution.value()) {
                case StructuredValue.StringValue string ->
                        string.value().codePointCount(0, string.value().length());
                case StructuredValue.ArrayValue array -> array.values().size();
                case StructuredValue.ObjectValue object -> object.values().size();
                default -> -1;
            };
            return size < 0
                    ? typeMismatch("size requires a string, array, or object")
                    : numeric(BigDecimal.valueOf(size));
        }

        /**
         * Numbers pass unchanged; strings are converted by StructuredTextConversions; other types
         * are a mismatch.
         */
        private static StructuredResolution number(StructuredResolution resolution,
                StructuredLimits limits) {
            resolution = scalar(resolution);
            if (!resolution.hasValue()) {
                return propagate(resolution);
            }
            if (resolution.value() instanceof StructuredValue.NumberValue) {
                return resolution;
            }
            if (resolution.value() instanceof StructuredValue.StringValue string) {
                return StructuredTextConversions.number(string.value(), limits);
            }
            return typeMismatch("number requires a number or string");
        }

        private static StructuredResolution unitNumber(StructuredResolution resolution,
                StructuredLimits limits) {
            resolution = scalar(resolution);
            if (!resolution.hasValue()) {
                return propagate(resolution);
            }
            if (resolution.value() instanceof StructuredValue.NumberValue) {
                return resolution;
            }
            if (resolution.value() instanceof StructuredValue.StringValue string) {
                return StructuredTextConversions.unitNumber(string.value(), limits);
            }
            return typeMismatch("unit_number requires a number or string");
        }

        /**
         * The first argument goes through text(), so numbers and booleans become strings. Every
         * operation except SUBSTR needs a string second argument. apply has already ruled out
         * unavailable arguments, so reading value() here is valid.
         */
        private static StructuredResolution textOperation(
                List<StructuredResolution> args, Function operation, StructuredLimits limits) {
            StructuredResolution sourceResolution = text(args.getFirst());
            if (!sourceResolution.hasValue()) {
                return sourceResolution;
            }
            String source = ((StructuredValue.StringValue) sourceResolution.value()).value();
            String parameter = args.size() > 1
                    && args.get(1).value() instanceof StructuredValue.StringValue text
                    ? text.value() : null;
            if (operation != SUBSTR && args.size() > 1 && parameter == null) {
                return typeMismatch("text parameter must be a string");
            }
            String result;
            switch (operation) {
                // Works in code points. A negative start counts from the end, and the start is
                // clamped to the string. A missing length means the rest of the string. Example:
                // "hello" with start -3 and length 2 gives "ll"; start 10 gives "".
                case SUBSTR -> {
                    BigDecimal startValue = requireNumber(args.get(1));
                    BigDecimal lengthValue = args.size() == 3 ? requireNumber(args.get(2)) : null;
                    int start;
                    int length;
                    try {
                        // Integer.MIN_VALUE and -1 are placeholders for non-numeric arguments,
                        // rejected by the check that follows.
                        start = startValue == null
                                ? Integer.MIN_VALUE : startValue.intValueExact();
                        length = args.size() == 3
                                ? lengthValue == null ? -1
                                        : lengthValue.intValueExact()
                                : Integer.MAX_VALUE;
                    } catch (ArithmeticException exception) {
                        return typeMismatch("substring indices must be integers");
                    }
                    if (startValue == null || length < 0) {
                        return typeMismatch("substring requires an integer start "
                                + "and non-negative length");
                    }
                    int codePoints = source.codePointCount(0, source.length());
                    long signedStart = start < 0
                            ? (long) codePoints + start : start;
                    int startCodePoint = (int) Math.clamp(signedStart, 0L, codePoints);
                    // Long arithmetic keeps start plus Integer.MAX_VALUE from overflowing.
                    int endCodePoint = (int) Math.min(
                            codePoints, (long) startCodePoint + length);
                    int from = source.offsetByCodePoints(0, startCodePoint);
                    int to = source.offsetByCodePoints(0, endCodePoint);
                    result = source.substring(from, to);
                }
                case CONTAINS -> {
                    return StructuredResolution.value(new StructuredValue.BooleanValue(
                            source.contains(parameter)));
                }
                case STARTS_WITH -> {
                    return StructuredResolution.value(new StructuredValue.BooleanValue(
                            source.startsWith(parameter)));
                }
                case ENDS_WITH -> {
                    return StructuredResolution.value(new StructuredValue.BooleanValue(
                            source.endsWith(parameter)));
                }
                // Counts non-overlapping matches to predict the result size before building it.
                // Example: "aaa" with "a" replaced by "bb" projects 3 + 3 × (2 - 1) = 6 bytes.
                case REPLACE -> {
                    if (!(args.get(2).value() instanceof StructuredValue.StringValue replacement)) {
                        return typeMismatch("replacement must be a string");
                    }
                    if (parameter.isEmpty()) {
                        return typeMismatch("replacement search must not be empty");
                    }
                    long count = 0;
                    for (int cursor = source.indexOf(parameter); cursor >= 0;
                            cursor = source.indexOf(parameter, cursor + parameter.length())) {
                        count++;
                    }
                    long projected = StructuredValueCodec.utf8Length(source)
                            + count * (StructuredValueCodec.utf8Length(replacement.value())
                            - StructuredValueCodec.utf8Length(parameter));
                    if (projected > limits.maxIntermediateUtf8Bytes()) {
                        return StructuredResolution.error(
                                StructuredDiagnostic.OUTPUT_TOO_LARGE,
                                "replacement exceeds text limit");
                    }
                    result = source.replace(parameter, replacement.value());
                }
                // The trailing piece is always added, so "a,b," split on "," gives ["a","b",""].
                // The piece count is checked after each separator against the smaller of
                // maxArrayLength and maxIntermediateNodes.
                case SPLIT -> {
                    if (parameter.isEmpty()) {
                        return typeMismatch("split separator must not be empty");
                    }
                    ArrayList<StructuredValue> values = new ArrayList<>();
                    int cursor = 0;
                    int next;
                    while ((next = source.indexOf(parameter, cursor)) >= 0) {
                        values.add(new StructuredValue.StringValue(source.substring(cursor, next)));
                        cursor = next + parameter.length();
                        if (values.size() >= Math.min(
                                limits.maxArrayLength(), limits.maxIntermediateNodes())) {
                            return StructuredResolution.error(StructuredDiagnostic.BUDGET_EXCEEDED,
                                    "split exceeds node limit");
                        }
                    }
                    values.add(new StructuredValue.StringValue(source.substring(cursor)));
                    return StructuredResolution.value(new StructuredValue.ArrayValue(values));
                }
                // strip removes Unicode whitespace; Locale.ROOT keeps case mapping the same in
                // every locale.
                case TRIM -> result = source.strip();
                case LOWER -> result = source.toLowerCase(Locale.ROOT);
                case UPPER -> result = source.toUpperCase(Locale.ROOT);
                default -> throw new IllegalArgumentException("not a text operation");
            }
            return StructuredResolution.value(new StructuredValue.StringValue(result));
        }

        /**
         * Only text is accepted; StructuredTextConversions does the parsing.
         */
        private static StructuredResolution gameTime(StructuredResolution resolution,
                StructuredLimits limits) {
            resolution = scalar(resolution);
            if (!resolution.hasValue()) {
                return propagate(resolution);
            }
            if (resolution.value() instanceof StructuredValue.StringValue string) {
                return StructuredTextConversions.gameTime(string.value(), limits);
            }
            return typeMismatch("game_time requires clock text");
        }

        /**
         * Strings pass unchanged, numbers use stableNumber, and booleans become "true" or "false";
         * null, arrays and objects are a mismatch.
         */
        private static StructuredResolution text(StructuredResolution resolution) {
            resolution = scalar(resolution);
            if (!resolution.hasValue()) {
                return propagate(resolution);
            }
            return switch (resolution.value()) {
                case StructuredValue.StringValue ignored -> resolution;
                case StructuredValue.NumberValue number -> StructuredResolution.value(
                        new StructuredValue.StringValue(
                                StructuredValueCodec.stableNumber(number.value())));
                case StructuredValue.BooleanValue bool -> StructuredResolution.value(
                        new StructuredValue.StringValue(Boolean.toString(bool.value())));
                default -> typeMismatch("text requires a string, number, or boolean");
            };
        }

        /**
         * Only the exact lowercase strings "true" and "false" convert; "True" is a mismatch.
         */
        private static StructuredResolution bool(StructuredResolution resolution) {
            resolution = scalar(resolution);
            if (!resolution.hasValue()) {
                return propagate(resolution);
            }
            if (resolution.value() instanceof StructuredValue.BooleanValue) {
                return resolution;
            }
            if (resolution.value() instanceof StructuredValue.StringValue string
                    && (string.value().equals("true") || string.value().equals("false"))) {
                return StructuredResolution.value(new StructuredValue.BooleanValue(
                        Boolean.parseBoolean(string.value())));
            }
            return typeMismatch("boolean requires a boolean or exact 'true'/'false' string");
        }

        /**
         * The value is charged to the context before encoding, so an oversized structure fails
         * through the context rather than producing text.
         */
        private static StructuredResolution json(StructuredResolution resolution,
                EvaluationContext context) {
            if (!resolution.hasValue()) {
                return propagate(resolution);
            }
            if (!context.chargeStructure(resolution.value(), true)) {
                return context.failure();
            }
            StructuredValueCodec.Encoding encoded = StructuredValueCodec.stableJson(
                    resolution.value(), context.limits(), true);
            return encoded.valid()
                    ? StructuredResolution.value(new StructuredValue.StringValue(encoded.text()))
                    : StructuredResolution.error(encoded.diagnostic(), encoded.detail());
        }

        private enum Aggregate {
            SUM, AVG, MIN, MAX
        }

        /**
         * Needs a non-empty array of numbers. SUM and AVG add with DECIMAL128, and AVG then
         * divides by the count, so [1,2,4] gives 7/3 to 34 digits. MIN and MAX keep the extreme
         * value, and an empty array gives EMPTY_COLLECTION.
         */
        private static StructuredResolution aggregate(
                StructuredResolution resolution, Aggregate aggregate) {
            if (!resolution.hasValue()) {
                return propagate(resolution);
            }
            if (!(resolution.value() instanceof StructuredValue.ArrayValue array)) {
                return typeMismatch(aggregate.name().toLowerCase(Locale.ROOT)
                        + " requires an array");
            }
            if (array.values().isEmpty()) {
                return StructuredResolution.error(StructuredDiagnostic.EMPTY_COLLECTION,
                        aggregate.name().toLowerCase(Locale.ROOT) + " requires a non-empty array");
            }
            BigDecimal result = null;
            for (StructuredValue value : array.values()) {
                if (!(value instanceof StructuredValue.NumberValue number)) {
                    return typeMismatch("numeric aggregate requires only numbers");
                }
                if (result == null) {
                    result = number.value();
                } else {
                    result = switch (aggregate) {
                        case SUM, AVG -> result.add(number.value(), DECIMAL128);
                        case MIN -> result.min(number.value());
                        case MAX -> result.max(number.value());
                    };
                }
            }
            if (aggregate == Aggregate.AVG) {
                result = result.divide(BigDecimal.valueOf(array.values().size()), DECIMAL128);
            }
            return numeric(result);
        }

        /**
         * digits must be an integer from 0 to maxRoundDigits. HALF_UP rounds halves away from
         * zero: round(2.345, 2) gives 2.35 and round(-2.5, 0) gives -3.
         */
        private static StructuredResolution round(StructuredResolution source,
                StructuredResolution digits, StructuredLimits limits) {
            BigDecimal value = requireNumber(source);
            BigDecimal places = requireNumber(digits);
            if (value == null || places == null) {
                return typeMismatch("round requires two numbers");
            }
            int digitCount;
            try {
                digitCount = places.intValueExact();
            } catch (ArithmeticException exception) {
                return typeMismatch("round digits must be an integer");
            }
            if (digitCount < 0 || digitCount > limits.maxRoundDigits()) {
                return StructuredResolution.error(StructuredDiagnostic.NUMBER_OUT_OF_RANGE,
                        "round digits are outside the configured range");
            }
            return numeric(value.setScale(digitCount, RoundingMode.HALF_UP));
        }

        /**
         * A minimum above the maximum is an error. Otherwise clamp(12, 0, 10) gives 10 and
         * clamp(-1, 0, 10) gives 0.
         */
        private static StructuredResolution clamp(StructuredResolution source,
                StructuredResolution minimum, StructuredResolution maximum) {
            BigDecimal value = requireNumber(source);
            BigDecimal low = requireNumber(minimum);
            BigDecimal high = requireNumber(maximum);
            if (value == null || low == null || high == null) {
                return typeMismatch("clamp requires three numbers");
            }
            if (low.compareTo(high) > 0) {
                return StructuredResolution.error(StructuredDiagnostic.NUMBER_OUT_OF_RANGE,
                        "clamp minimum is greater than maximum");
            }
            return numeric(value.max(low).min(high));
        }

        /**
         * Items must be scalars, and JSON null is written as "null". The separator has its own
         * byte cap, and the joined text is measured after each item, so ["a",1,true] with "-"
         * gives "a-1-true".
         */
        private static StructuredResolution join(StructuredResolution source,
                StructuredResolution separator, StructuredLimits limits) {
            if (!source.hasValue()) {
                return propagate(source);
            }
            if (!(source.value() instanceof StructuredValue.ArrayValue array)
                    || !separator.hasValue()
                    || !(separator.value() instanceof StructuredValue.StringValue divider)) {
                return typeMismatch("join requires an array and string separator");
            }
            if (StructuredValueCodec.utf8Length(divider.value())
                    > limits.maxJoinSeparatorUtf8Bytes()) {
                return StructuredResolution.error(StructuredDiagnostic.BUDGET_EXCEEDED,
                        "join separator exceeds the configured limit");
            }
            StringBuilder result = new StringBuilder();
            for (int index = 0; index < array.values().size(); index++) {
                StructuredValue item = array.values().get(index);
                String text = switch (item) {
                    case StructuredValue.StringValue string -> string.value();
                    case StructuredValue.NumberValue number ->
                            StructuredValueCodec.stableNumber(number.value());
                    case StructuredValue.BooleanValue bool -> Boolean.toString(bool.value());
                    case StructuredValue.NullValue ignored -> "null";
                    default -> null;
                };
                if (text == null) {
                    return typeMismatch("join accepts only scalar array values");
                }
                if (index > 0) {
                    result.append(divider.value());
                }
                result.append(text);
                if (StructuredValueCodec.utf8Length(result.toString())
                        > limits.maxIntermediateUtf8Bytes()) {
                    return StructuredResolution.error(StructuredDiagnostic.OUTPUT_TOO_LARGE,
                            "join result exceeds the configured limit");
                }
            }
            return StructuredResolution.value(new StructuredValue.StringValue(result.toString()));
        }

        /**
         * Unwraps a one-element array first; gives null for anything that is not a number,
         * including unavailable states.
         */
        private static BigDecimal requireNumber(StructuredResolution resolution) {
            resolution = scalar(resolution);
            return resolution.hasValue()
                    && resolution.value() instanceof StructuredValue.NumberValue number
                    ? number.value() : null;
        }

        private static StructuredResolution scalar(StructuredResolution resolution) {
            return StructuredRuleCompiler.conditionScalar(resolution);
        }

        private static StructuredResolution numeric(BigDecimal value) {
            return StructuredResolution.value(new StructuredValue.NumberValue(value));
        }

        private static StructuredResolution typeMismatch(String message) {
            return StructuredResolution.error(StructuredDiagnostic.TYPE_MISMATCH, message);
        }
    }

    /** A compile error carrying the diagnostic to report. */
    private static final class CompileFailure extends RuntimeException {
        private static final long serialVersionUID = 1L;

        private final StructuredDiagnostic diagnostic;

        private CompileFailure(StructuredDiagnostic diagnostic, String message) {
            super(message == null ? "" : message);
            this.diagnostic = diagnostic == null
                    ? StructuredDiagnostic.INVALID_EXPRESSION : diagnostic;
        }
    }

    /**
     * Result of a root rename: the resulting source, its compiled rule, and
     * whether the source was rewritten.
     */
    public record RewriteResult(String source, CompiledRule compiled, boolean changed) {
        /**
         * A null source becomes empty text; a compiled rule is required because valid, diagnostic
         * and detail all read it.
         */
        public RewriteResult {
            source = source == null ? "" : source;
            Objects.requireNonNull(compiled, "rewritten compiled rule");
        }

        public boolean valid() {
            return compiled.valid();
        }

        public StructuredDiagnostic diagnostic() {
            return compiled.diagnostic();
        }

        public String detail() {
            return compiled.detail();
        }
    }
}
