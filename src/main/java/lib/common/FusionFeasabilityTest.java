/*
 * Dry run before a merge: reads the Leser and Medien tables from a zip archive and checks them
 * against the target database without writing anything. It logs each non-empty reader card id or
 * media label that already exists there as a barcode. Each table gets its own stream, closed by
 * try-with-resources. Unlike Fusion, an IOException is only logged, so the check ends without an
 * exception reaching the caller.
 */
package lib.common;

import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.DataTextObjectWithDelimiterAndLabels;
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

import lib.data.DoLeser;
import lib.data.DoMedien;

public class FusionFeasabilityTest implements InterruptibleProcess2
{
	
	private String charset= "UTF-8";
		
	private String filePath;

	/**
	 * Passed to the data objects used for the barcode lookups.
	 */
	private ExtendedDataObjectConstructionDetails edocd;

	private Hashtable<Integer, String> auslGrus;

	private Hashtable<Integer, Integer> leserIds;
	
	private Hashtable<Integer, Integer> medienIds;
	
			
	///////////////////////////////
	//
	// additional constructors

	public FusionFeasabilityTest(String filePath, ExtendedDataObjectConstructionDetails edocd)
	{
		this.filePath= filePath;
		this.edocd= edocd;		
	}

	
	///////////////////////////////
	//
	// implements InterruptibleProcess2

	@Override
	public String getName()
	{
		return R.getString("Fusionierbarkeits-Pruefung");
	}
	
	@Override
	public void perform(DataObjectConstructionDetails docd, AliveConfirmer ac, StatusInfoPresenter sip)
	{
		try
		{
			// getZipEntry must position the stream on the entry before the check reads it. A fresh
			// stream per table lets the entries appear in any order.
			try (ZipInputStream zis= new ZipInputStream(new BufferedInputStream(new FileInputStream(filePath))))
			{
				getZipEntry(zis, "Leser");
				checkLeser(zis, ac, sip);
				zis.closeEntry();
			}

			try (ZipInputStream zis= new ZipInputStream(new BufferedInputStream(new FileInputStream(filePath))))
			{
				getZipEntry(zis, "Medien");
				checkMedien(zis, ac, sip);
				zis.closeEntry();
			}
		}
		catch (IOException e)
		{
			Logger.getInstance().error(getClass(), e);
		}		
	}

	
	///////////////////////////////
	//
	// private methods

	private ZipEntry getZipEntry(ZipInputStream zis, String tableName)
	{
		// Reads forward until an entry named tableName plus ".csv" is found, ignoring case,
		// leaving the stream at its data. It returns null when none matches and only logs an
		// IOException.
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

	private void checkLeser(ZipInputStream zis, AliveConfirmer ac, StatusInfoPresenter sip)
	{
		try
		{
			BufferedReader reader= new BufferedReader(new InputStreamReader(zis, charset));
			DataTextObjectWithDelimiterAndLabels dto= new DataTextObjectWithDelimiterAndLabels(reader, ';');
			DoLeser doLeser= new DoLeser(edocd);
			int i= 0;
			while (dto.nextRow())
			{
				String ausweisId= dto.getText("AusweisId");
				// Blank ids are skipped and not counted, so the final log counts only rows that
				// carry an id.
				if (!"".equals(ausweisId))
				{					
					sip.setStatusInformation("Checking Leser - record " + i++ + " / " + ausweisId);
					// A hit is only logged and the scan continues, so every duplicate appears in
					// the log.
					if (doLeser.loadByBarcode(ausweisId))
					{
						Logger.getInstance().info("duplicate \"AusweisId\" " + ausweisId);
					}
				}				
			}
			Logger.getInstance().info("Checked " + i + " items from Leser");
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.getInstance().error(getClass(), e);
		}		
	}
	
	/**
	 * Same check as checkLeser, applied to the MedienEtik column against media barcodes.
	 */
	private void checkMedien(ZipInputStream zis, AliveConfirmer ac, StatusInfoPresenter sip)
	{
		try
		{
			BufferedReader reader= new BufferedReader(new InputStreamReader(zis, charset));
			DataTextObjectWithDelimiterAndLabels dto= new DataTextObjectWithDelimiterAndLabels(reader, ';');
			DoMedien doMedien= new DoMedien(edocd);
			int i= 0;
			while (dto.nextRow())
			{
				String medienEtik= dto.getText("MedienEtik");
				if (!"".equals(medienEtik))
				{					
					sip.setStatusInformation("Checking Medien - record " + i++ + " / " + medienEtik);
					if (doMedien.loadByBarcode(medienEtik))
					{
						Logger.getInstance().info("duplicate \"MedienEtik\" " + medienEtik);
					}					
				}
			}
			Logger.getInstance().info("Checked " + i + " items from Medien");
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.getInstance().error(getClass(), e);
		}		
	}

}
