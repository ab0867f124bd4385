/*
 * Books invoices and, when the SEPA parameter is "R", writes a SEPA direct-debit XML file.
 * book(InvoiceBuffer) first stores one DoRechnung row per media item of every invoice not marked
 * ignore, then calls bookSepa. bookSepa makes two passes over the buffer. The first decides per
 * invoice whether its reader is ready for SEPA and totals count and amount, because the file
 * header needs them before any transaction. The second writes one transaction per SEPA invoice and
 * marks each reader as repeatedly debited.
 */
package lib.common;

import de.lorvatra.io.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.TimeZone;

import lib.data.A;
import lib.data.DoRechnung;
import lib.data.InvoiceBuffer;
import lib.data.InvoiceData;
import lib.data.LetterData;

public class InvoiceWriter extends WordWriter {
	
	/**
	 * One DoRechnung is reused for every row. The synchronized block keeps concurrent book calls
	 * from interleaving its current-row state between newRow and save.
	 */
	private DoRechnung doRechnung = new DoRechnung();
	private SepaWriter sepaWriter;
	public void book(InvoiceBuffer buffer) {
		for(InvoiceData data : buffer.data) {
			if(data.ignore!=true) {
				book(data);
			}
		}
		if("R".equals(Parameter.getInstance().getValue(Parameter.SEPA_LASTSCHRIFT_ANWENDEN))) bookSepa(buffer);
}
	
	@Override
	public void book(LetterData data) {
    	// Callers must pass an InvoiceData; any other LetterData fails this cast.
    	InvoiceData invoiceData = (InvoiceData)data;
		for(Iterator<LetterData.Media> iterator = data.mediaVector.iterator();iterator.hasNext();) {
			LetterData.Media media = iterator.next();
			synchronized (doRechnung) {
	    		doRechnung.newRowWithNextIdentifierAllocation();
	    		doRechnung.setInt(A.KATALOG_NI, media.katalogNi);
	    		doRechnung.setInt(A.MEDIEN_NI, media.medienNi);
	    		if(media.postenKb!=null) doRechnung.setText(A.POSTEN_KB, media.postenKb);
	    		doRechnung.setInt(A.BESCHAED_NI, media.beschaedNi);
				doRechnung.setInt(A.LESER_NI, data.leserNi);
				doRechnung.setInt("RechnNr", invoiceData.invoiceNbr);
				doRechnung.setDate("RechDatum", new Date(System.currentTimeMillis()));
				doRechnung.setText("Buchungsz", invoiceData.buchungszeichen);
				doRechnung.setDouble("Preis", media.price);
	    		doRechnung.save();
			}
		}
	}
	private void bookSepa(InvoiceBuffer buffer) {
		java.util.Date buchungsdatum = new Date(System.currentTimeMillis());
		SimpleDateFormat jjjjmmddhhmmssmmm = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		SimpleDateFormat jjjjmmdd = new SimpleDateFormat("yyyyMMdd");		
		SimpleDateFormat hhmmssmmm = new SimpleDateFormat("HHmmssSSS");									
		// The message id is "DTCV" followed by an 8-digit date and a 9-digit time down to
		// milliseconds, in the default time zone.
		String messageId = "DTCV"+jjjjmmdd.format(buchungsdatum)+hhmmssmmm.format(buchungsdatum);
		SimpleDateFormat jjjj_mm_dd = new SimpleDateFormat("yyyy-MM-dd");		
		SimpleDateFormat hhDmmDssPsss = new SimpleDateFormat("HH:mm:ss.SSS");									
		// Only the creation timestamp is formatted in UTC with a trailing "Z"; the message id and
		// file name use local time.
		jjjj_mm_dd.setTimeZone(TimeZone.getTimeZone("UTC"));
		hhDmmDssPsss.setTimeZone(TimeZone.getTimeZone("UTC"));
		String creDtTm = jjjj_mm_dd.format(buchungsdatum)+"T"+hhDmmDssPsss.format(buchungsdatum)+"Z";
		// This pass sets data.sepa, which the writing pass below depends on.
		int nbOfTxs = 0;
		double ctrlSum = 0.0;
		for(InvoiceData data : buffer.data) {
			if(data.ignore!=true) {
				doLeser.load(data.leserNi);
				data.sepa = doLeser.isReadyForSepa();
				if(data.sepa) {
					nbOfTxs++;
					ctrlSum += data.getSum();
				}
			}
		}						
		Parameter parm = Parameter.getInstance();
		String schulKontoName = parm.getValue(Parameter.SEPA_ABBUCHER_KONTO_NAME);
		String schulBic = parm.getValue(Parameter.SEPA_ABBUCHER_BIC);
		String schulIBAN = parm.getValue(Parameter.SEPA_ABBUCHER_IBAN);
		String idAbbuchender = parm.getValue(Parameter.SEPA_ABBUCHER_ID);
		try {
			sepaWriter = new SepaWriter(Global.getPerpustakaanUserDataDir()+File.separator+"Lastschriften_"+jjjjmmddhhmmssmmm.format(new Date(System.currentTimeMillis()))+".xml");
			sepaWriter.outHeader(messageId, creDtTm, nbOfTxs, ctrlSum, schulKontoName, messageId, nbOfTxs, ctrlSum);
			for(InvoiceData data : buffer.data) {
				if(data.ignore!=true && data.sepa) {
					doLeser.load(data.leserNi);
					// Read before setRepeatedDebit, so a reader's first debit goes out as "FRST"
					// and every later one as "RCUR". The flag is saved before the transaction is
					// written.
					boolean repeatedDebit = doLeser.isRepeatedDebit();
					doLeser.setRepeatedDebit();
					doLeser.save();
					String name = doLeser.getTitledFullName();
					double betrag = data.getSum();
					String ustrd = parm.getValue(Parameter.SEPA_ABBUCHUNGS_BETREFF)+" "+name;
					String mandatsId = doLeser.getText("SEPAID");
					java.util.Date mandatsdatum = doLeser.getDate("DtMandat");
					String lastBic = doLeser.getText("LastBIC");
					String kontoInhab = doLeser.getText("KontoInhab");
					String zuBelastenIBAN = doLeser.getText("LastIBAN");
					sepaWriter.out(repeatedDebit?"RCUR":"FRST", buchungsdatum, schulKontoName, schulIBAN, schulBic, betrag, mandatsId, mandatsdatum, idAbbuchender, lastBic, kontoInhab, zuBelastenIBAN, ustrd);
				}
			}
		} catch (FileNotFoundException | UnsupportedEncodingException e) {
			Logger.getInstance().error(this.getClass(), e);
		} finally {
			// The writer is closed even after an error; errors are only logged.
			if(sepaWriter!=null) sepaWriter.close();
		}
	}
}
