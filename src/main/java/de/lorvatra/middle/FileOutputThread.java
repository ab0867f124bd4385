package de.lorvatra.middle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * A batch thread writing one file: the subclass names the file (getFileName) and writes it in
 * runCore through writer (UTF-8), which is closed when runCore ends. The file goes to the output
 * folder (the working directory unless set); outputPath is its full path.
 */
public abstract class FileOutputThread extends InterruptibleBatchThread
{
	protected Writer writer;
	protected String outputPath;
	private String outputFolder = ".";

	public FileOutputThread(SessionResources sessionResources)
	{
		super(sessionResources);
	}

	public void setOutputFolder(String outputFolder)
	{
		this.outputFolder = outputFolder;
	}

	/** @return the name of the file to write, without folder */
	public abstract String getFileName();

	@Override
	public void run()
	{
		try
		{
			File file = new File(outputFolder, getFileName());
			file.getAbsoluteFile().getParentFile().mkdirs();
			outputPath = file.getPath();
			writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
			super.run();
		}
		catch (IOException e)
		{
			logError(e);
		}
		finally
		{
			if (writer != null)
			{
				try
				{
					writer.close();
				}
				catch (IOException e)
				{
					logError(e);
				}
			}
		}
	}
}
