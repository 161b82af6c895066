/*
 * Turns the rows of an executed AppConnection into objects one at a time through a Maker. The
 * class is its own Iterable and Iterator, so it can be walked only once. hasNext reads one row
 * ahead into t and sets asked, and recordCount counts each row made. When the rows run out, the
 * connection is closed.
 */
package br.com.selberix.systextil.connection;

import java.io.Closeable;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class DataReader<T> implements Iterable<T>, Iterator<T>, Closeable {
	
	private final Maker<T> maker;
	private final AppConnection rs;
	private T t;
	private boolean asked;
	private int recordCount;
	
	public DataReader(AppConnection rs, Maker<T> maker) {
		this.rs = rs;
		this.maker = maker;
	}

	private T nextObject() {
		if (rs.next()) {
			recordCount++;
			return maker.make(rs);
		}
		rs.close();
		return null;
	}

	public Iterator<T> iterator() {
		return this;
	}

	public boolean hasNext() {
		if (asked)
			return t != null;
		asked = true;
		return (t = nextObject()) != null;
	}

	/**
	 * Uses the row cached by hasNext, or reads a new one if hasNext was not called, then throws
	 * once the rows are exhausted.
	 */
	public T next() {
		if (!asked)
			t = nextObject();
		else
			asked = false;
		if (t == null)
			throw new NoSuchElementException();
		return t;
	}

	public void remove() {
		throw new UnsupportedOperationException("Remove not supported.");
	}
	
	public boolean hasRecordsRead() {
		return recordCount > 0;
	}
	
	public int recordCount() {
		return recordCount;
	}
	
	public void close() {
		if (!rs.isClosed())
			rs.close();
	}
}
