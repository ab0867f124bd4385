package de.lorvatra.io;

import de.lorvatra.dataobj.DataObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Writes files stored in the database into a folder of the web server, so that they can be
 * delivered by URL. The files belong to the current row of a master data object (e.g. a catalogue
 * entry); the file table refers to that row by a column named like the master's first (identifying)
 * attribute and holds each file's name, date and content in the given columns.
 */
public class ServerFileCreator
{
	private final File folder;
	private final DataObject masterObject;
	private final DataObject fileObject;
	private final String nameColumn;
	private final String dateColumn;
	private final String dataColumn;

	/** The files go to outputFolder/temp/tempFolderName. */
	public ServerFileCreator(String outputFolder, String tempFolderName, DataObject masterObject,
			DataObject fileObject, String nameColumn, String dateColumn, String dataColumn)
	{
		this.folder = new File(new File(outputFolder, "temp"), tempFolderName);
		this.masterObject = masterObject;
		this.fileObject = fileObject;
		this.nameColumn = nameColumn;
		this.dateColumn = dateColumn;
		this.dataColumn = dataColumn;
	}

	/**
	 * Writes the file of the master's current row with the given name (overwriting an older copy;
	 * the file gets the stored date as its modification time) and returns its path; null if the
	 * row has no such file or it could not be written.
	 */
	public String createFile(String fileName)
	{
		if (fileName == null)
		{
			return null;
		}
		String keyColumn = masterObject.getAttributes()[0].getFieldName();
		String sql = "select " + dateColumn + ", " + dataColumn + " from " + fileObject.getTableName()
				+ " where " + keyColumn + " = ? and " + nameColumn + " = ?";
		try (PreparedStatement statement = fileObject.getConnection().prepareStatement(sql))
		{
			statement.setInt(1, masterObject.getIdentifyValueInt());
			statement.setString(2, fileName);
			try (ResultSet resultSet = statement.executeQuery())
			{
				if (!resultSet.next())
				{
					Logger.getInstance().warn(getClass(), "no file " + fileName + " for "
							+ keyColumn + " " + masterObject.getIdentifyValueInt());
					return null;
				}
				Date date = resultSet.getDate(1);
				byte[] data = resultSet.getBytes(2);
				File file = new File(folder, fileName);
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), data != null ? data : new byte[0]);
				if (date != null)
				{
					file.setLastModified(date.getTime());
				}
				return file.getPath();
			}
		}
		catch (SQLException | IOException e)
		{
			Logger.getInstance().error(getClass(), "cannot create file " + fileName, e);
			return null;
		}
	}
}
