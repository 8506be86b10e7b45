/*
 * Checks the box's local HTTP side using an owner bound once in start. It covers signed calls and
 * a wrong password, refusals for a wrong key, an unknown accessId, an unknown command and an
 * unknown path, and the public command endpoint. It also checks a member bound later whom the
 * owner then sees, UDP discovery on loopback, and per-command logging switched on and off by
 * addPrintCmd and delPrintCmd. All tests share the one owner, so a test that changes a box
 * setting, such as printing, undoes it before it ends.
 */
package alnenex.pub.netty;

import static alnenex.Phone.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alnenex.Phone;
import alnenex.TestBox;
import alnenex.common.result.code.ResultCode;
import alnenex.common.utils.PropertyHelper;
import alnenex.pub.netty.handler.NearCommandHandler;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class ServerTest {

    static Phone owner;

    @BeforeAll
    static void start() throws Exception {
        TestBox.serve();
        owner = Phone.bound("owner-server", true);
    }

    @Test
    void loginThenSignedCommandsAnswer() throws Exception {
        // A bound phone carries the cookie from its login.
        assertTrue(owner.cookie != null, "login gave a devCookie");
        assertEquals(1, owner.call("getDeviceInfo", null).getInt("code"));
        // A wrong password is answered in the JSON body with USER_LOGIN_PWD_ERROR, not with an
        // HTTP error.
        assertEquals(ResultCode.USER_LOGIN_PWD_ERROR.getCode(), owner.login("owner-server", "wrong").getInt("code"));
    }

    @Test
    void refusals() throws Exception {
        // The forger reuses the owner's accessId and cookie but has a different appKey. Only the
        // key differs, and the box answers that with USER_TOKEN_EXPIRE.
        Phone forger = new Phone(owner.accessId);
        forger.cookie = owner.cookie;
        forger.appKey = "not-the-key";
        assertEquals(ResultCode.USER_TOKEN_EXPIRE.getCode(), forger.call("getDeviceInfo", null).getInt("code"));

        // For an accessId the box never bound, the refusal code depends on the command: FORBID for
        // getTransferDiskInfo, USER_TOKEN_EXPIRE for getDeviceInfo.
        Phone stranger = new Phone("nobody");
        assertEquals(ResultCode.FORBID.getCode(), stranger.call("getTransferDiskInfo", null).getInt("code"));
        assertEquals(ResultCode.USER_TOKEN_EXPIRE.getCode(), stranger.call("getDeviceInfo", null).getInt("code"));

        // An unknown command name comes back as ORDER_NOT_EXISTED in the body, while an unknown
        // path gets HTTP 404.
        assertEquals(ResultCode.ORDER_NOT_EXISTED.getCode(), owner.call("noSuchCommand", null).getInt("code"));
        assertEquals(404, owner.post("/nowhere", "{}").statusCode());
    }

    @Test
    void publicCommands() throws Exception {
        // data is sent as a JSON string, not as a nested object.
        JSONObject check = new JSONObject().put("cmdName", "checkPrograme").put("data", "{}");
        assertEquals(1, new JSONObject(owner.post("/command/public", check.toString()).body()).getInt("code"));
        JSONObject other = new JSONObject().put("cmdName", "getDeviceInfo").put("data", "{}");
        // /command/public accepts checkPrograme but answers HTTP 404 to getDeviceInfo, so only
        // some commands are served there.
        assertEquals(404, owner.post("/command/public", other.toString()).statusCode());
    }

    @Test
    void webSocketBindsAUserTheOwnerThenSees() throws Exception {
        // The second argument false binds a member rather than an owner.
        Phone member = Phone.bound("member-server", false);
        assertTrue(member.cookie != null);
        // The whole reply is searched as text, so the member's name may appear anywhere in it.
        String users = owner.call("getV2UserList", new JSONObject()).toString();
        assertTrue(users.contains("member-server"), users);
    }

    @Test
    void udpDiscoveryAnswersOnLoopback() throws Exception {
        // Bound to an ephemeral local port. try-with-resources closes the socket even when an
        // assertion fails.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(10000);
            byte[] ask = new JSONObject().put("accessId", owner.accessId).toString().getBytes(StandardCharsets.UTF_8);
            DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
            // Discovery may not be listening yet, so the ask is resent up to 20 times, each with a
            // 10 s receive and then a 0.5 s pause. If nothing is ever answered, the buffer is
            // never filled and the JSON parse below throws.
            for (int i = 0; i < 20; i++) {
                socket.send(new DatagramPacket(ask, ask.length, InetAddress.getLoopbackAddress(), PropertyHelper.udp_port));
                try {
                    socket.receive(reply);
                    break;
                } catch (java.net.SocketTimeoutException e) {
                    Thread.sleep(500);
                }
            }
            // Only getLength bytes are decoded, because the 2048-byte buffer is reused across
            // receives.
            JSONObject answer = new JSONObject(new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8));
            assertTrue(answer.getBoolean("isOwner"));
            // The answer must carry the box's HTTP port under portInfo.hport.
            assertEquals(PropertyHelper.http_port.intValue(), answer.getJSONObject("portInfo").getInt("hport"));

            // a datagram that is not JSON leaves discovery answering
            byte[] noise = "hello".getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(noise, noise.length, InetAddress.getLoopbackAddress(), PropertyHelper.udp_port));
            // A shorter wait now, because discovery has already answered once.
            socket.setSoTimeout(3000);
            socket.send(new DatagramPacket(ask, ask.length, InetAddress.getLoopbackAddress(), PropertyHelper.udp_port));
            socket.receive(reply);
            assertTrue(new JSONObject(new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8)).getBoolean("isOwner"));
        }
    }

    @Test
    void printedCommandsAreLogged() throws Exception {
        ListAppender<ILoggingEvent> logged = new ListAppender<>();
        // The appender must be started, or logback drops the events it is given.
        logged.start();
        ((Logger) LoggerFactory.getLogger(NearCommandHandler.class)).addAppender(logged);
        JSONObject cmd = new JSONObject().put("cmd", "getDeviceInfo");
        // getDeviceInfo is called three times: before adding, while added and after deleting.
        // Exactly one logged line containing cmdName:getDeviceInfo therefore shows that printing
        // was switched both on and off.
        owner.call("getDeviceInfo", null);
        ok(owner.call("addPrintCmd", cmd));
        owner.call("getDeviceInfo", null);
        ok(owner.call("delPrintCmd", cmd));
        owner.call("getDeviceInfo", null);
        assertEquals(1, logged.list.stream().filter(e -> e.getFormattedMessage().contains("cmdName:getDeviceInfo")).count(), logged.list.toString());
    }
}
