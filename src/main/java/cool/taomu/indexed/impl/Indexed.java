/*
 * An in-memory store of JSON text records, grouped by database name and shared by every instance
 * through static maps. A caller must open a name first, because the data methods reject a null
 * name. put derives each record's key from the configured keyPath property, read by parsing the
 * JSON in a Rhino script, or else from a counter per name. It then checks unique indexes against
 * the stored records before saving the text.
 */
package cool.taomu.indexed.impl;

import cool.taomu.indexed.inter.IIndexed;
import cool.taomu.rhino.JsRhinoScript;

import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.InputOutput;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;
import org.mozilla.javascript.Context;

@ToString
public class Indexed implements IIndexed {

	/**
	 * Records are kept by database name, then by record key, so instances that open the same name
	 * share one map.
	 */
	private static final ConcurrentSkipListMap<String, ConcurrentSkipListMap<String, String>> storage = new ConcurrentSkipListMap<String, ConcurrentSkipListMap<String, String>>();
	private static final ConcurrentSkipListMap<String, String> keyPathMap = new ConcurrentSkipListMap<String, String>();
	private static final ConcurrentSkipListMap<String, ConcurrentSkipListMap<String, Boolean>> indexMap = new ConcurrentSkipListMap<String, ConcurrentSkipListMap<String, Boolean>>();

	/**
	 * These are counters per name for generated keys; the first generated key is "1" because
	 * incrementAndGet starts from 0.
	 */
	private static final ConcurrentSkipListMap<String, AtomicLong> index = new ConcurrentSkipListMap<String, AtomicLong>();
	private String name;

	/**
	 * Each call loads a new script that parses result and returns its property named key.
	 */
	protected Object getKeyPath(String key, String result) {
		var js = new JsRhinoScript();
		// 转义后再放入 JS 单引号字符串，避免破坏脚本
		String escaped = result == null ? null
				: result.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
						.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
		js.loaderScript(String.format("function getKeyPath(key) { return JSON.parse('%s')[key];}", escaped));
		return js.invoke("getKeyPath", key);
	}

	/**
	 * 打开数据库
	 * 
	 * @param name - 数据库名称
	 */
	@Override
	public void open(String name) {
		this.name = name;
		var contains = storage.containsKey(this.name);
		if (!contains) {
			var newMap = new ConcurrentSkipListMap<String, String>();
			storage.put(this.name, newMap);
		}

	}

	/**
	 * 打开数据库
	 * 
	 * @param name    - 数据库名称
	 * @param version - 数据库版本号
	 */
	@Override
	public void open(String name, String version) {
		// The version becomes part of the name, so "db" and "2" open "db@2", which is a separate
		// store from "db".
		open(String.join("@", name, version));
	}

	/**
	 * Indexed 对象一个属性作为 keyPath
	 * 
	 * @param id
	 */
	@Override
	public void createKeyPath(String id) {
		Objects.requireNonNull(name);
		// Only one keyPath is kept per name, and a later call replaces it.
		keyPathMap.put(name, id);
	}

	/**
	 * 创建索引，unique 索引拒绝重复的值
	 * 
	 * @param fieldName - 字段名称
	 * @param unique    - 是否唯一
	 */
	@Override
	public void createIndex(String fieldName, boolean unique) {
		Objects.requireNonNull(name);
		// Calling again for the same field overwrites its unique flag.
		indexMap.computeIfAbsent(name, k -> new ConcurrentSkipListMap<String, Boolean>()).put(fieldName, unique);
	}

	/**
	 * 根据key返回数据库中的值
	 * 
	 * @param key - storage key
	 */
	@Override
	public Object get(String key) {
		Objects.requireNonNull(name);
		return storage.get(name).get(key);
	}

	/**
	 * 向数据库存入数据
	 * 
	 * @param result
	 */
	@Override
	public void put(String result) {
		Objects.requireNonNull(name);
		String keyPath = null;
		var hasKeyPath = keyPathMap.containsKey(name);
		if (hasKeyPath) {
			var rawKeyPath = getKeyPath(keyPathMap.get(name), result);
			if (rawKeyPath == null) {
				throw new IllegalArgumentException("record has no keyPath " + keyPathMap.get(name));
			}
			// The script's return value is converted to a string so it can serve as the map key.
			keyPath = Context.toString(rawKeyPath);
		} else {
			keyPath = String.valueOf(index.computeIfAbsent(name, k -> new AtomicLong(0)).incrementAndGet());
		}
		// Each unique field rescans every stored record and reparses its JSON. The record under
		// this key is skipped, so rewriting a record with its own value passes, and a null value
		// skips the check.
		for (var field : indexMap.getOrDefault(name, new ConcurrentSkipListMap<String, Boolean>()).entrySet()) {
			if (field.getValue()) {
				var value = getKeyPath(field.getKey(), result);
				for (var stored : storage.get(name).entrySet()) {
					if (value != null && !stored.getKey().equals(keyPath)
							&& Objects.equals(value, getKeyPath(field.getKey(), stored.getValue()))) {
						throw new IllegalStateException("unique index " + field.getKey() + " already has " + value);
					}
				}
			}
		}
		// A record under the same key replaces the earlier one.
		storage.get(name).put(keyPath, result);
	}

	/**
	 * 索引删除数据
	 * 
	 * @param key - storage key
	 */
	@Override
	public void remove(String key) {
		Objects.requireNonNull(name);
		storage.get(name).remove(key);
	}

	/**
	 * 清除storage
	 */
	@Override
	public void clear() {
		Objects.requireNonNull(name);
		// Only the records are cleared; the keyPath, indexes and counter remain, so generated keys
		// continue from the previous value.
		storage.get(name).clear();
	}

	/**
	 * The second instance reads the record stored by the first under key "aa", taken from its id
	 * property.
	 */
	public static void main(String[] args) {
		var im = new Indexed();
		im.open("aa");
		im.createKeyPath("id");
		im.put("{\"id\":\"aa\",\"name\":\"Hello World\"}");
		InputOutput.println(im.get("aa"));

		var im1 = new Indexed();
		im1.open("aa");
		InputOutput.println(im1.get("aa"));

	}

	@Override
	@Pure
	public String toString() {
		ToStringBuilder b = new ToStringBuilder(this);
		b.add("index", index);
		b.add("name", name);
		return b.toString();
	}

}
