package fr.ralvitia.json.reponse.verification;

/**
 * Codes de retour du module de validation.
 */
public enum CodeReponse {

    Ok(0);

    private final int code;

    CodeReponse(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
