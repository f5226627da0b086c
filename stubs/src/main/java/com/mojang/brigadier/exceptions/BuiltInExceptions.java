// Stand-in for Brigadier: the built-in command errors with their English messages.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

public class BuiltInExceptions implements BuiltInExceptionProvider {
    private static Dynamic2CommandExceptionType two(String what, String cmp) {
        return new Dynamic2CommandExceptionType((found, limit) -> new LiteralMessage(what + " must not be " + cmp + " " + limit + ", found " + found));
    }
    private static SimpleCommandExceptionType simple(String m) { return new SimpleCommandExceptionType(new LiteralMessage(m)); }
    private static DynamicCommandExceptionType dyn(String prefix) { return new DynamicCommandExceptionType(v -> new LiteralMessage(prefix + v)); }

    private static final Dynamic2CommandExceptionType DOUBLE_TOO_SMALL = two("Double", "less than");
    private static final Dynamic2CommandExceptionType DOUBLE_TOO_BIG = two("Double", "more than");
    private static final Dynamic2CommandExceptionType FLOAT_TOO_SMALL = two("Float", "less than");
    private static final Dynamic2CommandExceptionType FLOAT_TOO_BIG = two("Float", "more than");
    private static final Dynamic2CommandExceptionType INTEGER_TOO_SMALL = two("Integer", "less than");
    private static final Dynamic2CommandExceptionType INTEGER_TOO_BIG = two("Integer", "more than");
    private static final Dynamic2CommandExceptionType LONG_TOO_SMALL = two("Long", "less than");
    private static final Dynamic2CommandExceptionType LONG_TOO_BIG = two("Long", "more than");
    private static final DynamicCommandExceptionType LITERAL_INCORRECT = dyn("Expected literal ");
    private static final SimpleCommandExceptionType READER_EXPECTED_START_OF_QUOTE = simple("Expected quote to start a string");
    private static final SimpleCommandExceptionType READER_EXPECTED_END_OF_QUOTE = simple("Unclosed quoted string");
    /**
     * Brigadier puts the character inside its sentence, as Invalid escape sequence 'x' in quoted
     * string. This stub appends it after a colon instead, as Invalid escape sequence in quoted
     * string: x.
     */
    private static final DynamicCommandExceptionType READER_INVALID_ESCAPE = dyn("Invalid escape sequence in quoted string: ");
    /**
     * Brigadier wraps the found value in single quotes, both here and in the invalid integer,
     * long, double and float messages below. This stub adds no quotes, so a bad value maybe reads
     * as found maybe rather than found 'maybe'.
     */
    private static final DynamicCommandExceptionType READER_INVALID_BOOL = dyn("Invalid bool, expected true or false but found ");
    private static final DynamicCommandExceptionType READER_INVALID_INT = dyn("Invalid integer ");
    private static final SimpleCommandExceptionType READER_EXPECTED_INT = simple("Expected integer");
    private static final DynamicCommandExceptionType READER_INVALID_LONG = dyn("Invalid long ");
    private static final SimpleCommandExceptionType READER_EXPECTED_LONG = simple("Expected long");
    private static final DynamicCommandExceptionType READER_INVALID_DOUBLE = dyn("Invalid double ");
    private static final SimpleCommandExceptionType READER_EXPECTED_DOUBLE = simple("Expected double");
    private static final DynamicCommandExceptionType READER_INVALID_FLOAT = dyn("Invalid float ");
    private static final SimpleCommandExceptionType READER_EXPECTED_FLOAT = simple("Expected float");
    private static final SimpleCommandExceptionType READER_EXPECTED_BOOL = simple("Expected bool");
    /**
     * Brigadier quotes the symbol, as Expected '='. Here it reads Expected = with no quotes.
     */
    private static final DynamicCommandExceptionType READER_EXPECTED_SYMBOL = dyn("Expected ");
    private static final SimpleCommandExceptionType DISPATCHER_UNKNOWN_COMMAND = simple("Unknown command");
    private static final SimpleCommandExceptionType DISPATCHER_UNKNOWN_ARGUMENT = simple("Incorrect argument for command");
    private static final SimpleCommandExceptionType DISPATCHER_EXPECTED_ARGUMENT_SEPARATOR = simple("Expected whitespace to end one argument, but found trailing data");
    private static final DynamicCommandExceptionType DISPATCHER_PARSE_EXCEPTION = dyn("Could not parse command: ");

    public Dynamic2CommandExceptionType doubleTooLow() { return DOUBLE_TOO_SMALL; }
    public Dynamic2CommandExceptionType doubleTooHigh() { return DOUBLE_TOO_BIG; }
    public Dynamic2CommandExceptionType floatTooLow() { return FLOAT_TOO_SMALL; }
    public Dynamic2CommandExceptionType floatTooHigh() { return FLOAT_TOO_BIG; }
    public Dynamic2CommandExceptionType integerTooLow() { return INTEGER_TOO_SMALL; }
    public Dynamic2CommandExceptionType integerTooHigh() { return INTEGER_TOO_BIG; }
    public Dynamic2CommandExceptionType longTooLow() { return LONG_TOO_SMALL; }
    public Dynamic2CommandExceptionType longTooHigh() { return LONG_TOO_BIG; }
    public DynamicCommandExceptionType literalIncorrect() { return LITERAL_INCORRECT; }
    public SimpleCommandExceptionType readerExpectedStartOfQuote() { return READER_EXPECTED_START_OF_QUOTE; }
    public SimpleCommandExceptionType readerExpectedEndOfQuote() { return READER_EXPECTED_END_OF_QUOTE; }
    public DynamicCommandExceptionType readerInvalidEscape() { return READER_INVALID_ESCAPE; }
    public DynamicCommandExceptionType readerInvalidBool() { return READER_INVALID_BOOL; }
    public DynamicCommandExceptionType readerInvalidInt() { return READER_INVALID_INT; }
    public SimpleCommandExceptionType readerExpectedInt() { return READER_EXPECTED_INT; }
    public DynamicCommandExceptionType readerInvalidLong() { return READER_INVALID_LONG; }
    public SimpleCommandExceptionType readerExpectedLong() { return READER_EXPECTED_LONG; }
    public DynamicCommandExceptionType readerInvalidDouble() { return READER_INVALID_DOUBLE; }
    public SimpleCommandExceptionType readerExpectedDouble() { return READER_EXPECTED_DOUBLE; }
    public DynamicCommandExceptionType readerInvalidFloat() { return READER_INVALID_FLOAT; }
    public SimpleCommandExceptionType readerExpectedFloat() { return READER_EXPECTED_FLOAT; }
    public SimpleCommandExceptionType readerExpectedBool() { return READER_EXPECTED_BOOL; }
    public DynamicCommandExceptionType readerExpectedSymbol() { return READER_EXPECTED_SYMBOL; }
    public SimpleCommandExceptionType dispatcherUnknownCommand() { return DISPATCHER_UNKNOWN_COMMAND; }
    public SimpleCommandExceptionType dispatcherUnknownArgument() { return DISPATCHER_UNKNOWN_ARGUMENT; }
    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() { return DISPATCHER_EXPECTED_ARGUMENT_SEPARATOR; }
    public DynamicCommandExceptionType dispatcherParseException() { return DISPATCHER_PARSE_EXCEPTION; }
}
