/*
 * A singly linked stack in which sp points at the top node and each node's upper link leads to the
 * item pushed before it. push and pop touch only the top, while get, search and the iterator walk
 * downward using 1-based positions. The inherited size counter is updated by every method that
 * adds or removes nodes, including the iterator's remove.
 */
package com.syrovia.Sigue_En_LineaCom.util.collection;

import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class LinkedStack<T> extends AbstractStack<T> {

	LinkedStack<T>.StackItem sp = null;

	@Override
	public final void push(T obj) {
		LinkedStack<T>.StackItem item = new LinkedStack.StackItem(obj);

		if (sp == null) {
			sp = item;
		} else {
			item.upper = sp;
			sp = item;
		}

		++size;
	}

	@Override
	public final T peek() {
		if (size == 0)
			throw new EmptyStackException();

		return sp.value;
	}

	@Override
	public final T pop() {
		T val = peek();

		if (sp.upper != null) {
			sp = sp.upper;
		} else {
			sp = null;
		}

		size--;

		return val;
	}

	@Override
	public final void clear() {
		sp = null;
		size = 0;
	}


	@Override
	public final T get(int pos) {
		if (size == 0)
			throw new EmptyStackException();

		// Positions are 1-based with 1 as the top, so after pushing a then b, get(2) returns a.
		if (pos <= 0)
			throw new IllegalArgumentException("Invalid index: " + pos
											   + ". Stack indices must be greater than zero");

		LinkedStack<T>.StackItem item = sp;

		// Each step moves one node down. On three items get(4) reaches null when i is 3 and
		// reports 3 elements.
		for (int i = 1; i < pos; i++) {
			if( (item = item.upper) == null )
				throw new IndexOutOfBoundsException(
						"Tried to get position " + pos + " but stack has " + i + " elements");
		}

		return item.value;
	}

	@Override
	public Iterator<T> iterator() {
		return new LinkedStack.IteratorImpl();
	}

	@Override
	public final int search(T obj) {
		// An empty stack throws here, so -1 only ever means not found in a non-empty stack.
		if (size == 0)
			throw new EmptyStackException();

		int pos = 1;

		LinkedStack<T>.StackItem item = sp;

		while (item != null) {
			if (item.isValueEqualsTo(obj))
				return pos;

			item = item.upper;
			pos++;
		}

		return -1;
	}

	private final class StackItem {

		final T value;

		LinkedStack<T>.StackItem upper;

		StackItem(T obj) {
			this.value = obj;
			this.upper = null;
		}

		final boolean isValueEqualsTo(T obj) {
			return (this.value == obj) || (this.value == null ? obj == null : this.value.equals(obj));
		}
	}

	private final class IteratorImpl implements Iterator<T> {

		private LinkedStack<T>.StackItem curr;
		private LinkedStack<T>.StackItem previous;
		private boolean canRemove;

		IteratorImpl() {
			// curr starts at a dummy item sitting just above the top of the stack
			this.curr = new LinkedStack.StackItem(null);
			// The dummy node sits before the top, so the first next() steps onto sp the same way
			// later calls step down.
			this.curr.upper = sp;
			this.previous = null;
			this.canRemove = false;
		}

		@Override
		public final boolean hasNext() {
			return curr.upper != null;
		}

		@Override
		public final T next() {
			if (!hasNext())
				throw new NoSuchElementException("No more elements in the stack");

			canRemove = true;
			previous = curr;
			return (curr = curr.upper).value;
		}

		@Override
		public final void remove() {
			if (!canRemove)
				throw new IllegalStateException("No element to remove");

			// Removing the top moves sp down and relinks the dummy. In both branches curr falls
			// back to previous, so the following next() returns the node after the removed one.
			if (curr == sp) {
				sp = sp.upper;
				previous.upper = sp;
				curr = previous;
			} else {
				previous.upper = curr.upper;
				curr = previous;
			}
			size--;
			canRemove = false;
		}
	}
}
