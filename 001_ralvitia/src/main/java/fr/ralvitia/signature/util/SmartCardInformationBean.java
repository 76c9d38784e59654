/*
 * Mutable bean implementing SmartCardInformation: its setters store the ATR string, library file
 * and manufacturer name, and the interface getters return them unchanged.
 */
package fr.ralvitia.signature.util;

import fr.ralvitia.signature.commun.securite.provider.pkcs11.smartcard.SmartCardInformation;

import java.io.File;

public class SmartCardInformationBean implements SmartCardInformation {

    /**
     * <p>
     * Champ <code>atr</code>
     * </p>
     */
    private String atr;

    /**
     * Stays null until setLibrairie is called, and getLibrairie returns it as it is.
     */
    private File librairie;

    private String nomFabriquant;

    @Override
    public String getAtr() {
        return atr;
    }

    public void setAtr(final String atr) {
        this.atr = atr;
    }

    @Override
    public File getLibrairie() {
        return librairie;
    }

    public void setLibrairie(final File librairie) {
        this.librairie = librairie;
    }

    @Override
    public String getNomFabriquant() {
        return nomFabriquant;
    }

    public void setNomFabriquant(final String nomFabriquant) {
        this.nomFabriquant = nomFabriquant;
    }
}
