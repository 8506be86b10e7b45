// Stand-in for a home router's UPnP IGD (WANIPConnection); serves on loopback only, forwards nothing.
package stubs.upnp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Description XML at /rootDesc.xml, SOAP control at /ctl/IPConn; mappings kept in memory,
 * keyed "TCP:externalPort". The reported external address is 127.0.0.1.
 */
public class UpnpGatewayStub {

    private static final String SERVICE = "urn:schemas-upnp-org:service:WANIPConnection:1";
    private static final Pattern ARG = Pattern.compile("<(New\\w+)>([^<]*)</\\1>");

    /** "PROTO:externalPort" -> NewInternalPort, NewInternalClient, NewEnabled, NewPortMappingDescription, NewLeaseDuration */
    public final Map<String, Map<String, String>> mappings = new ConcurrentHashMap<>();
    private final HttpServer server;

    private UpnpGatewayStub(HttpServer server) {
        this.server = server;
    }

    public static UpnpGatewayStub start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        UpnpGatewayStub stub = new UpnpGatewayStub(server);
        // Only the description and this control URL are served, so the SCPD and event URLs named
        // in DESCRIPTION get a 404 from HttpServer, unlike a real IGD, which serves its service
        // descriptions.
        server.createContext("/rootDesc.xml", ex -> reply(ex, 200, DESCRIPTION));
        server.createContext("/ctl/IPConn", stub::control);
        server.start();
        return stub;
    }

    public String descriptionUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/rootDesc.xml";
    }

    public void stop() {
        server.stop(0);
    }

    private void control(HttpExchange ex) throws IOException {
        String soapAction = String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction"));
        String action = soapAction.replaceAll("^.*#|\"", "");
        Map<String, String> in = new HashMap<>();
        Matcher m = ARG.matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) {
            in.put(m.group(1), m.group(2).trim());
        }
        // The key leaves out NewRemoteHost, so entries that differ only in remote host overwrite
        // each other here, unlike WANIPConnection, where remote host, external port and protocol
        // together identify a mapping.
        String key = in.get("NewProtocol") + ":" + in.get("NewExternalPort");
        Map<String, String> out = new HashMap<>();
        switch (action) {
            case "GetExternalIPAddress":
                out.put("NewExternalIPAddress", "127.0.0.1");
                break;
            case "AddPortMapping": {
                Map<String, String> old = mappings.get(key);
                if (old != null && !old.get("NewInternalClient").equals(in.get("NewInternalClient"))) {
                    fault(ex, 718, "ConflictInMappingEntry");
                    return;
                }
                Map<String, String> e = new HashMap<>();
                for (String k : new String[]{"NewInternalPort", "NewInternalClient", "NewEnabled",
                        "NewPortMappingDescription", "NewLeaseDuration"}) {
                    e.put(k, in.getOrDefault(k, ""));
                }
                // NewLeaseDuration is only stored and the entry never expires, unlike a real
                // gateway, which removes a mapping with a nonzero lease once that lease runs out.
                mappings.put(key, e);
                break;
            }
            case "DeletePortMapping":
                if (mappings.remove(key) == null) {
                    fault(ex, 714, "NoSuchEntryInArray");
                    return;
                }
                break;
            case "GetSpecificPortMappingEntry":
                if (!mappings.containsKey(key)) {
                    fault(ex, 714, "NoSuchEntryInArray");
                    return;
                }
                out.putAll(mappings.get(key));
                break;
            case "GetGenericPortMappingEntry": {
                List<String> keys = new ArrayList<>(mappings.keySet());
                keys.sort(null);
                int i = Integer.parseInt(in.getOrDefault("NewPortMappingIndex", "-1"));
                if (i < 0 || i >= keys.size()) {
                    fault(ex, 713, "SpecifiedArrayIndexInvalid");
                    return;
                }
                String[] pk = keys.get(i).split(":");
                out.put("NewRemoteHost", "");
                out.put("NewProtocol", pk[0]);
                out.put("NewExternalPort", pk[1]);
                out.putAll(mappings.get(keys.get(i)));
                break;
            }
            case "GetStatusInfo":
                out.put("NewConnectionStatus", "Connected");
                out.put("NewLastConnectionError", "ERROR_NONE");
                // Uptime is a fixed 1, where a real gateway reports the seconds since the
                // connection came up.
                out.put("NewUptime", "1");
                break;
            default:
                fault(ex, 401, "Invalid Action");
                return;
        }
        StringBuilder body = new StringBuilder("<u:" + action + "Response xmlns:u=\"" + SERVICE + "\">");
        out.forEach((k, v) -> body.append('<').append(k).append('>').append(v).append("</").append(k).append('>'));
        reply(ex, 200, envelope(body.append("</u:").append(action).append("Response>").toString()));
    }

    private static void fault(HttpExchange ex, int code, String desc) throws IOException {
        reply(ex, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code
                + "</errorCode><errorDescription>" + desc + "</errorDescription></UPnPError></detail></s:Fault>"));
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static void reply(HttpExchange ex, int status, String xml) throws IOException {
        byte[] b = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static final String DESCRIPTION = "<?xml version=\"1.0\"?>"
            + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
            + "<device><deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType>"
            + "<friendlyName>Stand-in IGD</friendlyName><manufacturer>stub</manufacturer><modelName>stub</modelName>"
            + "<UDN>uuid:00000000-0000-0000-0000-000000000001</UDN><deviceList>"
            + "<device><deviceType>urn:schemas-upnp-org:device:WANDevice:1</deviceType><UDN>uuid:00000000-0000-0000-0000-000000000002</UDN>"
            + "<serviceList><service><serviceType>urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1</serviceType>"
            + "<serviceId>urn:upnp-org:serviceId:WANCommonIFC1</serviceId><SCPDURL>/WANCfg.xml</SCPDURL>"
            + "<controlURL>/ctl/CmnIfCfg</controlURL><eventSubURL>/evt/CmnIfCfg</eventSubURL></service></serviceList><deviceList>"
            + "<device><deviceType>urn:schemas-upnp-org:device:WANConnectionDevice:1</deviceType><UDN>uuid:00000000-0000-0000-0000-000000000003</UDN>"
            + "<serviceList><service><serviceType>" + SERVICE + "</serviceType><serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId>"
            + "<SCPDURL>/WANIPCn.xml</SCPDURL><controlURL>/ctl/IPConn</controlURL><eventSubURL>/evt/IPConn</eventSubURL></service></serviceList>"
            + "</device></deviceList></device></deviceList></device></root>";

    public static void main(String[] args) throws IOException {
        UpnpGatewayStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("upnp_gateway_url=" + stub.descriptionUrl());
    }
}
