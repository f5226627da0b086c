package com.daltedex.structured;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Immutable JSON-like value tree used by the structured data-access APIs.
 *
 * <p>The model is independent from Minecraft, Gson, and any project-specific
 * runtime object. It represents exactly the six JSON value kinds, and object
 * entries preserve insertion order. Non-zero numbers keep their exact
 * {@link BigDecimal}, including its scale, so a value such as {@code 1E+1}
 * remains distinguishable from {@code 10}.
 *
 * <p>Array and object nodes are defensive immutable snapshots. A caller can
 * retain a value returned by a component accessor without racing against
 * mutable upstream state. This class never parses text and never makes a
 * numeric interpretation beyond exposing the {@link BigDecimal} already
 * supplied by its constructor.
 */
public sealed interface StructuredValue
		permits StructuredValue.NullValue, StructuredValue.BooleanValue,
				StructuredValue.NumberValue, StructuredValue.StringValue,
				StructuredValue.ArrayValue, StructuredValue.ObjectValue {
	/** @return the externally visible type of this value */
	ValueType type();

	/** The six JSON value families. */
	enum ValueType {
		/**
		 * The external names are the lowercase JSON type names exposed by externalName().
		 */
		NULL("null"),
		BOOLEAN("boolean"),
		NUMBER("number"),
		STRING("string"),
		ARRAY("array"),
		OBJECT("object");

		private final String externalName;

		ValueType(String externalName) {
			this.externalName = externalName;
		}

		/** @return the lowercase JSON-family name */
		public String externalName() {
			return externalName;
		}
	}

	/** The unique JSON null value. */
	enum NullValue implements StructuredValue {
		INSTANCE;

		@Override
		public ValueType type() {
			return ValueType.NULL;
		}
	}

	/** A JSON boolean. */
	record BooleanValue(boolean value) implements StructuredValue {
		@Override
		public ValueType type() {
			return ValueType.BOOLEAN;
		}
	}

	/** A JSON number. */
	record NumberValue(BigDecimal value) implements StructuredValue {
		/**
		 * Canonicalises every zero, whatever its scale, to {@link BigDecimal#ZERO}.
		 *
		 * <p>Numeric magnitude remains exact; other decimal spellings and scale
		 * metadata are preserved.
		 */
		public NumberValue {
			Objects.requireNonNull(value, "structured number");
			// Collapsing zero to one instance makes 0, 0.00 and 0E+3 equal under record equality
			// and hashing. Non-zero values keep their scale, so 10 and 1E+1 stay unequal.
			if (value.signum() == 0) {
				value = BigDecimal.ZERO;
			}
		}

		@Override
		public ValueType type() {
			return ValueType.NUMBER;
		}
	}

	/** A JSON string whose code units are preserved exactly. */
	record StringValue(String value) implements StructuredValue {
		public StringValue {
			Objects.requireNonNull(value, "structured string");
		}

		@Override
		public ValueType type() {
			return ValueType.STRING;
		}
	}

	/** An immutable JSON array preserving zero-based element order. */
	record ArrayValue(List<StructuredValue> values) implements StructuredValue {
		public ArrayValue {
			Objects.requireNonNull(values, "structured array");
			// Copying first means later changes to the caller's list cannot reach this value. A
			// null element fails here with a NullPointerException.
			ArrayList<StructuredValue> copy = new ArrayList<>(values.size());
			for (StructuredValue value : values) {
				copy.add(Objects.requireNonNull(value));
			}
			// The stored list is unmodifiable, so accessor callers cannot alter the tree.
			values = List.copyOf(copy);
		}

		@Override
		public ValueType type() {
			return ValueType.ARRAY;
		}
	}

	/**
	 * An immutable string-keyed JSON object preserving insertion order.
	 *
	 * <p>No Java key-ordering policy is imposed.
	 */
	record ObjectValue(Map<String, StructuredValue> values) implements StructuredValue {
		public ObjectValue {
			Objects.requireNonNull(values, "structured object");
			// The LinkedHashMap keeps the source map's iteration order. Null keys or values are
			// rejected before the map is frozen.
			LinkedHashMap<String, StructuredValue> copy = new LinkedHashMap<>();
			values.forEach((key, value) -> copy.put(Objects.requireNonNull(key),
					Objects.requireNonNull(value)));
			values = Collections.unmodifiableMap(copy);
		}

		@Override
		public ValueType type() {
			return ValueType.OBJECT;
		}
	}
}
