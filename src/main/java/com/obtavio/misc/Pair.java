package com.obtavio.misc;

/**
 * A plain pair of two values.
 */
public class Pair<A, B> {
	public A first;
	public B second;

	public Pair() {
	}

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> Pair<A, B> get(A first, B second) {
		return new Pair<A, B>(first, second);
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	public void setFirst(A first) {
		this.first = first;
	}

	public void setSecond(B second) {
		this.second = second;
	}

	/**
	 * true if o is not null and equals one of the two values.
	 */
	public boolean hasObject(Object o) {
		if (o == null) {
			return false;
		}
		return o.equals(first) || o.equals(second);
	}
}
