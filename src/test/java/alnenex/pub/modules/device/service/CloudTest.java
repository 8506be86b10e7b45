/*
 * Checks the box's exchange with TestBox.cloud: registration and login, the stored encrypted
 * config, the paid-expiry gate on remote access, the HTTPS server's certificate, and a phone login
 * by cloud cookie. start() waits until the box has logged in and the first certificate refresh has
 * written config/https.key, since every test reads the results of both. The tests compare the
 * box's PropertyHelper statics and files with what the cloud object recorded for the device.
 */
package alnenex.pub.modules.device.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alnenex.Phone;
import alnenex.TestBox;
import alnenex.common.components.IocBeanManager;
import alnenex.common.result.code.ResultCode;
import alnenex.common.utils.PropertyHelper;
import alnenex.common.utils.SignUtils;
import alnenex.pub.common.components.CacheManager;
import alnenex.pub.modules.sys.service.UserService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.cloud.CloudStandIn;

class CloudTest {

    /**
     * The same object as TestBox.cloud; its maps hold what the box sent to the cloud.
     */
    static CloudStandIn cloud;

    @BeforeAll
    static void start() throws Exception {
        TestBox.serve();
        cloud = TestBox.cloud;
        // the login (pool thread) and the 30-minute job's first certificate refresh
        for (int i = 0; i < 200 && (PropertyHelper.cookie == null || !new File("config/https.key").isFile()); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void registrationLoginAndUnpaidRemoteAccess() throws Exception {
        CloudStandIn.Device device = cloud.devices.get(PropertyHelper.deviceId);
        // The cloud keys devices by deviceId, and the stored activeId must be the box's local id.
        assertEquals(PropertyHelper.localDeviceId, device.activeId);
        assertEquals(device.sn, PropertyHelper.deviceSn);
        // CRLFs are stripped from the PEM before the check, so the box's pubKey must appear as an
        // unbroken run of text.
        assertTrue(cloud.publicKeyPem.replace("\r\n", "").contains(PropertyHelper.pubKey));
        assertTrue(PropertyHelper.cookie.startsWith("SESSION="), "login left the session cookie");
        assertEquals(device.name, PropertyHelper.deviceName);

        Properties cfg = new Properties();
        try (FileInputStream in = new FileInputStream("config/alnenex.cfg")) {
            cfg.load(in);
        }
        // config/alnenex.cfg is a Properties file, and deviceName and deviceId are stored in plain
        // text.
        assertEquals(device.name, cfg.getProperty("deviceName"));
        assertEquals(PropertyHelper.deviceId, cfg.getProperty("deviceId"));
        for (String key : new String[]{"dcsHost", "turnUser", "turnPass", "dcsPointName"}) {
            // These keys are stored encrypted: the raw value must differ from the static field,
            // and SignUtils.descByPBE of it must equal the field. getField reads public static
            // fields, so get takes null as the instance.
            assertNotEquals(PropertyHelper.class.getField(key).get(null), cfg.getProperty(key), key + " is stored encrypted");
            assertEquals(PropertyHelper.class.getField(key).get(null), SignUtils.descByPBE(cfg.getProperty(key)), key);
        }

        UserService users = IocBeanManager.ioc.get(UserService.class);
        // Before payment, the expiry reported at login equals device.registered.
        assertEquals(device.registered, CacheManager.getExternalExpireDate(), "login's info gave the expiry");
        assertFalse(users.allowExternalNet(), "unpaid: no remote access");
        // Paid for one day from now (86 400 000 ms); the box sees this only after refreshCert,
        // which is called directly.
        cloud.setPaidUntil(device.id, System.currentTimeMillis() + 86400000L);
        IocBeanManager.ioc.get(Device2ServerHandService.class).refreshCert();
        assertTrue(users.allowExternalNet(), "the refreshed certificate carries the paid expiry");
    }

    @Test
    void certificateReachesTheHttpsServer() throws Exception {
        String issued = cloud.devices.get(PropertyHelper.deviceId).certificate;
        Certificate cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(issued.getBytes(StandardCharsets.US_ASCII)));
        // A trust store that holds only the issued certificate, so the handshake succeeds only if
        // the HTTPS server presents it.
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("box", cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);

        HttpsURLConnection https = null;
        // Retries up to 100 × 100 ms while the HTTPS port doesn't accept yet; opening the output
        // stream is the first step that connects.
        for (int i = 0; i < 100; i++) {
            https = (HttpsURLConnection) new URL("https://127.0.0.1:" + PropertyHelper.https_port + "/command/public").openConnection();
            https.setSSLSocketFactory(ssl.getSocketFactory());
            // Hostname checking is skipped, so only the trust store decides and the certificate's
            // name needn't match 127.0.0.1.
            https.setHostnameVerifier((host, session) -> true);
            https.setRequestMethod("POST");
            https.setDoOutput(true);
            try (OutputStream out = https.getOutputStream()) {
                out.write(new JSONObject().put("cmdName", "checkPrograme").put("data", "{}").toString().getBytes(StandardCharsets.UTF_8));
                break;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        assertEquals(1, new JSONObject(new String(https.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getInt("code"));
        // The first certificate in the server's chain must equal the issued one.
        assertEquals(cert, https.getServerCertificates()[0]);
    }

    @Test
    void phoneLogsInWithItsCloudCookie() throws Exception {
        // Binds the account first; a second Phone under the same name then logs in again with the
        // cloud cookie.
        Phone.bound("cloud-owner", true);
        Phone phone = new Phone("cloud-owner");
        // loginType 1 logs in with the cookie the cloud issued for this user.
        JSONObject login = phone.call("userLoginDev", new JSONObject().put("loginType", 1).put("cookie", cloud.userCookie("cloud-owner")));
        assertEquals(1, login.getInt("code"), login.toString());
        assertTrue(login.getJSONObject("data").getString("devCookie").length() > 0);

        // An unknown cookie and a known cookie of another user fail with different codes.
        assertEquals(ResultCode.USER_LOGIN_REMOTE_COOKIE_ERROR.getCode(),
                phone.call("userLoginDev", new JSONObject().put("loginType", 1).put("cookie", "unknown")).getInt("code"));
        assertEquals(ResultCode.USER_LOGIN_PWD_ERROR.getCode(),
                phone.call("userLoginDev", new JSONObject().put("loginType", 1).put("cookie", cloud.userCookie("someone-else"))).getInt("code"));

        // Waits up to 10 s for the box's first state report.
        for (int i = 0; i < 100 && cloud.reports.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(PropertyHelper.deviceId, cloud.reports.get(0).getString("deviceId"), "the box reported its state");
    }
}
