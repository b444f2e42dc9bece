package dk.zenlebex.test.wsservlet;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/**
 * KeySelector which returns the public key of an X.509 certificate carried in
 * the X509Data of the KeyInfo, provided the key store holds that certificate
 * and the key algorithm matches the signature algorithm.
 */
public class X509KeySelector extends KeySelector {

    private KeyStore keyStore;

    public X509KeySelector(KeyStore keyStore) throws KeyStoreException {
        this.keyStore = keyStore;
        keyStore.size(); // throws KeyStoreException if the key store is not loaded
    }

    @Override
    public KeySelectorResult select(KeyInfo keyInfo,
        KeySelector.Purpose purpose,
        AlgorithmMethod method,
        XMLCryptoContext context)
        throws KeySelectorException {
        if (keyInfo == null) {
            throw new KeySelectorException("Null KeyInfo object!");
        }
        for (Object info : keyInfo.getContent()) {
            if (!(info instanceof X509Data)) {
                continue;
            }
            for (Object data : ((X509Data) info).getContent()) {
                if (!(data instanceof X509Certificate)) {
                    continue;
                }
                X509Certificate cert = (X509Certificate) data;
                PublicKey pk = cert.getPublicKey();
                try {
                    if (keyStore.getCertificateAlias(cert) != null
                        && WSProxyServlet.KeyValueKeySelector.algEquals(method.getAlgorithm(), pk.getAlgorithm())) {
                        return new WSProxyServlet.SimpleKeySelectorResult(pk);
                    }
                } catch (KeyStoreException e) {
                    throw new KeySelectorException(e);
                }
            }
        }
        throw new KeySelectorException("No trusted X509 certificate found!");
    }
}
