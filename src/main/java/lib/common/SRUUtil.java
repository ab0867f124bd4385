/*
 * Maps a MARC21 record from an SRU search onto a CatalogData object, field by field. parseMARC21
 * walks every subfield of every data field in record order. It picks a branch by tag and subfield
 * code in one if-else chain, so later fields can overwrite or append to values set by earlier
 * ones. The helpers is and fits test tags and classification schemes, and the convert variants
 * strip catalog punctuation, brackets and three character entities. addSchlagwortUSMARC builds the
 * " ; "-separated subject list, and the import sign read from Parameter at the start of each parse
 * sits in a static field that fits reads.
 */
package lib.common;

import de.lorvatra.io.Logger;
import de.lorvatra.util.StringFunctions;

import java.util.StringTokenizer;

import lib.common.XMLMARC21CatalogDataSource.Record;
import lib.common.XMLMARC21CatalogDataSource.Record.DataField;
import lib.common.XMLMARC21CatalogDataSource.Record.DataField.SubField;
import lib.data.DoMedArt;

public class SRUUtil {

	/**
	 * Set on every parseMARC21 call and read by fits; the method is synchronized so a concurrent
	 * parse cannot change it between those reads.
	 */
	private static String importSign;

	/**
	 * used for SRU Search
	 * @param record MARC21 record
	 * @return parsed catalog data
	 */
	public static synchronized CatalogData parseMARC21(Record record) 
	{
		importSign = Parameter.getInstance().getValue(Parameter.IMPORT_SIGN);
		CatalogData cataData = new CatalogData();

		// Holds the most recent 245 $n value so a following 245 $p can be combined with it; it is
		// not reset between fields of one record.
		String bandZaeh = ""; // Temp Zwischenspeicher für Bandzaehlung und -Zaehler

		for (DataField dataField : record.dataFields) {
			for (SubField subField : dataField.subFields) {

				if (dataField.tag.equals("???")) {
					cataData.bestNr = subField.content;
				} else if (is(dataField, subField, "20", "a")) {
					try {
						cataData.ISBN = subField.content;
					} catch (Exception e) {
					}
				} else if (is(dataField, subField, "020", "9")) {
					try {
						cataData.ISBN = subField.content;
					} catch (Exception e) {
					}
				} else if ("".equals(cataData.ISBN) && is(dataField, subField, "020", "a")) {
					try {
						cataData.ISBN = subField.content;
						int pos = cataData.ISBN.indexOf(" ");
						if (pos > 0) {
							cataData.ISBN = cataData.ISBN.substring(0, pos);
						}
					} catch (Exception e) {
					}
				} else if (is(dataField, subField, "020", "c")) {
					// The number after "EUR " ends at the next space, or at the next comma when no
					// space follows or the space comes right away; "EUR 24.90 (DE)" gives 24.90.
					// Without "EUR" the whole subfield is parsed, and a value Double cannot parse
					// leaves preis unchanged.
					int pos = subField.content.indexOf("EUR ");
					String extract;
					if (pos != -1) {
						pos += 4;
						int pos2 = subField.content.indexOf(" ",pos);
						if( pos2 == -1 || pos2 == pos) {
							pos2 = subField.content.indexOf(",",pos);
						}
						if (pos2 != -1) { 
							extract = subField.content.substring(pos, pos2);
						} else {
							extract = subField.content.substring(pos);
						}
						try {
							cataData.preis = Double.parseDouble(extract.trim());
						} catch (Exception e) {
						}
					} else {
						if (!"".equals(subField.content)) {
							try {
								cataData.preis = Double.parseDouble(subField.content);
							} catch (Exception e) {
							}
						}
					}
				} else if (is(dataField, subField, "082", "a")) {
					// The Dewey number is cut at its first slash, so "943/.085" becomes "943", and
					// is used only when the import sign is "D" or empty.
					String systemId = subField.content;
					int slashPos = systemId.indexOf('/');
					if (slashPos > 0)
						systemId = systemId.substring(0, slashPos);
					if ("D".equals(importSign) || "".equals(importSign))
						cataData.systemId = convert(systemId);						
				} else if (is(dataField, subField, "084", "a")) {
					String systemId = subField.content;
					// The $a value only fills systemId when none was set yet, cut at the first
					// ';', and only with an empty import sign.
					if (cataData.systemId.length()==0) {
						int pos = systemId.indexOf(';');
						if (pos > 0) {
							systemId = systemId.substring(0, pos);
						}
						if ("".equals(importSign)) {
							cataData.systemId = convert(systemId);
						}
					}
					// Independent of the check above: when the field's second subfield is a $2
					// naming the scheme that matches the import sign (e.g. sign "R" with $2
					// "rvk"), the first subfield's content overwrites systemId.
					if(		fits(dataField,"asb", "A") 
						|| 	fits(dataField,"sfb", "S") 
						|| 	fits(dataField,"rvk", "R") 
						|| 	fits(dataField,"ddc", "D")) {
						cataData.systemId = convert(dataField.subFields.get(0).content);
					}
				} else if (is(dataField, subField, "100", "a")) {
						cataData.autor = convert(subField.content);
						cataData.verfasserWerk = true;
				} else if (is(dataField, subField, "245", "a")) {
						cataData.titel = convert(subField.content);
						Logger.getInstance().debug(SRUUtil.class,"Titel =  " +cataData.titel);
				} else if (is(dataField, subField, "245", "b")) {
						cataData.untTitel = convert(subField.content);
				} else if (is(dataField, subField, "245", "c")) {
						// Only a statement of responsibility starting with "Hrsg. " is used; the
						// six-character prefix is dropped and the rest becomes herausgeb.
						String content = convert(subField.content);
						if (content.startsWith("Hrsg. "))
							cataData.herausgeb = content.substring(6);
				} else if ( is(dataField, subField, "245", "h")) {
					String content = convert(subField.content);
					if ("Bildtontraeger".equals(content))
						cataData.medArtKb = DoMedArt.StaticShortDescriptions[12];
				} else if ( is(dataField, subField, "245", "n")) {
						// Erster Bandzähler mit Band-End-Klammer
						bandZaeh = convertLeaveBracketAndDot(subField.content); // Erstmal komplett Speichern
						// Several $n values are joined with a single space, e.g. "Bd. 2" then
						// "Teil 1" gives "Bd. 2 Teil 1".
						if (!"".equals(cataData.bandangabe)) // Bandangabe bereits enthalten, also Bandzähler anhängen
							cataData.bandangabe += " ";
						cataData.bandangabe = cataData.bandangabe + bandZaeh;
				} else if (is(dataField, subField, "245", "p")) {
						String band = convert(subField.content); 
						// A $p replaces the whole bandangabe with the last $n, ": " and the part
						// title, e.g. $n "Bd. 2" and $p "Die Jahre" give "Bd. 2: Die Jahre".
						if ((bandZaeh+band).trim().length() > 0) {
							cataData.bandangabe = bandZaeh + ": " + convert(band).trim();
						}
				} else if (is(dataField, subField, "246", "a")) {
						cataData.abwTitel1 = convert(subField.content);
				} else if (is(dataField, subField, "247", "a")) {
						cataData.abwTitel2 = convert(subField.content);
				} else if (is(dataField, subField, "248", "a")) {
						// Overwrites any bandangabe built from 245 $n and $p.
						cataData.bandangabe = convert(subField.content);
				} else if (is(dataField, subField, "250", "a")) {
						cataData.auflage = convertLeaveBracketAndDot(subField.content);
				} else if (is(dataField, subField, "260", "a")) {
						cataData.verlagsort = convertLeaveBracketAndDot(subField.content);
				} else if (is(dataField, subField, "260", "b")) {
						cataData.verlag = convert(subField.content);
				} else if (is(dataField, subField, "260", "n")) {
					cataData.verlag = convert(subField.content);
			    } else if (is(dataField, subField, "260", "c")) {
						try {
							cataData.erschJahr = Integer.parseInt(convert(subField.content).trim());
						} catch (Exception e) {
						}
				} else if (is(dataField, subField, "264", "a")) {
					// Several 264 $a places are joined with " ; " to what verlagsort already
					// holds, including a place from 260 $a; 264 $b and $c overwrite publisher and
					// year like their 260 counterparts, so the later field wins.
					if( !"".equals(cataData.verlagsort) 
						&& !"".equals(subField.content)) {
						cataData.verlagsort = cataData.verlagsort + " ; ";
					}
					cataData.verlagsort = cataData.verlagsort + convertLeaveBracketAndDot(subField.content);						
				} else if (is(dataField, subField, "264", "b")) {
						cataData.verlag = convert(subField.content);
				} else if (is(dataField, subField, "264", "c")) {
						try {
							cataData.erschJahr = Integer.parseInt(convert(subField.content).trim());
						} catch (Exception e) {
						}
				} else if (is(dataField, subField, "300", "a")) {
						// The checks below run in sequence without else, so the last matching
						// keyword decides medArtKb, e.g. "1 CD + Spiel" ends with the media kind
						// at index 4. Dots are kept so "Kt." can match.
						String umfang = convertLeaveDot(subField.content);
						if (umfang.indexOf("DVD") >= 0)
							cataData.medArtKb = "DVD";
						if (umfang.indexOf("CD") >= 0)
							cataData.medArtKb = "CD";
						if (umfang.indexOf("Compact-Disc") >= 0)
							cataData.medArtKb = "CD";
						if (umfang.indexOf("MC") >= 0)
							cataData.medArtKb = "MC";
						if (umfang.indexOf("Videokassette") >= 0)
							cataData.medArtKb = "Vi";
						if (umfang.indexOf("Spiel") >= 0)
							cataData.medArtKb = DoMedArt.StaticShortDescriptions[4];
						if (umfang.indexOf("Game") >= 0)
							cataData.medArtKb = DoMedArt.StaticShortDescriptions[4];
						if (umfang.indexOf("Kt.") >= 0)
							cataData.medArtKb = "Kt";
						cataData.umfang = umfang;
				} else if (is(dataField, subField, "300", "b")) {
						cataData.illust = convertLeaveDot(subField.content);
				} else if (is(dataField, subField, "440", "a")) {
						cataData.reihe = convert(subField.content);
				} else if (is(dataField, subField, "490", "a")) {
					// A series from 490 is used only when 440 has not set one earlier.
					if ("".equals(cataData.reihe))
						cataData.reihe = convert(subField.content);
					
				} else if (is(dataField, subField, "505", "a")) {
					cataData.annotation  = convert(subField.content);
				} else if (is(dataField, subField, "520", "a")) {
						// A 520 summary and a 505 contents note share annotation, so whichever
						// comes later in the record is kept.
						cataData.annotation = convert(subField.content);
				} else if (is(dataField, subField, "650", "a")) {
					addSchlagwortUSMARC(convert(subField.content), cataData);
				} else if (is(dataField, subField, "653", "a")) {
					if (subField.content.indexOf("Electronic book") != -1)
						cataData.medArtKb = DoMedArt.StaticShortDescriptions[6];
				} else if (is(dataField, subField, "700", "a")) {
					if (cataData.nebenEintr.length()>0) {
						cataData.nebenEintr += " ; ";
					}
					cataData.nebenEintr += (convert(subField.content));
				} else if (is(dataField, subField, "900", "b")) {
					if (cataData.biblHinw.length()>0) {
						cataData.biblHinw += " ; ";
					}
					cataData.biblHinw += (convert(subField.content));
				} else if (is(dataField, subField, "986", "a")) {
					if (convert(subField.content).toLowerCase().indexOf("e-book") != -1
					|| 	convert(subField.content).toLowerCase().indexOf("ebook") != -1) {
						cataData.medArtKb = DoMedArt.StaticShortDescriptions[6];
					}
				} else if (is(dataField, subField, "950", "a")) {
					addSchlagwortUSMARC(convert(subField.content), cataData);
				} else if (dataField.tag.compareTo("600") >= 0 &&
						dataField.tag.compareTo("658") <= 0 && 
						subField.code.equals("a")) {
					// Reached for $a of any tag from "600" to "658" not handled above, compared as
					// strings, so e.g. "651" qualifies; repeated subjects are skipped by
					// addSchlagwortUSMARC.
					addSchlagwortUSMARC(convert(subField.content),cataData);					
				} else if ("creator".equals(dataField.tag)) {
					// The tags from here on are plain names rather than MARC numbers, and their
					// contents are taken without convert.
					cataData.autor = subField.content;
				} else if ("title".equals(dataField.tag)) {
					cataData.titel = subField.content;
				} else if ("isbn".equals(dataField.tag)) {
					cataData.ISBN = subField.content;
				} else if ("date".equals(dataField.tag)) {
					try {
						// A year that is not a whole number is logged and erschJahr keeps its
						// previous value.
						cataData.erschJahr = Integer.parseInt(subField.content);
					} catch (NumberFormatException e) {
						Logger.getInstance().error(SRUUtil.class,e);
					}
				} else if ("publisher".equals(dataField.tag)) {
					String publisher = subField.content;
					// "Place : Publisher" gives verlagsort "Place" and verlag "Publisher"; tokens
					// after a second colon are ignored.
					StringTokenizer tok = new StringTokenizer(publisher,":");
					if (tok.hasMoreTokens()){
						cataData.verlagsort = tok.nextToken().trim();
						if (tok.hasMoreTokens()) {
							cataData.verlag = tok.nextToken().trim();
						}
					}
				} else if ("subject".equals(dataField.tag)) {
					cataData.schlagwort = subField.content;
				} else if ("format".equals(dataField.tag)) {
					cataData.umfang = subField.content;
				} else if ("description".equals(dataField.tag)) {
					cataData.annotation = subField.content;
				} else {
					// Anything unmatched, including any subfield code not listed for its tag, is
					// only logged at debug level.
					Logger.getInstance().debug(SRUUtil.class,"ignored " +dataField.tag+" = "+subField.content);
				}
			}
		}
		return cataData;
	}
	
	private static boolean is(DataField dataField, SubField subField, String tag, String code) {
		return dataField.tag.equals(tag) && subField.code.equals(code);
	}
	
	/**
	 * True only when importSign equals the given type letter and the field's first two subfields
	 * are $a followed by a $2 whose content equals the scheme code.
	 */
	private static boolean fits(DataField dataField, String importSignCode, String importSignType)  {
		return 	importSignType.equals(importSign)
			&& 	dataField.subFields.size() >= 2
			&&	"a".equals(dataField.subFields.get(0).code)
			&&	"2".equals(dataField.subFields.get(1).code)
			&&	importSignCode.equals(dataField.subFields.get(1).content);
	}

	
	private static String getCatchwords(String fullContent) {
		String result = "";
		String[] catchWords = getSectionContents(fullContent);
		for (int i = 0; i < catchWords.length; i++) {
			if (result.length() > 0) {
				result += " ; ";
			}
			result += catchWords[i];
		}
		return result;
	}
	 
	private static String[] getSectionContents(String fullContent) {
		if (fullContent.endsWith(".")) {
			fullContent = fullContent.substring(0, fullContent.length()-1);
		}
		String[] result = StringFunctions.getElements(fullContent, " $");
		for (int i = 0; i < result.length; i++) {
			if (result[i].length()>=2) result[i] = result[i].substring(2);
		}
		return result;
	}

	private static void addSchlagwortUSMARC(String additionalCatchword,
			CatalogData cataData) {
		// A catchword that is already a whole entry of the list is skipped.
		if (additionalCatchword.length() > 0 && !CatalogData.isCatchwordIn(cataData.schlagwort, additionalCatchword)) {
			// The separator is added only when the list already has an entry, so the first subject
			// stands alone.
			if (!cataData.schlagwort.equals("")) {
				cataData.schlagwort += " ; ";
			}
			cataData.schlagwort += additionalCatchword;
			Logger.getInstance().debug(SelfImportingCatalogData.class,cataData.schlagwort);
		}
	}

	/**
	 * Decodes the numeric entities for &, < and >, trims, then removes at most one trailing mark,
	 * checked in the order ";", ".", ",", " :", " /", then one leading ": ". With leaveDot a final
	 * dot stays and nothing else at the end is stripped. Unless leaveBracket, one leading "[" and
	 * one trailing "]" go, so "[Hamburg] :" becomes "Hamburg".
	 */
	private static String convert(String string, boolean leaveDot, boolean leaveBracket) {
		String newString;
		
		newString = string.replace("&#38;","&")
						  .replace("&#60;","<")
						  .replace("&#62;",">")
		                  .trim();
		
		if (newString.endsWith(";"))
			newString = newString.substring(0,newString.length()-1);
		else if (newString.endsWith(".")) {
			if (!leaveDot)
				newString = newString.substring(0,newString.length()-1);
		} else if (newString.endsWith(","))
			newString = newString.substring(0,newString.length()-1);
		else if (newString.endsWith(" :"))
			newString = newString.substring(0,newString.length()-2);
		else if (newString.endsWith(" /"))
			newString = newString.substring(0,newString.length()-2);
		
	    if (newString.startsWith(": "))
	    	newString = newString.substring(2,newString.length());

		if (!leaveBracket) {
			if (newString.startsWith("["))
				newString = newString.substring(1);
			if (newString.endsWith("]"))
				newString = newString.substring(0,newString.length()-1);
		}
		return newString;
	}
    	
	private static String convert(String string) {
		return convert(string,false,false); 
	}

	/**
	 * Keeps a final dot, so abbreviations such as "Ill." or "Kt." survive.
	 */
	private static String convertLeaveDot(String string) {
		return convert(string, true, false); 
	}

	/**
	 * Keeps dots and brackets, so "[2. Aufl.]" stays as it is.
	 */
	private static String convertLeaveBracketAndDot(String string) {
		return convert(string, true, true); 
	}
	
}
