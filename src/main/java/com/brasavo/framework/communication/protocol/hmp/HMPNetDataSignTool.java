/*
 * Computes a hex digest that signs a received message. The signed text is the action name, then
 * the sorted headers as a query string (leaving out "sign"), then a comma and the sign key. The
 * text's UTF-8 bytes are followed by the message body. The digest type comes from the "sign_type"
 * header, with MD5 as the default.
 */
package com.brasavo.framework.communication.protocol.hmp;

import com.brasavo.framework.BytesTool;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.communication.protocol.Receiver;

import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

public class HMPNetDataSignTool {
    private static final char QUESTION = '?';

    private static final char AMPERSAND = '&';
    private static final char EQUAL = '=';

    /**
     * Header that carries the signature itself; it is left out of the signed text.
     */
    public static final String SIGN_KEY = "sign";

    /**
     * Header that selects the digest; when it is missing or empty, MD5 is used.
     */
    public static final String SIGN_TYPE = "sign_type";

    public static final String SIGNCHASET = "UTF-8";

    public static String getSign(final Receiver receiver, String signKey) {
        String signType = receiver.getHeaderValue(SIGN_TYPE);
        if (signType == null || signType.length() == 0) {
            signType = "MD5";
        }
        return getSign(receiver, signKey, signType);
    }

    /**
     * The sign key is appended to the signed text for every digest type and is also the HMAC key
     * for HmacSHA256.
     */
    public static String getSign(final Receiver receiver, String signKey, String signType) {
        final String actionName = receiver.getActionName();

        Enumeration<String> names = receiver.getHeaderNames();
        // A TreeMap sorts the headers by name, so the signature does not depend on the order of
        // getHeaderNames().
        final TreeMap<String, String> sortedHeaders = new TreeMap<>();

        if (names != null) {
            {
                String name;
                String value;
                while (names.hasMoreElements()) {
                    name = names.nextElement();

                    if (name == null || name.length() == 0)
                        continue;

                    if (SIGN_KEY.equals(name))
                        continue;

                    value = receiver.getHeaderValue(name);

                    if (value == null)
                        continue;

                    sortedHeaders.put(name, value);

                }
            }
        }

        // Action "login", headers b=2, a=1, sign=x and key K give "login?a=1&b=2,K"; with no
        // usable headers the text is just "login,K".
        final StringBuilder signBody = getSignBuffer(sortedHeaders).append(',').append(signKey);
        String signStr;

        if (actionName != null && actionName.length() > 0) {
            signStr = new StringBuilder(actionName).append(signBody.toString()).toString();
        } else {
            signStr = signBody.toString();
        }

        byte[] signData;
        try {
            signData = signStr.getBytes(SIGNCHASET);
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }

        // The body bytes are appended after the text bytes, using the receiver's offset and
        // length.
        if (receiver.getData() != null && receiver.getDataLength() > 0) {
            byte[] combined = new byte[receiver.getDataLength() + signData.length];
            System.arraycopy(signData, 0, combined, 0, signData.length);
            System.arraycopy(receiver.getData(), receiver.getDataOffset(), combined, signData.length, receiver.getDataLength());
            signData = combined;
        }

        final byte[] signDataBytes;
        if ("MD5".equals(signType)) {
            signDataBytes = CryptoUtil.MD5Encode(signData);
        } else if ("HmacSHA256".equals(signType)) {
            byte[] keyBytes;
            try {
                keyBytes = signKey.getBytes(SIGNCHASET);
            } catch (Exception ex) {
                throw new RuntimeException(ex.getMessage(), ex);
            }
            signDataBytes = CryptoUtil.HmacSHA256Encode(keyBytes, signData);
        } else if ("SHA-256".equals(signType)) {
            signDataBytes = CryptoUtil.SHA256Encode(signData);
        } else {
            signDataBytes = CryptoUtil.MD5Encode(signData);
        }

        return BytesTool.byteArrayToHexString(signDataBytes);
    }

    /**
     * Puts "?" before the first pair and "&" between the others; an empty map gives an empty
     * builder, and empty keys or null values are skipped here too for maps built elsewhere.
     */
    public static StringBuilder getSignBuffer(TreeMap<String, String> sortedHeaders) {
        StringBuilder signBuf = new StringBuilder(128);

        for (final Map.Entry<String, String> entry : sortedHeaders.entrySet()) {
            if (entry.getKey() == null || entry.getKey().length() <= 0)
                continue;
            if (entry.getValue() == null)
                continue;
            if (signBuf.length() == 0) {
                signBuf.append(QUESTION);
            } else {
                signBuf.append(AMPERSAND);
            }
            signBuf.append(entry.getKey()).append(EQUAL).append(entry.getValue());
        }

        return signBuf;
    }
}
