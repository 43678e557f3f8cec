/*
 * Tests Indexed stores through JUnit. Each test opens a named store, writes JSON or plain strings
 * with put and reads them back with get. Several tests read from a second instance opened on the
 * same name and expect it to share the first one's records.
 */
package cool.taomu.indexed.impl;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class IndexedTest {

	@Test
	void recordIsReadByKeyPathFromEveryInstanceOfTheStore() {
		var im = new Indexed();
		im.open("demo");
		im.createKeyPath("id");
		// Once a key path is set, the record's id field becomes its key.
		im.put("{\"id\":\"aa\",\"name\":\"it's\\n\"}");
		var other = new Indexed();
		other.open("demo");
		assertEquals("{\"id\":\"aa\",\"name\":\"it's\\n\"}", other.get("aa"));
		other.put("{\"id\":7}");
		// A numeric id of 7 is looked up with the string "7".
		assertEquals("{\"id\":7}", im.get("7"));
		assertThrows(IllegalArgumentException.class, () -> im.put("{\"name\":\"b\"}"));
		assertNull(im.get("undefined"));
	}

	@Test
	void openWithVersionOpensNameAtVersion() {
		var im = new Indexed();
		// The tests expect a name plus a version to reach the same store as the name joined to the
		// version by "@".
		im.open("db", "2");
		im.put("{}");
		var other = new Indexed();
		other.open("db@2");
		assertEquals("{}", other.get("1"));
	}

	@Test
	void putWithoutKeyPathCountsAndRemoveAndClearWorkOnOneStore() {
		var im = new Indexed();
		im.open("counted");
		// With no key path set, keys count up from 1 for each store, so "a" gets 1 and "b" gets 2.
		im.put("a");
		im.put("b");
		var kept = new Indexed();
		kept.open("kept");
		kept.put("k");
		assertEquals("b", im.get("2"));
		assertNull(im.get("3"));
		var second = new Indexed();
		second.open("counted");
		// The second instance goes on with the same count, so "c" gets key 3.
		second.put("c");
		assertEquals("c", im.get("3"));
		im.remove("1");
		assertNull(im.get("1"));
		assertEquals("b", im.get("2"));
		im.clear();
		assertNull(im.get("2"));
		// Clearing "counted" leaves the separate "kept" store untouched.
		assertEquals("k", kept.get("1"));
	}

	@Test
	void uniqueIndexRefusesAnEqualValueOfAnotherRecordOnly() {
		var im = new Indexed();
		im.open("people");
		im.createKeyPath("id");
		im.createIndex("mail", true);
		im.createIndex("city", false);
		im.put("{\"id\":\"1\",\"mail\":\"a\",\"city\":\"Rome\"}");
		im.put("{\"id\":\"2\",\"mail\":\"b\",\"city\":\"Rome\"}");
		var e = assertThrows(IllegalStateException.class, () -> im.put("{\"id\":\"3\",\"mail\":\"a\"}"));
		assertTrue(e.getMessage().contains("mail"));
		assertNull(im.get("3"));
		// Writing the same mail again under the id that already holds it is accepted.
		im.put("{\"id\":\"1\",\"mail\":\"a\"}");
		assertEquals("{\"id\":\"1\",\"mail\":\"a\"}", im.get("1"));
		assertNotNull(im.get("2"));
		// Records without the unique field do not clash with each other.
		im.put("{\"id\":\"4\"}");
		im.put("{\"id\":\"5\"}");
		assertNotNull(im.get("5"));
	}

	@Test
	void callBeforeOpenFails() {
		assertThrows(NullPointerException.class, () -> new Indexed().get("aa"));
	}
}
