/*
 * Imports a zip archive of semicolon-separated tables into the target database and renumbers
 * records as they are inserted. perform reopens the archive for each table, and the order of steps
 * matters. The two group tables are first read into name maps, then readers and catalog items are
 * inserted. Media follow because they need the new catalog ids, and loans come last because they
 * need the new reader and media ids. The Hashtable fields carry this state between steps, each
 * mapping an archive id to a group name or a newly assigned id. Catalog items whose ISBN already
 * exists are reused rather than copied.
 */
package lib.common;

import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.DataTextObjectWithDelimiterAndLabels;
import de.lorvatra.dataobj.DataUtil;
import de.lorvatra.io.Logger;
import de.lorvatra.middle.AliveConfirmer;
import de.lorvatra.middle.InterruptibleProcess2;
import de.lorvatra.middle.StatusInfoPresenter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lib.data.A;
import lib.data.DoAusl;
import lib.data.DoAuslGru;
import lib.data.DoKata;
import lib.data.DoLeser;
import lib.data.DoLeserGru;
import lib.data.DoMedien;

public class Fusion implements InterruptibleProcess2
{
	
	private String charset= "UTF-8";
		
	private String filePath;

	/**
	 * Passed to every data object the merge steps create.
	 */
	private ExtendedDataObjectConstructionDetails edocd;

	/**
	 * Archive group id to group name; filled by fillAuslGrus and read by mergeLeser.
	 */
	private Hashtable<Integer, String> auslGrus;

	private Hashtable<Integer, String> leserGrus;
	
	/**
	 * Archive reader id to the id assigned on insert; read by mergeAusleihe.
	 */
	private Hashtable<Integer, Integer> leserNis;
	
	/**
	 * Archive catalog id to the target id, either reused by ISBN or newly inserted; read by
	 * mergeMedien.
	 */
	private Hashtable<Integer, Integer> katalogNis;
	
	/**
	 * Archive media id to the id assigned on insert; read by mergeAusleihe.
	 */
	private Hashtable<Integer, Integer> medienNis;
	
			
	///////////////////////////////
	//
	// additional constructors

	public Fusion(String filePath, ExtendedDataObjectConstructionDetails edocd)
	{
		this.filePath= filePath;
		this.edocd= edocd;
		// The maps start empty for each instance, so they only hold ids from its own run.
		auslGrus= new Hashtable<Integer, String>();
		leserGrus= new Hashtable<Integer, String>();
		leserNis= new Hashtable<Integer, Integer>();
		katalogNis= new Hashtable<Integer, Integer>();		
		medienNis= new Hashtable<Integer, Integer>();		
	}

	
	///////////////////////////////
	//
	// implements InterruptibleProcess2

	@Override
	public String getName()
	{
		return R.getString("Fusion");
	}
	
	/**
	 * An IOException from any step is logged and rethrown as IllegalStateException, which ends the
	 * remaining steps. The finally block closes whichever stream is open at that moment; closing
	 * one that was already closed has no further effect.
	 */
	@Override
	public void perform(DataObjectConstructionDetails docd, AliveConfirmer ac, StatusInfoPresenter sip)
	{
		ZipInputStream zis= null;
		try
		{
			// Each step gets a fresh stream because a ZipInputStream only reads forward,
			// getZipEntry consumes the entries it skips, and the tables may lie in any order.
			zis= new ZipInputStream(new BufferedInputStream(new FileInputStream(filePath)));
			getZipEntry(zis, "AuslGrupp");
			fillAuslGrus(zis, ac, sip);
			zis.closeEntry();
			zis.close();
	
			zis= new ZipInputStream(new BufferedInputStream(new FileInputStream(filePath)));
			getZipEntry(zis, "LeserGrupp");
			fillLeserGrus(zis, ac, sip);
			zis.closeEntry();
			zis.close();
	
			zis= new ZipInputStream(new BufferedInputStream(new FileInputStream(filePath)));
			getZipEntry(zis, "Leser");
			mergeLeser(zis, ac, sip);
			zis.closeEntry();
			zis.close();
	
			zis= new ZipInputStream(new BufferedInputStream(new FileInputStream(filePath)));
			getZipEntry(zis, "Katalog");
			mergeKatalog(zis, ac, sip);
			zis.closeEntry();
			zis.close();
	
			zis= new ZipInputStream(new BufferedInputStream(new FileInputStream(filePath)));
			getZipEntry(zis, "Medien");
			mergeMedien(zis, ac, sip);
			zis.closeEntry();
			zis.close();
	
			zis= new ZipInputStream(new BufferedInputStream(new FileInputStream(filePath)));
			getZipEntry(zis, "Ausleihe");
			mergeAusleihe(zis, ac, sip);
			zis.closeEntry();
			zis.close();

		}
		catch (IOException e)
		{
			Logger.getInstance().error(getClass(), e);
			throw new IllegalStateException(e);
		}		
		finally
		{
			if (zis != null)
			{
				try
				{
					zis.close();
				}
				catch (IOException e)
				{
					Logger.getInstance().error(getClass(), e);
				}
			}
		}
	}

	
	///////////////////////////////
	//
	// private methods

	private ZipEntry getZipEntry(ZipInputStream zis, String tableName)
	{
		// Reads entries forward until one is named tableName plus ".csv", ignoring case. This
		// leaves the stream positioned at that entry's data for the caller's reader. When nothing
		// matches it returns null with all entries consumed, and an IOException is logged rather
		// than thrown.
		ZipEntry zipEntry= null;
		String entryName;
		try
		{
			while ((zipEntry= zis.getNextEntry()) != null) 
			{			
				entryName= zipEntry.getName();
				if (entryName.equalsIgnoreCase(tableName + ".csv"))
				{
					break;
				}
				else 
				{
					continue;
				}
			}
		}
		catch (IOException e)
		{
			Logger.getInstance().error(getClass(), e);
		}		
		return zipEntry;
	}
	
	/**
	 * Reads columns by label and stores AuslGruNi to AuslGruBz; a repeated id keeps the last name
	 * read. The reader wrapping zis is never closed here, so perform can still close the entry and
	 * stream itself.
	 */
	private void fillAuslGrus(ZipInputStream zis, AliveConfirmer ac, StatusInfoPresenter sip)
	{
		try
		{
			BufferedReader reader= new BufferedReader(new InputStreamReader(zis, charset));
			DataTextObjectWithDelimiterAndLabels dto= new DataTextObjectWithDelimiterAndLabels(reader, ';');
			int i= 0;
			while (dto.nextRow())
			{
				sip.setStatusInformation("filling " + dto.getText("AuslGruBz") + " - record " + i++);
				auslGrus.put(dto.getInt("AuslGruNi"), dto.getText("AuslGruBz"));
			}
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.getInstance().error(getClass(), e);
		}		
	}

	/**
	 * Same as fillAuslGrus for reader groups, filling leserGrus from LeserGruNi and LeserGruBz.
	 */
	private void fillLeserGrus(ZipInputStream zis, AliveConfirmer ac, StatusInfoPresenter sip)
	{
		try
		{
			BufferedReader reader= new BufferedReader(new InputStreamReader(zis, charset));
			DataTextObjectWithDelimiterAndLabels dto= new DataTextObjectWithDelimiterAndLabels(reader, ';');
			int i= 0;
			while (dto.nextRow())
			{
				sip.setStatusInformation("filling " + dto.getText("LeserGruBz") + " - record " + i++);
				leserGrus.put(dto.getInt("LeserGruNi"), dto.getText("LeserGruBz"));
			}
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.getInstance().error(getClass(), e);
		}		
	}

	/**
	 * An ISBN of at least ten characters is looked up in the target, and a match reuses that
	 * item's id. Otherwise the row is inserted as a new item with a new identifier. If the catalog
	 * evaluation limit is reached, the row is only logged and gets no katalogNis entry, so its
	 * media are left out later.
	 */
	private void mergeKatalog(ZipInputStream zis, AliveConfirmer ac, StatusInfoPresenter sip)
	{
		try
		{
			BufferedReader reader= new BufferedReader(new InputStreamReader(zis, charset));
			DataTextObjectWithDelimiterAndLabels dto= new DataTextObjectWithDelimiterAndLabels(reader, ';');
			DoKata doKata= new DoKata(edocd);
			doKata.setSilentUpdate(true);
			int countEqual= 0;
			int i= 0;
			while (dto.nextRow())
			{
				sip.setStatusInformation("Merging Katalog - record " + i++);
				String isbn= dto.getText("ISBN");
				boolean found= false;
				int katalogNi= 0;
				if (isbn.length() >= 10)
				{
					found= doKata.loadByISBN(isbn);
				}
				if (found)
				{
					katalogNi= doKata.getInt(A.KATALOG_NI);
					countEqual++;
				}
				else if (Global.getInstance().isExceededEvaluationForCatalog())
				{
					Logger.getInstance().info(getClass(), dto.getText("Titel") + " left out: evaluation limit reached");
					continue;
				}
				else
				{
					doKata.newRow();
					DataUtil.moveCorr(dto, doKata);
					doKata.allocateNewIdentifier();
					doKata.insert();
					katalogNi= doKata.getIdentifyValueInt();
				}
				katalogNis.put(dto.getInt("KatalogNi"), katalogNi);
			}
			// i counts every row read, skipped ones included, so the log compares matches against
			// the full row count.
			Logger.getInstance().info(getClass(), countEqual + " of " + i + " catalog items equals by ISBN");
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.getInstance().error(getClass(), e);
		}		
	}
	
	/**
	 * Inserts each media row under a new identifier, with KATALOG_NI replaced by the mapped
	 * catalog id. A row whose catalog id has no mapping is only logged, which in turn leaves its
	 * loans out of mergeAusleihe.
	 */
	private void mergeMedien(ZipInputStream zis, AliveConfirmer ac, StatusInfoPresenter sip)
	{
		try
		{
			BufferedReader reader= new BufferedReader(new InputStreamReader(zis, charset));
			DataTextObjectWithDelimiterAndLabels dto= new DataTextObjectWithDelimiterAndLabels(reader, ';');
			DoMedien doMedien= new DoMedien(edocd);
			doMedien.setSilentUpdate(true);
			int i= 0;
			while (dto.nextRow())
			{
				sip.setStatusInformation("Merging Medien - record " + i++);
				doMedien.newRow();
				DataUtil.moveCorr(dto, doMedien);
				Integer newNi= katalogNis.get(dto.getInt("KatalogNi"));
				if (newNi != null)
				{
					doMedien.allocateNewIdentifier();
					doMedien.setInt(A.KATALOG_NI, newNi);
					doMedien.insert();
					medienNis.put(dto.getInt("MedienNi"), doMedien.getIdentifyValueInt());
				}
				else
				{
					Logger.getInstance().info(getClass(), dto.getText("MedienEtik") + " without catalog item!!!" );
				}
			}
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.getInstance().error(getClass(), e);
		}		
	}
	
	/**
	 * Inserts each reader under a new identifier and translates both group ids by group name. The
	 * name from auslGrus or leserGrus is looked up in the target, and a group with that name is
	 * created when none exists. Example: archive group 3, whose name exists in the target as group
	 * 12, gives the reader AUSLGRUNI 12.
	 */
	private void mergeLeser(ZipInputStream zis, AliveConfirmer ac, StatusInfoPresenter sip)
	{
		try
		{
			BufferedReader reader= new BufferedReader(new InputStreamReader(zis, charset));
			DataTextObjectWithDelimiterAndLabels dto= new DataTextObjectWithDelimiterAndLabels(reader, ';');
			DoAuslGru doAuslGru= new DoAuslGru(edocd);
			DoLeserGru doLeserGru= new DoLeserGru(edocd);
			DoLeser doLeser= new DoLeser(edocd);
			doLeser.setSilentUpdate(true);
			int i= 0;
			while (dto.nextRow())
			{
				sip.setStatusInformation("Merging Leser - record " + i++);
				// Checked before every row; a skipped reader gets no leserNis entry, so its loans
				// are left out in mergeAusleihe.
				if (Global.getInstance().isExceededEvaluationForReader())
				{
					Logger.getInstance().info(getClass(), dto.getText("AusweisId") + " left out: evaluation limit reached");
					continue;
				}
				doLeser.newRow();
				DataUtil.moveCorr(dto, doLeser);
				doLeser.allocateNewIdentifier();

				int auslGruNi= dto.getInt("AuslGruNi");
				// Ids of zero or less skip the group translation.
				if (auslGruNi > 0)
				{
					int newNi= 0;
					String auslGruBz= auslGrus.get(auslGruNi);
					if (auslGruBz != null)
					{
						boolean found= doAuslGru.loadByAuslGruBz(auslGruBz);
						if (found)
						{
							newNi= doAuslGru.getInt(A.AUSLGRUNI);
						}
						else
						{
							// The new group is saved at once, so later readers with the same name
							// can reuse it instead of creating another.
							doAuslGru.newRowWithNextIdentifierAllocation();
							doAuslGru.setText("AuslGruBz", auslGruBz);
							doAuslGru.save();
							newNi= doAuslGru.getIdentifyValueInt();
						}
						doLeser.setInt(A.AUSLGRUNI, newNi);
					}
				}
	
				int leserGruNi= dto.getInt("LeserGruNi");
				if (leserGruNi > 0)
				{
					int newNi= 0;
					String leserGruBz= leserGrus.get(leserGruNi);
					if (leserGruBz != null)
					{
						boolean found= doLeserGru.loadByLeserGruBz(leserGruBz);
						if (found)
						{
							newNi= doLeserGru.getInt(A.LESERGRUNI);
						}
						else
						{
							doLeserGru.newRowWithNextIdentifierAllocation();
							doLeserGru.setText("LeserGruBz", leserGruBz);
							doLeserGru.save();
							newNi= doLeserGru.getIdentifyValueInt();
						}
						doLeser.setInt(A.LESERGRUNI, newNi);
					}
				}
				doLeser.insert();
				// Keyed by the archive's LESER_NI column, the same key mergeAusleihe looks up.
				leserNis.put(dto.getInt(A.LESER_NI), doLeser.getIdentifyValueInt());
			}
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.getInstance().error(getClass(), e);
		}		
	}
	
	/**
	 * Copies each loan row, then overwrites LESER_NI and MEDIEN_NI with the ids those records
	 * received in this run, because the archive's ids follow its own numbering.
	 */
	private void mergeAusleihe(ZipInputStream zis, AliveConfirmer ac, StatusInfoPresenter sip)
	{
		try
		{
			BufferedReader reader= new BufferedReader(new InputStreamReader(zis, charset));
			DataTextObjectWithDelimiterAndLabels dto= new DataTextObjectWithDelimiterAndLabels(reader, ';');
			DoAusl doAusl= new DoAusl(edocd);
			doAusl.setSilentUpdate(true);
			int i= 0;
			while (dto.nextRow())
			{
				sip.setStatusInformation("Merging Ausleihe - record " + i++);
				doAusl.newRow();
				DataUtil.moveCorr(dto, doAusl);
				
				Integer newLeserNi= leserNis.get(dto.getInt(A.LESER_NI));
				Integer newMedienNi= medienNis.get(dto.getInt("MedienNi"));
				// When either reference cannot be mapped, the values are logged and the loan is
				// left out.
				if ((newLeserNi != null) && (newMedienNi != null))
				{
					doAusl.setInt(A.LESER_NI, newLeserNi);
					doAusl.setInt(A.MEDIEN_NI, newMedienNi);
				}
				else
				{
					Logger.getInstance().info(getClass(), "newLeserNi = " + newLeserNi);
					Logger.getInstance().info(getClass(), "newMedienNi = " + newMedienNi);
					continue;
				}
				doAusl.insert();
			}
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.getInstance().error(getClass(), e);
		}		
	}

}
