/*
 * Sends receipts, voids and daily closures queued in the database to an RMS concentrator service
 * through a generated REST API client, and writes each outcome back to the database. Init reloads
 * the unsent sids into an in-memory queue, works out the subject day and sets default headers on
 * the API client; addDocument stores new records and queues their sids. SendToServer runs on a
 * fixed delay and drains the queue into batches of new orders, modifiers and voids. It holds a
 * closure until those batches are empty, so orders go out first, then modifiers, then deletions,
 * then the closure. When rms.subjectday_base is set, the ChangeDate overloads move timestamps onto
 * the subject day, which setSubjectday advances step by step.
 */
package hu.evdalin.adelehu.rms;

import hu.evdalin.adelehu.db.SQL;
import hu.evdalin.adelehu.db.SQLDocument;
import hu.evdalin.adelehu.db.SQLRms;
import hu.evdalin.adelehu.service.ItemTypes;
import hu.evdalin.adelemidhu.rmsc.client.ApiClient;
import hu.evdalin.adelemidhu.rmsc.client.api.RmsConcentratorControllerApi;
import hu.evdalin.adelemidhu.rmsc.client.model.Closure;
import hu.evdalin.adelemidhu.rmsc.client.model.ErrorList;
import hu.evdalin.adelemidhu.rmsc.client.model.Item;
import hu.evdalin.adelemidhu.rmsc.client.model.OrderData;
import hu.evdalin.adelemidhu.rmsc.client.model.Payment;
import hu.evdalin.adelemidhu.rmsc.client.model.SubError;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Controller;
import org.springframework.web.client.RestTemplate;

@Configuration
@EnableScheduling
@Controller
@PropertySource(value = {"file:./config/ntak.properties"}, ignoreResourceNotFound = true)
public class RMSClient {
	private static final Logger log = LogManager.getLogger(RMSClient.class);

	// Provides the timestamp part of generated sids (14 digits); see addDocument.
	private static final SimpleDateFormat sidDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	private static final SimpleDateFormat offsetdatetimeformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
	private static final Pattern serverhostpattern = Pattern.compile("^(https?:\\/\\/[^:]+):?\\d*$");

	@Value("${rms.basepath:http://localhost:4790}")
	private String basepath;

	@Value("${rms.debughttp:false}")
	private boolean debughttp;

	@Value("${rms.checkout:}")
	private String checkout;

	// When non-empty, the subject day comes from this date and moves only by setSubjectday steps;
	// callers' dates are ignored.
	@Value("${rms.subjectday_base:}")
	private String subjectday_base = null;

	public String getSubjectday_base()
	{
		return subjectday_base;
	}

	@Value("${rms.ntakregno:}")
	private String ntakregno = null;

	@Value("${rms.refid:}")
	private String rms_refid = null;

	public boolean isNtak_debug() {
		return ntak_debug;
	}

	@Value("${rms.ntakdebugprint:false}")
	private boolean ntak_debug;
	private final SQL sql;
	// Holds the sids waiting to be sent; it is filled at startup and by addDocument and drained by
	// SendToServer.
	private BlockingQueue<String> queue = new LinkedBlockingQueue<>();
	private RmsConcentratorControllerApi api = new RmsConcentratorControllerApi();

	// Batches survive between scheduled runs, so entries left after a failed call are sent again
	// on the next run.
	List<OrderData> orders = new ArrayList<>();
	List<OrderData> modifiers = new ArrayList<>();
	// Maps the sid of the order to delete (refdoc) to the void record's own sid, which is the one
	// whose status gets updated.
	Map<String,String> delmap = new HashMap<>();
	LocalDate subjectday = null;

	// While a closure is pending, no more sids are taken from the queue.
	Closure closure = null;
	String closure_sid = null;
	boolean firstimewarning_atdocinsert = true;
	boolean firsttimewarning_atsending = true;

	@PostConstruct
	public void Init()
	{
		// Re-queues records that earlier runs left unsent.
		List<String> list = sql.getRmsToSend();
		if(list != null)
			queue.addAll(list);

		if(subjectday_base != null && !subjectday_base.isEmpty()) {
			try {
				// Reads the date as midnight in the system zone; the next step starts subjectday
				// one day before the base, so a setSubjectday step of 1 lands on the base date
				// itself.
				subjectday = new SimpleDateFormat("yyyy-MM-dd").parse(subjectday_base).toInstant().atOffset(ZoneId.systemDefault().getRules().getOffset(Instant.now())).toLocalDate();
				subjectday = subjectday.minusDays(1);
			} catch (Exception e) {
				log.error("Failed to parse subjectday_base", e);
				subjectday = null;
			}
		}

		// Fallback: uses the business day of the latest document, passing the last day opening's
		// Id when one exists; otherwise uses the last day opening's own time.
		if(subjectday == null) {
			SQLDocument dayopendoc = sql.getLastDocumentByType("DayOpening", null);
			SQLDocument lastdoc = sql.getLastDocumentWithBusinessDay(dayopendoc != null ? dayopendoc.Id : null);
			if (lastdoc != null)
				subjectday = SqlDateToOffsetDateTime(lastdoc.businessday).toLocalDate();
			else
				subjectday = getLastDayOpeningTime(null, true).toLocalDate();
		}

		// Headers are added as defaults so that every API call carries them.
		ApiClient apiclient = api.getApiClient();
		apiclient.setDebugging(debughttp);
		apiclient.setBasePath(basepath);
		apiclient.setDateFormat(offsetdatetimeformat);
		if(ntakregno != null && !ntakregno.isEmpty())
			apiclient.addDefaultHeader("ntak-regno",ntakregno);
		else
			log.error("NTAK regno not found !!!");
		if(rms_refid != null && !rms_refid.isEmpty())
			apiclient.addDefaultHeader("rms-refid",rms_refid);
		else
			log.info("rms.refid not specifed");

		// An empty checkout falls back to the host name; if it is still empty, the process exits
		// with -2.
		if(checkout.isEmpty()){
			try {
				checkout=InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
				log.error(e);
			}
			if(checkout.isEmpty())
			{
				log.error("Checkout cannot be empty");
				System.exit(-2);
			}
		}

		log.info("ntak_debug = "+isNtak_debug());
		log.info("http debugging = "+apiclient.isDebugging());
		log.info("basepath = "+apiclient.getBasePath());
		log.info("checkout = "+checkout);
		log.info("ntakregno = "+ntakregno);
		log.info("rmsrefid = "+rms_refid);
		log.info("subjectday = "+subjectday.toString());
	}

	public RMSClient(SQL sql) {
		this.sql=sql;
	}

	// Returns the scheme and host of basepath, or null when the pattern does not match.
	public String getServerBasePath()
	{
		try {
			Matcher matcher = serverhostpattern.matcher(this.basepath);
			if(!matcher.find())
				return null;
			return matcher.group(1);
		}
		catch (Exception e)
		{
			log.error("Failed to extract server host:", e);
		}
		return null;
	}

	// Formats the Date as "yyyy-MM-dd HH:mm:ss", dropping milliseconds, parses it with SQL's
	// formatter and attaches the system zone offset that applies at that local time.
	private OffsetDateTime SqlDateToOffsetDateTime(Date sqldate)
	{
		if(sqldate == null)
			return null;
		LocalDateTime ldt = LocalDateTime.parse(String.format("%tF %<tT", sqldate), SQL.getLocaldatetimeformater());
		return ldt.atOffset(ZoneId.systemDefault().getRules().getOffset(ldt));
	}

	// Takes the last DayOpening document, limited by docidlimit, and uses the first non-null of
	// businessday (only when checkbusinessday is set), opened, closed and Created_At, shifted by
	// ChangeDate. With no document, or all of them null, it returns the current time unshifted.
	private OffsetDateTime getLastDayOpeningTime(Integer docidlimit, boolean checkbusinessday)
	{
		OffsetDateTime dayopened = OffsetDateTime.now();
		SQLDocument doc = sql.getLastDocumentByType("DayOpening", docidlimit);
		if(doc != null) {
			if(checkbusinessday && doc.businessday != null)
				dayopened = ChangeDate(SqlDateToOffsetDateTime(doc.businessday));
			else if(doc.opened != null)
				dayopened = ChangeDate(SqlDateToOffsetDateTime(doc.opened));
			else if(doc.closed != null)
				dayopened = ChangeDate(SqlDateToOffsetDateTime(doc.closed));
			else if(doc.Created_At != null)
				dayopened = ChangeDate(SqlDateToOffsetDateTime(doc.Created_At));
		}
		return dayopened;
	}

	// Loads the PKCS12 client certificate config/<ntakregno>.pfx with a password built around
	// ntakregno. The null trust managers select the JVM default trust. It also replaces the
	// JVM-wide default HttpsURLConnection socket factory. Any failure yields a plain RestTemplate
	// without the client certificate.
	@Bean
	public RestTemplate restTemplate() {

		final char[] password = (("KEYSTORE_PASSWORD_PREFIX"+ntakregno+"KEYSTORE_PASSWORD_SUFFIX").toCharArray());
		try {
			String pfx = "config/"+ntakregno+".pfx";
			KeyStore keystore = KeyStore.getInstance("PKCS12");
			keystore.load(new FileInputStream(pfx), password);

			KeyManagerFactory keymanagerfactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keymanagerfactory.init(keystore, password);

			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(keymanagerfactory.getKeyManagers(), null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(sc);

			HttpClient httpClient = org.apache.http.impl.client.HttpClients.custom().setSSLSocketFactory(socketFactory).build();

			ClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);
			log.info("Cert loaded: "+pfx);
			return new RestTemplate(requestFactory);
		} catch (Exception e) {
			log.error("Failed to load cert");
			log.error(e);
			return new RestTemplate();
		}
	}

	// In base mode the given date is ignored: with base day D, subjectday starts at D-1, step 1
	// gives D, step 1 again gives D+1, and step 0 leaves it unchanged.
	public void setSubjectday(LocalDate subjectday, int step) {
		if(subjectday_base != null && !subjectday_base.isEmpty())
		{
			if(step != 0)
				this.subjectday = this.subjectday.plusDays(step);
		}
		else
			this.subjectday = subjectday;
		log.info("subjectday = "+this.subjectday.toString());
	}

	public Date getSubjectday() {
		// Returns midnight of the subject day in the system zone, or the current time when no
		// subject day is set.
		return this.subjectday == null ? new Date() : Date.from(this.subjectday.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	public void addDocument(int docid, String documentid, SQLRms.RmsType rmstype) {
		if(ntakregno != null && !ntakregno.isEmpty()) {
			SQLRms rms = new SQLRms();
			// Uses documentid when it is non-empty; otherwise docid 42 gives "sid" followed by the
			// 14-digit timestamp and "0042".
			rms.sid = documentid != null && !documentid.isEmpty() ? documentid : String.format("sid%s%04d", sidDateTimeFormat.format(new Date()), docid);
			rms.document = docid;
			rms.status = SQLRms.RmsStatus.rmssIdle;
			rms.type = rmstype;
			// The sid is queued only when insertRms reports a positive result, so a failed insert
			// is never sent.
			if (sql.insertRms(rms) > 0)
				queue.add(rms.sid);
		}
		else
		{
			// Without a registration number nothing is stored, and the error is logged only once.
			if(firstimewarning_atdocinsert) {
				log.error("NTAK regno was not set. Receipt is not stored to send !!");
				firstimewarning_atdocinsert = false;
			}
		}
	}

	// Keeps the time of day and replaces the date with subjectday; the offset in force at that
	// day's midnight is used for every time on that day.
	private OffsetDateTime ChangeDate(OffsetDateTime dt)
	{
		if(!subjectday_base.isEmpty())
			return OffsetDateTime.of(subjectday, dt.toLocalTime(), ZoneId.systemDefault().getRules().getOffset(subjectday.atStartOfDay(ZoneId.systemDefault()).toInstant()));
		else
			return dt;
	}

	// Shifts by diffsecs first: 10:00:00 with diffsecs 90 becomes 10:01:30 on the subject day.
	public Date ChangeDate(Date dt, int diffsecs)
	{
		if(!subjectday_base.isEmpty())
		{
			if(diffsecs != 0)
				dt = new Date(dt.getTime()+diffsecs*1000);
			Instant inst = dt.toInstant();
			return Date.from(ChangeDate(OffsetDateTime.ofInstant(inst, ZoneId.systemDefault().getRules().getOffset(inst))).toInstant());
		}
		else
			return dt;
	}

	// With a fixed delay (rms.sendingdelaysec, default 60), the gap is measured from the end of
	// one run to the start of the next.
	@Scheduled(fixedDelayString = "${rms.sendingdelaysec:60}", timeUnit = TimeUnit.SECONDS)
	private void SendToServer()
	{
		String sid = null;
		ZoneRules zonerules = ZoneId.systemDefault().getRules();
		Random rand = new Random();
		if(ntakregno != null && !ntakregno.isEmpty()) {
			log.info("Sending data to rms concentrator");
			try {
				// Dequeuing stops at a pending closure, when any batch reaches 30 entries, or when
				// the queue is empty; a poll with zero wait returns at once.
				while (closure == null && orders.size() < 30 && modifiers.size() < 30 && delmap.size() < 30 && (sid = queue.poll(0, TimeUnit.MILLISECONDS)) != null) {
					SQLRms rms = sql.getRmsBySid(sid);
					if (rms != null) {
						if (rms.type == SQLRms.RmsType.rmstNormal || rms.type == SQLRms.RmsType.rmstModifier) {
							OrderData order = new OrderData();
							// A normal record that references another document becomes a modifier,
							// both in memory and in the database.
							if(rms.type == SQLRms.RmsType.rmstNormal && rms.refdoc != null && !rms.refdoc.isEmpty()) {
								rms.type = SQLRms.RmsType.rmstModifier;
								sql.changeRmsType(rms.sid, SQLRms.RmsType.rmstModifier);
							}
							// A modifier is addressed by the original order's sid, while
							// documentid always carries the record's own sid; responses are mapped
							// back through it.
							order.setSid(rms.type == SQLRms.RmsType.rmstNormal ? rms.sid : rms.refdoc);
							order.setDocumentid(rms.sid);
							order.setOpened(ChangeDate(OffsetDateTime.of(rms.opened, zonerules.getOffset(rms.opened))));
							order.setClosed(ChangeDate(OffsetDateTime.of(rms.closed, zonerules.getOffset(rms.closed))));
							order.setTakeaway(rms.takeaway);
							// Without a stored business day, it uses the last day opening at or
							// before this document.
							order.setSubjectday(rms.businessday == null ? getLastDayOpeningTime(rms.document, false).toLocalDate() : rms.businessday);
							order.setTotalamount(rms.totalamount);

							OffsetDateTime itemtime = order.getOpened();
							int interval = 0;
							if(rms.items != null && rms.items.size() > 0) {
								// Spreads item times across the receipt: opened 12:00:00, closed
								// 12:10:00 and 4 items give interval 150, and each item advances a
								// random 0 to 299 seconds, clamped to the range from opened to
								// closed.
								interval = (int)(order.getClosed().toEpochSecond() - order.getOpened().toEpochSecond());
								interval /= rms.items.size();
							}
							boolean woltorder = rms.doctype.compareToIgnoreCase("WoltOrder") == 0;
							List<Item> itemlist = new ArrayList<>();
							if (rms.items != null) {
								long amount = 0;
								for (hu.evdalin.adelehu.service.Item t : rms.items) {
									// When woltorder is set, zero-value items are skipped, and the
									// total is recomputed from the rounded item values below.
									if(t.Value == 0 && woltorder)
										continue;
									Item item = new Item();
									item.setTemplate(t.ItemCode);
									// Discount-type lines get quantity 1 and unit 1; all of them
									// except Surcharge get category 5008.
									if (t.ItemType == ItemTypes.Discount || t.ItemType == ItemTypes.NonBusinessDisocunt || t.ItemType == ItemTypes.Surcharge || t.ItemType == ItemTypes.ServiceCharge) {
										if(t.ItemType != ItemTypes.Surcharge)
											item.setCategory(5008);
										item.setQuantityunit(1);
										item.setQuantity(1.0);
									}
									item.setCount(t.Quantity);
									item.setUnitprice(t.Price);
									item.setName(t.Name);
									// VatRate is 1-based against the enum's declaration order:
									// VatRate 1 selects the first constant.
									item.setVat(Item.VatEnum.values()[t.VatRate - 1]);
									item.setValue(Math.round(t.Value));
									// Lines without an item code take NtakCategory, or 5005 when
									// it is 0, with quantity 1 and unit 4; this overrides the
									// discount settings above.
									if (t.ItemCode == null) {
										item.setCategory(t.NtakCategory == 0 ? 5005 : t.NtakCategory);
										item.setQuantity(1.0);
										item.setQuantityunit(4);
									}
									amount += item.getValue();
									itemtime = itemtime.plusSeconds(interval<=0 ? 0 : rand.nextInt(interval*2));
									if(itemtime.isBefore(order.getOpened()))
										itemtime = order.getOpened();
									else if(itemtime.isAfter(order.getClosed()))
										itemtime = order.getClosed();
									item.setTime(itemtime);
									itemlist.add(item);
								}
								if(woltorder)
									order.setTotalamount(amount);
							}
							order.setItem(itemlist);

							List<Payment> paymentlist = new ArrayList<>();
							if (rms.payments != null) {
								rms.payments.forEach(p ->
								{
									int paymethod = 0;
									// Each branch sets a non-zero code, so every payment yields
									// exactly one entry; Bankcard splits on the payment name, and
									// Other depends on woltorder.
									switch (p.PaymentType) {
										case Cash:
										case Change:
											paymethod = 1;
											break;
										case Bankcard:
											paymethod = "SZÉP+Cafetéria".equalsIgnoreCase(p.PaymentName) ? 3 : 4;
											break;
										case Other:
											paymethod = woltorder ? 5 : 7;
											break;
										case ForeignCurrency:
											paymethod = 2;
											break;
										case Rounding:
											paymethod = 9;
											break;
										default:
											paymethod = 6;
											break;
									}
									if (paymethod != 0) {
										Payment payment = new Payment();
										payment.setMethod(paymethod);
										// Foreign currency is reported by its converted amount,
										// everything else by Amount, rounded to whole units.
										payment.setAmount(Math.round((paymethod == 2 ? p.ConvertedAmount : p.Amount).doubleValue()));
										paymentlist.add(payment);
									}
								});
							}
							order.setPayment(paymentlist);
							if (rms.type == SQLRms.RmsType.rmstNormal)
								orders.add(order);
							else
								modifiers.add(order);
						} else if (rms.type == SQLRms.RmsType.rmstVoid) {
							delmap.put(rms.refdoc, sid);
						} else if (rms.type == SQLRms.RmsType.rmstClosure) {
							// The closure is held back and dequeuing stops until the order,
							// modifier and void batches are all empty.
							if(!orders.isEmpty() || !modifiers.isEmpty())
								log.info("Closure found but we have unsent receipts. Waiting for receipt sending");

							closure_sid = sid;
							closure = new Closure();
							closure.setOpened(getLastDayOpeningTime(rms.document, false));
							// The closure is marked closed at the record's opened time, and it
							// opened at the last day opening before this document.
							closure.setClosed(ChangeDate(OffsetDateTime.of(rms.opened, zonerules.getOffset(rms.opened))));
							closure.setSubjectday(rms.businessday == null ? closure.getOpened().toLocalDate() : rms.businessday);
						}

					}
					else {
						log.error("RMS record not found in db for " + sid);
					}
				}
				// Runs two passes, orders and then modifiers; the break leaves modifiers waiting
				// while any orders remain unresolved.
				for(int t=0;t<2;t++)
				{
					List<OrderData> ordlist = t==0 ? orders : modifiers;
					if (ordlist.size() > 0) {
						try {
							Map<String, ErrorList> hibak = t==0 ? api.order(ordlist, checkout) : api.orderModify(ordlist, checkout);
							List<String> listremove = new ArrayList<>();
							hibak.forEach((s, hibalista) ->
							{
								SQLRms.RmsStatus rmsStatus = SQLRms.RmsStatus.rmssIdle;
								// With no error entry, INTERNALERROR applies, which ends as a
								// no-retry failure; OK means sent, and a template error means sent
								// with warning.
								String error = SubError.ErrorEnum.INTERNALERROR.getValue();
								if (!hibalista.getError().isEmpty())
									error = hibalista.getError().get(0).getValue();
								if (error.equalsIgnoreCase(SubError.ErrorEnum.OK.getValue()))
									rmsStatus = SQLRms.RmsStatus.rmssSent;
								else if (error.equalsIgnoreCase(SubError.ErrorEnum.ORDERACCEPTEDWITHTEMPLATEERROR.getValue()))
									rmsStatus = SQLRms.RmsStatus.rmssSentWithWarning;
								else
									rmsStatus = SQLRms.RmsStatus.rmssSendFailNoRetry;

								// For orders the response key is the record sid; for modifiers the
								// key is the referenced sid, so the matching order supplies its
								// documentid. Error text is stored only for no-retry failures.
								sql.updateRmsStatus(ordlist.equals(orders) ? s : ordlist.stream().filter(o -> o.getSid().equalsIgnoreCase(s)).findFirst().get().getDocumentid(), rmsStatus, rmsStatus == SQLRms.RmsStatus.rmssSendFailNoRetry ? hibalista.toString() : "");
								// Only statuses declared at or after rmssSendFailNoRetry leave the
								// batch; the rest stay for the next run, so the enum's order
								// decides which results are final.
								if (rmsStatus.ordinal() >= SQLRms.RmsStatus.rmssSendFailNoRetry.ordinal())
									listremove.add(s);
							});

							if (!listremove.isEmpty()) {
								ordlist.removeIf(r -> listremove.contains(r.getSid()));
							}
						} catch (Exception e) {
							log.error(e);
							List<String> sids = new ArrayList<>();
							ordlist.forEach(r -> sids.add(r.getDocumentid()));
							sql.updateRmsStatus(sids, SQLRms.RmsStatus.rmssSendFail, e.getMessage());
						}
					}
					if(!ordlist.isEmpty())
						break;
				}
				// Deletions are sent only after both order batches are empty.
				if (!delmap.isEmpty() && orders.isEmpty() && modifiers.isEmpty()) {
					List<String> delsids = new ArrayList<>();
					try {
						delmap.forEach((keysid, docidvalue) -> {
							delsids.add(keysid);
						});
						Map<String,String> ret = api.orderDelete(delsids, checkout);
						if(ret != null)
						{
							// A response with an empty-string key is a batch-level error: every
							// void is marked failed and kept.
							if(ret.get("") != null)
							{
								String err = ret.get("");
								delmap.forEach((keysid, docid) -> sql.updateRmsStatus(docid, SQLRms.RmsStatus.rmssSendFail, err));
							}
							else
							{
								// OK marks a void sent and removes it; ORDERNOTMODIFIABLE makes it
								// a no-retry failure and removes it; any other error keeps it for
								// retry.
								List<String> docids = new ArrayList<>();
								ret.forEach((delsid, errvalue) -> {
									String docid = delmap.get(delsid);
									if(errvalue.equalsIgnoreCase(SubError.ErrorEnum.OK.getValue()))
									{
										sql.updateRmsStatus(docid, SQLRms.RmsStatus.rmssSent, null);
										docids.add(delsid);
									}
									else
									{
										sql.updateRmsStatus(docid, errvalue.equalsIgnoreCase(SubError.ErrorEnum.ORDERNOTMODIFIABLE.getValue()) ? SQLRms.RmsStatus.rmssSendFailNoRetry : SQLRms.RmsStatus.rmssSendFail, errvalue);
										if(errvalue.equalsIgnoreCase(SubError.ErrorEnum.ORDERNOTMODIFIABLE.getValue()))
											docids.add(delsid);
									}
								});
								if(!docids.isEmpty())
									docids.forEach(skey -> delmap.remove(skey));
							}
						}
					} catch (Exception e) {
						log.error(e);
						sql.updateRmsStatus(new ArrayList<>(delmap.values()), SQLRms.RmsStatus.rmssSendFail, e.getMessage());
					}
				}

				// The closure goes out only when nothing else is pending. It is cleared after any
				// returned answer; a failed call keeps it to retry on the next run.
				if (closure != null && closure_sid != null && orders.isEmpty() && modifiers.isEmpty() && delmap.isEmpty()) {
					try {
						String ret;
						sql.updateRmsStatus(closure_sid, (ret=api.dailyClosure(closure, checkout)).equalsIgnoreCase(SubError.ErrorEnum.OK.getValue()) ? SQLRms.RmsStatus.rmssSent : SQLRms.RmsStatus.rmssSendFailNoRetry, ret);
						closure = null;
						closure_sid = null;
					} catch (Exception e) {
						log.error(e.getMessage());
						sql.updateRmsStatus(closure_sid, SQLRms.RmsStatus.rmssSendFail, e.getMessage());
					}
				}

			} catch (InterruptedException e) {
				log.error(e);
			}
		}
		else {
			// Without a registration number nothing is sent, the queue is left as it is, and the
			// warning is logged only once.
			if(firsttimewarning_atsending) {
				log.warn("NTAK regno was not set. RMS sending paused !!");
				firsttimewarning_atsending = false;
			}
		}
	}
}
