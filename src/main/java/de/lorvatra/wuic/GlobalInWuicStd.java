package de.lorvatra.wuic;

import de.lorvatra.dataobj.IdManager;
import de.lorvatra.middle.GlobalStd;
import de.lorvatra.middle.SessionResources;

import java.io.File;
import java.sql.Connection;
import java.util.Locale;

import javax.swing.ImageIcon;

/**
 * The session resources of the desktop program: the connection and IdManager of GlobalStd, the
 * user of the operating system, the program's locale, the framework's texts and the program's
 * images. The application's subclass adds its texts (getAppResStr); the instance made last, or a
 * plain one if none was made, is the one getInstanceStd returns.
 */
public class GlobalInWuicStd implements SessionResources
{
	/** Finds and loads the program's images, kept as files in the folder ./bin/images/. */
	public static class ImageLoader
	{
		public static final String IMAGE_DIR = "./bin/images/";

		/** @return the path of the image file, null if there is no such file */
		public static String getImagePath(String imageName)
		{
			File file = new File(IMAGE_DIR, imageName);
			return file.isFile() ? file.getPath() : null;
		}

		/** @return the image, null if there is no such file */
		public ImageIcon getImageIcon(String imageName)
		{
			String path = getImagePath(imageName);
			return path == null ? null : new ImageIcon(path);
		}
	}

	private static final ImageLoader IMAGE_LOADER = new ImageLoader();
	private static GlobalInWuicStd instanceStd;

	/** The new instance becomes the one getInstanceStd returns. */
	protected GlobalInWuicStd()
	{
		synchronized (GlobalInWuicStd.class)
		{
			instanceStd = this;
		}
	}

	public static synchronized GlobalInWuicStd getInstanceStd()
	{
		if (instanceStd == null)
		{
			new GlobalInWuicStd();
		}
		return instanceStd;
	}

	public static ImageLoader getImageResource()
	{
		return IMAGE_LOADER;
	}

	public ImageIcon getImageIcon(String imageName)
	{
		return IMAGE_LOADER.getImageIcon(imageName);
	}

	/** @return the calling thread's connection of GlobalStd, null without GlobalStd */
	@Override
	public Connection getConnection()
	{
		GlobalStd global = GlobalStd.getInstanceStd();
		return global == null ? null : global.getConnection();
	}

	@Override
	public IdManager getIdManager()
	{
		GlobalStd global = GlobalStd.getInstanceStd();
		return global == null ? null : global.getIdManager();
	}

	@Override
	public String getUserName()
	{
		return System.getProperty("user.name");
	}

	@Override
	public Locale getLocale()
	{
		return GlobalStd.locale;
	}

	@Override
	public String getFrameworkResourceString(String resourceKey)
	{
		return GlobalStd.getResourceString(resourceKey, GlobalStd.getLanguage());
	}

	/**
	 * The application's subclass gives its texts here; the framework has none, so the key stands
	 * for itself.
	 */
	@Override
	public String getAppResStr(String resourceKey)
	{
		return resourceKey;
	}
}
