package com.obtavio.misc;

import java.util.ArrayList;

/**
 * Path from the root to a node: one step per level with the qualified name and the index among
 * the siblings of the same name. Step 0 is the root.
 */
public class PathSteps {
	protected ArrayList<Pair<String, Integer>> steps = new ArrayList<Pair<String, Integer>>();

	public int size() {
		return steps.size();
	}

	public Pair<String, Integer> get(int i) {
		return steps.get(i);
	}

	public void pop() {
		if (steps.size() > 0) {
			steps.remove(steps.size() - 1);
		}
	}

	public void addStep(String name, int index) {
		steps.add(new Pair<String, Integer>(name, index));
	}

	/**
	 * true if other lies strictly below this path.
	 */
	public boolean isDeeper(PathSteps other) {
		if (other.size() <= size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!sameStep(get(i), other.get(i), true)) {
				return false;
			}
		}
		return true;
	}

	public boolean equalsIgnoreIndices(PathSteps other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!sameStep(get(i), other.get(i), false)) {
				return false;
			}
		}
		return true;
	}

	private static boolean sameStep(Pair<String, Integer> a, Pair<String, Integer> b, boolean withIndex) {
		if (!a.getFirst().equals(b.getFirst())) {
			return false;
		}
		return !withIndex || a.getSecond().equals(b.getSecond());
	}

	/**
	 * Stable text key of this path, e.g. for the options file.
	 */
	public String persist() {
		return getPathStringWithIndicesFull();
	}

	/**
	 * e.g. "root[0]/item[2]"
	 */
	public String getPathStringWithIndicesFull() {
		return getPathString(true);
	}

	/**
	 * e.g. "root/item"
	 */
	public String getPathStringWithoutIndicesFull() {
		return getPathString(false);
	}

	private String getPathString(boolean withIndices) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < steps.size(); i++) {
			if (i > 0) {
				sb.append('/');
			}
			sb.append(steps.get(i).getFirst());
			if (withIndices) {
				sb.append('[').append(steps.get(i).getSecond()).append(']');
			}
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PathSteps)) {
			return false;
		}
		return getPathStringWithIndicesFull().equals(((PathSteps) o).getPathStringWithIndicesFull());
	}

	@Override
	public int hashCode() {
		return getPathStringWithIndicesFull().hashCode();
	}
}
