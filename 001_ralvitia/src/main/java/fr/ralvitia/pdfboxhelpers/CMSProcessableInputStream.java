package fr.ralvitia.pdfboxhelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.cms.CMSTypedData;

/**
 * Contenu CMS de type data lu dans un flux, sans le charger en mémoire : le flux ne peut être
 * écrit qu'une fois.
 */
public class CMSProcessableInputStream implements CMSTypedData {

    private final InputStream contenu;

    public CMSProcessableInputStream(InputStream contenu) {
        this.contenu = contenu;
    }

    @Override
    public ASN1ObjectIdentifier getContentType() {
        return CMSObjectIdentifiers.data;
    }

    @Override
    public void write(OutputStream sortie) throws IOException {
        IOUtils.copy(contenu, sortie);
    }

    @Override
    public Object getContent() {
        return contenu;
    }
}
