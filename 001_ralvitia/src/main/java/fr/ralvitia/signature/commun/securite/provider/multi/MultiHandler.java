/*
 * Empty class; the annotation silences the empty-class inspection.
 */
package fr.ralvitia.signature.commun.securite.provider.multi;

@SuppressWarnings({"EmptyClass"})
public class MultiHandler {
}
