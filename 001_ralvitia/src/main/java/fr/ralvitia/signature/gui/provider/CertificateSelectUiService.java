/*
 * Contract for a certificate-selection UI, generic over the listener type C so each implementation
 * fixes which EventListener subtype it is given; initUi takes that listener together with the OS,
 * provider, RGS restriction flag, expiry-check flag and accepted certificate types.
 */
package fr.ralvitia.signature.gui.provider;

import fr.ralvitia.signature.commun.securite.provider.TypeOs;
import fr.ralvitia.signature.commun.securite.provider.TypeProvider;
import fr.ralvitia.signature.commun.util.CertificatUtil;

import java.util.EventListener;

public interface CertificateSelectUiService<C extends EventListener> {

    /**
     * Initialise l'ui
     * @param certificateListener
     * @param typeOs
     * @param typeProvider
     * @param modeRestrictionRGS
     * @param verificationCertificatPerime
     * @param typesCertificat
     */
    public void initUi(final C certificateListener, final TypeOs typeOs, final TypeProvider typeProvider,
                       final boolean modeRestrictionRGS, final boolean verificationCertificatPerime, final CertificatUtil.TypeCertificat... typesCertificat);
}
