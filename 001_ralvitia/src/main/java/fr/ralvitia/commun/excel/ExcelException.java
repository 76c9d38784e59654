/*
 * Unchecked wrapper that keeps a caught exception as its cause, so callers need no throws clause.
 */
package fr.ralvitia.commun.excel;

/**
 * Exceptions propres à Excel.
 *
 *
 */
public class ExcelException extends RuntimeException {

	private static final long serialVersionUID = 2129001428276377075L;

	public ExcelException(final Exception e) {
		super(e);
	}
}
