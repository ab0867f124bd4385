package de.lorvatra.middle;

import de.lorvatra.io.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Parameters kept in property files: a personal file of the user and, optionally, a file of
 * default values shared by all users. A value is looked up in the personal file, then in the
 * default file, then it is the entry's default. Changed values go to the personal file.
 */
public class ParametersFromPropertyFilesStd extends ParameterStore
{
	private final String persFileName;
	private final String defaultFileName;
	private final Properties defaultProperties = new Properties();
	private final Properties persProperties = new Properties();

	public ParametersFromPropertyFilesStd(String persFileName)
	{
		this(persFileName, null);
	}

	public ParametersFromPropertyFilesStd(String persFileName, String defaultFileName)
	{
		this.persFileName = persFileName;
		this.defaultFileName = defaultFileName;
		load(defaultProperties, defaultFileName);
		load(persProperties, persFileName);
	}

	private void load(Properties properties, String fileName)
	{
		if (fileName == null || !new File(fileName).isFile())
		{
			return;
		}
		try (InputStream in = new FileInputStream(fileName))
		{
			properties.load(in);
		}
		catch (IOException e)
		{
			Logger.getInstance().error(getClass(), "Could not read " + fileName, e);
		}
	}

	@Override
	protected synchronized String getStoredValue(String key)
	{
		String value = persProperties.getProperty(key);
		return value != null ? value : defaultProperties.getProperty(key);
	}

	@Override
	protected synchronized void setStoredValue(String key, String value)
	{
		persProperties.setProperty(key, value);
	}

	/**
	 * Writes the personal values to the personal file under the header headerPers (creating its
	 * folder if needed). The default file is only created, empty under headerDefault, if it is
	 * missing, as the place for the shared defaults; existing defaults are never overwritten.
	 */
	public synchronized void saveProperties(String headerPers, String headerDefault)
	{
		store(persProperties, persFileName, headerPers);
		if (defaultFileName != null && !new File(defaultFileName).exists())
		{
			store(new Properties(), defaultFileName, headerDefault);
		}
	}

	private void store(Properties properties, String fileName, String header)
	{
		File file = new File(fileName);
		if (file.getAbsoluteFile().getParentFile() != null)
		{
			file.getAbsoluteFile().getParentFile().mkdirs();
		}
		try (OutputStream out = new FileOutputStream(file))
		{
			properties.store(out, header);
		}
		catch (IOException e)
		{
			Logger.getInstance().error(getClass(), "Could not write " + fileName, e);
		}
	}
}
