/*
 * Key store provider kinds, chosen by Util from the OS name.
 */
package fr.ralvitia.signature.generationcles;

public enum KeyTypeProviderEnum {

    MSCAPI,

    APPLE,

    PKCS11,

    PKCS12,

    JKS,

    BC
}
