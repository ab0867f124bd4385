/*
 * Command-line entry point that backs up every data object into a single zip file, then records
 * where and when it did so. The three arguments are the target directory, the file name and a
 * configuration directory, and any of them may be left out. The configuration is loaded first
 * because the log path and connection details come from it. Connections must exist before the
 * backup directory setting can be read. After the backup, the directory, file name and time are
 * stored in the parameters, the main connection is closed and the JVM exits.
 */
package lib.common;

import de.lorvatra.io.BackupDBStd;
import de.lorvatra.io.Logger;
import de.lorvatra.middle.SessionResources;
import de.lorvatra.util.MainUtil;
import de.lorvatra.wuic.GlobalInWuicStd;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BackupDB extends BackupDBStd
{
  public BackupDB(SessionResources sessionResources)
  {
    super(sessionResources);
  }
  
  public static void main(String[] args)
  {
    String backupDir = MainUtil.getArg(args,0);
    String backupFileName = MainUtil.getArg(args,1);
    String forcedConfigDir = MainUtil.getArg(args,2);

    // Must come first: the log file path and the connection specification below are both read from
    // this configuration.
    ParamLoc.create(forcedConfigDir);

    Logger.setDebugFilePath("debug.txt");
    Logger.setLoggingFilePath(
      Global.getPerpustakaanUserDataDir()+"/backup.log",
      false,
      "Backup with Version 6.4.004 with Java "+System.getProperty("java.version"));

    Global.getInstance().connectionSpecification
       = ParamLoc.getConnectionSpecification();
    Global.getInstance().createOrCheckConnections();

    // This fallback runs only after the connections above exist; the setting's folder is made if
    // missing (its default one is, on a new installation), a DIR given must exist.
    if (backupDir == null)
      new File(backupDir = Parameter.getInstance().getValue(Parameter.BACKUP_DIRECTORY)).mkdirs();

    if (backupFileName == null)
    {
      // Zero-padded fields with a 24-hour clock make file names sort in chronological order and
      // differ for backups taken at least one second apart.
      DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
      backupFileName = "perpustakaan_backup_"+dateFormat.format(new Date())+".zip";
    }

    new BackupDB(GlobalInWuicStd.getInstanceStd()).backup(
      TableCreator.getAllDataObjects(),backupDir+File.separatorChar+backupFileName);
    // These settings are written only once backup has returned.
    Parameter.getInstance().setLastBackupDirectory(backupDir);
    Parameter.getInstance().set(Parameter.BACKUP_FILE,backupFileName);
    Parameter.getInstance().set(Parameter.BACKUP_TIME,System.currentTimeMillis());

    Global.getInstance().closeMainConnection();

    // Ends the JVM outright, including any threads still running, rather than returning from main.
    System.exit(0);
  }
}
