/*
 * Base holder exposing a file reference that subclasses assign directly.
 */
package fr.ralvitia.signature.commun.securite.certificat;

import java.io.File;

public class AbstractInfos {

	protected File fichierDisque;

	public File getFichierDisque() {
		return fichierDisque;
	}
}
