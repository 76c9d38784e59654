/*
 * Maps the os.name system property to a provider kind and to an OS kind by prefix, testing
 * Windows, then Mac, then Linux, with a fallback for any other name.
 */
package fr.ralvitia.signature.generationcles;

public class Util {

    public static KeyTypeProviderEnum determinerProvider() {
        return determinerProvider(System.getProperty("os.name"));
    }

    /**
     * The prefix test is case-sensitive: "Mac OS X" gives APPLE and "SunOS" gives PKCS12. A null
     * name throws NullPointerException.
     */
    public static KeyTypeProviderEnum determinerProvider(String nomOs) {
        if (nomOs.startsWith("Windows")) {
            return KeyTypeProviderEnum.MSCAPI;
        } else if (nomOs.startsWith("Mac")) {
            return KeyTypeProviderEnum.APPLE;
        } else if (nomOs.startsWith("Linux")) {
            return KeyTypeProviderEnum.JKS;
        } else {
			return KeyTypeProviderEnum.PKCS12;
        }
    }

    /**
     * Reads os.name itself, so unlike determinerProvider it cannot be given a name to test.
     */
    public static TypeOsEnum determinerOs() {
        String nomOs = java.lang.System.getProperty("os.name");
        if (nomOs.startsWith("Windows")) {
            return TypeOsEnum.Windows;
        } else if (nomOs.startsWith("Mac")) {
            return TypeOsEnum.MacOs;
        } else if (nomOs.startsWith("Linux")) {
            return TypeOsEnum.Linux;
        } else {
            return TypeOsEnum.Unkown;
        }
    }
}
