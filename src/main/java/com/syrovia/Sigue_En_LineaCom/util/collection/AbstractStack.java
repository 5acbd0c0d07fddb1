package com.syrovia.Sigue_En_LineaCom.util.collection;

/**
 * Base of the stacks: subclasses keep {@link #size} up to date; positions are 1-based from the top.
 */
public abstract class AbstractStack<T> implements Iterable<T> {

	protected int size = 0;

	public abstract void push(T obj);

	public abstract T peek();

	public abstract T pop();

	public abstract void clear();

	public abstract T get(int pos);

	public abstract int search(T obj);

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	/**
	 * search() throws on an empty stack, so an empty stack answers false here.
	 */
	public boolean contains(T obj) {
		return size > 0 && search(obj) != -1;
	}
}
