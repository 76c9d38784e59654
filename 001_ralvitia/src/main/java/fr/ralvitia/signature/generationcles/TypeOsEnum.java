/*
 * Operating system kinds returned by Util.determinerOs; they also key TypeOsProvider.
 */
package fr.ralvitia.signature.generationcles;

public enum TypeOsEnum {

    Windows,

    MacOs,

    Linux,

    Unkown

}
