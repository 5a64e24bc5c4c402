/*
 * Throttles incoming SOAP calls and pauses a background download while any request is in flight.
 * Each inbound message is counted; when the body's first element is Document, the call is also
 * counted as a Document call and faulted once that count exceeds the driver's connection limit.
 * The first active request pauses the download, and close, which ends each exchange, counts down
 * and resumes the download when the count reaches zero. extractOperationName is also used by
 * LogHandler.
 */
package hu.evdalin.adelehu.service;

import hu.evdalin.adelehu.aee.adeledrv;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPFault;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RequestRegulator implements SOAPHandler<SOAPMessageContext> {
	private static final Logger LOG = LogManager.getLogger(RequestRegulator.class);
	/**
	 * Number of Document calls in flight, shared by all instances through static fields.
	 */
	private static final AtomicInteger active_connection = new AtomicInteger(0);
	/**
	 * Number of inbound requests of any kind in flight; it also serves as the lock object for
	 * pausing and resuming.
	 */
	private static final AtomicInteger active_requests = new AtomicInteger(0);
	/**
	 * Marks the exchange as a Document call, so close knows to decrement the Document counter.
	 */
	private static final String IS_DOCUMENT_KEY = "hu.evdalin.isDocument";
	
	@Override
	public boolean handleMessage(SOAPMessageContext context) {
		final Boolean isRequest = !(Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);
		if (isRequest) {
			// The request is counted before its body is parsed, and close decrements it once for
			// each exchange.
			int totalCurrent = active_requests.incrementAndGet();
			try {
				SOAPBody body = context.getMessage().getSOAPBody();
				String operationName = extractOperationName(body);
				if ("Document".equals(operationName)) {
					context.put(IS_DOCUMENT_KEY, Boolean.TRUE);
					int docCurrent = active_connection.incrementAndGet();
					// The counter is raised before the check and the marker is already stored, so
					// close still decrements a rejected call. With a limit of 2, the third
					// concurrent Document call reaches 3 and is faulted.
					if (docCurrent > adeledrv.drv.getSoapmaxconnection()) {
						SOAPFault soapFault = body.addFault();
						soapFault.setFaultString("Too many concurrent connections");
						throw new SOAPFaultException(soapFault);
					}
				}
				// Pause and resume take the counter's lock, so a close that has just counted down
				// to zero cannot resume the download after this request paused it.
				synchronized (active_requests) {
					if (totalCurrent == 1) {
						LOG.info("Pause background download");
						adeledrv.drv.setEJQueryPaused(true);
					}
				}
			} catch (SOAPFaultException e) {
				// Rethrown so that the client receives the fault, rather than it being swallowed
				// by the general catch below.
				throw e;
			} catch (Exception e) {
				LOG.error("Error in RequestRegulator", e);
				// Any other failure is logged, and returning false stops further handling of this
				// message in the chain.
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the name of the first element child of the body, preferring its local name and
	 * falling back to the full node name when the document was parsed without namespaces. A null
	 * body, or a body with no element child, gives null.
	 */
	static String extractOperationName(SOAPBody body) {
		if (body == null)
			return null;
		NodeList children = body.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
				String localName = node.getLocalName();
				return localName != null ? localName : node.getNodeName();
			}
		}
		return null;
	}

	@Override
	public boolean handleFault(SOAPMessageContext context) {
		// Faults pass on unchanged; the counters are adjusted only in close.
		return true;
	}

	@Override
	public void close(MessageContext context) {
		if (Boolean.TRUE.equals(context.get(IS_DOCUMENT_KEY))) {
			active_connection.decrementAndGet();
		}
		int remaining;
		synchronized (active_requests) {
			remaining = active_requests.decrementAndGet();
			if (remaining == 0) {
				LOG.info("Resume background download");
				adeledrv.drv.setEJQueryPaused(false);
			}
		}
		// A negative count means close ran more often than requests were counted; the counter is
		// reset to 0 so the next request pauses the download again.
		if (remaining < 0) {
			LOG.warn("Active request counter went negative, resetting to 0");
			active_requests.set(0);
		}
	}

    @Override
    public Set<QName> getHeaders() {
        return null;
    }
}
