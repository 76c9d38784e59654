/*
 * Operating system kinds, with Indetermine for a system not otherwise identified.
 */
package fr.ralvitia.signature.commun.securite.provider;

public enum TypeOs {

    Windows,

    MacOs,

    Linux,

    Indetermine
}
