package com.elrivik.andersen.patternbook.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class ConfigurationUtils
{
    private static Boolean _isDevelopmentBuild = null;
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

    /**
     * Determine whether the app is signed with a development key. We'll use this method for
     * anything that changes behavior (e.g. compile or collect different data) in development mode.
     *
     * @param context a context to get the package manager
     * @return true if the app is in development mode; false if not
     */
    public static boolean isDevelopmentBuild(Context context)
    {
        if (_isDevelopmentBuild == null) {
            try {
                PackageManager packageManager = context.getPackageManager();
                String packageName = context.getPackageName();
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                Signature[] signatures = packageInfo.signatures;
                if (signatures == null || signatures.length == 0) {
                    return _isDevelopmentBuild = true;
                }
                for (Signature signature : signatures) {
                    /* A signature with this hash code counts as a development build. */
                    if (signature.hashCode() == 348984625) {
                        return _isDevelopmentBuild = true;
                    }
                    try {
                      /* Now check to see if this signature's certificate belongs to the Android debug key */
                        InputStream x509 = new ByteArrayInputStream(signature.toByteArray());
                        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                        X509Certificate certificate = (X509Certificate)certificateFactory.generateCertificate(x509);
                        X500Principal x500Principal = certificate.getSubjectX500Principal();
                        if (x500Principal.equals(DEBUG_DN)) {
                            return _isDevelopmentBuild = true;
                        }
                    }
                    catch (CertificateException ignored) {
                      /* Unreadable certificate; move on to the next signature */
                    }
                }
                _isDevelopmentBuild = false;
            }
            catch (PackageManager.NameNotFoundException ignored) {
                _isDevelopmentBuild = false;
            }
        }
        return _isDevelopmentBuild;
    }
}
