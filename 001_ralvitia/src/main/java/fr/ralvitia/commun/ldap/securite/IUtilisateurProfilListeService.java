/*
 * Lookup contract linking users, as name strings, and profiles, as Spring Security authorities,
 * returned as arrays in both directions.
 */
package fr.ralvitia.commun.ldap.securite;

import org.springframework.security.core.GrantedAuthority;

public interface IUtilisateurProfilListeService {
    
    GrantedAuthority[] getTousProfils();
    
    String[] getTousUtilisateurs();
    
    String[] getUtilisateursPourProfil(GrantedAuthority profil);
    
    GrantedAuthority[] getProfilsPourUtilisateur(String utilisateur);
}
