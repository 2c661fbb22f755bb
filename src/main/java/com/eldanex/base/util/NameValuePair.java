/*
 * Immutable pair of a name and a value, used here for form and OAuth parameters.
 */
package com.eldanex.base.util;

/**
 * 名称与值的对。
 */
public class NameValuePair<K, V> {
	private final K name;
	private final V value;

	public NameValuePair(K name, V value) {
		this.name = name;
		this.value = value;
	}

	public K getName() {
		return name;
	}

	public V getValue() {
		return value;
	}
}
