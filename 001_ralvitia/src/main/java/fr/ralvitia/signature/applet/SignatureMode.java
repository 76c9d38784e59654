/*
 * Four mode constants with no fields, methods or bodies of their own.
 */
package fr.ralvitia.signature.applet;

public enum SignatureMode {

	Distant, Disque, Memoire, DisqueMemoire;
}
