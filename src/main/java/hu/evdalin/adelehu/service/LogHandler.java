/*
 * Logs the body of each SOAP message this handler sees, inbound, outbound and faults. On an
 * inbound message it reads the name of the body's first element through
 * RequestRegulator.extractOperationName and stores the logging decision in the message context, so
 * the outbound message of the same exchange reuses it. Bodies are pretty-printed as UTF-8 XML to
 * the log and, when a messages directory exists in the working directory, are also written to a
 * file named after the current time. Failures while logging are caught and logged.
 */
package hu.evdalin.adelehu.service;

import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogHandler implements SOAPHandler<SOAPMessageContext> {

    private static final Logger LOG = LogManager.getLogger(LogHandler.class);
    /**
     * One factory is shared by every instance; each call builds its own Transformer from it,
     * because a Transformer is not meant to be shared between threads.
     */
    private static final TransformerFactory transformerFactory = TransformerFactory.newInstance();
    private static final String LOGGING_KEY = "hu.evdalin.logging";

    /**
     * Each new instance sets the indent attribute again on the shared static factory.
     */
    public LogHandler() {
        transformerFactory.setAttribute("indent-number", 4);
    }

    /**
     * Always returns true, so logging never blocks the message from continuing through the chain.
     */
    @Override
    public boolean handleMessage(SOAPMessageContext context) {
        LOG.info("***handleMessage***");
        logSoapMessage(context);
        return true;
    }

    @Override
    public boolean handleFault(SOAPMessageContext context) {
        LOG.info("***handleFault***");
        logSoapMessage(context);
        return false;
    }

    @Override
    public void close(MessageContext context) {}

    @Override
    public Set<QName> getHeaders() {
        // Returning null declares no SOAP header blocks that this handler processes.
        return null;
    }

    // Dump SOAP message to Log
    private void logSoapMessage(SOAPMessageContext context)
    {
        try {
            final Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            SOAPMessage soapMsg = context.getMessage();
            SOAPBody body = soapMsg.getSOAPBody();
            // Only inbound messages set the logging flag, kept in the exchange's context. The reply
            // reuses its own request's value, so a reply to an Authorization request is not logged
            // either.
            final Boolean isOutBound = (Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);
            // A missing key counts as logging on; only a stored FALSE turns it off.
            boolean logging = !Boolean.FALSE.equals(context.get(LOGGING_KEY));
            if(!isOutBound) {
                try {
                    final String operation = RequestRegulator.extractOperationName(body);
                    // Logging is off only when the body's first element is named Authorization,
                    // in any letter case. Any exception here, or a body with no element, turns
                    // logging on.
                    logging = (operation == null || !operation.equalsIgnoreCase("Authorization"));
                }
                catch(Exception ex) {
                    logging = true;
                }
                // Stored as a Boolean under LOGGING_KEY for the outbound message to read; an
                // outbound message whose request never stored a value is still logged because of
                // the default above.
                context.put(LOGGING_KEY, logging);
            }
            if(logging) {
                final Writer xml = new StringWriter();
                // Only the SOAP body is serialised; the envelope and its headers are not written.
                transformer.transform(new DOMSource(body), new StreamResult(xml));
                String xmlstr = xml.toString();
                LOG.info(String.format(isOutBound ? "Intercepting outbound message:\n%s" :"Intercepting inbound message:\n%s",xmlstr));
                if(Paths.get("messages/").toFile().exists()) {
                    // The file name is the current time down to milliseconds followed by .XML,
                    // inside the messages directory.
                    final FileWriter fw = new FileWriter("messages/" + new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss_SSS").format(new Date()) + ".XML");
                    try {
                        fw.write(xmlstr);
                    } catch (Exception ex) {
                        // A write failure is logged at debug level only, and the finally block
                        // still closes the writer.
                        LOG.debug(ex.getMessage());
                    } finally {
                        fw.close();
                    }
                }
            }
        } catch (SOAPException e) {
            // Every exception from serialising or writing is logged here and not rethrown, so
            // handleMessage and handleFault still return their usual values.
            LOG.error(e);
        } catch (IOException e) {
            LOG.error(e);
        } catch (Exception e) {
            LOG.error(e);
        }
    }

}
