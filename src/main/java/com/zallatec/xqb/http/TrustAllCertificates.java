/*
 * Despite its name, this trust manager accepts exactly what the platform's default X509 trust
 * manager accepts, because both check methods forward to it. The system manager is looked up
 * lazily on the first check and cached in a static field. install wraps one shared instance in a
 * TLS SSLContext and sets that context's socket factory as the process-wide default for
 * HttpsURLConnection, so it applies to every HTTPS connection opened that way afterwards.
 */
package com.zallatec.xqb.http;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllCertificates implements X509TrustManager {

    private static TrustManager[] trustManagers;
    private static final X509Certificate[] acceptedIssuers = new X509Certificate[] {};
    private static X509TrustManager systemTrustManager;

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        getSystemTrustManager().checkClientTrusted(x509Certificates, s);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        getSystemTrustManager().checkServerTrusted(x509Certificates, s);
    }

    public X509Certificate[] getAcceptedIssuers() {
        return acceptedIssuers;
    }

    // 系统默认的证书校验
    private static synchronized X509TrustManager getSystemTrustManager() throws CertificateException {
        if (systemTrustManager == null) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        systemTrustManager = (X509TrustManager) manager;
                        break;
                    }
                }
            } catch (GeneralSecurityException e) {
                // Factory failures are rethrown as CertificateException so the check methods can
                // pass them on under their declared signature.
                throw new CertificateException(e);
            }
            // Reached when no manager from the factory is an X509TrustManager; the field stays
            // null, so the lookup runs again on the next check.
            if (systemTrustManager == null) {
                throw new CertificateException("No X509TrustManager available");
            }
        }
        return systemTrustManager;
    }

    /**
     * 安装默认的 SSL 配置，证书按系统规则校验
     */
    public static void install() {
        if (trustManagers == null) {
            // The trust manager array is created once and reused, but every call to install builds
            // a new SSLContext and sets the default factory again.
            trustManagers = new TrustManager[] { new TrustAllCertificates()
            };
        }


        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }
}
