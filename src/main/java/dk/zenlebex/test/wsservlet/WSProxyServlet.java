/*
 * Serves canned XML responses to posted XML requests. Each request body is parsed into a DOM with
 * namespace prefixes stripped, then tested against XPath expressions read from env.properties on
 * the classpath. The response file named by a matching key's .response entry is loaded, gets the
 * request's TransaktionsID and TransaktionsTid copied into it, and is written back as XML. A file
 * request parameter instead returns a configured file verbatim, and when nothing matches or an
 * error occurs an HTML page lists the collected errors and the current configuration. Per-request
 * state lives in instance fields, so doGet is synchronized and doPost delegates to it; helpers for
 * loading a keystore and validating an XML signature sit alongside.
 */
package dk.zenlebex.test.wsservlet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.Key;
import java.security.KeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WSProxyServlet extends HttpServlet {

    /**
     * Per-request state kept on the single servlet instance and shared by the helpers; error
     * collects messages as HTML fragments, and an empty string means no failure so far in the
     * current request.
     */
    private String headerText;
    private String bodyText;
    private Document signDoc;
    private Document reqDoc;
    private Document resDoc;
    private String responseDocument;
    private String reqParam;
    private String error = "";
    /**
     * Request body stream, kept in a field so doGet can close it after the response is written.
     */
    private InputStream in;
    /**
     * Static, so it is shared by all requests; readProperties loads into it on every call, which
     * adds or overwrites entries but never removes one dropped from the file.
     */
    static Properties cfg;

    /**
     * Writes each request header and the indented request DOM to standard output for tracing;
     * nothing is sent to the client.
     */
    private void dumpHeader(HttpServletRequest request, Document reqDoc) throws IOException {

        Enumeration headers = request.getHeaderNames();
        while (headers.hasMoreElements()) {
            String key = (String) headers.nextElement();
            System.out.println("H:" + key + "=" + request.getHeader(key) + "");
        }

        System.out.println("\n\n" + dump(reqDoc) + "\n\n");



    }

    /**
     * Serializes a DOM to indented text without an XML declaration; on transformer failure the
     * exception is printed and an empty string returned, so callers get an empty body instead of
     * an exception.
     */
    private String dump(Document doc) throws IOException {

        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter sw = new StringWriter();
            StreamResult sr = new StreamResult(sw);
            DOMSource d = new DOMSource(doc);
            transformer.transform(d, sr);

            return sw.toString();
        } catch (TransformerConfigurationException e) {
            System.out.println("" + e);
        } catch (TransformerException e) {
            System.out.println("" + e);
        }
        return "";
    }

    /**
     * Reads the whole body byte by byte, decodes it as UTF-8 and rewrites it before parsing so
     * that prefix-free XPath expressions can match without a namespace context. For example
     * <soap:Body> becomes <Body> and </ns2:Navn> becomes </Navn>; every character outside ASCII
     * letters, digits, whitespace and the listed punctuation is deleted, so text content loses
     * such characters too.
     */
    private void buildRequestDOM(HttpServletRequest request) throws Exception {

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(false);
        DocumentBuilder b = dbf.newDocumentBuilder();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        in = request.getInputStream();
        int read;
        while ((read = in.read()) != -1) {
            baos.write(read);
        }
        String input = new String(baos.toByteArray(), "UTF-8").replaceAll("</\\w+:", "</").replaceAll("<\\w+:", "<")
                .replaceAll("[^a-zA-Z<>0-9/=:?._+\\-\\s\"'´]", "")
                .replaceAll("[æøåÆØÅ]", "");

        try {
            // A parse failure does not throw; its message goes into error, which makes doGet skip
            // XPath matching.
            reqDoc = b.parse(new ByteArrayInputStream(input.getBytes()));
        } catch (Exception e) {
            System.out.println("Error building DOM for input " + e);
            System.out.println(input);
            error += e.getMessage() + "\n<br>";
        }

    }

    /**
     * Returns the named classpath resource as one string with line breaks removed, or null on any
     * failure, also leaving it in responseDocument. The name must equal one of the configured
     * property values, so file=dummyResponse.xml works only if some entry has exactly that value.
     */
    private String loadFileXmlDocument(String fil) {
        try {
            // only the files named in env.properties are served
            if (!cfg.containsValue(fil)) {
                throw new IOException(fil + " is not a configured response file");
            }
            // A missing resource gives a null stream, which makes the reader constructor throw, so
            // the catch below returns null.
            BufferedReader rd = new BufferedReader(new InputStreamReader(
                    Thread.currentThread().getContextClassLoader().getResourceAsStream(fil)));
            responseDocument = "";
            String l = "";
            while ((l = rd.readLine()) != null) {
                responseDocument += l;
            }
            rd.close();
        } catch (Exception e) {
            System.out.println("" + e);
            error += e.getMessage() + "\n<br>";
            responseDocument = null;
        }
        return responseDocument;
    }

    /**
     * Parses the classpath resource named by responseDocument into resDoc and reports success;
     * doGet calls it namespace-aware first and retries unaware if that fails.
     */
    private boolean loadXmlDocument(boolean nsAware) {
        boolean ok = false;
        try {
            //build xml-structure
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(nsAware);
            DocumentBuilder b = dbf.newDocumentBuilder();
            // This local stream shadows the field in, so the close at the end of doGet applies
            // only to the request body.
            InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(responseDocument);
            resDoc = b.parse(in);
            ok = true;
        } catch (Exception e) {
            System.out.println("" + e);
            error += e.getMessage() + "\n<br>";
        }
        return ok;
    }

    /**
     * Synchronized because every request writes the shared instance fields. Flow: load
     * configuration, parse the body, choose a response file by XPath match, patch and send it; a
     * file parameter or any failure switches output to the raw file or the help page.
     */
    public synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        boolean nsAware = true;
        // errors are collected per request
        error = "";
        System.out.println("Servlet called " + new Date().toString());
        response.setHeader("Cache-Control", "no-cache"); //Forces caches to obtain a new copy of the page from the origin server
        response.setHeader("Pragma", "no-cache"); //Directs the browser to not cache the page
        response.setDateHeader("Expires", 0); //Causes the proxy cache to see the page as 'stale'
        System.out.println("Caching disabled in response, char encoding detected=" + request.getCharacterEncoding());
        // When file is present the matched response is not sent; the named file, or the help page
        // if it cannot be served, is sent instead.
        reqParam = request.getParameter("file");
        System.out.println("reqParam=" + reqParam);

        // Read on every request, so later calls see changes to the resource without redeploying.
        readProperties();
        System.out.println("Resources loaded");

        try {

            buildRequestDOM(request);
            System.out.println("created DOM for request");

        } catch (Exception e) {
            System.out.println("" + e);
            error += e.getMessage() + "\n<br>";
        }

        try {
            dumpHeader(request, reqDoc);
        } catch (IOException e) {
            System.out.println("" + e);
            error += e.getMessage() + "\n<br>";
        }

        String testLogTxt = "";
        responseDocument = "";

        // Matching runs only if body parsing raised no error. Every key not ending in .response is
        // an XPath; a match selects the value of key + .response, and since later matches
        // overwrite responseDocument and Properties enumerate in hash order, not file order, which
        // of several matching rules wins is not fixed by the file.
        if (error.equals("")) {
            Enumeration pn = cfg.propertyNames();

            while (pn.hasMoreElements()) {
                try {
                    String key = (String) pn.nextElement();
                    String path = cfg.getProperty(key);
                    // All entries, .response ones included, are collected for the help page.
                    testLogTxt += "[" + key + "=" + path + "]\n";
                    if (!key.endsWith(".response")) {
                        System.out.println("Trying response based on...  [" + key + "=" + path + "]");

                        // Prefixes are removed from the expression to mirror the stripping done on
                        // the body, so //soap:Body/ns1:Hent is evaluated as //Body/Hent.
                        path = path.replaceAll("\\w+:", "");
                        path = path.replaceAll("[æøåÆØÅ]", "");
                        System.out.println("Filtered NS: Trying response based on...  [" + key + "=" + path + "]");

                        XPath xpath = XPathFactory.newInstance().newXPath();
                        Element matched = (Element) xpath.evaluate(path, reqDoc, XPathConstants.NODE);
                        // Any non-null node counts as a match, whatever its content; only the
                        // first node found is examined.
                        if (matched != null) {
                            // A missing .response entry yields an empty name, which below is
                            // treated the same as no match.
                            responseDocument = cfg.getProperty(key + ".response", "");
                            System.out.println("Name=" + matched.getNodeName());
                            System.out.println("Type=" + matched.getNodeType());
                            System.out.println("Value=" + matched.getNodeValue());
                            System.out.println("Content=" + matched.getTextContent());
                        } else {
                            System.out.println("No match");
                        }
                    }
                } catch (XPathExpressionException e) {
                    System.out.println("No match, exception during mathing:\" " + e + "\"");
                    e.printStackTrace();
                    error += e.getMessage() + "\n<br>";
                }
            }
        }


        PrintWriter out = null;
        boolean showProps = false;
        boolean docCreated = false;
        // No selected response file means the help page; otherwise the file is parsed, first with
        // namespaces and, on failure, once more without.
        if (responseDocument.equals("")) {
            showProps = true;
        } else {
            docCreated = loadXmlDocument(nsAware);
            if (!docCreated) {
                docCreated = loadXmlDocument(!nsAware);
            }
        }
        if (docCreated && !showProps) {
            /*
             * extract TransaktionsID and TransaktionsTid from request document
             * and copy them into the response header
             */
            System.out.println("Modifying response header HovedOplysninger");
            try {
                XPath xpath = XPathFactory.newInstance().newXPath();
                // These paths carry no prefixes because reqDoc was built from the stripped body
                // without namespace awareness.
                Node reqTranID = (Node) xpath.evaluate("//HovedOplysninger/TransaktionsID", reqDoc, XPathConstants.NODE);
                Node reqTranTid = (Node) xpath.evaluate("//HovedOplysninger/TransaktionsTid", reqDoc, XPathConstants.NODE);

                // The response document keeps its namespaces, so ns1 and ns2 both resolve to the
                // same context namespace and any other prefix resolves to null.
                xpath.setNamespaceContext(new NamespaceContext() {
                    public String getNamespaceURI(String prefix) {

                        return prefix.equals("ns1")
                            ? "http://zenlebex.dk/begrebsmodel/xml/schemas/kontekst/2007/05/31/"
                            : prefix.equals("ns2")
                            ? "http://zenlebex.dk/begrebsmodel/xml/schemas/kontekst/2007/05/31/" : null;
                    }

                    public Iterator getPrefixes(String val) {
                        return null;
                    }

                    public String getPrefix(String uri) {
                        return null;
                    }
                });

                Node resSvar = (Node) xpath.evaluate("//ns1:HovedOplysningerSvar", resDoc, XPathConstants.NODE);
                Node resTranID = (Node) xpath.evaluate("//ns1:HovedOplysningerSvar/ns1:TransaktionsID", resDoc, XPathConstants.NODE);
                Node resTranTid = (Node) xpath.evaluate("//ns1:HovedOplysningerSvar/ns1:TransaktionsTid", resDoc, XPathConstants.NODE);
                System.out.println("Nodes found: " + reqTranID + ", " + reqTranTid + ", " + resSvar + ", " + resTranID + ", " + resTranTid);
                // Values are copied only when all four nodes exist; otherwise the response goes
                // out unchanged, for instance when the request has no HovedOplysninger element.
                if (reqTranID != null
                    && reqTranTid != null
                    && resTranID != null
                    && resTranTid != null) {
                    resTranID.setTextContent(reqTranID.getTextContent());
                    resTranTid.setTextContent(reqTranTid.getTextContent());
                }

            } catch (NullPointerException e) {
                // A NullPointerException from the lookups switches output to the help page instead
                // of sending the response.
                error += e.getMessage() + "\n<br>";
                showProps = true;
            } catch (XPathExpressionException e) {
                System.out.println("HovedOplysninger error " + e);
                error += e.getMessage() + "\n<br>";
            }

            // The patched document is sent as XML only without a file parameter; with one, the
            // branch below decides the output.
            if (!showProps && reqParam == null) {
                response.setContentType("text/xml; charset=\"utf-8\"");
                out = response.getWriter();
                System.out.println("Sending response");
                out.println(dump(resDoc));
            }
        } else {
            showProps = true;
        }
        // A file parameter naming a configured file returns it verbatim; if loading it fails, or
        // showProps is set, the HTML help page with the collected errors and configuration is sent
        // instead.
        if (reqParam != null && loadFileXmlDocument(reqParam) != null) {
            response.setContentType("text/xml; charset=\"utf-8\"");
            out = response.getWriter();
            System.out.println("Sending response file");
            out.println(responseDocument);
        } else if (showProps || reqParam != null) {
            out = response.getWriter();
            System.out.println("Sending response");

            out.println("<html><h3>" + error + "</h3><pre>");
            out.println("Please configure a set of name = value pairs, one for the xpath and one for the response filename");
            out.println("Names follows the syntax for java Properties");
            out.println("Values are either an xpath expression or a filename.ext, i.e. dummyResponse.xml");
            out.println("NB. Plese note that a property name ending with .response points out the response file");
            out.println(" associated with the property name for the xpath, where the property name gets .response appended");
            out.println("Current configuration:");
            out.println("");
            out.println(testLogTxt);
            out.println("</pre></html>");
        }
        // Closes the body stream opened by buildRequestDOM, then the response writer if one was
        // obtained.
        if (in != null) {
            in.close();
        }

        if (out != null) {
            out.close();
        }
        System.out.println("DONE");
    }

    /**
     * The body is read in doGet whatever the method, so POST is served exactly like GET and shares
     * its lock.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    /**
     * Loads env.properties through the context class loader into the static cfg, creating it on
     * first use; any failure, a missing resource included, is only logged and leaves cfg holding
     * what it had before.
     */
    private void readProperties() {
        if (cfg == null) {
            cfg = new Properties();
        }
        InputStream in = null;
        try {
            in = Thread.currentThread().getContextClassLoader().getResourceAsStream("env.properties");
            cfg.load(in);
            in.close();


        } catch (Exception e) {
            System.out.println("Properties could not be read");
        }
    }

    /**
     * Loads a JKS keystore from the classpath resource keyStore.jks with a fixed password and
     * returns null on any load error; if the resource is missing, load receives a null stream,
     * which per the KeyStore contract yields an empty store rather than null.
     */
    private KeyStore loadKeyStore() {

        InputStream in = null;
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("JKS");
            char[] password = "changeit".toCharArray();
            in = Thread.currentThread().getContextClassLoader().getResourceAsStream("keyStore.jks");
            keyStore.load(in, password);

            if (in != null) {
                in.close();
            }


        } catch (IOException e) {
            System.out.println("Error loading keyStore " + e);
            return null;
        } catch (CertificateException e) {
            System.out.println("Error loading keyStore " + e);
            return null;
        } catch (NoSuchAlgorithmException e) {
            System.out.println("Error loading keyStore " + e);
            return null;
        } catch (KeyStoreException e) {
            System.out.println("Error loading keyStore " + e);
            return null;
        }

        return keyStore;

    }

    /**
     * Validates the first XML-DSig Signature element in signDoc with a key selector built over the
     * loaded keystore, and only logs the outcome; nothing is returned or rethrown. When core
     * validation fails, the signature value and each Reference are checked separately so the log
     * shows which part failed.
     */
    private void validateSignature() {
        System.out.println("+validateSignature");
        try {

            // Find Signature element
            NodeList nl = signDoc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
            // Without a Signature element the method returns early; the finally block still logs
            // the exit.
            if (nl.getLength() == 0) {
                System.out.println("Cannot find Signature element");
                return;
            }
            System.out.println("Found Signature element");

            // Create a validation context using an X509 key selector
            System.out.println("Creating a Validation Context");
            DOMValidateContext valContext = new DOMValidateContext(new X509KeySelector(loadKeyStore()), nl.item(0));


            // Unmarshal the XMLSignature.
            System.out.println("Unmarshaling the XML Signature");
            // The provider class name comes from the jsr105Provider system property, falling back
            // to the default shown, and is instantiated reflectively; its reflection failures are
            // among the exceptions caught below.
            Provider provider = (Provider) Class.forName(System.getProperty("jsr105Provider", "org.jcp.xml.dsig.internal.dom.XMLDSigRI")).newInstance();
            XMLSignature signature = XMLSignatureFactory.getInstance("DOM", provider).unmarshalXMLSignature(valContext);

            // Validate the XMLSignature.
            System.out.println("Validating the XML Signature");
            boolean coreValidity = signature.validate(valContext);

            System.out.println("Is signature valiated " + coreValidity);

            // Check core validation status.
            System.out.println("Check core validation status");
            // These extra checks are diagnostics only; their results are printed and change
            // nothing.
            if (coreValidity == false) {
                System.err.println("Signature failed core validation");
                // check the validation status of the signature value
                boolean sv = signature.getSignatureValue().validate(valContext);
                System.out.println("signature validation status: " + sv);
                // check the validation status of each Reference
                Iterator i = signature.getSignedInfo().getReferences().iterator();
                for (int j = 0; i.hasNext(); j++) {
                    boolean refValid =
                        ((Reference) i.next()).validate(valContext);
                    System.out.println("ref[" + j + "] validity status: " + refValid);
                }
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (MarshalException e) {
            e.printStackTrace();
        } catch (XMLSignatureException e) {
            e.printStackTrace();
        } finally {
            System.out.println("-validateSignature");
        }
    }

    /**
     * KeySelector which retrieves the public key out of the KeyValue element and
     * returns it. NOTE: If the key algorithm doesn't match signature algorithm,
     * then the public key will be ignored.
     */
    static class KeyValueKeySelector extends KeySelector {

        /**
         * Scans the KeyInfo content in order and returns the first KeyValue whose key algorithm
         * fits the signature method, e.g. an RSA key for RSA-SHA1. Purpose and context are not
         * used; a null KeyInfo, a KeyValue whose key cannot be read, or no fitting KeyValue all
         * end in KeySelectorException.
         */
        @Override
        public KeySelectorResult select(KeyInfo keyInfo,
            KeySelector.Purpose purpose,
            AlgorithmMethod method,
            XMLCryptoContext context)
            throws KeySelectorException {
            if (keyInfo == null) {
                throw new KeySelectorException("Null KeyInfo object!");
            }
            // The cast relies on the selector being used for signature verification, where the
            // algorithm passed in is a SignatureMethod.
            SignatureMethod sm = (SignatureMethod) method;
            List list = keyInfo.getContent();

            for (int i = 0; i < list.size(); i++) {
                XMLStructure xmlStructure = (XMLStructure) list.get(i);
                if (xmlStructure instanceof KeyValue) {
                    PublicKey pk = null;
                    try {
                        pk = ((KeyValue) xmlStructure).getPublicKey();
                    } catch (KeyException ke) {
                        throw new KeySelectorException(ke);
                    }
                    // make sure algorithm is compatible with method
                    if (algEquals(sm.getAlgorithm(), pk.getAlgorithm())) {
                        return new SimpleKeySelectorResult(pk);
                    }
                }
            }
            throw new KeySelectorException("No KeyValue element found!");
        }

        /**
         * Treats exactly two pairings as compatible, compared case-insensitively: DSA keys with
         * DSA-SHA1 and RSA keys with RSA-SHA1; any other method URI, such as RSA-SHA256, gives
         * false and the key is skipped.
         */
        static boolean algEquals(String algURI, String algName) {
            if (algName.equalsIgnoreCase("DSA") &&
                algURI.equalsIgnoreCase(SignatureMethod.DSA_SHA1)) {
                return true;
            } else if (algName.equalsIgnoreCase("RSA") &&
                algURI.equalsIgnoreCase(SignatureMethod.RSA_SHA1)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Wraps the chosen public key so the validation context can obtain it through getKey.
     */
    static class SimpleKeySelectorResult implements KeySelectorResult {

        private PublicKey pk;

        SimpleKeySelectorResult(PublicKey pk) {
            this.pk = pk;
        }

        public Key getKey() {
            return pk;
        }
    }
}
