package fr.ralvitia.signature.validation;

/**
 * Callers may rely on name() and valueOf(), so renaming a constant changes those results.
 */
public enum TypeEchange {
    /** Signature a enrichir */
    EnrichissementSignature,
    /** Echange de verification de signature simple signature cote client */
    VerificationSignatureClient,
    /** Echange de verification de signature simple, signature cote serveur */
    VerificationSignatureServeur,
    /** Echange de recuperation de la date serveur valide seulement pour le type RFC3161 */
    RetourDateServeur

}
