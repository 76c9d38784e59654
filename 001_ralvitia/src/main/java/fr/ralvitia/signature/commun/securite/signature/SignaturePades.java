package fr.ralvitia.signature.commun.securite.signature;

/**
 * Base des signatures PAdES (signature intégrée à un fichier PDF).
 */
public class SignaturePades {
}
