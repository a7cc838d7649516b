/*
 * Exercises Flag. It parses integers, booleans, enums, lists and maps from strings, and rejects
 * bad strings while keeping the previous value. It refuses writes once the value has been read. It
 * also shows how a string collector replaces its defaults and then appends.
 */
package com.google.appengine.repackaged.com.google.common.flags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class FlagTest {

  @Test
  public void declaresFlagsAndSetsThemFromStrings() throws Exception {
    // MAX stands for Integer.MAX_VALUE and a 0x prefix is read as hex, so 0x1F gives 31; Yes is
    // accepted as true.
    Flag<Integer> max = Flag.value(1);
    max.setFromString("MAX");
    Flag<Integer> hex = Flag.value(1);
    hex.setFromString("0x1F");
    Flag<Boolean> yes = Flag.value(false);
    yes.setFromString("Yes");
    // The extra true argument lets the lower-case name minutes match TimeUnit.MINUTES; the
    // one-argument form further down refuses it.
    Flag<TimeUnit> unit = Flag.value(TimeUnit.SECONDS, true);
    unit.setFromString("minutes");
    Flag<java.util.List<Integer>> ints = Flag.integerList(7);
    // Entries are trimmed and parsed one by one: 1, 0x10 and MAX give 1, 16 and Integer.MAX_VALUE.
    ints.setFromString("1, 0x10 ,MAX");
    Flag<Map<String, String>> map = Flag.stringMap(new LinkedHashMap<String, String>());
    // Each entry splits at its first =, so k=a=b maps k to a=b, and parsableStringValue writes the
    // entries back joined by commas with no spaces.
    map.setFromString("a=1, k=a=b");

    assertEquals(Integer.MAX_VALUE, (int) max.get());
    assertEquals(31, (int) hex.get());
    assertTrue(yes.get());
    assertEquals(TimeUnit.MINUTES, unit.get());
    assertEquals(Arrays.asList(1, 16, Integer.MAX_VALUE), ints.get());
    assertEquals("a=1,k=a=b", map.parsableStringValue());
    assertTrue(map.wasSetFromString());
  }

  @Test
  public void invalidValuesThrowAndKeepTheOldValue() throws Exception {
    // positiveValue rejects 0 as well as text that is not a number.
    Flag<Integer> positive = Flag.positiveValue(5);
    assertThrows(InvalidFlagValueException.class, () -> positive.setFromString("0"));
    assertThrows(InvalidFlagValueException.class, () -> positive.setFromString("five"));
    Flag<Boolean> bool = Flag.value(true);
    // Unlike list entries, a boolean with a leading space is rejected rather than trimmed.
    assertThrows(InvalidFlagValueException.class, () -> bool.setFromString(" false"));
    Flag<TimeUnit> unit = Flag.value(TimeUnit.SECONDS);
    assertThrows(InvalidFlagValueException.class, () -> unit.setFromString("minutes"));
    Flag<Map<String, String>> map = Flag.stringMap(null);
    // One entry without = makes the whole map value invalid.
    assertThrows(InvalidFlagValueException.class, () -> map.setFromString("a=1,b"));

    // Each failed setFromString left its flag at the previous value, including the null map.
    assertEquals(5, (int) positive.get());
    assertTrue(bool.get());
    assertEquals(TimeUnit.SECONDS, unit.get());
    assertEquals(null, map.get());
  }

  @Test
  public void writesAfterAReadAreRefusedAndResetRestoresTheDefault() throws Exception {
    Flag<String> flag = Flag.value("default");
    flag.setFromString("set");
    flag.resetForTest();
    assertFalse(flag.wasSetFromString());
    // This get is the first read. From here on every write, and even resetForTest, throws
    // IllegalFlagStateException, and the value stays as it was read.
    assertEquals("default", flag.get());

    assertThrows(IllegalFlagStateException.class, () -> flag.setFromString("late"));
    assertThrows(IllegalFlagStateException.class, () -> flag.setForTest("late"));
    assertThrows(IllegalFlagStateException.class, flag::resetForTest);
    assertEquals("default", flag.get());
  }

  @Test
  public void stringCollectorAppendsAfterDroppingTheDefaults() throws Exception {
    // The first setFromString drops the default a and later ones append, so before the reset the
    // value would be x, y, z, while getDefault is untouched. resetForTest is still allowed here
    // because get was never called before it.
    Flag<java.util.List<String>> collector = Flag.stringCollector("a");
    collector.setFromString("x,y");
    collector.setFromString("z");
    assertEquals(Arrays.asList("a"), collector.getDefault());
    collector.resetForTest();
    collector.setFromString("w");
    assertEquals(Arrays.asList("w"), collector.get());
  }
}
