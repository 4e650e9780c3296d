/*
 * Gives keyed access to shell settings held outside the results table and runs a few environment
 * commands. process dispatches on FUNC: SH… lists settings, threads, memory, properties or
 * handlers; SET and GET go through setKey and getKey; NSLOOKUP resolves a host; GC forces garbage
 * collection. setKey applies a value to the subsystem that owns it, and getKey reads it back from
 * there. For keys no subsystem owns, getKey falls back to the ENV.<key> results entry, so unknown
 * keys act as plain stored values.
 */
package nxm.sys.intr;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.Keyable;
import nxm.sys.inc.ProvisionalUseOnly;
import nxm.sys.lib.Convert;
import nxm.sys.lib.FileName;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Native;
import nxm.sys.lib.Privileges;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;
import nxm.sys.libg.Theme;
import nxm.sys.net.NetUtil;

//- STOP
//: Access to environment settings
//--
//- Provides key and value access to certain NeXtMidas
//- settings that are not held in results, but associated
//- with shell.
//STOP
//# ord: system

public class Environment extends Intrinsic
	implements Keyable
{
	@Override
	public int process()
	{
		String func = MA.getU("FUNC");
		// The key is uppercased here because setKey and getKey match only upper-case names.
		String key = MA.getU("KEY").toUpperCase();
		String label = MA.getU("VALUE");
		boolean all = MA.getState("/ALL");

		if(func.startsWith("SH"))
		{
			if(key.length() == 0)
				showEnvironment(all);
			else if(key.startsWith("THR"))
				listAllThreads();
			else if(key.startsWith("MEM"))
				listAllMemory();
			else if(key.startsWith("PROP"))
				listAllProperties(label);
			else if(key.equals("HANDLERS"))
				Results.listMultipleResult(M,nxm.sys.lib.Registry.
					handlers,"*",0,true);
			else if (key.equals("KEYGETS") || key.equals("KEYSETS"))
			{
				M.deprecate("ENVIRONMENT: Since NeXtMidas 2.7.0 "+key+
					" is deprecated (always blank).");
				Results.listMultipleResult(M, new Table(), "*", 0, true);
			}
			else
				Results.listSingleResult(M,M.results,"ENV." + key,0,all);
		}
		else if(func.equals("SET"))
		{
			Object value = MA.getO("VALUE");
			setKey(key,value);
			if((M.macro != null) && M.macro.isTxt() &&
				key.equals("BREAK") && (M.pipeMode != 0))
			{
				M.pipeMode = 5;
			}
		}
		else if(func.equals("GET"))
		{
			Object value = getKey(key);

			if((label == null) || (label.length() == 0))
				M.type(key + " = " + value);
			else
				MR.put(label,value);
		}
		else if(func.startsWith("NSLOOKUP"))
		{
			try
			{
				// Any lookup failure is wrapped in a MidasException that keeps the cause.
				InetAddress addr = InetAddress.getByName(key);
				String hostaddr = addr.getHostAddress();

				if((label == null) || (label.length() == 0))
					M.info("Inet = " + hostaddr);
				else
					MR.put(label,hostaddr);
			}
			catch(Exception e){ throw new MidasException("NSLOOKUP exception: "
						+ e, e); }
		}
		else if(func.equals("GC"))
		{
			if(verbose){ M.print("before GC: "); listAllMemory(); }
			// Collects twice with a short sleep in between, giving the second pass a chance to
			// reclaim what the first left behind.
			System.gc();
			Time.sleep(0.01);
			System.gc(); // added to try and GC all garbage
			if(verbose){ M.print("after  GC: "); listAllMemory(); }
		}
		else
			M.error("Unknown environment function: " + func);

		return 9;
	}

	private static final String[] keysCS = new String[]{
		"CompletionAuxExclude",
		"DefaultTableFlags",
		"DefaultTableMode",
		"FileNameCase",
		"HostNameFQDN",
		"NumNonVirtScreens",
		"NumScreens",
		"Priv",
		"Server",
		"ServerFQDN",
		"UseNative"
	};

	/**
	 * keys and keysCS must stay index-aligned, because showEnvironment prints keysCS[i] as the
	 * label for the value of keys[i].
	 */
	private static final String[] keys = toUpper(keysCS);

	private static String[] toUpper(String[] orig)
	{
		String[] array = new String[orig.length];
		for(int i=0; i<orig.length; i++)
		{
			array[i] = orig[i].toUpperCase();
		}
		return array;
	}

	@Override
	public String[] getKeys()
	{
		return keys;
	}

	@Override
	public Object setKey(String key, Object value)
	{

		// Keys whose case returns early are held only by their subsystem and are not copied into
		// results. All other keys, including unknown ones, are stored as ENV.<key> after any
		// conversion, and the returned value is read back through getKey.
		switch(key)
		{
		case "COMPLETIONAUXEXCLUDE":
			Shell.getCurrent().setCompletionExcludedAuxes(
					value.toString());
			return getKey(key);
		case "DEFAULTTABLEFLAGS":
			Table.setDefaultFlags(Convert.o2s(value));
			return getKey(key);
		case "DEFAULTTABLEMODE":
			Table.setDefaultMode(Convert.o2s(value));
			return getKey(key);
		case "FNCASE":
		case "FILENAMECASE":
			FileName.setDefaultFNCase(Convert.o2s(value));
			return getKey(key);
		case "PRIV":
			// Only the value ALL changes privileges. Any other value just returns the current mask
			// string.
			if(value.toString().equals("ALL"))
				Shell.setPriv(0xFFFFFFFF);
			return getKey(key);
		case "GRAPHICS":
			Theme.setOptions(value.toString());
			value = Theme.getOptions();
			break;
		case "USENATIVE":
			Native.setUse(value.toString());
			value = Native.getUse();
			break;
		case "UIMANAGER":
			// The cast throws ClassCastException if the value is not a Table.
			value = mergeUIManagerData((Table) value);
			break;
		case "IOOPTIONS":
			M.io.setOptions(value.toString());
			value = M.io.getOptions();
			break;
		case "PAUSE":
			M.pause = Convert.o2d(value);
			break;
		case "KEYMAP":
			value = Convert.o2t(value, this);
			break;
		case "FLOAT_PT_NFORM":
			M.setResultsFloatingPointFormat(Convert.o2s(value));
			break;
		}

		MR.put("ENV." + key, value, 16);
		return getKey(key);
	}

	@Override
	public Object getKey(String key)
	{

		// FNCASE and FILENAMECASE are aliases. The screen keys match by prefix, so NUMSCR and
		// NUMSCREENS both work. HOSTNAMEFQDN resolves whatever this method returns for HOSTNAME,
		// which comes from the ENV.HOSTNAME results entry.
		if(key.equals("COMPLETIONAUXEXCLUDE"))
			return Shell.getCurrent().
				getExcludedAuxes();
		else if(key.equals("DEFAULTTABLEFLAGS"))
			return Table.getDefaultFlags();
		else if(key.equals("DEFAULTTABLEMODE"))
			return Table.getDefaultMode();
		else if(key.equals("FNCASE"))
			return FileName.getDefaultFNCase();
		else if(key.equals("FILENAMECASE"))
			return FileName.getDefaultFNCase();
		else if(key.equals("HOSTNAMEFQDN"))
			return NetUtil.getFQDN(Convert.o2s(getKey("HOSTNAME")));

		else if(key.startsWith("NUMNONVIRTSCR"))
			return getNumScreens(false);
		else if(key.startsWith("NUMSCR"))
			return getNumScreens(true);
		else if(key.equals("PRIV"))
		{
			return Privileges.getPrivMaskString();
		}
		else if(key.equals("SERVER"))
		{
			return getServer();
		}
		else if(key.equals("SERVERFQDN"))
		{
			return NetUtil.getFQDN(Convert.o2s(getKey("SERVER")));
		}
		else if(key.equals("USENATIVE"))
		{
			return Native.getUse();
		}
		else
		{
			// Keys with no owning subsystem are read from results as strings, so a PAUSE set
			// earlier is read back in string form.
			return MR.getS("ENV." + key);
		}
	}

	private String getServer()
	{
		// The server is looked up in this order: the /REMOTE switch, then ENV.SERVER in results,
		// then the shell's own server.
		String value = MA.getQ("/REMOTE", null);
		if(value == null)
			value = MR.getS("ENV.SERVER");
		if(value == null)
			value = M.getServer();
		return value;
	}

	public static int getNumScreens()
	{
		return getNumScreens(true);
	}

	/**
	 * Return the number of screens.
	 *
	 * @param virtuals True if to count the virtual screens.
	 */
	@InternalUseOnly
	@ProvisionalUseOnly("Will become private, please use the new "+
			"nxm.sys.lib.GraphicsUtil.getNumScreens(boolean).")
	public static int getNumScreens(boolean virtuals)
	{
		// Headless mode returns 0 before any AWT screen query, since getScreenDevices throws
		// HeadlessException without a display.
		int numScreens = 0;

		// Don't bother otherwise
		if(Theme.isHeadless())
		{
			return numScreens;
		}

		// If we are not running in headless mode, then
		// count the screens.
		try
		{
			GraphicsEnvironment env =
				GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice devices[] = env.getScreenDevices();

			if(virtuals == true)
			{
				// Counting virtuals returns every screen device.
				numScreens = devices.length;
			}
			else
			{
				for(GraphicsDevice gd : devices)
				{
					GraphicsConfiguration[] gconfs =
						gd.getConfigurations();
					int maxx = 0;
					int maxy = 0;
					for(GraphicsConfiguration
						gconf : gconfs)
					{
						Rectangle virtualBounds =
							gconf.getBounds();
						// Only nonzero offsets overwrite maxx and maxy, so they end nonzero if any
						// configuration is offset. For example, bounds x of 0 then 1920 leave maxx
						// at 1920, and that device is not counted.
						if(virtualBounds.x != 0)
							maxx = virtualBounds.x;
						if(virtualBounds.y != 0)
							maxy = virtualBounds.y;
					}
					// Count only devices whose configurations all sit at the origin.
					if(maxx == 0 && maxy == 0)
					{
						numScreens++;
					}
				}
			}
		}
		catch(Exception e)
		{
			// On failure, the count reached so far is returned.
			Shell.warning("Unable to determine the "+
				"number of screens");
		}
		return numScreens;
	}

	private void showEnvironment(boolean all)
	{
		getNumScreens();

		M.type("------- Environment Table Settings ------");
		Results.listSingleResult(M,M.results,"ENV",0,all);

		M.type("------- Other Environment Settings ------");
		for(int i=0; i < keys.length; i++)
		{
			String keyCS = keysCS[i];
			String key = keys[i];
			Object value = getKey(key);

			if(value == null)
				value = "";
			M.type(StringUtil.padRight(keyCS,20) + " = "
				+ value);
		}
	}

	public void listAllThreads()
	{
		// Start from the root of the thread tree.
		ThreadGroup root = Thread.currentThread().getThreadGroup();
		for(ThreadGroup parent = root.getParent();
			parent != null; parent = parent.getParent())
		{
			root = parent;
		}
		listThreadGroup(root, "");
	}

	public void listThreadGroup(ThreadGroup g, String indent)
	{
		if (g == null)
			return;

		// activeCount and activeGroupCount are estimates, so enumerate may fill fewer slots than
		// were allocated. Unfilled slots stay null and are skipped below, and threads started
		// after counting are left out.
		int num_threads = g.activeCount();
		int num_groups = g.activeGroupCount();
		Thread[] threads = new Thread[num_threads];
		ThreadGroup[] groups = new ThreadGroup[num_groups];

		// Passing false limits enumeration to this group; subgroups are covered by the recursion
		// below.
		g.enumerate(threads,false);          // Get threads in this thread group
		g.enumerate(groups,false);       // Get thread subgroups

		// Print out information about this thread group.
		M.println(indent + "ThreadGroup: " + g.getName() +
			  " MaxPriority: " + g.getMaxPriority());

		// Print out information about this group's threads
		for(int i = 0; i < num_threads; i++)
			if (threads[i] != null)
				M.println("  " + indent + "Thread: "
						+ threads[i].getName()
						+ " Priority: " + threads[i].getPriority()
						+ ((threads[i].isDaemon()) ? "  Daemon" : ""));

		// Recurse for each subgroup.
		for(int i = 0; i < num_groups; i++)
			listThreadGroup(groups[i], indent + "  ");
	}

	public void listAllMemory()
	{
		Runtime rt = Runtime.getRuntime();
		long tm = rt.totalMemory();
		long fm = rt.freeMemory();
		M.println("Memory: Total=" + tm + " Free=" + fm + " bytes");
	}

	@Deprecated
	public void listAllProperties()
	{
		listAllProperties(null);
	}

	private void listAllProperties(String filter)
	{
		Properties p = System.getProperties();

		if(filter != null)
			filter = filter.toUpperCase();

		for(Map.Entry<Object,Object> elem : p.entrySet())
		{
			// The filter matches case-insensitively anywhere in the entry's string form, so it can
			// hit either a key or a value. A null filter prints every property.
			String keyAndValue = elem.toString();

			if(filter == null || keyAndValue.toUpperCase().
				contains(filter))
			{
				M.println(keyAndValue);
			}
		}
	}

	private Object mergeUIManagerData(Table tab)
	{
		// Incoming entries are merged with the current ENV.UIMANAGER table and passed through
		// Theme before being returned, and setKey then stores the result back. A null table
		// returns the current table, or a new empty one, unchanged.
		Table uim = MR.getTable("ENV.UIMANAGER");

		if(uim == null)
			uim = new Table();

		if(tab != null)
		{
			tab = Table.merge(uim, tab, true);
			tab = Theme.updateUIManager(tab);

			return tab;
		}

		return uim;
	}
}
