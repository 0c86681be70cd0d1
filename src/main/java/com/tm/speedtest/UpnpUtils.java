/*
 * Holds UPnP helpers: a check of a MAC address against a fixed table of numeric ranges, the
 * control port, and the text of one SOAP request. isKnownDevice exposes the range check.
 * SocketFetchTask uses getUpnpPort and buildUpnpRequest to contact a device.
 */
package com.tm.speedtest;

public final class UpnpUtils {
    
    /**
     * rangeStarts and rangeEnds are paired by index, and each pair is an inclusive bound on the
     * MAC address read as a number; both arrays must keep the same length and order.
     */
    private static final long[] rangeStarts = {
        17414750208L, 90395639808L, 112994549760L, 121500598272L, 134200950784L, 
        158880235520L, 9443945218048L, 40016495509504L, 57388346376192L, 57731943759872L, 
        101470632411136L, 172381297442816L, 206730784931840L, 211265246986240L, 219962790641664L
    };
    
    private static final long[] rangeEnds = {
        17431527423L, 90412417023L, 113011326975L, 121517375487L, 134217727999L, 
        158897012735L, 9443961995263L, 40016512286719L, 57388363153407L, 57731960537087L, 
        101470649188351L, 172381314220031L, 206730801709055L, 211265263763455L, 219962807418879L
    };

    private static boolean isMacInRange(String mac) {
        if (mac == null) {
            return false;
        }
        
        // Only colons are stripped, so "00:11:22:33:44:55" becomes 12 hex digits, while a
        // hyphen-separated form stays 17 characters long and is rejected.
        String cleanedMac = mac.trim().replace(":", "");
        if (cleanedMac.length() != 12) {
            return false;
        }

        try {
            // Twelve hex digits are 48 bits and fit in a long without overflow; non-hex text
            // throws NumberFormatException and yields false.
            long macValue = Long.parseLong(cleanedMac, 16);
            for (int i = 0; i < rangeStarts.length; i++) {
                if (macValue >= rangeStarts[i] && macValue <= rangeEnds[i]) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public static boolean isKnownDevice(String mac) {
        return isMacInRange(mac);
    }

    public static int getUpnpPort() {
        return 49000;
    }

    public static String buildUpnpRequest(String host) {
        StringBuilder sb = new StringBuilder();
        sb.append("POST /upnp/control/WANCommonIFC1 HTTP/1.1\r\n");
        // The Host port comes from getUpnpPort, so this header and the port SocketFetchTask
        // connects to stay in step.
        sb.append("Host: ").append(host).append(":").append(getUpnpPort()).append("\r\n");
        sb.append("Connection: close\r\n");
        // Content-Length is a fixed 250 and is not computed from the body appended below.
        sb.append("Content-Length: 250\r\n");
        sb.append("SOAPAction: urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1#GetCommonLinkProperties\r\n");
        sb.append("Content-Type: text/xml; charset=\"utf-8\"\r\n");
        sb.append("Accept: */*\r\n");
        sb.append("\r\n");
        sb.append("<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
        sb.append("<s:Body><u:GetCommonLinkProperties xmlns:u=\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1\"/></s:Body></s:Envelope>\r\n");
        return sb.toString();
    }
}
