package lib.wui;

import de.lorvatra.dataobj.IdManager;
import de.lorvatra.dataobj.TableCreatorStd;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;

import lib.common.Global;
import lib.common.ParamLoc;
import lib.common.TableCreator;

/**
 * The desktop program's start on the command line: Main <command> <args>. It opens the library
 * database the way the code's own main() methods do (local settings, connection, the tables created
 * on a new database), runs one job through its real class and closes the connection. The commands
 * are listed in the README. The settings directory is the user data directory, or the system
 * property lib.configDir.
 */
public class Main
{
	private final PrintStream out;
	private final BufferedReader in;

	public Main(PrintStream out, BufferedReader in)
	{
		this.out = out;
		this.in = in;
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length == 0) {
			System.err.println("Main <command> <args>: see the README for the commands");
			System.exit(2);
		}
		openDatabase();
		int rc;
		try {
			rc = new Main(System.out, new BufferedReader(new InputStreamReader(System.in))).run(args);
		} finally {
			Global.getInstance().closeMainConnection();
		}
		System.exit(rc);
	}

	/**
	 * Opens (and on first use creates) the database named by the local settings.
	 */
	public static void openDatabase()
	{
		ParamLoc.create(System.getProperty("lib.configDir"));
		Global.getInstance().connectionSpecification = ParamLoc.getConnectionSpecification();
		IdManager.setIdTableNames("IdentCnt", "Entity", "IdentNr");
		Global.getInstance().createOrCheckConnections();
		TableCreator tableCreator = new TableCreator();
		int todo = tableCreator.determineTodo();
		if (todo == 0) {
			tableCreator.createTables();
		} else if (todo != TableCreatorStd.NOTHING_TO_DO) {
			tableCreator.alterTables(todo);
		}
		GlobalInWui.getInstance();
	}

	/**
	 * Runs one command on the open database; returns the exit code.
	 */
	public int run(String[] args) throws Exception
	{
		switch (args[0]) {
		case "info":
			out.println(Global.getInstance().getLicenseDescription());
			out.println("evaluation: " + Global.isEvaluation());
			out.println("readers: " + Global.getInstance().getReaderCount());
			out.println("catalogue entries: " + Global.getInstance().getCatalogCount());
			return 0;
		default:
			out.println("unknown command: " + args[0]);
			return 2;
		}
	}

	/** The argument at the index, or the default when there is none. */
	private static String arg(String[] args, int index, String defaultValue)
	{
		return args.length > index ? args[index] : defaultValue;
	}

	/** Asks a question on the terminal; true for an answer starting with y or j. */
	boolean ask(String question) throws java.io.IOException
	{
		out.print(question + " [y/n] ");
		out.flush();
		String answer = in.readLine();
		return answer != null && (answer.trim().toLowerCase().startsWith("y") || answer.trim().toLowerCase().startsWith("j"));
	}
}
