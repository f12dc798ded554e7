package com.zalsatix.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/***
 * Determines whether the app being run is signed with a debug certificate.
 */
public class Signature {

    private static final String TAG = Signature.class.getName();
    /**
     * Compared by X500Principal equality against the subject of the default debug certificate.
     */
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

    /***
     * Verifies if the certificate used for signing the app is a debug certificate from Android Studio
     *
     * @param ctx The current Context
     * @return true if the certificate used for signing is an Android Debug certificate, false if not
     */
    public static boolean isDebuggable(Context ctx) {
        // Stays false on any lookup or parse error, so failures read as a release build.
        boolean debuggable = false;

        try {
            //Get the certificates
            PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            // Requests every signing certificate of this package.
            android.content.pm.Signature[] signatures = pinfo.signatures;
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            //go through the certificates to check if there's a Debug signature
            for (android.content.pm.Signature signature : signatures) {
                InputStream input = new ByteArrayInputStream(signature.toByteArray());

                //Generate X.509 Certificate object from input
                X509Certificate cert = (X509Certificate) cf.generateCertificate(input);

                //Verify if the DN of one of the Certificates is the debug one
                debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
                // One debug certificate is enough, so the search stops at the first match.
                if (debuggable)
                    break;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Name not found", e);
        } catch (CertificateException e) {
            //The certificate was not able to be parsed
            Log.e(TAG, "Certificate Exception", e);
        }
        // A missing package or an unparseable certificate also yields false.
        return debuggable;
    }
}
