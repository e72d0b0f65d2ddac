// Stand-in for the dispatcher SDK class com.norbevia.pogo.bibus.CryptoFacility: signs a trusted bus request on behalf of a service (HMAC-SHA256 with the JDK).
package com.norbevia.pogo.bibus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.norbevia.cclcfgapi.CCLConfigurationUtils;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class CryptoFacility
{
    private static final String ALGORITHM = "HmacSHA256";
    private static final Namespace NS_SOAP_ENV = Namespace.get("SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/");
    private static final QName QN_HEADER = new QName("Header", NS_SOAP_ENV);
    private static final QName QN_BODY = new QName("Body", NS_SOAP_ENV);
    private static final QName QN_BIBUS_HEADER = new QName("biBusHeader", Namespace.get("bus", "http://developer.norbevia.com/schemas/bibus/3/"));

    /**
     * The shared key: the system property pogo.trust.key (UTF-8), else the text of the server
     * home's configuration/trust.key (UTF-8, trimmed), made with a random key when absent, so the
     * dispatcher and a host program started on the same home agree.
     */
    private static final byte[] KEY = createKey();

    private static byte[] createKey()
    {
        String configured = System.getProperty("pogo.trust.key");
        if (configured != null) {
            return configured.getBytes(StandardCharsets.UTF_8);
        }
        Path file = Paths.get(CCLConfigurationUtils.resolveEffectivePath("../configuration/trust.key"));
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        try {
            try {
                Files.write(file, Base64.getEncoder().encode(key), StandardOpenOption.CREATE_NEW);
            } catch (FileAlreadyExistsException e) {
                // the home's key holds
            }
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim().getBytes(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read or make the trust key " + file, e);
        }
    }

    /**
     * Returns the SOAP message with bus:biBusHeader/CAMProtect holding serviceID and signature,
     * where signature is Base64(HMAC-SHA256(key, UTF-8(serviceID) + UTF-8(Body.asXML()))), the
     * Body as it reads after parsing the given message.
     */
    public static byte[] signRequest(byte[] message, String serviceID) throws IOException, GeneralSecurityException
    {
        Document doc;
        try {
            doc = new SAXReader().read(new ByteArrayInputStream(message));
        } catch (DocumentException e) {
            IOException io = new IOException("The request to sign is not XML: " + e.getMessage());
            io.initCause(e);
            throw io;
        }
        Element root = doc.getRootElement();
        Element body = root.element(QN_BODY);
        if (body == null) {
            throw new IOException("The request to sign has no SOAP Body");
        }

        Mac mac = Mac.getInstance(ALGORITHM);
        mac.init(new SecretKeySpec(KEY, ALGORITHM));
        mac.update(serviceID.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(body.asXML().getBytes(StandardCharsets.UTF_8)));

        Element header = root.element(QN_HEADER);
        if (header == null) {
            header = org.dom4j.DocumentHelper.createElement(QN_HEADER);
            root.content().add(0, header);
        }
        Element busHeader = childCreate(header, QN_BIBUS_HEADER);
        Element camProtect = busHeader.element("CAMProtect");
        if (camProtect == null) {
            camProtect = busHeader.addElement("CAMProtect");
        }
        setChild(camProtect, "serviceID", serviceID);
        setChild(camProtect, "signature", signature);

        ByteArrayOutputStream out = new ByteArrayOutputStream(message.length + 256);
        OutputFormat format = new OutputFormat();
        format.setEncoding("UTF-8");
        XMLWriter writer = new XMLWriter(out, format);
        writer.write(doc);
        writer.flush();
        return out.toByteArray();
    }

    private static Element childCreate(Element parent, QName name)
    {
        Element e = parent.element(name);
        return e != null ? e : parent.addElement(name);
    }

    private static void setChild(Element parent, String name, String text)
    {
        Element e = parent.element(name);
        (e != null ? e : parent.addElement(name)).setText(text);
    }
}
