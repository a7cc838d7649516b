/*
 * Typed configuration values that start at a default and can be replaced by parsing text, with
 * static factories that build one anonymous subclass per value type. Each factory supplies parse,
 * which turns a string into the typed value. Many also override parsableStringValue so the value
 * can be turned back into text that parse accepts. Reads go through get, which marks the flag as
 * accessed; after that, setFromString, setForTest and resetForTest throw unless the
 * disableStateChecking system property is true. Collection factories build lists, sets and maps
 * from comma-separated text.
 */
package com.google.appengine.repackaged.com.google.common.flags;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public abstract class Flag<T> {

  /**
   * Current value; starts equal to defaultValue and is replaced by setFromString, setForTest or
   * resetForTest.
   */
  volatile T value;

  final T defaultValue;

  /**
   * Set by every get call, including those made through parsableStringValue and toString, and
   * cleared only by resetForTest; checkWriteState refuses writes while it is true.
   */
  boolean accessed = false;

  /**
   * True once setFromString has been called, even if parsing then threw; setForTest leaves it
   * unchanged.
   */
  boolean setFromString = false;

  protected Flag(T defaultValue) {
    this.defaultValue = defaultValue;
    this.value = defaultValue;
  }

  public final T get() {
    accessed = true;
    return value;
  }

  /**
   * Returns null for a null value instead of passing it to the overridable form, so overrides can
   * assume a non-null argument. Because it goes through get, calling it also blocks later writes.
   */
  public final String parsableStringValue() {
      T value = get();
      return ( value != null) ? parsableStringValue(value) : null;
  }

  /**
   * Default rendering; factories whose toString output parse would not read back, such as classes,
   * enums, dates and collections, override this.
   */
  protected String parsableStringValue(T value) {
    return value.toString();
  }

  @Override
  public final String toString() {
    // String.valueOf renders a null value as "null". Like every get call, this marks the flag as
    // accessed.
    return String.valueOf(get());
  }

  public boolean wasSetFromString() {
    return setFromString;
  }

  public final T getDefault() {
    return defaultValue;
  }

  /**
   * Boolean.getBoolean is true only when the system property exists and equals "true", ignoring
   * case, so by default any write after a read fails.
   */
  private void checkWriteState() throws IllegalFlagStateException {
    if (accessed && !Boolean.getBoolean("com.google.appengine.repackaged.com.google.common.flags.disableStateChecking")) {
      throw new IllegalFlagStateException();
    }
  }

  public final void setFromString(String valueString) throws InvalidFlagValueException, IllegalFlagStateException {
    checkWriteState();
    // Marked before parsing, so the flag counts as set from a string even when parse throws and
    // value keeps its old content.
    setFromString = true;
    if (valueString == null) {
        // A null string is rejected unless state checking is disabled, in which case the value
        // becomes null without calling parse.
        if (!Boolean.getBoolean("com.google.appengine.repackaged.com.google.common.flags.disableStateChecking")) {
          throw new NullPointerException();
        }
        value = null;
      } else {
        value = parse(valueString);
      }
  }
  
  /**
   * Restores the default and clears both markers so the flag can be written again, but it runs the
   * state check first, so it too fails on an accessed flag unless checking is disabled.
   */
  public void resetForTest() {
    checkWriteState();
    accessed = false;
    setFromString = false;
    value = defaultValue;
  }

  /**
   * Stores the value as given, without parse and without setting the setFromString marker.
   */
  public void setForTest(T newValue) {
    checkWriteState();
    value = newValue;
  }

  /**
   * Called by setFromString only with a non-null string; throws InvalidFlagValueException for text
   * it cannot read.
   */
  protected abstract T parse(String valueString) throws InvalidFlagValueException;

  public static Flag<String> value(final String defaultValue) {
    return new Flag<String>(defaultValue) {
      @Override protected String parse(String valueString) {
        if (valueString == null) {
          throw new NullPointerException();
        }
        return valueString;
      }
    };
  }

  public static Flag<Integer> value(final int defaultValue) {
    return new Flag<Integer>(defaultValue) {
      @Override protected Integer parse(String text) throws InvalidFlagValueException {
        try {
          // Example: "0x10" gives 16 and "MAX" gives Integer.MAX_VALUE; text that does not decode,
          // or that overflows int, becomes InvalidFlagValueException.
          return parseIntegerOrMax(text);
        } catch (NumberFormatException ex) {
          throw new InvalidFlagValueException("Invalid integer syntax");
        }
      }
    };
  }

  public static Flag<Integer> nonnegativeValue(final int defaultValue) {
    return new Flag<Integer>(defaultValue) {
      @Override protected Integer parse(String text) throws InvalidFlagValueException {
        try {
          Integer val = parseIntegerOrMax(text);
          // The range check runs after decoding, so "-5" is rejected here while "abc" is rejected
          // by the catch below with the parse error attached as cause.
          if (val < 0) {
            throw new InvalidFlagValueException("Must not be negative");
          }
          return val;
        } catch (NumberFormatException ex) {
          InvalidFlagValueException ex1 = new InvalidFlagValueException("Invalid integer syntax");
          ex1.initCause(ex);
          throw ex1;
        }
      }
    };
  }

  public static Flag<Integer> positiveValue(final int defaultValue) {
    return new Flag<Integer>(defaultValue) {
      @Override protected Integer parse(String text) throws InvalidFlagValueException {
        try {
          Integer value = parseIntegerOrMax(text);
          // Zero fails this check too, so "0" is rejected while "1" and "MAX" pass.
          if (value <= 0) {
            throw new InvalidFlagValueException("Must be positive");
          }
          return value;
        } catch (NumberFormatException e) {
          InvalidFlagValueException e1 = new InvalidFlagValueException("Invalid integer syntax");
          e1.initCause(e);
          throw e1;
        }
      }
    };
  }

  /**
   * Only the exact uppercase text "MAX" is special; anything else goes to Integer.decode, which
   * accepts an optional sign with decimal, 0x, 0X, # hex or leading-0 octal, so "010" gives 8 and
   * "#ff" gives 255.
   */
  private static Integer parseIntegerOrMax(String text) {
    return "MAX".equals(text) ? Integer.MAX_VALUE : Integer.decode(text);
  }

  public static Flag<Long> value(final long defaultValue) {
    return new Flag<Long>(defaultValue) {
      @Override protected Long parse(String text) throws InvalidFlagValueException {
        try {
          return parseLongOrMax(text);
        } catch (NumberFormatException ex) {
          throw new InvalidFlagValueException("Invalid long syntax");
        }
      }
    };
  }

  public static Flag<Long> nonnegativeValue(final long defaultValue) {
    return new Flag<Long>(defaultValue) {
      @Override protected Long parse(String text) throws InvalidFlagValueException {
        try {
          Long val = parseLongOrMax(text);
          if (val < 0) {
            throw new InvalidFlagValueException("Must not be negative");
          }
          return val;
        } catch (NumberFormatException ex) {
          InvalidFlagValueException ex1 = new InvalidFlagValueException("Invalid integer syntax");
          ex1.initCause(ex);
          throw ex1;
        }
      }
    };
  }

  public static Flag<Long> positiveValue(final long defaultValue) {
    return new Flag<Long>(defaultValue) {
      @Override protected Long parse(String text) throws InvalidFlagValueException {
        try {
          Long value = parseLongOrMax(text);
          if (value <= 0) {
            throw new InvalidFlagValueException("Must be positive");
          }
          return value;
        } catch (NumberFormatException e) {
          InvalidFlagValueException e1 = new InvalidFlagValueException("Invalid integer syntax");
          e1.initCause(e);
          throw e1;
        }
      }
    };
  }

  /**
   * Same rules as parseIntegerOrMax with long range: "MAX" gives Long.MAX_VALUE and "0x7f" gives
   * 127.
   */
  private static Long parseLongOrMax(String text) {
    return "MAX".equals(text) ? Long.MAX_VALUE : Long.decode(text);
  }

  public static Flag<Float> value(final float defaultValue) {
    return new Flag<Float>(defaultValue) {
      @Override protected Float parse(String text) throws InvalidFlagValueException {
        try {
          return parseFloatOrMax(text);
        } catch (NumberFormatException ex) {
          throw new InvalidFlagValueException("Invalid float syntax");
        }
      }
    };
  }

  private static Float parseFloatOrMax(String text) {
    // "MAX" maps to positive infinity here, not to Float.MAX_VALUE; other text uses
    // Float.parseFloat, which also accepts forms such as "1e3" and "Infinity".
    return "MAX".equals(text) ? Float.POSITIVE_INFINITY : Float.parseFloat(text);
  }

  public static Flag<Double> value(final double defaultValue) {
    return new Flag<Double>(defaultValue) {
      @Override protected Double parse(String text) throws InvalidFlagValueException {
        try {
          return parseDoubleOrMax(text);
        } catch (NumberFormatException ex) {
          throw new InvalidFlagValueException("Invalid double syntax");
        }
      }
    };
  }

  private static Double parseDoubleOrMax(String text) {
    // As for floats, "MAX" gives positive infinity and other text goes to Double.parseDouble.
    return "MAX".equals(text) ? Double.POSITIVE_INFINITY : Double.parseDouble(text);
  }

  /**
   * Anchored and case-insensitive, so "Yes" and "T" give true, "0" and "NO" give false. Text such
   * as "2", or " true" with a leading space, matches neither pattern.
   */
  private static final Pattern TRUE_PATTERN =
      Pattern.compile("^(true|t|yes|y|1)$", Pattern.CASE_INSENSITIVE);
  private static final Pattern FALSE_PATTERN =
      Pattern.compile("^(false|f|no|n|0)$", Pattern.CASE_INSENSITIVE);

  public static Flag<Boolean> value(final boolean defaultValue) {
    return new Flag<Boolean>(defaultValue) {
      @Override protected Boolean parse(String text) throws InvalidFlagValueException {
        if (TRUE_PATTERN.matcher(text).matches()) {
          return true;
        } else if (FALSE_PATTERN.matcher(text).matches()) {
          return false;
        } else {
          throw new InvalidFlagValueException("Invalid boolean syntax");
        }
      }
    };
  }

  static final String MUTABLE_SYSTEM_PROPERTY = "google3.flags.mutablecollections";

  public static Flag<Class<?>> value(final Class<?> defaultValue) {
    return new Flag<Class<?>>(defaultValue) {
      @Override protected Class<?> parse(String text) throws InvalidFlagValueException {
        // Resolution uses Class.forName with a fully qualified name, so "java.lang.String" works
        // but "String" fails.
        return classForName(text);
      }
      // Class.getName gives the binary name, which Class.forName reads back, so the value
      // round-trips through setFromString.
      @Override public String parsableStringValue(Class<?> value) {
        return value.getName();
      }
    };
  }

  
  public static Flag<BigDecimal> value(final BigDecimal defaultValue) {
    return new Flag<BigDecimal>(defaultValue) {
      @Override protected BigDecimal parse(String text) throws InvalidFlagValueException {
        try {
          // BigDecimal keeps the scale of the text, so "1.50" keeps two decimal places.
          return new BigDecimal(text);
        } catch (NumberFormatException ex) {
          throw new InvalidFlagValueException("Invalid BigDecimal syntax");
        }
      }
    };
  }

  public static <T> Flag<Class<? extends T>> value(
      final Class<? extends T> defaultValue, final Class<T> constraint) {
    return new Flag<Class<? extends T>>(defaultValue) {
      @Override protected Class<? extends T> parse(String text) throws InvalidFlagValueException {
        try {
          // asSubclass throws ClassCastException when the loaded class is not assignable to
          // constraint; that case is reported apart from a class that cannot be found.
          return classForName(text).asSubclass(constraint);
        } catch (ClassCastException ex) {
          throw new InvalidFlagValueException("Not a subtype of " + constraint);
        }
      }
      @Override public String parsableStringValue(Class<? extends T> value) {
        return value.getName();
      }
    };
  }

  private static Class<?> classForName(String name) throws InvalidFlagValueException {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      InvalidFlagValueException e = new InvalidFlagValueException(
          "You must provide a fully qualified class name");
      e.initCause(ex);
      throw e;
    }
  }

  public static <T extends Enum<T>> Flag<T> value(final T defaultValue) {
    return value(defaultValue, false);
  }

  public static <T extends Enum<T>> Flag<T> value(
      final T defaultValue, final boolean autoUpperCase) {
    // The enum type is taken from the default constant, so this form needs a non-null default; the
    // form below takes the type directly and starts with a null value.
    return new EnumFlag<T>(defaultValue, defaultValue.getDeclaringClass(), autoUpperCase);
  }

  public static <T extends Enum<T>> Flag<T> value(
      final Class<T> enumType, final boolean autoUpperCase) {
    return new EnumFlag<T>(null, enumType, autoUpperCase);
  }

  /**
   * Parses a single enum constant by exact name, optionally uppercasing the text first.
   */
  private static class EnumFlag<T extends Enum<T>> extends Flag<T> {

    private final Class<T> enumType;
    private final boolean autoUpperCase;

    private EnumFlag(T defaultValue, Class<T> enumType, boolean autoUpperCase) {
      super(defaultValue);
      this.enumType = enumType;
      this.autoUpperCase = autoUpperCase;
    }

    @Override protected T parse(String name) throws InvalidFlagValueException {
      try {
        // With autoUpperCase, "red" becomes "RED" before lookup, using the default locale of
        // toUpperCase; without it the name must match exactly, including case.
        return Enum.valueOf(enumType, autoUpperCase ? name.toUpperCase() : name);
      } catch (IllegalArgumentException ex) {
        throw new InvalidFlagValueException(
            "Not a valid enum " + enumType.getName() + " constant");
      }
    }

    @Override public String parsableStringValue(T value) {
      // name gives the declared constant name, which parse reads back even when the enum overrides
      // toString.
      return value.name();
    }

  }

  public static Flag<Date> value(final Date defaultValue, final DateFormat format) {
    // The format is checked when the flag is built, not at the first parse.
    if (format == null) {
      throw new NullPointerException();
    }
    return new Flag<Date>(defaultValue) {
      @Override
      protected Date parse(String text) throws InvalidFlagValueException {
        try {
          // DateFormat.parse reads from the start of the text and throws ParseException only when
          // no date can be read there.
          return format.parse(text);
        } catch (ParseException ex) {
          throw new InvalidFlagValueException("Invalid date syntax");
        }
      }
      @Override
      public String parsableStringValue(Date value) {
        // Uses the same format as parse, so formatted values read back through setFromString.
        return format.format(value);
      }
    };
  }

  public static Flag<List<Integer>> integerList(int... defaultValues) {
    // Default values are boxed into a fresh list in argument order.
    List<Integer> defaultValue = new ArrayList<Integer>();
    for (int i : defaultValues) {
      defaultValue.add(i);
    }
    defaultValue = maybeUnmodifiable(defaultValue);
    return new Flag<List<Integer>>(defaultValue) {
      @Override protected List<Integer> parse(String text) throws InvalidFlagValueException {
        List<Integer> result = new ArrayList<Integer>();
        // Each element is trimmed, so "1, 2 ,MAX" gives [1, 2, Integer.MAX_VALUE]; String.split
        // drops trailing empty strings, so "1,2," gives [1, 2].
        for (String s : text.split(",")) {
          try {
            result.add(parseIntegerOrMax(s.trim()));
          } catch (NumberFormatException e) {
            // A failing element is ignored only when the whole text is blank. "" splits to one
            // empty element that fails to decode and yields an empty list, while "1,,2" throws on
            // its empty middle element.
            if (!text.trim().equals("")) {
              throw new InvalidFlagValueException("Invalid integer syntax " + s);
            }
          }
        }
        return maybeUnmodifiable(result);
      }
      @Override public String parsableStringValue(List<Integer> value) {
        return joinToStrings(value);
      }
    };
  }

  /**
   * Joins with a bare comma and no spaces, so [1, 2] becomes "1,2", which the list parsers read
   * back.
   */
  private static String joinToStrings(Iterable<?> objs) {
    StringBuilder sb = new StringBuilder();
    for (Object obj : objs) {
      if (sb.length() != 0) {
        sb.append(',');
      }
      sb.append(obj);
    }
    return sb.toString();
  }

  public static Flag<List<Long>> longList(long... defaultValues) {
    List<Long> defaultValue = new ArrayList<Long>();
    for (long i : defaultValues) {
      defaultValue.add(i);
    }
    defaultValue = maybeUnmodifiable(defaultValue);
    return new Flag<List<Long>>(defaultValue) {
      @Override protected List<Long> parse(String text) throws InvalidFlagValueException {
        List<Long> result = new ArrayList<Long>();
        // Same splitting and blank-text rules as integerList, decoding each trimmed element as a
        // long.
        for (String s : text.split(",")) {
          try {
            result.add(parseLongOrMax(s.trim()));
          } catch (NumberFormatException e) {
            if (!text.trim().equals("")) {
              throw new InvalidFlagValueException("Invalid long syntax " + s);
            }
          }
        }
        return maybeUnmodifiable(result);
      }
      @Override public String parsableStringValue(List<Long> value) {
        return joinToStrings(value);
      }
    };
  }

  public static Flag<List<Double>> doubleList(double... defaultValues) {
    List<Double> defaultValue = new ArrayList<Double>();
    for (double i : defaultValues) {
      defaultValue.add(i);
    }
    defaultValue = maybeUnmodifiable(defaultValue);
    return new Flag<List<Double>>(defaultValue) {
      @Override protected List<Double> parse(String text) throws InvalidFlagValueException {
        List<Double> result = new ArrayList<Double>();
        // Same splitting and blank-text rules as integerList; "MAX" elements become positive
        // infinity.
        for (String s : text.split(",")) {
          try {
            result.add(parseDoubleOrMax(s.trim()));
          } catch (NumberFormatException e) {
            if (!text.trim().equals("")) {
              throw new InvalidFlagValueException("Invalid double syntax " + s);
            }
          }
        }
        return maybeUnmodifiable(result);
      }
      @Override public String parsableStringValue(List<Double> value) {
        return joinToStrings(value);
      }
    };
  }

  public static <T extends Enum<T>> Flag<List<T>> enumList(
      final Class<T> enumType, T... defaultValues) {
    return enumList(enumType, false, defaultValues);
  }

  public static <T extends Enum<T>> Flag<List<T>> enumList(
      final Class<T> enumType, final boolean autoUpperCase, T... defaultValues) {
    // Checked up front because the parser needs the enum type for every lookup.
    if (enumType == null) {
      throw new NullPointerException("enumType must not be null");
    }

    List<T> defaultValue = new ArrayList<T>();
    for (T t : defaultValues) {
      if (t == null) {
        throw new NullPointerException("Elements of defaultValues must not be null");
      }
      defaultValue.add(t);
    }
    defaultValue = maybeUnmodifiable(defaultValue);
    return new Flag<List<T>>(defaultValue) {
      @Override protected List<T> parse(String text) throws InvalidFlagValueException {
        List<T> result = new ArrayList<T>();
        // Blank text gives an empty list. Uppercasing applies to the whole text before splitting,
        // and each piece is trimmed, so "red, Green" with autoUpperCase gives [RED, GREEN].
        if (!text.trim().equals("")) {
          if (autoUpperCase) {
            text = text.toUpperCase();
          }

          for (String s : text.split(",")) {
            try {
              result.add(Enum.valueOf(enumType, s.trim()));
            } catch (IllegalArgumentException ex) {
              throw new InvalidFlagValueException(
                  "Not a valid enum " + enumType.getName() + " constant: " + s.trim());
            }
          }
        }
        return maybeUnmodifiable(result);
      }

      @Override public String parsableStringValue(List<T> value) {
        // Constant names rather than toString output are joined, so the result parses back.
        List<String> enumNames = new ArrayList<String>();
        for (T enumValue : value) {
          enumNames.add(enumValue.name());
        }
        return joinToStrings(enumNames);
      }
    };
  }

  public static Flag<List<String>> stringList(String... defaultValues) {
    List<String> defaultValue = new ArrayList<String>();
    for (String s : defaultValues) {
      // toString on each default makes a null default throw a NullPointerException here.
      defaultValue.add(s.toString());
    }
    defaultValue = maybeUnmodifiable(defaultValue);
    return new Flag<List<String>>(defaultValue) {
      @Override protected List<String> parse(String s) {
        return maybeUnmodifiable(splitCsvString(s));
      }
      @Override public String parsableStringValue(List<String> value) {
        return joinToStrings(value);
      }
    };
  }

  public static Flag<Set<String>> stringSet(String... defaultValues) {
    Set<String> defaultValue = new LinkedHashSet<String>();
    for (String s : defaultValues) {
      defaultValue.add(s.toString());
    }
    defaultValue = maybeUnmodifiable(defaultValue);
    return new Flag<Set<String>>(defaultValue) {
      @Override protected Set<String> parse(String s) {
        // The set keeps first-seen order and drops repeats, so "b,a,b" gives [b, a].
        return maybeUnmodifiable(new LinkedHashSet<String>(splitCsvString(s)));
      }
      @Override public String parsableStringValue(Set<String> value) {
        return joinToStrings(value);
      }
    };
  }

  /**
   * Blank text gives an empty list. Otherwise every piece is trimmed and kept, including empty
   * ones, so "a,,b" gives [a, "", b]; "a," gives [a] because split drops trailing empty strings.
   */
  private static List<String> splitCsvString(String text) {
    List<String> result = new ArrayList<String>();
    if (!text.trim().equals("")) {
      for (String s : text.split(",")) {
        result.add(s.trim());
      }
    }
    return result;
  }

  /**
   * Builds a flag that collects every string passed to setFromString instead of keeping only the
   * last one, and does not split on commas.
   */
  public static Flag<List<String>> stringCollector(String... defaultValues) {

    final List<String> defaults = new ArrayList<String>(defaultValues.length);
    for (String s : defaultValues) {
      defaults.add(s);
    }

    // Every parsed value shares this one backing list, so earlier results also show later
    // additions; the default is the separate defaults list.
    final List<String> result = new ArrayList<String>(defaults);
    return new Flag<List<String>>(maybeUnmodifiable(defaults)) {
      // Lets the first parse drop the copied defaults, so parsed values replace them instead of
      // following them.
      private boolean resultCleared = false;

      @Override protected List<String> parse(String text) {
        // Example: with defaults [x], setting "a" then "b" first clears the list and then yields
        // [a], then [a, b].
        if (!resultCleared) {
          resultCleared = true;
          result.clear();
        }
        result.add(text);
        return maybeUnmodifiable(result);
      }

      // A collected list has no single-string form that parse would turn back into it, so this
      // always throws.
      @Override public String parsableStringValue(List<String> value) {
        throw new UnsupportedOperationException(
            "List can not be represented in a single String: " + value);
      }
      // After the base reset, the shared list is refilled with the defaults and the clearing
      // marker is reset, so the next parse starts over.
      @Override public void resetForTest() {
        super.resetForTest();
        result.clear();
        result.addAll(defaults);
        resultCleared = false;
      }
    };
  }

  public static Flag<Map<String, String>> stringMap(Map<String, String> defaultValue) {
    // The given map becomes the default as is, without copying.
    return new Flag<Map<String, String>>(defaultValue) {
      @Override protected Map<String, String> parse(String text) throws InvalidFlagValueException {
        Map<String, String> result = new LinkedHashMap<String, String>();
        // Blank text gives an empty map; otherwise each comma-separated piece must contain '='.
        if (!text.trim().equals("")) {
          for (String s : text.split(",")) {
            // Splits at the first '=', so "k=v=w" gives key "k" and value "v=w". Keys and values
            // are trimmed, and a repeated key keeps its first position but takes the later value.
            int index = s.indexOf('=');
            if (index == -1) {
              throw new InvalidFlagValueException("Invalid map entry syntax " + s);
            }
            result.put(s.substring(0, index).trim(), s.substring(index + 1).trim());
          }
        }
        return result;
      }
      @Override public String parsableStringValue(Map<String, String> value) {
        List<String> keyValueStrings = new ArrayList<String>();
        for (Map.Entry<String, String> entry : value.entrySet()) {
          // Pairs are written as key=value and joined with commas, the form parse expects.
          keyValueStrings.add(entry.getKey() + "=" + entry.getValue());
        }
        return joinToStrings(keyValueStrings);
      }
    };
  }

  /**
   * collectionsAreMutable returns true, so this returns the list it is given; the unmodifiable
   * wrapper is reached only when that method returns false.
   */
  private static <T> List<T> maybeUnmodifiable(List<T> list) {
    if (collectionsAreMutable()) {
      return list;
    } else {
      return Collections.unmodifiableList(list);
    }
  }

  /**
   * Set counterpart of the list overload, with the same switch.
   */
  private static <T> Set<T> maybeUnmodifiable(Set<T> set) {
    if (collectionsAreMutable()) {
      return set;
    } else {
      return Collections.unmodifiableSet(set);
    }
  }

  /**
   * Decides for both maybeUnmodifiable overloads. It returns true, so default and parsed
   * collections are handed out as the same lists and sets built in this class.
   */
  private static boolean collectionsAreMutable() {
      return true;
  }
}
