/*
 * Takes snapshots of the platform CA store and reports the certificate set only when it has
 * changed. collect walks every alias in the AndroidCAStore, turns each certificate into a PEM
 * string, and stores it as a one-key map in certificateList. It also appends each PEM string to
 * certificateBuffer. It then compares that buffer with the last set it kept, and empties the list
 * when nothing changed. report sends a non-empty list once and then clears it, so collect has to
 * run between reports for anything to be sent. createTask wraps the sensor in a poll task.
 */
package app.device.sensors;

import android.os.Build;

import android.support.annotation.RequiresApi;

import logging.Logger;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * Scan earlier registered SSL public certificates in the device CA Store.
 */
class CaCertificatesSensor extends PeriodicScanTask {
    private static CaCertificatesSensor instance;
    /**
     * Each element is a map with the single key "certificateData" holding one PEM string. The list
     * is only non-empty after a collect that saw a changed store, and it stays so until report
     * sends it.
     */
    private ArrayList<HashMap<String, String>> certificateList;
    /**
     * certificateBuffer is the concatenation of every PEM string from the current scan.
     * lastCertificates is the buffer from the most recent scan that was kept, and collect compares
     * against it to detect change.
     */
    private String certificateBuffer, lastCertificates;

    private CaCertificatesSensor() {
        super();
        this.type = SensorType.CA_CERTIFICATES_SENSOR.getId();
        this.lastCertificates = "";
        this.certificateBuffer = "";
        this.certificateList = new ArrayList<>();
    }

    /**
     * Returns a CaCertificatesSensor instance.
     *
     * @return the CaCertificatesSensor instance
     */
    static CaCertificatesSensor getInstance() {
        if (instance == null) {
            instance = new CaCertificatesSensor();
        }
        return instance;
    }

    /**
     * Takes a snapshot of the AndroidCAStore to scan for any recently
     * registered SSL public certificates.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    @Override
    public void collect() {
        Logger.debug(new Throwable(), "DCCC", "");
        // While the sensor is stopped, nothing is scanned and the previous list is left untouched.
        if (this.running) {
            super.collect();
            synchronized (this) {
                // The list and buffer are reset before the scan, so entries from an earlier scan
                // never mix with this one.
                this.certificateList = new ArrayList<HashMap<String, String>>();
                this.certificateBuffer = "";
            }
            try{
                final KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
                if (keyStore != null){
                    // The platform CA store takes no input stream or password, so both are null.
                    keyStore.load(null, null);
                    Enumeration<String> aliasEnumeration = keyStore.aliases();
                    while (aliasEnumeration.hasMoreElements()){
                        String alias = aliasEnumeration.nextElement();
                        final X509Certificate certificate = (X509Certificate)keyStore.getCertificate(alias);
                        byte[] certificateEncoded = certificate.getEncoded();
                        //Encode encoded in PEM
                        final String pemCertPre = Base64.getMimeEncoder().encodeToString(certificateEncoded);
                        final String pemCert = "-----BEGIN CERTIFICATE-----\n" + pemCertPre + "\n" + "-----END CERTIFICATE-----";
                        final HashMap<String, String> certificateMap = new HashMap<>();
                        certificateMap.put("certificateData", pemCert);
                        this.certificateList.add(certificateMap);
                        // Certificates are concatenated in alias enumeration order. A change of
                        // order alone therefore also makes the buffer differ from the last one.
                        this.certificateBuffer += pemCert;
                    }
                }
            }catch (IOException e){
                Logger.logException("DCCC", "", e);
            }catch (KeyStoreException e){
                Logger.logException("DCCC", "", e);
            }catch (CertificateException e){
                Logger.logException("DCCC", "", e);
            }catch (NoSuchAlgorithmException e){
                Logger.logException("DCCC", "", e);
            }catch (ArrayIndexOutOfBoundsException e){
                Logger.logException("DCCC", "", e);
            }
            synchronized (this) {
                // Change detection works like this: a first scan finding certificates A and B
                // gives buffer "AB", which differs from the stored value, so it is kept and the
                // list survives. A second scan again giving "AB" empties the list, so report sends
                // nothing. A scan with no certificates also empties the list.
                if(this.certificateBuffer.length() > 0 && !this.certificateBuffer.equals(this.lastCertificates)) {
                    this.lastCertificates = this.certificateBuffer;
                }else{
                    this.certificateList = new ArrayList<HashMap<String, String>>();
                }
            }
        }
    }

    /**
     * Sends the scanned certificate data.
     */
    @Override
    public void report() {
        Logger.debug(new Throwable(), "DCCC", "");
        boolean checkPass;
        Object[] certificates;
        synchronized (this) {
            // The list is copied to an array under the lock, so the recording below works on a
            // fixed copy even if collect replaces the list meanwhile.
            checkPass = !this.certificateList.isEmpty() && this.running;
            certificates = this.certificateList.toArray();
        }
        if (checkPass) {
            analytics.recordArray(this.lastTime, "deviceCACertificates", certificates);
            synchronized (this) {
                // Clearing after a send means a given snapshot is recorded once. lastSent marks
                // the time of the collect that produced it.
                this.certificateList = new ArrayList<HashMap<String, String>>();
                this.lastSent = this.lastTime;
            }
        }
    }

    /**
     * instantiate the CaCertificateSnapshot Task task
     * @return the scan task to be executed.
     */
    @Override
    public SensorPollTask createTask() {
        // The task holds this sensor as its ScanStrategy, and the poll task drives the sensor's
        // collect and report.
        return new CaCertificateSnapshot(this);
    }

    /**
     * Class to encapsulate the poll assynchronous task
     */
    private static class CaCertificateSnapshot extends SensorPollTask {
        private CaCertificateSnapshot(ScanStrategy scan) {
            super(scan);
        }
    }
}
