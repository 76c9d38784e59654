/*
 * Static lookup from each TypeOsEnum value to a TypeOsProvider holding a version string. The map
 * is filled once, when the class loads, and the private constructor keeps instances to those
 * created here.
 */
package fr.ralvitia.signature.generationcles;

import java.util.HashMap;

public class TypeOsProvider {

    private final String version;

    private TypeOsProvider(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    /**
     * After class initialisation the map holds exactly one entry per TypeOsEnum value.
     */
    public static HashMap<TypeOsEnum, TypeOsProvider> providers = new HashMap<TypeOsEnum, TypeOsProvider>();

    static {
        providers.put(TypeOsEnum.Windows, new TypeOsProvider("6.1"));
        providers.put(TypeOsEnum.MacOs, new TypeOsProvider("10.6"));
        providers.put(TypeOsEnum.Linux, new TypeOsProvider("16"));
        providers.put(TypeOsEnum.Unkown, new TypeOsProvider("0"));
    }
}
