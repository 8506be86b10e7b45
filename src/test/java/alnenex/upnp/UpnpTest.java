/*
 * Checks the setUpnpMapping and clearUpnpMapping commands against a local gateway stub, and again
 * against a port where nothing listens. start waits for config/https.key and confirms that a
 * member is refused with USER_NO_AUTH_ERROR. PropertyHelper.upnpGatewayUrl is static and
 * owner.host is shared, so each test sets both before its calls.
 */
package alnenex.upnp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alnenex.Phone;
import alnenex.TestBox;
import alnenex.common.result.code.ResultCode;
import alnenex.common.utils.PropertyHelper;

import java.io.File;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.upnp.UpnpGatewayStub;

class UpnpTest {

    static Phone owner;

    @BeforeAll
    static void start() throws Exception {
        TestBox.serve();
        owner = Phone.bound("owner-upnp", true);
        // the box's own check goes to its HTTPS server, which starts once the cloud's certificate has arrived
        for (int i = 0; i < 200 && !new File("config/https.key").isFile(); i++) {
            Thread.sleep(100);
        }
        assertEquals(ResultCode.USER_NO_AUTH_ERROR.getCode(), Phone.bound("member-upnp", false).call("setUpnpMapping", new JSONObject()).getInt("code"));
    }

    @Test
    void mapsTheHttpsPortThroughTheGatewayThenClears() throws Exception {
        UpnpGatewayStub gateway = UpnpGatewayStub.start(0);
        // Points the box at the stub's description URL.
        PropertyHelper.upnpGatewayUrl = gateway.descriptionUrl();
        owner.host = "127.0.0.1";
        JSONObject mapped = owner.call("setUpnpMapping", new JSONObject());
        assertEquals(1, mapped.getInt("code"), mapped.toString());
        assertEquals("127.0.0.1", mapped.getJSONObject("data").getString("ip"));
        // The stub keys each mapping by TCP: plus the external port returned in data, and the
        // mapping must lead to the HTTPS port inside.
        String key = "TCP:" + mapped.getJSONObject("data").getInt("port");
        assertEquals(PropertyHelper.https_port.toString(), gateway.mappings.get(key).get("NewInternalPort"));

        // a request through the mapped address is remote access, which is unpaid
        assertEquals(ResultCode.USER_EXTERNAL_CONNECT_ERROR.getCode(), owner.call("getDeviceInfo", null).getInt("code"));
        // Back to localhost before clearing, since calls through the mapped host are refused.
        owner.host = "localhost";
        assertEquals(1, owner.call("clearUpnpMapping", new JSONObject()).getInt("code"));
        assertTrue(gateway.mappings.isEmpty());
        gateway.stop();
    }

    @Test
    void withoutAGatewayTheMappingFails() throws Exception {
        int closed;
        // The port is bound and released at once, so nothing should be listening on it and the
        // gateway URL leads nowhere.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        PropertyHelper.upnpGatewayUrl = "http://127.0.0.1:" + closed + "/rootDesc.xml";
        owner.host = "localhost";
        JSONObject failed = owner.call("setUpnpMapping", new JSONObject());
        assertNotEquals(1, failed.getInt("code"), failed.toString());
        // A failed mapping leaves upnpPort null.
        assertEquals(null, PropertyHelper.upnpPort);
    }
}
