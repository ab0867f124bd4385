/*
 * Builds a SEPA direct debit XML document from debits that are buffered first and written in one
 * pass. outHeader stores the group header data, out normalizes and adds each debit, and close
 * writes and closes the file. In close the debits are grouped by sequence type and collection
 * date, and the header's count and sum are recomputed from the buffered debits. The header fields
 * are shared state read only by close, so outHeader must be called before close.
 */
package lib.common;

import de.lorvatra.io.Logger;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes a SEPA core direct debit file (ISO 20022 pain.008.001.02, UTF-8). The transactions are
 * collected and written on close, one payment information block per sequence type (FRST, RCUR)
 * and collection date, since the sequence type belongs to the block.
 */
public class SepaWriter {

	private static final String NAMESPACE = "urn:iso:std:iso:20022:tech:xsd:pain.008.001.02";

	/** One direct debit, as passed to out. */
	private static class Transaction {
		String seqTp;
		String collectionDate;
		String creditorName;
		String creditorIban;
		String creditorBic;
		BigDecimal amount;
		String mandateId;
		String mandateDate;
		String creditorId;
		String debtorBic;
		String debtorName;
		String debtorIban;
		String remittance;
	}

	/**
	 * Owned by this writer and closed only in close, so nothing is written to the file before
	 * close.
	 */
	private final Writer writer;
	private String messageId;
	private String creationDateTime;
	private int headerNbOfTxs;
	private double headerCtrlSum;
	private String initiatingPartyName;
	private String paymentInfoId;
	/**
	 * Debits are kept in call order, and that order decides the order of blocks and of debits
	 * within each block.
	 */
	private final List<Transaction> transactions = new ArrayList<Transaction>();

	public SepaWriter(String filePath) throws FileNotFoundException, UnsupportedEncodingException {
		writer = new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8");
	}

	/**
	 * The group header data and the id of the payment information. The counts and sums given are
	 * checked against the transactions on close.
	 */
	public void outHeader(String messageId, String creationDateTime, int nbOfTxs, double ctrlSum,
			String initiatingPartyName, String paymentInfoId, int paymentNbOfTxs, double paymentCtrlSum) {
		this.messageId = messageId;
		this.creationDateTime = creationDateTime;
		this.headerNbOfTxs = nbOfTxs;
		this.headerCtrlSum = ctrlSum;
		this.initiatingPartyName = initiatingPartyName;
		this.paymentInfoId = paymentInfoId;
	}

	/**
	 * Adds one direct debit.
	 *
	 * @param seqTp FRST for a mandate's first debit, RCUR for later ones
	 * @param collectionDate requested collection date
	 * @param creditorId the creditor identifier of the collecting institution
	 * @param remittance the unstructured purpose text
	 */
	public void out(String seqTp, Date collectionDate, String creditorName, String creditorIban, String creditorBic,
			double amount, String mandateId, Date mandateDate, String creditorId, String debtorBic, String debtorName,
			String debtorIban, String remittance) {
		// Formats with the default time zone of the JVM into the ISO form the schema expects.
		SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd");
		Transaction tx = new Transaction();
		tx.seqTp = seqTp;
		tx.collectionDate = isoDate.format(collectionDate);
		tx.creditorName = creditorName;
		tx.creditorIban = compact(creditorIban);
		tx.creditorBic = compact(creditorBic);
		// BigDecimal.valueOf goes through the double's shortest decimal string, so 12.345 becomes
		// 12.345 and rounds half-up to 12.35, not to a binary-expansion value.
		tx.amount = BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP);
		tx.mandateId = mandateId;
		// The signature date element must not be empty, so the collection date stands in and a
		// warning is logged.
		if (mandateDate == null) {
			Logger.getInstance().warn(getClass(), "mandate " + mandateId + " without date, collection date used");
			mandateDate = collectionDate;
		}
		tx.mandateDate = isoDate.format(mandateDate);
		tx.creditorId = compact(creditorId);
		tx.debtorBic = compact(debtorBic);
		tx.debtorName = debtorName;
		tx.debtorIban = compact(debtorIban);
		tx.remittance = remittance;
		transactions.add(tx);
	}

	/** Writes the file and closes it. */
	public void close() {
		// A failed write is logged and not rethrown, so callers can't tell it happened; the file
		// may then be partly written.
		try {
			writeDocument();
		} catch (XMLStreamException e) {
			Logger.getInstance().error(getClass(), e);
		} finally {
			try {
				// Runs in finally, so the file handle is released even when writing fails.
				writer.close();
			} catch (IOException e) {
				Logger.getInstance().error(getClass(), e);
			}
		}
	}

	private void writeDocument() throws XMLStreamException {
		// LinkedHashMap keeps the blocks in order of first appearance. A key such as "RCUR " plus
		// the ISO date groups debits that may share one PmtInf block.
		Map<String, List<Transaction>> blocks = new LinkedHashMap<String, List<Transaction>>();
		// Scale 2 makes an empty list print CtrlSum as 0.00 rather than 0.
		BigDecimal ctrlSum = BigDecimal.ZERO.setScale(2);
		for (Transaction tx : transactions) {
			blocks.computeIfAbsent(tx.seqTp + " " + tx.collectionDate, key -> new ArrayList<Transaction>()).add(tx);
			ctrlSum = ctrlSum.add(tx.amount);
		}
		// The announced sum is rounded the same way as the amounts before comparing. A mismatch
		// only warns, and the header written below always uses the recomputed values.
		if (transactions.size() != headerNbOfTxs
				|| ctrlSum.compareTo(BigDecimal.valueOf(headerCtrlSum).setScale(2, RoundingMode.HALF_UP)) != 0) {
			Logger.getInstance().warn(getClass(), "header announced " + headerNbOfTxs + " debits of " + headerCtrlSum
					+ ", written are " + transactions.size() + " of " + ctrlSum);
		}
		XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
		xml.writeStartDocument("UTF-8", "1.0");
		xml.writeStartElement("Document");
		// Called right after the start element, so the xmlns attribute lands on Document and the
		// child elements inherit it.
		xml.writeDefaultNamespace(NAMESPACE);
		xml.writeStartElement("CstmrDrctDbtInitn");
		xml.writeStartElement("GrpHdr");
		element(xml, "MsgId", messageId);
		element(xml, "CreDtTm", creationDateTime);
		element(xml, "NbOfTxs", Integer.toString(transactions.size()));
		element(xml, "CtrlSum", ctrlSum.toPlainString());
		xml.writeStartElement("InitgPty");
		element(xml, "Nm", limit(initiatingPartyName, 70));
		xml.writeEndElement();
		xml.writeEndElement();
		// Numbering from 1 makes each PmtInfId distinct, e.g. paymentInfoId "P" gives "P-1",
		// "P-2".
		int blockNbr = 0;
		for (List<Transaction> block : blocks.values()) {
			blockNbr++;
			writePaymentInformation(xml, block, blockNbr);
		}
		xml.writeEndElement();
		xml.writeEndElement();
		xml.writeEndDocument();
		xml.flush();
		xml.close();
	}

	private void writePaymentInformation(XMLStreamWriter xml, List<Transaction> block, int blockNbr)
			throws XMLStreamException {
		// A block is created on its first add, so it is never empty. The first debit supplies the
		// creditor and block-level fields, and these values in later debits of the block are not
		// written.
		Transaction first = block.get(0);
		// Per-block sum, computed apart from the group total so each PmtInf carries its own
		// CtrlSum.
		BigDecimal sum = BigDecimal.ZERO.setScale(2);
		for (Transaction tx : block) {
			sum = sum.add(tx.amount);
		}
		xml.writeStartElement("PmtInf");
		// The suffix is appended before trimming and cutting to 35 characters.
		element(xml, "PmtInfId", limit(paymentInfoId + "-" + blockNbr, 35));
		element(xml, "PmtMtd", "DD");
		element(xml, "NbOfTxs", Integer.toString(block.size()));
		element(xml, "CtrlSum", sum.toPlainString());
		xml.writeStartElement("PmtTpInf");
		xml.writeStartElement("SvcLvl");
		element(xml, "Cd", "SEPA");
		xml.writeEndElement();
		xml.writeStartElement("LclInstrm");
		element(xml, "Cd", "CORE");
		xml.writeEndElement();
		element(xml, "SeqTp", first.seqTp);
		xml.writeEndElement();
		element(xml, "ReqdColltnDt", first.collectionDate);
		xml.writeStartElement("Cdtr");
		element(xml, "Nm", limit(first.creditorName, 70));
		xml.writeEndElement();
		account(xml, "CdtrAcct", first.creditorIban);
		agent(xml, "CdtrAgt", first.creditorBic);
		element(xml, "ChrgBr", "SLEV");
		xml.writeStartElement("CdtrSchmeId");
		xml.writeStartElement("Id");
		xml.writeStartElement("PrvtId");
		xml.writeStartElement("Othr");
		element(xml, "Id", first.creditorId);
		xml.writeStartElement("SchmeNm");
		element(xml, "Prtry", "SEPA");
		xml.writeEndElement();
		xml.writeEndElement();
		xml.writeEndElement();
		xml.writeEndElement();
		xml.writeEndElement();
		for (Transaction tx : block) {
			xml.writeStartElement("DrctDbtTxInf");
			xml.writeStartElement("PmtId");
			// No end-to-end reference is kept, so each debit gets the placeholder value.
			element(xml, "EndToEndId", "NOTPROVIDED");
			xml.writeEndElement();
			xml.writeStartElement("InstdAmt");
			// The currency is always EUR; the amount text has two decimals, e.g. 5.00.
			xml.writeAttribute("Ccy", "EUR");
			xml.writeCharacters(tx.amount.toPlainString());
			xml.writeEndElement();
			xml.writeStartElement("DrctDbtTx");
			xml.writeStartElement("MndtRltdInf");
			element(xml, "MndtId", limit(tx.mandateId, 35));
			element(xml, "DtOfSgntr", tx.mandateDate);
			xml.writeEndElement();
			xml.writeEndElement();
			agent(xml, "DbtrAgt", tx.debtorBic);
			xml.writeStartElement("Dbtr");
			element(xml, "Nm", limit(tx.debtorName, 70));
			xml.writeEndElement();
			account(xml, "DbtrAcct", tx.debtorIban);
			xml.writeStartElement("RmtInf");
			element(xml, "Ustrd", limit(tx.remittance, 140));
			xml.writeEndElement();
			xml.writeEndElement();
		}
		xml.writeEndElement();
	}

	private static void account(XMLStreamWriter xml, String name, String iban) throws XMLStreamException {
		xml.writeStartElement(name);
		xml.writeStartElement("Id");
		element(xml, "IBAN", iban);
		xml.writeEndElement();
		xml.writeEndElement();
	}

	/** The bank by its BIC; without BIC (IBAN only) as NOTPROVIDED. */
	private static void agent(XMLStreamWriter xml, String name, String bic) throws XMLStreamException {
		xml.writeStartElement(name);
		xml.writeStartElement("FinInstnId");
		// compact turns a null BIC into "", so the length check cannot meet null; an empty BIC
		// writes Othr/Id NOTPROVIDED instead.
		if (bic.length() > 0) {
			element(xml, "BIC", bic);
		} else {
			xml.writeStartElement("Othr");
			element(xml, "Id", "NOTPROVIDED");
			xml.writeEndElement();
		}
		xml.writeEndElement();
		xml.writeEndElement();
	}

	private static void element(XMLStreamWriter xml, String name, String text) throws XMLStreamException {
		xml.writeStartElement(name);
		// A null value still writes the element, just with empty text.
		xml.writeCharacters(text == null ? "" : text);
		xml.writeEndElement();
	}

	/** IBAN, BIC and ids without blanks, in upper case. */
	private static String compact(String s) {
		// Removes all spaces, then upper-cases: "de12 3456 78" becomes "DE12345678"; null gives
		// "".
		return s == null ? "" : s.replace(" ", "").trim().toUpperCase();
	}

	private static String limit(String s, int maxLength) {
		if (s == null) {
			return "";
		}
		// Trims first, so surrounding blanks don't count toward the limit; a 72-character name
		// with limit 70 keeps its first 70 characters.
		s = s.trim();
		return s.length() > maxLength ? s.substring(0, maxLength) : s;
	}
}
